/*
 * Runs one loop thread that drives a small state machine (init, loading, menu, game, exit) for a
 * full-screen canvas. The loop writes state and screenState and then calls repaintAndWait. That
 * call sets repaintPending and blocks until paint has drawn the loading view, the current menu or
 * the game frame and cleared the flag, so paint draws only when the loop asks. Key events arrive
 * on the UI thread: in game they go straight to the active screen, otherwise they are handed to
 * the loop through lastKeyCode, which each menu pass reads and clears. Loading reads the language
 * list, the block data, the sprites, the font and the localized messages from resources in a fixed
 * order, and subclasses supply the start menu, the game screen and the save format through
 * protected hooks.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

abstract class GameCanvasBase extends FullCanvas implements Runnable
{
    /**
     * Set by the constructor. The static helpers repaintAndWait, tickActive and the menu factories
     * use it as the canvas and menu owner, so a second canvas would replace it.
     */
    private static GameCanvasBase instance;

    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_GAME = 3;
    public static final int STATE_EXIT = 4;

    /**
     * Read at each pass of the run loop and written by the loop, finishGame, startGame,
     * returnToMenu and resumeGame; STATE_EXIT ends the loop and destroys the midlet.
     */
    public static int state;
    /**
     * Chooses what paint draws: 1 runs onInit, 2 the current menu, 3 the active screen, 4
     * onRenderExtra. The value 3 also routes key events to the screen. It is volatile because the
     * loop thread writes it and the UI thread reads it.
     */
    public static volatile int screenState;

    private static Thread loopThread;
    public static GameScreen activeScreen;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Mailbox from keyPressed to the menu loop. Zero means no key, and only the latest key is
     * kept.
     */
    public static int lastKeyCode;

    /**
     * True when the suite had no record stores at start, which run treats as a first launch: no
     * slot is read, a language menu may be offered and slot 0 is written after start-up.
     */
    private static boolean noRecordStores;

    /**
     * Stays -1 until loadLanguages runs; afterwards it counts the codes that have a localization
     * resource, which sit at the front of langCodes.
     */
    public static int langCount = -1;
    /**
     * loadLanguages keeps a value already in range and otherwise picks one from the device locale.
     */
    public static int localeIndex = -1;
    public static String[] langCodes;
    public static String[] messages;

    public static String portalUrl;
    public static String communityUrl;
    public static boolean demoMode;
    public static String[] demoMessages;
    public static String[] demoUrls;

    /**
     * Code entry packs each decimal digit into a 4-bit nibble, so the keys 1 then 2 give 0x12 with
     * inputDigits 2.
     */
    private int inputValue;
    private int inputDigits;
    private boolean debugOverlay = false;
    private boolean inputActive;
    /**
     * Set when an entry ends with '*' while the overlay is on; the loop thread then passes
     * inputValue and inputDigits to confirmTransition.
     */
    private boolean pendingInput;

    protected Container currentMenu;
    protected Container startMenu;
    protected Container pauseMenu;

    /**
     * Held while reloadMessages swaps locale data and while drawMenu paints menus flagged 64, so
     * those menus never paint half-replaced texts.
     */
    private final Object paintLock = new Object();
    /**
     * visible and hidden are written by showNotify and hideNotify on the UI thread and polled by
     * handlePause on the loop thread.
     */
    private volatile boolean visible;
    private volatile boolean hidden;

    /**
     * Increased by the base tick at each loading step.
     */
    static int frameCount;
    /**
     * Set when the canvas was hidden outside a game while a menu other than the pause menu was
     * shown. The next menu key clears it and restarts sound 0 if no screen is active, and while it
     * is set the menu loop skips SoundPlayer.updateEndOfMedia.
     */
    private static boolean pendingRefresh;

    static boolean firstKeyPressed;
    static long startTime;
    static int firstKeyTime;
    static int keySeed;

    /**
     * Holds GMIDlet state 1 as createPlayMenu found it before zeroing it; -1 until then.
     */
    protected static byte savedOption = -1;

    /**
     * Handshake flag between repaintAndWait and paint. A paint call that arrives while it is false
     * only stores the Graphics and draws nothing.
     */
    private static volatile boolean repaintPending;

    public GameCanvasBase()
    {
        instance = this;
        startTime = System.currentTimeMillis();

        GMIDlet.setState(5, 1);
        GMIDlet.setState(6, 1);
    }

    /**
     * Truncates epoch milliseconds to int, so only differences between nearby calls are
     * meaningful.
     */
    static int nowMillis()
    {
        return (int) System.currentTimeMillis();
    }

    public final void startLoop()
    {
        // Call once after construction; run does the display and size set-up on the new thread.
        loopThread = new Thread(this);
        loopThread.start();
    }

    public static void finishGame()
    {
        // The loop notices the exit state at its next check, so the current pass finishes first.
        GameCanvasBase.state = STATE_EXIT;
        SoundPlayer.stopPlayback();
    }

    public void showNotify()
    {
        visible = true;
    }

    public void hideNotify()
    {
        // Pauses the active screen at once on the UI thread; the loop only reacts later, in
        // handlePause.
        hidden = true;
        visible = false;
        SoundPlayer.stopPlayback();
        if (activeScreen != null)
            activeScreen.pauseGame();
    }

    /**
     * Returns false at once when the canvas was not hidden. Otherwise it clears hidden and sleeps
     * in 100 ms steps until showNotify sets visible again, and it repeats if another hide arrived
     * meanwhile. The true result tells the caller that a pause happened.
     */
    private boolean handlePause()
    {
        if (!hidden)
            return false;
        while (hidden)
        {
            hidden = false;
            if (GameCanvasBase.screenState != 3 && this.currentMenu != this.pauseMenu)
                pendingRefresh = true;
            do
            {
                Util.sleep(100);
            } while (!visible);
        }
        return true;
    }

    public void keyPressed(int keyCode)
    {
        // One entry of the keyCodes table loaded from "/l" is remapped to another, so both keys
        // behave alike.
        if (keyCode == GMIDlet.keyCodes[13])
            keyCode = GMIDlet.keyCodes[12];

        // Only the first key press records its time and draws keySeed.
        if (GameCanvasBase.firstKeyTime == 0)
        {
            GameCanvasBase.firstKeyPressed = true;
            GameCanvasBase.firstKeyTime = (int) System.currentTimeMillis();
            GameCanvasBase.keySeed = Util.nextInt(32);
        }

        // '#' starts a code entry of up to four digits, '*' ends it
        if (this.inputActive)
        {
            if (keyCode == '*')
            {
                // Entering "000" and then '*' (value 0, three digits) toggles the overlay. Any
                // other entry ends it and sets pendingInput only when the overlay is already on.
                if (this.inputValue == 0 && this.inputDigits == 3)
                    this.debugOverlay = !this.debugOverlay;
                else
                    this.pendingInput = this.debugOverlay;
                this.inputActive = false;
                return;
            }
            // A fifth digit or any non-digit key cancels the entry, and that key is swallowed
            // instead of being passed on.
            if (this.inputDigits == 4 || keyCode < '0' || keyCode > '9')
            {
                this.inputActive = false;
                return;
            }
            // Four digits fill 16 bits. Since each nibble is at most 9, the overlay can print it
            // back as a decimal digit.
            this.inputValue = (this.inputValue << 4) | (keyCode - '0');
            this.inputDigits++;
            return;
        }
        // '#' starts an entry only when the overlay is on or no game screen exists; in every case
        // the key goes no further.
        if (keyCode == '#')
        {
            if (this.debugOverlay || activeScreen == null)
            {
                this.inputValue = 0;
                this.inputDigits = 0;
                this.inputActive = true;
            }
            return;
        }
        // Game keys go directly to the screen and never reach lastKeyCode.
        if (GameCanvasBase.screenState == 3)
        {
            activeScreen.onKeyPressed(keyCode);
            return;
        }
        GameCanvasBase.lastKeyCode = keyCode;
    }

    public void keyReleased(int keyCode)
    {
        if (GameCanvasBase.screenState == 3)
            activeScreen.onKeyReleased(keyCode);
    }

    /**
     * Translates the negative soft and navigation key codes and the '0' key into small indices,
     * for example -6 into 0 and -7 into 1; unlisted codes give -1.
     */
    public static int mapKeyCode(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            case KEY_NUM0:
                return 14;
            default:
                return -1;
        }
    }

    public void run()
    {
        try
        {
            // Makes the canvas current before its width and height are read.
            if (GMIDlet.display.getCurrent() != this)
                GMIDlet.display.setCurrent(this);

            GameCanvasBase.screenWidth = this.getWidth();
            GameCanvasBase.screenHeight = this.getHeight();
            // listRecordStores returns null when the suite owns no record store, which marks a
            // first launch.
            GameCanvasBase.noRecordStores = RecordStore.listRecordStores() == null;
            Container.canvas = this;

            while (GameCanvasBase.state != STATE_EXIT)
            {
                int state = GameCanvasBase.state;
                // INIT moves to LOADING and sets screenState 1, so any repaint during loading runs
                // onInit.
                if (state == STATE_INIT)
                {
                    GameCanvasBase.state = STATE_LOADING;
                    GameCanvasBase.screenState = 1;
                    continue;
                }

                if (state == STATE_LOADING)
                {
                    // Reads slot 0 before the languages. loadLanguages keeps a localeIndex that is
                    // already in range, so a value set while the slot is read survives.
                    if (!GameCanvasBase.noRecordStores)
                        this.loadSlot(0);

                    // The order matters: the language list picks the localization resource read by
                    // reloadMessages, and "/l" fills keyCodes. The tick calls between steps let a
                    // subclass advance a progress display.
                    boolean hasLanguages = this.loadLanguages();
                    this.tick();
                    this.loadBlockData();
                    this.tick();
                    this.loadSprites();
                    this.loadFont();
                    this.tick();
                    this.reloadMessages();
                    this.tick();

                    // Waits until the subclass's tick reports done; the base tick returns true at
                    // once.
                    while (!this.tick())
                    {
                        Util.sleep(200);
                    }

                    this.onReady();
                    this.startMenu = this.createStartMenu();

                    // On a first launch a language menu is shown only when loadLanguages returned
                    // true; otherwise the play menu is shown.
                    if (GameCanvasBase.noRecordStores)
                    {
                        if (hasLanguages)
                            this.setMenu(this.createLanguageMenu());
                        else
                            this.setMenu(this.createPlayMenu());
                    }
                    else
                    {
                        this.setMenu(this.createPlayMenu());
                    }

                    this.onStart();
                    // Writing slot 0 creates a record store, so the next launch is no longer
                    // treated as a first launch.
                    if (GameCanvasBase.noRecordStores)
                        this.saveSlot(0);

                    GameCanvasBase.state = STATE_MENU;
                    GameCanvasBase.screenState = 2;
                    // Drops keys pressed during loading.
                    GameCanvasBase.lastKeyCode = 0;
                    continue;
                }

                if (state == STATE_MENU)
                {
                    while (GameCanvasBase.state == STATE_MENU)
                    {
                        boolean wasHidden;
                        // After a hide in the menu with no active screen, sound 0 restarts at
                        // once, unless pendingRefresh defers it to the next key.
                        if ((wasHidden = this.handlePause()) && GameCanvasBase.activeScreen == null && !pendingRefresh)
                            SoundPlayer.playSound(0);

                        // Code entries are acted on here, on the loop thread, not inside
                        // keyPressed.
                        if (this.pendingInput)
                        {
                            this.pendingInput = false;
                            this.confirmTransition(this.inputValue, this.inputDigits);
                        }

                        int key = GameCanvasBase.lastKeyCode;
                        GameCanvasBase.lastKeyCode = 0;
                        if (key != 0)
                        {
                            if (pendingRefresh)
                            {
                                pendingRefresh = false;
                                if (GameCanvasBase.activeScreen == null)
                                    SoundPlayer.playSound(0);
                            }

                            this.handleMenuKey(this.currentMenu, key);
                            // A menu action may start the game or exit, so the loop stops and the
                            // outer loop handles the new state.
                            if (GameCanvasBase.state != STATE_MENU)
                                break;
                        }

                        // Paces the menu at about 12 frames per second, an 83 ms budget. If
                        // drawing took 30 ms, 53 ms remain and the loop sleeps 53 ms; if it took
                        // 80 ms, only 3 remain and the thread just yields. Sleeps are capped at
                        // 100 ms.
                        int start = (int) System.currentTimeMillis();
                        GameCanvasBase.repaintAndWait();
                        int remaining = 1000 / 12 - ((int) System.currentTimeMillis() - start);
                        if (remaining > 10)
                            Util.sleep(Math.min(100, remaining));
                        else
                            Thread.yield();

                        if (!pendingRefresh)
                            SoundPlayer.updateEndOfMedia();
                    }
                    continue;
                }

                if (state != STATE_GAME)
                    continue;

                while (GameCanvasBase.state == STATE_GAME)
                {
                    // Game keys go straight to the screen, so any stray menu key is dropped at
                    // each pass.
                    GameCanvasBase.lastKeyCode = 0;
                    boolean wasHidden = this.handlePause();
                    boolean gamePaused = GameScreen.paused;
                    // A hide or the screen's own paused flag turns the game into the pause menu,
                    // filled by GameScreen2.instance and laid out before it is shown.
                    if (wasHidden || gamePaused)
                    {
                        // hideNotify already calls pauseGame on a hide, so this call covers the
                        // pause that comes from the screen's flag.
                        if (gamePaused)
                            GameCanvasBase.activeScreen.pauseGame();

                        GameCanvasBase.state = STATE_MENU;
                        GameScreen2.instance.fillPauseMenu();
                        this.pauseMenu.layout();
                        // setMenu moves screenState from 3 to 2, so paint draws the pause menu.
                        this.setMenu(this.pauseMenu);
                        // hideNotify already stopped playback on a hide.
                        if (!wasHidden)
                            SoundPlayer.stopPlayback();
                        break;
                    }

                    if (this.pendingInput)
                    {
                        this.pendingInput = false;
                        this.confirmTransition(this.inputValue, this.inputDigits);
                    }

                    // A true result from GameScreen.waitFrame ends the game and returns to the
                    // menu state.
                    if (GameScreen.waitFrame())
                        this.returnToMenu();
                    SoundPlayer.updateEndOfMedia();
                }
            }
        }
        catch (Exception ex)
        {
            // ignore
        }

        // Reached on STATE_EXIT or on any exception from the loop, and it ends the midlet in both
        // cases.
        GMIDlet.midlet.notifyDestroyed();
    }

    protected void onStart()
    {
    }

    protected void onInit()
    {
    }

    protected void onReady()
    {
    }

    /**
     * Subclasses can override this to animate loading and return false until they are ready; run
     * polls it every 200 ms.
     */
    protected boolean tick()
    {
        GameCanvasBase.frameCount++;
        return true;
    }

    /**
     * Lets loading code outside this class advance progress; it does nothing outside the loading
     * state.
     */
    public static void tickActive()
    {
        if (GameCanvasBase.instance != null)
        {
            if (GameCanvasBase.state == 1)
                GameCanvasBase.instance.tick();
        }
    }

    /**
     * Does nothing when FontRenderer.selectLocaleFont returns false; otherwise it loads the font
     * from the path that call chose.
     */
    protected final void loadFont()
    {
        if (!FontRenderer.selectLocaleFont())
            return;

        InputStream resourceAsStream = this.getClass().getResourceAsStream(FontRenderer.currentFontPath);

        try
        {
            DataInputStream stream = new DataInputStream(resourceAsStream);
            FontRenderer.load(stream);
        }
        catch (Exception ex)
        {
            // ignore
        }
        finally
        {
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Returns true only when a language menu should be offered: no in-range localeIndex was
     * already set and more than one language is usable.
     */
    private boolean loadLanguages()
    {
        InputStream langStream;
        if ((langStream = this.getClass().getResourceAsStream("/lang")) == null)
        {
            GameCanvasBase.langCount = 0;
            GameCanvasBase.langCodes = null;
            return false;
        }

        try
        {
            DataInputStream stream = new DataInputStream(langStream);
            GameCanvasBase.langCodes = Util.readStrings(stream);
            GameCanvasBase.langCount = 0;

            // keep only the languages that have a localization file
            int i = 0;
            String key;
            // Compacts in place. ["en","xx","de"] with no file for "xx" becomes "en","de" at
            // indices 0 and 1 with langCount 2, and the entries from langCount on are leftovers.
            while (i < langCodes.length)
            {
                InputStream localeStream;
                if ((localeStream = this.getClass().getResourceAsStream("/l18n__" + langCodes[i])) == null)
                {
                    langCodes[i] = null;
                }
                else
                {
                    localeStream.close();
                    GameCanvasBase.langCodes[GameCanvasBase.langCount] = GameCanvasBase.langCodes[i];
                    GameCanvasBase.langCount += 1;
                }
                i++;
            }

            GameCanvasBase.demoUrls = new String[GameCanvasBase.langCount];
            GameCanvasBase.demoMessages = new String[GameCanvasBase.langCount];

            // key/value pairs are read until the end of the stream
            while (true)
            {
                key = stream.readUTF();
                if ("demo".equals(key))
                {
                    GameCanvasBase.demoMode = true;
                    continue;
                }

                String value = stream.readUTF();
                int length = key.length();
                if ("portalURL".equals(key))
                {
                    GameCanvasBase.portalUrl = resolveUrl(value);
                }
                if ("bonusURL".equals(key))
                {
                    resolveUrl(value);
                }
                if ("communityURL".equals(key))
                {
                    GameCanvasBase.communityUrl = resolveUrl(value);
                }
                // Per-language keys end with a two-character code: "demoURL__de" has length 11 = 9
                // + 2, and the code is matched against langCodes[j] at offset 9.
                if (key.startsWith("demoURL__") && length == "demoURL__".length() + 2)
                {
                    for (int j = 0; j < GameCanvasBase.langCount; j++)
                    {
                        if (key.startsWith(GameCanvasBase.langCodes[j], length - 2))
                        {
                            demoUrls[j] = resolveUrl(value);
                        }
                    }
                }
                if (key.startsWith("demoMsg__") && length == "demoMsg__".length() + 2)
                {
                    for (int j = 0; j < GameCanvasBase.langCount; j++)
                    {
                        if (key.startsWith(GameCanvasBase.langCodes[j], length - 2))
                        {
                            demoMessages[j] = value;
                        }
                    }
                }
            }
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            try
            {
                langStream.close();
            }
            catch (Exception ignore)
            {
            }
        }

        // Keeps the existing locale and reports that no language menu is needed.
        if (GameCanvasBase.localeIndex >= 0 && GameCanvasBase.localeIndex < langCount)
            return false;

        String prop;
        if ((prop = System.getProperty("microedition.locale")) == null)
        {
            GameCanvasBase.localeIndex = 0;
        }
        else
        {
            int k = 0;
            // Matches by prefix, so the device locale "de-DE" selects the code "de". With no
            // match, index 0 is used.
            while (k < GameCanvasBase.langCount && !prop.startsWith(langCodes[k]))
            {
                k++;
            }
            if (k >= GameCanvasBase.langCount) {
                k = 0;
            }
            GameCanvasBase.localeIndex = k;
        }

        return GameCanvasBase.langCount > 1;
    }

    /**
     * Reads "/l": a skipped short, the keyCodes table, a skipped byte, an image count and the
     * images, then the sounds and whatever readExtra consumes. A read error stops it at that
     * point.
     */
    private void loadBlockData()
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/l");

        try
        {
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readShort();
            stream.readFully(GMIDlet.keyCodes);
            this.tick();
            stream.readByte();
            int imageCount = stream.readByte() & 255;
            GMIDlet.initImages(18);
            int i = 0;
            // Each image's flag gives the size of its block: i advances by that size (at least 1)
            // and the remaining size-1 images are read with index 0. A flag of 3 at i=2 moves i to
            // 5 and makes two more reads.
            while (i < imageCount)
            {
                GMIDlet.readImages(stream, GMIDlet.images, GMIDlet.imageFlags, i, -1);
                int blockSize = GMIDlet.imageFlags[i];
                i += Math.max(1, blockSize);
                while (blockSize > 1)
                {
                    GMIDlet.readImages(stream, GMIDlet.images, GMIDlet.imageFlags, 0, -1);
                    blockSize--;
                }
                this.tick();
            }

            SoundPlayer.loadSounds(stream);
            this.readExtra(stream);
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    protected void readExtra(DataInputStream stream)
    {
    }

    private void loadSprites()
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/spr");

        try
        {
            DataInputStream stream = new DataInputStream(resourceAsStream);
            short version = stream.readShort();
            // The leading short sizes the image table before the images are read.
            Sprite.initImages(version);
            Sprite.loadImages(stream);
            short groupCount = stream.readShort();
            Sprite.initTemplates(groupCount);
            Sprite firstTemplate = null;
            for (int i = 0; i < groupCount; i++)
            {
                Sprite sprite;
                (sprite = new Sprite()).groupId = i;
                sprite.load(stream);
                // sprites without animations share the first such template
                if (sprite.getAnimationCount() == 0)
                {
                    if (firstTemplate == null)
                        firstTemplate = sprite;
                    else
                        sprite = firstTemplate;
                }
                Sprite.templates[i] = sprite;
            }

            for (int i = 0; i < groupCount; i++)
            {
                // Each group is acquired only after the whole template table is filled.
                Sprite.acquire(i);
            }

            Sprite.refreshImages();
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Clears the menu, draws one loading frame through showLoading and stops sound before building
     * the screen; the game state is set last, so the loop picks up a ready screen.
     */
    protected void startGame()
    {
        setMenu((Container) null);
        showLoading();
        SoundPlayer.stopPlayback();
        activeScreen = createScreen();
        activeScreen.reset();
        activeScreen.resumeGame();
        GameCanvasBase.state = STATE_GAME;
        GameCanvasBase.screenState = 3;
        pendingRefresh = false;
    }

    /**
     * Subclasses must override this; the base version throws, which ends the run loop and the
     * midlet.
     */
    protected GameScreen createScreen()
    {
        throw new IllegalArgumentException();
    }

    /**
     * Leaves currentMenu untouched, so the menu shown is whatever was set before the game started.
     */
    protected void returnToMenu()
    {
        SoundPlayer.stopPlayback();
        GameCanvasBase.state = STATE_MENU;
        GameCanvasBase.screenState = 2;
        GameScreen.resetRenderer();
        activeScreen = null;
        SoundPlayer.playSound(0);
    }

    /**
     * Needs a non-null activeScreen, such as the one left paused by the pause menu.
     */
    protected void resumeGame()
    {
        setMenu((Container) null);
        pendingRefresh = false;
        activeScreen.resumeGame();
        GameCanvasBase.state = STATE_GAME;
        GameCanvasBase.screenState = 3;
    }

    /**
     * Stores the Graphics for FontRenderer and GMIDlet even when no repaint was requested.
     */
    public synchronized void paint(Graphics graphics)
    {
        FontRenderer.graphics = graphics;
        GMIDlet.graphics = graphics;
        if (!repaintPending)
            return;

        try
        {
            Graphics g = GMIDlet.graphics;
            // Resets any translation left by earlier drawing so each view starts at the origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            switch (GameCanvasBase.screenState)
            {
                case 1:
                    // While loading, the sizes are refreshed at each frame before onInit draws.
                    GameCanvasBase.screenWidth = this.getWidth();
                    GameCanvasBase.screenHeight = this.getHeight();
                    this.onInit();
                    break;
                case 2:
                    this.drawMenu(this.currentMenu);
                    break;
                case 3:
                    activeScreen.update();
                    break;
                case 4:
                    this.onRenderExtra();
                    break;
                default:
                    break;
            }

            // Draws 'C' in green at the top left and, during an entry, '#' plus the digits. For
            // value 0x12 with two digits, the shift starts at 4 and prints '1', then '2'.
            if (this.debugOverlay)
            {
                int len = 0;
                char[] ch = Util.buffer;
                ch[len++] = 'C';
                if (this.inputActive)
                {
                    ch[len++] = '#';
                    int shift = 4 * this.inputDigits - 4;
                    for (int i = 0; i < this.inputDigits; i++)
                    {
                        int b = this.inputValue >> shift & 15;
                        ch[len++] = (char) (b + '0');
                        shift -= 4;
                    }
                }

                g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                g.setColor(65280);
                g.drawChars(ch, 0, len, 0, 0, 0);
            }
        }
        catch (Exception ignore)
        {
        }

        // Cleared even when drawing threw, so repaintAndWait stops waiting.
        repaintPending = false;
    }

    /**
     * Setting the same menu again does not re-activate it. A null menu leaves currentMenu null and
     * screenState unchanged, while a real menu shown during a game switches screenState from 3 to
     * 2.
     */
    public final void setMenu(Container menu)
    {
        if (this.currentMenu == menu)
            return;

        this.currentMenu = null;
        if (menu != null)
        {
            this.currentMenu = menu;
            if (GameCanvasBase.screenState == 3)
                GameCanvasBase.screenState = 2;
            this.currentMenu.activate();
        }
    }

    /**
     * Builds a menu 32 pixels narrower than the screen, centred horizontally, with this canvas as
     * its owner.
     */
    public static Container createOptionMenu()
    {
        int menuHeight = Util.heightBetween(80, 35);
        Container menu = new Container(screenWidth - 32, menuHeight);
        menu.centerX = screenWidth / 2;
        menu.gap = 80;
        menu.anchor = 17;
        menu.flags = 32;
        menu.owner = GameCanvasBase.instance;
        return menu;
    }

    public static Container createInfoMenu()
    {
        int menuHeight = Util.heightBetween(20, 70);
        Container menu = new Container(screenWidth - 32, menuHeight);
        menu.centerX = screenWidth / 2;
        menu.gap = 20;
        menu.anchor = 17;
        menu.flags = 32;
        menu.owner = GameCanvasBase.instance;
        return menu;
    }

    /**
     * Takes the third string of data as the text, wrapped to the screen width minus 36, and keeps
     * the whole array in texts, so data needs at least three entries.
     */
    public static LayoutItem createChoice(int id, String[] data)
    {
        String[] lines = Container.wrapText(data[2], screenWidth - 36, 2);
        LayoutItem item = new LayoutItem(8, 0, lines);
        item.normalFontId = 1;
        item.focusFontId = 2;
        item.texts = data;
        return item;
    }

    public static LayoutItem createOptionItem(int id, String[] data)
    {
        LayoutItem item = new LayoutItem(0, id);
        item.normalFontId = 1;
        item.focusFontId = 2;
        item.texts = data;
        return item;
    }

    public static LayoutItem createLabelItem(String label)
    {
        LayoutItem item = new LayoutItem(0, label);
        item.normalFontId = 1;
        item.focusFontId = 2;
        return item;
    }

    /**
     * The argument option becomes the menu's leftItem and the argument named leftItem becomes its
     * rightItem. The title is added as an item before layout.
     */
    protected final Container createTextMenu(String title, LayoutItem option, LayoutItem leftItem)
    {
        int menuHeight = Util.heightBetween(20, 40);
        Container menu = new Container(screenWidth - 32, menuHeight);
        menu.flags |= 16;
        menu.centerX = screenWidth >> 1;
        menu.gap = 20;
        menu.anchor = 17;
        menu.addItem(2, title);
        menu.leftItem = option;
        menu.rightItem = leftItem;
        menu.layout();
        menu.owner = this;
        return menu;
    }

    /**
     * Builds a right-hand navigation item to targetMenu only when one is given; createAltNavMenu
     * differs only in that item's second value.
     */
    protected final Container createNavMenu(LayoutItem leftItem, Container targetMenu, String title)
    {
        LayoutItem rightItem = null;
        if (targetMenu != null)
        {
            rightItem = new LayoutItem(3, 10, targetMenu);
        }
        return createTextMenu(title, leftItem, rightItem);
    }

    protected final Container createAltNavMenu(LayoutItem leftItem, Container targetMenu, String title)
    {
        LayoutItem rightItem = null;
        if (targetMenu != null)
        {
            rightItem = new LayoutItem(3, 5, targetMenu);
        }
        return createTextMenu(title, leftItem, rightItem);
    }

    private static Container createHeaderMenu()
    {
        int menuHeight = Util.heightBetween(16, 34);
        Container menu = new Container(screenWidth - 20, menuHeight);
        menu.flags = 8 | 256;
        menu.anchor = 20;
        menu.centerX = 10;
        menu.gap = 16;
        return menu;
    }

    /**
     * The localization resource starts with three size-prefixed sections. It skips those, then
     * index text blocks, then one more length, and reads block index with tab group mode.
     */
    private Container loadMenuText(Container menu, int index, int cat, int mode)
    {
        String resourceName = "/l18n";
        if (GameCanvasBase.langCodes != null)
        {
            resourceName = "/l18n__" + GameCanvasBase.langCodes[GameCanvasBase.localeIndex];
        }

        InputStream resourceAsStream = this.getClass().getResourceAsStream(resourceName);
        try
        {
            // skip the three leading sections and the preceding text blocks
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(stream.readUnsignedShort());
            stream.skipBytes(stream.readUnsignedShort());
            stream.skipBytes(stream.readUnsignedShort());

            for (int i = 0; i < index; i++)
            {
                stream.skipBytes(stream.readUnsignedShort());
            }

            stream.readUnsignedShort();
            readMenuText(menu, stream, 1, mode);
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ignore)
            {
            }
        }

        return menu;
    }

    /**
     * With one tab it skips tabIndex groups of strings and splits each line of the next group at
     * the two-character sequence backslash-n, so "A\nB" gives the items "A" and "B". With several
     * tabs each group becomes one page.
     */
    protected Container readMenuText(Container menu, DataInputStream stream, int tabs, int tabIndex)
    {
        try
        {
            if (1 == tabs)
            {
                int j = 0;
                while (j < tabIndex)
                {
                    int size = stream.readShort();
                    while (size-- > 0)
                    {
                        stream.readUTF();
                    }
                    j++;
                }

                int size = stream.readShort();
                while (size-- > 0)
                {
                    String line = stream.readUTF();
                    String cur = "";
                    int k = 0;
                    // split on literal "\n" sequences
                    while (k < line.length())
                    {
                        if (k + 1 < line.length() && line.charAt(k) == '\\' && line.charAt(k + 1) == 'n')
                        {
                            addMenuLine(menu, cur);
                            cur = "";
                            k++;
                        }
                        else
                        {
                            cur = cur + line.charAt(k);
                        }
                        k++;
                    }
                    // An empty trailing segment is dropped, but an empty segment before a
                    // separator is still added.
                    if (cur.length() > 0)
                    {
                        addMenuLine(menu, cur);
                    }
                }
                menu.layout();
                return menu;
            }

            Vector[] pages = new Vector[tabs];
            int j = 0;
            while (j < tabs)
            {
                int size = stream.readShort();
                while (size > 0)
                {
                    addMenuLine(menu, stream.readUTF());
                    size--;
                }
                // Each page keeps the vector that was filled; the last page reuses menu.items.
                // Display starts on page 0 with only the forward step enabled.
                pages[j] = menu.items;
                if (j + 1 < tabs)
                {
                    menu.items = new Vector();
                }
                j++;
            }

            menu.pages = pages;
            menu.pageIndex = 0;
            menu.hasPreviousPage = false;
            menu.hasNextPage = true;
            menu.items = pages[menu.pageIndex];
        }
        catch (Exception ignore)
        {
        }

        menu.layout();
        return menu;
    }

    /**
     * Plain lines become type-2 items of the menu.
     */
    private void addMenuLine(Container menu, String text)
    {
        if (text.startsWith("@I"))
        {
            int i = 2;
            int length = text.length();
            if (i >= length)
                return;

            int firstDigit = text.charAt(2) - '0';
            if (firstDigit < 0 || firstDigit > 9)
                return;

            i++;
            if (3 < length)
            {
                char c;
                if ((c = text.charAt(3)) == ' ')
                {
                    i++;
                }
                else if (c >= '0' && c <= '9')
                {
                    i++;
                }
            }

            if (i >= length)
            {
                throw new IllegalArgumentException();
            }

            throw new IllegalArgumentException();
        }

        menu.addItem(2, text);
    }

    /**
     * Adds one item per usable language, using the image "/lp__" plus the code when it loads and
     * the code text otherwise. item.index records the language's position in langCodes.
     */
    protected Container createLanguageMenu()
    {
        int menuHeight = Util.heightBetween(80, 35);
        Container menu = new Container(screenWidth - 20, menuHeight);
        menu.flags |= 32 | 512 | 4096;
        menu.anchor = 20;
        menu.centerX = screenWidth / 10;
        menu.gap = 80;
        int maxHeight = 0;

        for (int i = 0; i < GameCanvasBase.langCount; i++)
        {
            try
            {
                Image image;
                LayoutItem item;
                if ((image = Util.loadImage("/lp__" + GameCanvasBase.langCodes[i])) != null)
                {
                    maxHeight = Math.max(maxHeight, image.getHeight());
                    item = menu.addItem(0, image);
                }
                else
                {
                    item = menu.addItem(0, GameCanvasBase.langCodes[i]);
                }
                item.index = (byte) i;
            }
            catch (Exception ignore)
            {
            }
        }

        menu.leftItem = new LayoutItem(4, null, Util.loadImage("lpok"));
        menu.owner = this;
        menu.layout();
        return menu;
    }

    protected final Container createHomeMenu()
    {
        return this.createPlayMenu();
    }

    /**
     * Shows a header menu with an optional demo line, text block 1, a blank line and a version
     * line labelled by messages[15]. "0.0.0" is used when the descriptor has no version.
     */
    protected final void createAboutMenu(LayoutItem leftItem)
    {
        Container menu;
        (menu = createHeaderMenu()).rightItem = leftItem;
        if (demoMode)
        {
            menu.addItem(2, "DEMO");
        }
        this.loadMenuText(menu, 1, 1, 0);
        menu.addItem(2, "");
        String midletVersion = GMIDlet.midlet.getAppProperty("MIDlet-Version");
        if (midletVersion == null)
        {
            midletVersion = "0.0.0";
        }

        menu.addItem(2, messages[15].concat(": ").concat(midletVersion));
        this.setMenu(menu);
    }

    /**
     * Shows text block 0, using the tab group given by screenIndex.
     */
    protected final Container createSelectMenu(LayoutItem leftItem, int screenIndex)
    {
        Container menu;
        (menu = createHeaderMenu()).rightItem = leftItem;
        Container returnValue = this.loadMenuText(menu, 0, 1, screenIndex);
        this.setMenu(returnValue);
        return returnValue;
    }

    protected void drawMenu(Container menu)
    {
        if (menu == null)
            return;

        // A negative selection means none has been chosen yet, so the default selection is applied
        // and the menu laid out again.
        if (menu.selection < 0)
        {
            menu.selection = menu.defaultSelection;
            menu.layout();
        }

        this.onMenuPaint(menu);

        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);

        if ((menu.flags & 64) != 0)
        {
            synchronized (paintLock)
            {
                menu.paint(g);
            }
        }
        else
        {
            menu.paint(g);
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    protected void onMenuPaint(Container menu)
    {
    }

    public static void deleteSaveData()
    {
        Util.deleteRecordStore("Bomberman3D");
    }

    /**
     * readSlot receives a null stream when the record is missing, so overrides must handle null.
     * Exceptions from readSlot are absorbed.
     */
    public final void loadSlot(int slot)
    {
        byte[] data;
        DataInputStream in = null;
        if ((data = Util.readRecord("Bomberman3D" + slot, 0)) != null)
        {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }
        try
        {
            this.readSlot(slot, in);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * The 150-byte buffer grows as needed. Any failure while writing or storing is absorbed, so a
     * failed save goes unreported.
     */
    public final void saveSlot(int slot)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            this.writeSlot(slot, dos);
            byte[] data = baos.toByteArray();
            Util.writeRecord("Bomberman3D" + slot, data, 0);
        }
        catch (Exception ignore)
        {
        }
    }

    protected void readSlot(int slot, DataInputStream in)
    {
    }

    protected void writeSlot(int slot, DataOutputStream out)
    {
    }

    /**
     * Reads the localization resource for the current localeIndex under paintLock, then activates
     * the current menu again after the swap.
     */
    protected final void reloadMessages()
    {
        String resourceName = "/l18n";
        if (GameCanvasBase.langCodes != null)
        {
            resourceName = "/l18n__" + GameCanvasBase.langCodes[GameCanvasBase.localeIndex];
        }
        InputStream resourceAsStream = this.getClass().getResourceAsStream(resourceName);

        try
        {
            synchronized (paintLock)
            {
                this.readLocaleData(new DataInputStream(resourceAsStream));
            }
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ignore)
            {
            }
        }

        Container activeMenu;
        if ((activeMenu = this.currentMenu) != null)
            activeMenu.activate();
    }

    /**
     * The arrays are created on the first load with that image count and reused later, so a later
     * resource may not list more images than the first one.
     */
    private void readLocaleData(DataInputStream stream) throws IOException
    {
        stream.readShort();
        int imageCount = stream.readUnsignedShort();
        if (GMIDlet.localeImages == null)
        {
            GMIDlet.localeImages = new Image[imageCount];
            GMIDlet.localeImageFlags = new byte[imageCount];
        }

        for (int i = 0; i < imageCount; i++)
        {
            GMIDlet.localeImages[i] = null;
            GMIDlet.localeImageFlags[i] = 0;
        }
        Util.loadImages(stream, GMIDlet.localeImages, GMIDlet.localeImageFlags, imageCount);

        stream.readShort();
        // The derived entries need at least 64 messages, and 60 joins entries 57 and 58.
        messages = readMessages(messages, stream);
        messages[60] = messages[57] + " / " + messages[58];
        messages[61] = "//";
        messages[62] = "////";
        messages[63] = "//////";
        stream.readShort();
        this.readHeader(stream);
    }

    protected void readHeader(DataInputStream stream)
    {
    }

    /**
     * Reuses the old array so holders of it see the new texts. The new list must not be longer
     * than the old one, and a shorter list leaves the old trailing entries in place.
     */
    public static String[] readMessages(String[] oldMessages, DataInputStream stream)
    {
        String[] newMessages = Util.readStrings(stream);
        String[] result;
        if (oldMessages == null)
        {
            result = newMessages;
        }
        else
        {
            result = oldMessages;
            for (int i = 0; i < newMessages.length; i++)
            {
                result[i] = newMessages[i];
            }
        }

        return result;
    }

    /**
     * serviceRepaints waits for a pending paint, and the 10 ms polling covers a paint the platform
     * has not delivered yet; the call returns only after paint clears repaintPending.
     */
    public static void repaintAndWait()
    {
        GameCanvasBase.repaintPending = true;
        GameCanvasBase.instance.repaint();
        GameCanvasBase.instance.serviceRepaints();

        while (GameCanvasBase.repaintPending)
        {
            Util.sleep(10);
        }
    }

    protected void handleMenuKey(Container menu, int keyCode)
    {
        if (menu == null)
            return;

        // Paged menus use keyCodes[10] or '6' for the next page and keyCodes[9] or '4' for the
        // previous one. With three pages on page 0, two forward presses give page 1 (both
        // directions on), then page 2 (forward off).
        if (menu.pages != null)
        {
            if (keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[9] || keyCode == '4' || keyCode == '6')
            {
                if (keyCode == GMIDlet.keyCodes[10] || keyCode == '6')
                {
                    if (menu.hasNextPage)
                    {
                        menu.hasPreviousPage = true;
                        menu.pageIndex++;
                        if (menu.pageIndex == menu.pages.length - 1)
                            menu.hasNextPage = false;
                        else
                            menu.hasNextPage = true;
                    }
                }
                else if (menu.hasPreviousPage)
                {
                    menu.hasNextPage = true;
                    menu.pageIndex--;
                    if (menu.pageIndex == 0)
                        menu.hasPreviousPage = false;
                    else
                        menu.hasPreviousPage = true;
                }

                menu.items = menu.pages[menu.pageIndex];
                menu.layout();
            }
            else
            {
                menu.handleKey(keyCode);
            }
        }
        else
        {
            menu.handleKey(keyCode);
        }
    }

    /**
     * Draws screenState 4 for exactly one frame, then restores the previous value.
     */
    protected void showLoading()
    {
        int prevState = GameCanvasBase.screenState;
        GameCanvasBase.screenState = 4;
        GameCanvasBase.repaintAndWait();
        GameCanvasBase.screenState = prevState;
    }

    protected void onRenderExtra()
    {
    }

    /**
     * Receives the entered code and its digit count; the base version ignores them.
     */
    protected boolean confirmTransition(int state, int flag)
    {
        return true;
    }

    /**
     * Saves GMIDlet state 1 into savedOption and zeroes it, then builds a menu titled messages[37]
     * whose items lead to startMenu. run therefore creates startMenu first.
     */
    private Container createPlayMenu()
    {
        savedOption = GMIDlet.getState(1);
        GMIDlet.setState(1, 0);
        LayoutItem leftItem;
        (leftItem = new LayoutItem(3, 9, this.startMenu)).index = 1;
        Container menu = this.createNavMenu(leftItem, this.startMenu, messages[37]);
        menu.flags |= 8192;
        return menu;
    }

    protected abstract Container createStartMenu();

    protected abstract void handleMenuAction(LayoutItem leftItem, Container menu);

    protected void paintItem(Container menu, LayoutItem item, int anchor)
    {
    }

    /**
     * Stops sound and asks the platform to open the URL, then destroys the app even when the
     * request failed.
     */
    protected static void openUrl(String url)
    {
        SoundPlayer.stopPlayback();
        try
        {
            GMIDlet.midlet.platformRequest(url);
        }
        catch (Exception ignore)
        {
        }
        GMIDlet.midlet.destroyApp(true);
    }

    // "jad:KEY" reads the URL from the descriptor; "jad:KEY|PREFIX" appends it encoded to PREFIX
    private static String resolveUrl(String url)
    {
        // Strings without the "jad:" prefix come back unchanged. "jad:K" and "jad:K|" return
        // property K, or null when it is missing. "jad:K|P?x=1" returns "P?x=1&url=" plus the
        // encoded value of K, or the bare value when that result exceeds 128 characters.
        String prefix;
        if (!url.startsWith(prefix = "jad:"))
            return url;

        String remainder;
        int pipeIndex = (remainder = url.substring(prefix.length())).lastIndexOf('|');
        if (pipeIndex == -1 || remainder.substring(pipeIndex + 1).trim().length() == 0)
        {
            String prop = pipeIndex == -1 ? remainder : remainder.substring(0, pipeIndex);
            return GMIDlet.midlet.getAppProperty(prop);
        }

        String key = remainder.substring(0, pipeIndex);
        String extra = remainder.substring(pipeIndex + 1);
        String base = GMIDlet.midlet.getAppProperty(key);
        if (base == null)
            return null;

        String result = extra + "&url=" + urlEncode(base);
        if (result.length() > 128)
            result = base;

        return result;
    }

    /**
     * Keeps letters, digits, '-', '_' and '.', turns spaces into '+' and writes other characters
     * as '%' plus their uppercase hex code, so '/' becomes "%2F" and ':' becomes "%3A".
     */
    private static String urlEncode(String value)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (ch == ' ')
                buf.append("+");
            else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
                buf.append(ch);
            else if (ch == '-' || ch == '_' || ch == '.')
                buf.append(ch);
            else
            {
                buf.append("%");
                String hex = Integer.toHexString(ch).toUpperCase();
                buf.append(hex);
            }
        }
        return buf.toString();
    }
}
