/*
 * An abstract base screen that runs the per-frame game loop and holds most game data as static
 * tables. Key events become bit flags in keyFlags, and update() then measures the frame time, runs
 * the subclass logic, plays a queued sound and draws the frame. Drawing puts the world first, then
 * floating texts and a wrapped message box framed by nine-cell panels. loadLevelData fills the
 * static tables from one stream in a fixed order, so it must run before any code reads them. The
 * state is static, so every screen instance shares it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses must supply updateLogic and may override renderWorld, onUpdate, onEvent and
 * isKeyEnabled; every other step of the frame stays fixed here.
 */
public abstract class GameScreen {
    static int loadCounter;
    static int pauseTicks;
    static int frameCount;
    /**
     * Milliseconds of play, summed from clamped frame deltas; reset() zeroes it and resumeGame
     * puts back the value saved by pauseGame.
     */
    static int gameTime;
    private static int animCounter;
    /**
     * Time of the last frame in milliseconds, always within 0..250 after update() has run.
     */
    static int frameDelta;
    /**
     * Value of gameTime at the moment of pausing, so time spent paused is never counted.
     */
    private int savedTime;
    /**
     * Wall-clock time of the previous update, the base for the next frameDelta.
     */
    private int lastTimestamp;
    static int lastKey;
    /**
     * Bitmask of keys held down, built from keyToFlag values; bits are set on press and cleared on
     * release.
     */
    static int keyFlags;
    /**
     * Nonzero once setResult is called, which makes waitFrame report that the screen should end.
     */
    static int resultCode;
    /**
     * While true, update() does nothing, so logic and drawing both stop.
     */
    static boolean paused;
    static int levelIndex;
    static int stageIndex;
    static boolean prepared;
    protected int lastTexture;
    /**
     * Sound queued for the next update; -1 means none, and update() puts -1 back after playing it
     * so each request plays once.
     */
    protected int soundHandle;

    /**
     * Volatile so that a write from another thread is seen by the next update(), which then draws
     * only the splash.
     */
    public static volatile boolean showingSplash = false;
    static int tickCounter;
    /**
     * Fixed-size records: 10 bytes per tile here, 11 per cube record and 3 per model record below,
     * with counts taken from the stream.
     */
    public static byte[] tileRecords;
    public static byte[] cubeRecords;
    public static byte[] modelRecords;
    public static short[] idleAnim;
    public static short[] walkAnim;
    public static short[] jumpAnim;
    public static short[] attackAnim;
    public static short[] hurtAnim;
    public static short[] deathAnim;
    public static int scaledDepth;
    public static int depthOffset;
    public static short[] spriteRectA;
    public static short[] spriteRectB;
    public static short[] shadowAnim;
    public static short[] spriteRectC;
    public static short[] spriteRectD;
    public static short[] spriteRectE;
    public static short[] spriteRectF;
    public static short[] spriteRectG;
    public static short[] spriteRectH;
    public static short[] spriteRectI;
    public static short[] spriteRectJ;
    public static short[] spriteRectK;
    public static short[] spriteRectL;
    public static short[] spriteRectM;
    public static short[] spriteShape;
    private static short[] boxData;
    /**
     * 58 bytes per level record.
     */
    public static byte[] levelRecords;
    /**
     * One byte array per map level, its length taken from that level's stage count in the stream.
     */
    public static byte[][] levelAreas;
    /**
     * x, y pairs per map level: entry 2i is x and 2i+1 is the adjusted y.
     */
    public static short[] mapPositions;
    public static byte[] levelIcons;
    public static byte[] textureBlob;
    public static short[] bonePalette;
    public static short[] decorations;
    public static byte[] morphIndex;
    public static byte[][][] morphKeys;
    public static byte[] boneIndex;
    public static byte[][][] boneKeys;
    public static byte[] soundBlob;
    public static byte[] musicBlob;
    public static short bgWidth;
    public static short bgHeight;
    public static int scaledWidth;
    public static int scaledHeight;
    private static short[] faceAnimA;
    private static short[] faceAnimB;
    public static short[] faceAnimC;
    private static short[] faceAnimD;
    private static short[] sideAnimA;
    private static short[] sideAnimB;
    private static short[] sideAnimC;
    private static short[] sideAnimD;
    private static short[] topAnimA;
    private static short[] topAnimB;
    private static short[] topAnimC;
    private static short[] topAnimD;
    public static short[] rootAnim;
    public static short[][] faceAnims;
    public static short cubeCount;
    public static short[][] cubeAnims;
    public static short cubeFlag;
    public static byte cubeMode;
    public static short[][] stateAnimA;
    private static short[][] stateAnimB;
    private static short[][] stateAnimC;
    private static short[][] stateAnimD;
    public static short[][] stateAnimE;
    public static short[][][] stateAnims;
    public static short altFlag;
    public static byte altMode;
    public static short[][] altAnimA;
    private static short[][] altAnimB;
    private static short[][] altAnimC;
    private static short[][] altAnimD;
    public static short[][] altAnimE;
    public static short[][][] altAnims;
    public static short extraFlag;
    public static byte extraMode;
    public static short[][] extraAnimA;
    private static short[][] extraAnimB;
    private static short[][] extraAnimC;
    private static short[][] extraAnimD;
    public static short[][] extraAnimE;
    public static short[][][] extraAnims;
    public static short lastFlag;
    public static byte lastMode;
    /**
     * -1 means no message box is shown; any other value marks one as active.
     */
    static int messageIndex = -1;
    /**
     * Counts down once per handleMessageKey call; a message advances when it goes below zero.
     */
    private static int messageTimer;
    private static int messageDelay;
    /**
     * -1 when the message has a single page; otherwise the index of the current page.
     */
    private static int messageChain;
    private static boolean messageDone;
    private static boolean messageSkippable;
    private static int[] slotTimers = new int[4];
    private static int[] slotValues = new int[4];
    private static Sprite[] slotObjects = new Sprite[4];
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String[] messageLines;
    private static int messageCursor;
    private static int messageLineCount;
    private static int floatCount;
    /**
     * Eight floating-text slots; a floatTimer of -1 marks a slot free, and any other value counts
     * frames since the text appeared.
     */
    private static short[] floatX = new short[8];
    private static short[] floatY = new short[8];
    private static int[] floatTimer = new int[8];
    private static int[] floatDuration = new int[8];
    private static Object[] floatContent = new Object[8];
    private static String[] floatLabels = new String[8];
    private static String[] floatNotes = new String[8];

    public static int getGameTime() {
        return gameTime;
    }

    public static int getFrameDelta() {
        return frameDelta;
    }

    /**
     * Keeps the raw key in lastKey. If the pause key is enabled it pauses and clears all held
     * flags, so no key stays stuck on resume. Any other key ORs in its flag, and an unmapped key
     * adds 0 and changes nothing.
     */
    public final void onKeyPressed(int key) {
        GameScreen.lastKey = key;
        if (key == GMIDlet.keyCodes[12] && this.isKeyEnabled()) {
            GameScreen.paused = true;
            GameScreen.keyFlags = 0;
            return;
        }
        int flag = GameScreen.keyToFlag(key);
        GameScreen.keyFlags |= flag;
    }

    protected boolean isKeyEnabled() {
        return true;
    }

    /**
     * Clears only the bit for this key, so other keys held at the same time stay set.
     */
    public final void onKeyReleased(int key) {
        int flag = GameScreen.keyToFlag(key);
        GameScreen.keyFlags &= ~flag;
    }

    /**
     * Numeric keypad codes are checked first; other codes go through GameCanvasBase.mapKeyCode.
     * Mapped codes 7, 8, 9, 3 and 10 give the same bits as keys 2, 8, 4, 5 and 6. For example,
     * KEY_NUM4 and mapped code 9 both give 4. The star key has bit 64, and anything unmatched
     * gives 0.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case Canvas.KEY_NUM2: {
                return 16;
            }
            case Canvas.KEY_NUM8: {
                return 32;
            }
            case Canvas.KEY_NUM4: {
                return 4;
            }
            case Canvas.KEY_NUM5: {
                return 2;
            }
            case Canvas.KEY_NUM6: {
                return 8;
            }
            case Canvas.KEY_STAR: {
                return 64;
            }
        }
        switch (GameCanvasBase.mapKeyCode(key)) {
            case 7: {
                return 16;
            }
            case 8: {
                return 32;
            }
            case 9: {
                return 4;
            }
            case 3: {
                return 2;
            }
            case 10: {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Clears key state so nothing held before the pause acts afterwards, and saves gameTime for
     * resumeGame.
     */
    protected final void pauseGame() {
        GameScreen.paused = true;
        GameScreen.lastKey = 0;
        GameScreen.keyFlags = 0;
        this.savedTime = GameScreen.gameTime;
    }

    /**
     * Resets lastTimestamp before unpausing. Without it, the first delta after resume would cover
     * the whole pause; the clamp would cut that to 250 ms, but time would still jump.
     */
    protected final void resumeGame() {
        GameScreen.lastKey = 0;
        GameScreen.keyFlags = 0;
        GameScreen.gameTime = this.savedTime;
        this.lastTimestamp = (int)System.currentTimeMillis();
        GameScreen.paused = false;
    }

    public void onEvent(int event) {
    }

    /**
     * Paces frames to about 62 ms. If the repaint took 20 ms it sleeps 42; if it took 62 or more
     * it only yields. Math.min caps the sleep when the clock steps back and elapsed turns
     * negative. Any exception, including an interrupt, is swallowed and the frame simply ends
     * early. Returns true once resultCode is nonzero.
     */
    public static boolean waitFrame() {
        try {
            int start = (int)System.currentTimeMillis();
            GameCanvasBase.repaintAndWait();
            int elapsed = (int)System.currentTimeMillis() - start;
            int remaining = 62 - elapsed;
            if (remaining > 0) {
                Thread.sleep(Math.min(62, remaining));
            } else {
                Thread.yield();
            }
        }
        catch (Exception exception) {
        }
        if (GameScreen.resultCode != 0) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so a frame never overlaps another call on the same screen.
     */
    final synchronized void update() {
        if (GameScreen.paused) {
            return;
        }
        // The splash case fills the whole screen with one color and centers a fixed message,
        // skipping all timing and logic.
        if (GameScreen.showingSplash) {
            Graphics graphics;
            (graphics = GMIDlet.graphics).setColor(3682192);
            graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            FontRenderer.drawString(3, GameCanvasBase.messages[16], GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 2, 3);
            return;
        }
        int now;
        // The millis value is cut to int, so elapsed can come out negative or huge; the clamp
        // below turns a 400 ms gap into 250 and a negative one into 0.
        int elapsed = (now = (int)System.currentTimeMillis()) - this.lastTimestamp;
        this.lastTimestamp = now;
        GameScreen.frameDelta = Util.clamp(elapsed, 0, 250);
        GameScreen.gameTime += GameScreen.frameDelta;
        this.updateLogic();
        ++GameScreen.animCounter;
        // Checked again because updateLogic may have paused the game, in which case the sound,
        // onUpdate and render are all skipped for this frame.
        if (GameScreen.paused) {
            return;
        }
        if (this.soundHandle != -1) {
            SoundPlayer.playSound(this.soundHandle);
            this.soundHandle = -1;
        }
        this.onUpdate();
        // onUpdate can pause too, so drawing is guarded once more.
        if (!GameScreen.paused) {
            this.render();
        }
    }

    protected void onUpdate() {
    }

    /**
     * Storing a nonzero result makes the next waitFrame return true; saveSlot(1) on
     * GameScreen2.instance is called right after.
     */
    public void setResult(int result) {
        GameScreen.resultCode = result;
        GameScreen2.instance.saveSlot(1);
    }

    /**
     * Prepares a fresh run: clears the result and timing, hides any message, empties the renderer,
     * and sets clip and viewport to the whole screen. Renderer.frameIndex is set from gameTime,
     * which is 0 at this point.
     */
    public void reset() {
        GameScreen.resultCode = 0;
        this.lastTimestamp = (int)System.currentTimeMillis();
        this.savedTime = 0;
        GameScreen.gameTime = 0;
        GameScreen.animCounter = 0;
        GameScreen.messageIndex = -1;
        Renderer renderer;
        (renderer = Renderer.instance).clearLayers();
        renderer.clearNodes();
        int width = GameCanvasBase.screenWidth;
        int height = GameCanvasBase.screenHeight;
        Renderer.setClip(0, 0, width, height);
        Renderer.setViewport(0, 0, width, height);
        Renderer.frameIndex = GameScreen.gameTime;
    }

    /**
     * Empties the renderer's layers and nodes without touching timing or message state.
     */
    public static void resetRenderer() {
        Renderer renderer;
        (renderer = Renderer.instance).clearLayers();
        renderer.clearNodes();
    }

    public abstract void updateLogic();

    /**
     * Stream order is count, then three header shorts, then count pairs. The array stores the
     * headers at 0..2 and moves the count to index 3, with the pairs from index 4. For example,
     * count 2 gives length 8. A negative count throws, and loadLevelData rethrows that.
     */
    private static short[] readTextureAnim(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        System.out.println("Game.loadTextureAnim()" + count);
        short header0 = stream.readShort();
        short header1 = stream.readShort();
        short header2 = stream.readShort();
        short[] anim = new short[4 + count * 2];
        anim[0] = header0;
        anim[1] = header1;
        anim[2] = header2;
        anim[3] = count;
        int index = 4;
        for (int j = 0; j < count; ++j) {
            anim[index++] = stream.readShort();
            anim[index++] = stream.readShort();
        }
        return anim;
    }

    /**
     * Reads four shorts in stream order into a new array.
     */
    private static short[] readRect(DataInputStream stream) throws IOException {
        short[] rect = new short[4];
        for (int i = 0; i < rect.length; ++i) {
            rect[i] = stream.readShort();
        }
        return rect;
    }

    /**
     * Every field must be read in exactly this order; one read added, moved or dropped misaligns
     * every value after it. Any failure, including an IOException or a short stream, is rethrown
     * unchecked, so the caller gets no partial-result signal.
     */
    public static void loadLevelData(DataInputStream stream) {
        try {
            // Two leading bytes are read and ignored.
            stream.readByte();
            stream.readByte();
            short tileCount = stream.readShort();
            GameScreen.tileRecords = new byte[tileCount * 10];
            stream.readFully(GameScreen.tileRecords);
            short cubeRecordCount = stream.readShort();
            GameScreen.cubeRecords = new byte[cubeRecordCount * 11];
            stream.readFully(GameScreen.cubeRecords);
            short modelCount = stream.readShort();
            GameScreen.modelRecords = new byte[modelCount * 3];
            stream.readFully(GameScreen.modelRecords);
            short levelCount = stream.readShort();
            GameScreen.levelRecords = new byte[levelCount * 58];
            stream.readFully(GameScreen.levelRecords);
            short mapLevelCount = stream.readShort();
            GameScreen.levelAreas = new byte[mapLevelCount][];
            GameScreen.mapPositions = new short[mapLevelCount << 1];
            GameScreen.levelIcons = new byte[mapLevelCount];
            int i = 0;
            while (i < GameScreen.levelAreas.length) {
                short stageCount = stream.readShort();
                GameScreen.mapPositions[i << 1] = stream.readShort();
                // The stored y is (raw + 80) >> 1, so a raw 40 becomes 60 and a raw 100 becomes
                // 90.
                GameScreen.mapPositions[(i << 1) + 1] = (short)(stream.readShort() + 80 >> 1);
                GameScreen.levelIcons[i] = stream.readByte();
                GameScreen.levelAreas[i] = new byte[stageCount];
                stream.readFully(GameScreen.levelAreas[i]);
                ++i;
            }
            short textureLength = stream.readShort();
            GameScreen.textureBlob = new byte[textureLength];
            stream.readFully(GameScreen.textureBlob);
            // The palette always holds exactly 17 shorts, with no count in the stream.
            GameScreen.bonePalette = new short[17];
            for (i = 0; i < 17; ++i) {
                GameScreen.bonePalette[i] = stream.readShort();
            }
            short decorationCount = stream.readShort();
            // Three shorts per decoration.
            GameScreen.decorations = new short[decorationCount * 3];
            for (i = 0; i < GameScreen.decorations.length; ++i) {
                GameScreen.decorations[i] = stream.readShort();
            }
            short morphCount = stream.readShort();
            // Each morph entry has 4 index bytes at offset 4i, then a key count and
            // length-prefixed key byte arrays; the bone entries below share this layout.
            GameScreen.morphIndex = new byte[morphCount << 2];
            GameScreen.morphKeys = new byte[morphCount][][];
            for (i = 0; i < morphCount; ++i) {
                stream.readFully(GameScreen.morphIndex, i << 2, 4);
                short keyCount = stream.readShort();
                GameScreen.morphKeys[i] = new byte[keyCount][];
                int j = 0;
                while (j < GameScreen.morphKeys[i].length) {
                    short keyLength = stream.readShort();
                    GameScreen.morphKeys[i][j] = new byte[keyLength];
                    stream.readFully(GameScreen.morphKeys[i][j]);
                    ++j;
                }
            }
            short boneCount = stream.readShort();
            GameScreen.boneIndex = new byte[boneCount << 2];
            GameScreen.boneKeys = new byte[boneCount][][];
            for (i = 0; i < boneCount; ++i) {
                stream.readFully(GameScreen.boneIndex, i << 2, 4);
                short boneKeyCount = stream.readShort();
                GameScreen.boneKeys[i] = new byte[boneKeyCount][];
                int j = 0;
                while (j < GameScreen.boneKeys[i].length) {
                    short boneKeyLength = stream.readShort();
                    GameScreen.boneKeys[i][j] = new byte[boneKeyLength];
                    stream.readFully(GameScreen.boneKeys[i][j]);
                    ++j;
                }
            }
            short soundCount = stream.readShort();
            // Four bytes per sound and per music entry.
            GameScreen.soundBlob = new byte[soundCount << 2];
            stream.readFully(GameScreen.soundBlob);
            short musicCount = stream.readShort();
            GameScreen.musicBlob = new byte[musicCount << 2];
            stream.readFully(GameScreen.musicBlob);
            GameScreen.bgWidth = stream.readShort();
            GameScreen.bgHeight = stream.readShort();
            // Raw size times 4, then times Constants.unit shifted right 12 bits; raw 100 gives
            // 400, then 400 * unit / 4096.
            int width = stream.readShort() << 2;
            GameScreen.scaledWidth = width * Constants.unit >> 12;
            int height = stream.readShort() << 2;
            GameScreen.scaledHeight = height * Constants.unit >> 12;
            GameScreen.faceAnimA = GameScreen.readTextureAnim(stream);
            GameScreen.faceAnimB = GameScreen.readTextureAnim(stream);
            GameScreen.faceAnimC = GameScreen.readTextureAnim(stream);
            GameScreen.faceAnimD = GameScreen.readTextureAnim(stream);
            GameScreen.faceAnims = new short[][]{GameScreen.faceAnimA, GameScreen.faceAnimB, GameScreen.faceAnimC, GameScreen.faceAnimD};
            GameScreen.sideAnimA = GameScreen.readTextureAnim(stream);
            GameScreen.sideAnimB = GameScreen.readTextureAnim(stream);
            GameScreen.sideAnimC = GameScreen.readTextureAnim(stream);
            GameScreen.sideAnimD = GameScreen.readTextureAnim(stream);
            short[][] sideAnims = {GameScreen.sideAnimA, GameScreen.sideAnimB, GameScreen.sideAnimC, GameScreen.sideAnimD};
            GameScreen.topAnimA = GameScreen.readTextureAnim(stream);
            GameScreen.topAnimB = GameScreen.readTextureAnim(stream);
            GameScreen.topAnimC = GameScreen.readTextureAnim(stream);
            GameScreen.topAnimD = GameScreen.readTextureAnim(stream);
            short[][] topAnims = {GameScreen.topAnimA, GameScreen.topAnimB, GameScreen.topAnimC, GameScreen.topAnimD};
            GameScreen.rootAnim = GameScreen.readTextureAnim(stream);
            // Five animations per cube; cubeCount is stored as a side effect of sizing the array.
            GameScreen.cubeAnims = new short[(GameScreen.cubeCount = stream.readShort()) * 5][];
            int k = 0;
            while (k < GameScreen.cubeCount * 5) {
                GameScreen.cubeAnims[k] = GameScreen.readTextureAnim(stream);
                ++k;
            }
            GameScreen.cubeFlag = stream.readShort();
            GameScreen.cubeMode = stream.readByte();
            GameScreen.stateAnimA = new short[4][];
            GameScreen.stateAnimB = new short[4][];
            GameScreen.stateAnimC = new short[4][];
            GameScreen.stateAnimD = new short[4][];
            GameScreen.stateAnimE = new short[4][];
            k = 0;
            // This loop runs once, so only index 0 of each four-slot array is filled and slots
            // 1..3 stay null. The same holds for the alt and extra groups below.
            while (k < 1) {
                GameScreen.stateAnimA[0] = GameScreen.readTextureAnim(stream);
                GameScreen.stateAnimB[0] = GameScreen.readTextureAnim(stream);
                GameScreen.stateAnimC[0] = GameScreen.readTextureAnim(stream);
                GameScreen.stateAnimD[0] = GameScreen.readTextureAnim(stream);
                GameScreen.stateAnimE[0] = GameScreen.readTextureAnim(stream);
                ++k;
            }
            // The bundle holds groups A..D; stateAnimE is read from the stream but stays outside
            // it, and the alt and extra bundles follow the same pattern.
            GameScreen.stateAnims = new short[][][]{GameScreen.stateAnimA, GameScreen.stateAnimB, GameScreen.stateAnimC, GameScreen.stateAnimD};
            GameScreen.altFlag = stream.readShort();
            GameScreen.altMode = stream.readByte();
            GameScreen.altAnimA = new short[4][];
            GameScreen.altAnimB = new short[4][];
            GameScreen.altAnimC = new short[4][];
            GameScreen.altAnimD = new short[4][];
            GameScreen.altAnimE = new short[4][];
            k = 0;
            while (k < 1) {
                GameScreen.altAnimA[0] = GameScreen.readTextureAnim(stream);
                GameScreen.altAnimB[0] = GameScreen.readTextureAnim(stream);
                GameScreen.altAnimC[0] = GameScreen.readTextureAnim(stream);
                GameScreen.altAnimD[0] = GameScreen.readTextureAnim(stream);
                GameScreen.altAnimE[0] = GameScreen.readTextureAnim(stream);
                ++k;
            }
            GameScreen.altAnims = new short[][][]{GameScreen.altAnimA, GameScreen.altAnimB, GameScreen.altAnimC, GameScreen.altAnimD};
            GameScreen.extraFlag = stream.readShort();
            GameScreen.extraMode = stream.readByte();
            // Both flag/mode pairs come before the extra animations in the stream, so they are
            // read here.
            GameScreen.lastFlag = stream.readShort();
            GameScreen.lastMode = stream.readByte();
            GameScreen.extraAnimA = new short[4][];
            GameScreen.extraAnimB = new short[4][];
            GameScreen.extraAnimC = new short[4][];
            GameScreen.extraAnimD = new short[4][];
            GameScreen.extraAnimE = new short[4][];
            k = 0;
            while (k < 1) {
                GameScreen.extraAnimA[0] = GameScreen.readTextureAnim(stream);
                GameScreen.extraAnimB[0] = GameScreen.readTextureAnim(stream);
                GameScreen.extraAnimC[0] = GameScreen.readTextureAnim(stream);
                GameScreen.extraAnimD[0] = GameScreen.readTextureAnim(stream);
                GameScreen.extraAnimE[0] = GameScreen.readTextureAnim(stream);
                ++k;
            }
            GameScreen.extraAnims = new short[][][]{GameScreen.extraAnimA, GameScreen.extraAnimB, GameScreen.extraAnimC, GameScreen.extraAnimD};
            GameScreen.idleAnim = GameScreen.readTextureAnim(stream);
            GameScreen.shadowAnim = GameScreen.readTextureAnim(stream);
            GameScreen.walkAnim = GameScreen.readTextureAnim(stream);
            int depth = stream.readShort() << 2;
            GameScreen.scaledDepth = depth * Constants.unit >> 12;
            GameScreen.jumpAnim = GameScreen.readTextureAnim(stream);
            // Stored times 4, without the unit scaling used for scaledDepth just above.
            GameScreen.depthOffset = stream.readShort() << 2;
            GameScreen.attackAnim = GameScreen.readTextureAnim(stream);
            GameScreen.hurtAnim = GameScreen.readTextureAnim(stream);
            GameScreen.deathAnim = GameScreen.readTextureAnim(stream);
            GameScreen.spriteShape = GameScreen.readTextureAnim(stream);
            GameScreen.spriteRectA = GameScreen.readRect(stream);
            GameScreen.spriteRectB = GameScreen.readRect(stream);
            GameScreen.spriteRectC = GameScreen.readRect(stream);
            GameScreen.spriteRectD = GameScreen.readRect(stream);
            GameScreen.spriteRectE = GameScreen.readRect(stream);
            GameScreen.spriteRectF = GameScreen.readRect(stream);
            GameScreen.spriteRectG = GameScreen.readRect(stream);
            GameScreen.spriteRectH = GameScreen.readRect(stream);
            GameScreen.spriteRectI = GameScreen.readRect(stream);
            GameScreen.spriteRectJ = GameScreen.readRect(stream);
            GameScreen.spriteRectK = GameScreen.readRect(stream);
            GameScreen.spriteRectL = GameScreen.readRect(stream);
            GameScreen.spriteRectM = GameScreen.readRect(stream);
            // Each box takes nine shorts in the stream. The first eight are kept at 8*box, and the
            // ninth is read only to stay aligned.
            short boxCount = stream.readShort();
            GameScreen.boxData = new short[boxCount << 3];
            int index = 0;
            int box = 0;
            while (box < boxCount) {
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                GameScreen.boxData[index++] = stream.readShort();
                stream.readShort();
                ++box;
            }
        }
        catch (Throwable exception) {
            // rethrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw GameScreen.rethrow(exception);
        }
    }

    /**
     * Draws in back-to-front order, so floating texts and the message box always sit above the
     * world.
     */
    protected void render() {
        this.renderWorld();
        GameScreen.updateFloatingTexts();
        GameScreen.drawMessageLines();
        this.drawMessage();
    }

    protected void renderWorld() {
    }

    /**
     * Resets the clip first because earlier drawing may leave it narrowed. With a message active
     * it passes the extra prompt text only if the message can be skipped.
     */
    protected final void drawMessage() {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        if (GameScreen.messageIndex != -1) {
            String text = null;
            if (messageSkippable) {
                text = GameCanvasBase.messages[53];
            }
            Util.drawText(GameCanvasBase.messages[32], text);
            return;
        }
        Util.drawText(null, GMIDlet.images[2]);
        Util.drawText(null, null);
    }

    /**
     * MAX_VALUE in messageIndex marks the box active, and MAX_VALUE in the timers keeps the
     * countdown from advancing it in practice. A chain of -1 makes it a single page that a confirm
     * or skip key closes.
     */
    public static void showMessage(String text) {
        messageDone = false;
        messageSkippable = true;
        messageTimer = Integer.MAX_VALUE;
        messageDelay = Integer.MAX_VALUE;
        messageIndex = Integer.MAX_VALUE;
        messageChain = -1;
        GameScreen.layoutMessage(0, text);
    }

    /**
     * The box is 90% of the screen width, centered, with height = lines * (font advance + 5). For
     * example, on a 240x320 screen the box is 216 wide at x 12. Three lines with an advance of 15
     * give a height of 60 and y 130. y never goes above 10 even when the text is taller than the
     * screen.
     */
    private static void layoutMessage(int unused, String text) {
        int screenW = GameCanvasBase.screenWidth;
        int screenH = GameCanvasBase.screenHeight;
        messageWidth = screenW * 90 / 100;
        messageLines = Container.wrapText(text, messageWidth, 4);
        int lineHeight = FontRenderer.getAdvance(4) + 5;
        messageHeight = messageLines.length * lineHeight;
        messageLineCount = messageLines.length;
        messageCursor = 0;
        messageX = (screenW - messageWidth) / 2;
        GameScreen.messageY = (screenH - messageHeight) / 2;
        GameScreen.messageY = Math.max(10, GameScreen.messageY);
    }

    public static void drawMessageLines() {
        if (messageIndex == -1) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        int screenW = GameCanvasBase.screenWidth;
        int screenH = GameCanvasBase.screenHeight;
        // The panel border is drawn outside this rectangle, so the text area itself stays clear.
        GameScreen.drawPanel(GameScreen.messageX, GameScreen.messageY, messageWidth, messageHeight);
        graphics.setClip(0, 0, screenW, screenH);
        int y = GameScreen.messageY;
        int lineCount = messageLineCount;
        int lineHeight = FontRenderer.getAdvance(4) + 5;
        int line = 0;
        while (line < lineCount) {
            // 20 is the value of Graphics.TOP | Graphics.LEFT; each line is placed lineHeight
            // below the one before.
            FontRenderer.drawString(4, messageLines[line], GameScreen.messageX, y, 20);
            y += lineHeight;
            ++line;
        }
    }

    /**
     * The clip is reset here as well as inside drawFrame9.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        GameScreen.drawFrame9(GMIDlet.images[5], x, y, width, height);
    }

    /**
     * Returns true while a message is still shown, telling the caller to treat the key as used.
     * The skip key closes a skippable message at once. The countdown uses non-short-circuit | so
     * messageTimer drops on every call, whatever the key. With messageChain below 0, as after
     * showMessage, a confirm key closes the box. lastKey and GameCanvasBase.lastKeyCode are zeroed
     * so the same press is not handled again.
     */
    public static boolean handleMessageKey(int key) {
        if (GameScreen.messageIndex == -1) {
            return false;
        }
        if (messageSkippable && key == GMIDlet.keyCodes[12]) {
            GameScreen.lastKey = 0;
            GameCanvasBase.lastKeyCode = 0;
            GameScreen.messageIndex = -1;
        }
        if (GameScreen.isConfirmKey(key) | messageTimer-- < 0) {
            GameScreen.lastKey = 0;
            GameCanvasBase.lastKeyCode = 0;
            if (messageChain >= 0) {
                int last = ((Object[])null).length - 1;
                if (messageChain < last) {
                    ++messageChain;
                    GameScreen.messageTimer = messageDelay;
                    int base = ((int[])null)[GameScreen.messageIndex];
                    int width = ((int[])null)[GameScreen.messageChain];
                    int index = ((int[])null)[GameScreen.messageChain];
                    GameScreen.layoutMessage(width, GameScreen2.helpLabels[base + index]);
                } else {
                    GameScreen.messageIndex = -1;
                }
            } else {
                GameScreen.messageIndex = -1;
            }
        }
        if (GameScreen.messageIndex == -1) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same key code as the pause and skip key.
     */
    public static boolean isOkKey(int key) {
        return key == GMIDlet.keyCodes[12];
    }

    /**
     * Accepts keyCodes[11], keyCodes[3] or keypad 5.
     */
    public static boolean isConfirmKey(int key) {
        if (key != GMIDlet.keyCodes[11] && key != GMIDlet.keyCodes[3] && key != Canvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    /**
     * Takes the first slot whose timer is -1, at screen center, for 48 frames. If all eight are
     * busy the text is dropped. new int[8] starts every timer at 0, so slots count as free only
     * after clearFloatingTexts has marked them -1.
     */
    public static void addFloatingText(int unused, Object content) {
        int duration = 48;
        int y = GameCanvasBase.screenHeight / 2;
        int x = GameCanvasBase.screenWidth / 2;
        byte slot = -1;
        for (int idx = 0; idx < 8; ++idx) {
            if (floatTimer[idx] == -1) {
                slot = (byte)idx;
                break;
            }
        }
        if (slot != -1) {
            floatX[slot] = (short)x;
            floatY[slot] = (short)y;
            floatTimer[slot] = 0;
            floatDuration[slot] = duration;
            floatContent[slot] = content;
            ++floatCount;
        }
    }

    /**
     * Each call advances every live slot by one frame and moves it 2 pixels up. Worked case: a
     * text added at y 160 moves 47 times, to y 66, and is freed when its timer reaches 48.
     * floatCount becomes the number still alive, so the early return skips the work once all are
     * gone.
     */
    public static void updateFloatingTexts() {
        if (floatCount == 0) {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int alive = 0;
        for (int idx = 0; idx < 8; ++idx) {
            if (floatTimer[idx] == -1) continue;
            int duration = floatDuration[idx];
            if (++floatTimer[idx] < duration) {
                floatY[idx] = (short)(floatY[idx] - 2);
                ++alive;
                continue;
            }
            if (floatTimer[idx] < duration) continue;
            floatTimer[idx] = -1;
        }
        floatCount = alive;
        for (int idx = 0; idx < 8; ++idx) {
            if (floatTimer[idx] == -1) continue;
            int x = floatX[idx];
            int y = floatY[idx];
            Object content;
            // Only String content is drawn, with anchor 17, the value of Graphics.TOP |
            // Graphics.HCENTER; other content types are kept but not drawn.
            if ((content = floatContent[idx]) instanceof String) {
                FontRenderer.drawString(4, (String)content, x, y, 17);
                continue;
            }
        }
    }

    /**
     * Marks all eight slots free and drops their content; it must run before addFloatingText can
     * find a slot.
     */
    public static void clearFloatingTexts() {
        floatCount = 0;
        int i = 0;
        while (i < 8) {
            floatTimer[i] = -1;
            floatContent[i] = null;
            ++i;
        }
    }

    /**
     * Treats the image as nine equal cells side by side: 0..2 top row, 3..5 middle, 6..8 bottom.
     * Cell 4 covers the given rectangle and cells 1, 7, 3 and 5 run along its four edges. Corners
     * 0, 2, 6 and 8 go outside it, so the frame spreads one cell beyond the rectangle on each
     * side. For example, a 90x10 image gives 10-pixel cells.
     */
    public static void drawFrame9(Image image, int x, int y, int width, int height) {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int cell = image.getWidth() / 9;
        int imgHeight = image.getHeight();
        int cellW = cell;
        int cellH = imgHeight;
        Util.drawRegion(x, y, width, height, image, cell * 4, 0, cell, imgHeight);
        Util.drawRegion(x, y - cellH, width, cellH, image, cell * 1, 0, cell, imgHeight);
        Util.drawRegion(x, y + height, width, cellH, image, cell * 7, 0, cell, imgHeight);
        Util.drawRegion(x - cellW, y, cellW, height, image, cell * 3, 0, cell, imgHeight);
        Util.drawRegion(x + width, y, cellW, height, image, cell * 5, 0, cell, imgHeight);
        Util.drawRegionOn(graphics, image, cell * 0, 0, cell, imgHeight, x - cellW, y - cellH, 0);
        Util.drawRegionOn(graphics, image, cell * 2, 0, cell, imgHeight, x + width, y - cellH, 0);
        Util.drawRegionOn(graphics, image, cell * 6, 0, cell, imgHeight, x - cellW, y + height, 0);
        Util.drawRegionOn(graphics, image, cell * 8, 0, cell, imgHeight, x + width, y + height, 0);
    }

    /**
     * Draws an empty panel 90% of the screen wide, starting at y 45 and ending 34 pixels above the
     * bottom edge.
     */
    static void showLoading() {
        Graphics graphics;
        int screenW = GameCanvasBase.screenWidth;
        int screenH = GameCanvasBase.screenHeight;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenW, screenH);
        int panelW = screenW * 90 / 100;
        int panelX = (screenW - panelW) / 2;
        GameScreen.drawPanel(panelX, 45, panelW, screenH - 45 - 34);
        graphics.setClip(0, 0, screenW, screenH);
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so a checked exception passes through
        // without a throws clause; the RuntimeException return type lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
