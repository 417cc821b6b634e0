/*
 * Checks area loading and drawing on a MIDlet that @BeforeClass brings to the main menu. One test
 * starts a new game and checks the scene and the camera. Another writes a small area file next to
 * the test classes and points the level and cube tables at it before loading. A third reads the
 * bundled /l tables through a stream that returns few bytes per read. The second test restores the
 * tables it replaced and deletes its file in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Loading a level's area into the scene and the map, and drawing it each frame.
public class SceneTest {

    static GameScreen2 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.startAtMainMenu();
    }

    @Test
    public void newGameLoadsTheFirstAreaAndDrawsItEachFrameWithTheCameraOnThePlayer() throws Exception {
        Midlet.choose(42);
        Midlet.choose("New game");
        Thread.sleep(1500);
        assertTrue(GameCanvasBase.activeScreen instanceof GameLevel);
        assertEquals(11, GameLevel.map.width);
        assertEquals(1, GameLevel.player.getTileX());
        assertTrue(GameLevel.player.model.added);
        for (int i = 0; i < GameLevel.enemies.length; i++) {
            assertTrue(GameLevel.enemies[i].model.added);
        }
        // Game time advancing over 500 ms shows that frames keep running. The camera sits on the
        // player's x, at a positive z.
        int time = GameScreen.getGameTime();
        Thread.sleep(500);
        assertTrue(GameScreen.getGameTime() > time);
        Vec3 eye = Renderer.instance.getEyePosition();
        assertEquals(GameLevel.player.getX(), eye.x, 0.001f);
        assertTrue(eye.z > 0f);
    }

    // A 5 x 4 area: a wall row, then a breakable cube with bonus 3, a solid cube, an arrow tile; the player
    // facing right, a bot facing up, a slider
    @Test
    public void anAreaFillsTheMapAndTheScene() throws Exception {
        // a9 is written into the root of the test classes, so loadArea(9) can read it from the
        // classpath.
        File file = new File(new File(SceneTest.class.getResource("/").toURI()), "a9");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(5);
        out.writeShort(4);
        // Tiles and flags are stored row by row at index x + y * 5. So tile 2 at index 9 is cell
        // (4, 1), and flag 0x41 at index 6 is cell (1, 1).
        out.write(new byte[]{41, 41, 41, 41, 41, 40, 42, 40, 41, 2, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40});
        int[] flags = {1, 1, 1, 1, 1, 0, 0x41, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < flags.length; i++) {
            out.writeInt(flags[i]);
        }
        out.write(new byte[]{0, 2});
        out.writeShort(3);
        out.write(new byte[]{0, 2, 0, 1, 2, 3, 1, 3, 4, 3, 14, 0});
        out.writeShort(1);
        out.write(new byte[]{1, 1, 3});
        out.writeShort(0);
        out.close();
        // Ten 58-byte level records, with level 0's record copied into slot 9 so that index 9 has
        // a record to load.
        byte[] records = new byte[10 * 58];
        System.arraycopy(GameScreen.levelRecords, 0, records, 9 * 58, 58);
        byte[] saved = GameScreen.levelRecords;
        GameScreen.levelRecords = records;
        // the breakable cube's texture region (its record is the second of 11 bytes) from x 128 to 143
        byte[] cubes = GameScreen.cubeRecords;
        GameScreen.cubeRecords = cubes.clone();
        // Offsets 14 and 18 fall in the second record, bytes 11 to 21. The range 128 to 143
        // inclusive gives the region width of 16 checked below.
        GameScreen.cubeRecords[14] = (byte) 128;
        GameScreen.cubeRecords[18] = (byte) 143;
        try {
            GameScreen.resetRenderer();
            Background2 map = Background2.loadArea(9);
            assertEquals(5, map.width);
            assertEquals(4, map.height);
            assertEquals(2, map.tileAt(4, 1));
            assertEquals(0x41, map.flagsAt(1, 1));
            // cubes[1 + 5] is (1, 1) and cubes[3 + 5] is (3, 1). The solid cube at (3, 1) has no
            // model. (2, 1) has no cube and stays free, while (5, 1), past the width of 5, counts
            // as blocked.
            assertEquals(11, map.cubes[1 + 5].type);
            assertEquals(0x14 + 3, map.cubes[1 + 5].state);
            assertTrue(map.cubes[1 + 5].model.added);
            assertArrayEquals(new int[]{128, 0, 16, 16}, ((BlockModel) map.cubes[1 + 5].model.model).region);
            assertEquals(10, map.cubes[3 + 5].type);
            assertNull(map.cubes[3 + 5].model);
            assertNull(map.cubes[2 + 5]);
            assertEquals(0, map.spawnX);
            assertEquals(2, map.spawnY);
            assertEquals(1, GameLevel.player.type);
            assertEquals(1, GameLevel.player.directOrientation);
            // The player stands on the centre of column 0, matching spawnX.
            assertEquals((0 << 12) | 0x800, GameLevel.player.xPosition);
            assertSame(GameLevel.player, GameLevel.actors[0]);
            assertEquals(2, GameLevel.enemies.length);
            assertEquals(2, GameLevel.enemies[0].type);
            assertEquals(3, GameLevel.enemies[0].directOrientation);
            assertEquals(15, GameLevel.enemies[1].type);
            assertNotNull(Background2.specialSprite);
            assertFalse(map.isBlocked(2, 1));
            assertTrue(map.isBlocked(5, 1));
        } finally {
            GameScreen.levelRecords = saved;
            GameScreen.cubeRecords = cubes;
            file.delete();
        }
    }

    // The level tables of /l read alike from a stream that hands out at most three bytes a call
    @Test
    public void theLevelTablesReadAlikeFromAStreamThatHandsOutFewBytesAtATime() throws Exception {
        // The override caps each read at 3 bytes. Equal results show that the table loaders do not
        // rely on one read filling its buffer.
        DataInputStream in = new DataInputStream(new FilterInputStream(SceneTest.class.getResourceAsStream("/l")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        // skipBytes steps over the header before the image count, and & 255 reads that count as 0
        // to 255.
        in.skipBytes(2 + GMIDlet.keyCodes.length + 1);
        int images = in.readByte() & 255;
        Util.loadImages(in, new Image[images], new byte[images], images);
        SoundPlayer.loadSounds(in);
        byte[] sounds = GameScreen.soundBlob;
        short[] lastBonusRect = GameScreen.spriteRectM;
        GameScreen.loadLevelData(in);
        // loadLevelData must build a new spriteRectM equal to the one loaded at start, and must
        // leave soundBlob's content as loadSounds set it.
        assertNotSame(lastBonusRect, GameScreen.spriteRectM);
        assertArrayEquals(lastBonusRect, GameScreen.spriteRectM);
        assertArrayEquals(sounds, GameScreen.soundBlob);
    }
}
