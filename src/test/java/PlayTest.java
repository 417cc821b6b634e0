/*
 * Plays one shared game session through GameLevel. The @BeforeClass method starts a MIDlet, lifts
 * demo mode and opens a new game. Tests run in name order, so job1 to job7 run first and each
 * inherits the state of the one before it: the player's cell, the lives, the current menu and the
 * level. The rule_ tests then run on the level job7 reaches. The helpers hold keys for real time,
 * wait for the menu state, find enemies by type and put entities on tile centres, so the asserted
 * positions depend on that timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Playing the levels of /l and /a0-/a2 through GameLevel, one MIDlet from a new game on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Set once in start and shared by every test and helper, since all of them drive the same
     * canvas.
     */
    static GameScreen2 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.startAtMainMenu();
        // behind the demo limit: more than two level loads, the next levels and the end of the last one
        GameCanvasBase.demoMode = false;
        // Message 42 and then "New game" are taken from the main menu, and the pause gives the
        // level time to load before job1 checks the player's start cell.
        Midlet.choose(42);
        Midlet.choose("New game");
        Thread.sleep(1500);
    }

    /**
     * Keeps the key down for a span of real time, so the game moves the player for as many frames
     * as fit in it, then leaves 100 ms for the release to be read. In job1, 1800 ms of RIGHT
     * carries the player from column 1 to column 3.
     */
    static void hold(int key, int millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and returns even if the menu never
     * comes, so the following asserts report the failure. The extra 300 ms gives the menu loop
     * time to act.
     */
    static void waitForMenu() throws InterruptedException {
        for (int i = 0; i < 50 && GameCanvasBase.state != GameCanvasBase.STATE_MENU; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
    }

    /**
     * Returns the first non-null enemy of that type in array order, and fails the test when the
     * level has none.
     */
    static Entity enemy(int type) {
        for (int i = 0; i < GameLevel.enemies.length; i++) {
            if (GameLevel.enemies[i] != null && GameLevel.enemies[i].type == type) {
                return GameLevel.enemies[i];
            }
        }
        throw new AssertionError("no enemy of type " + type);
    }

    /**
     * A position holds the tile index above bit 12, and 0x800 is half a tile. So place(e, 3, 7)
     * sets x to 0x3800 and y to 0x7800, the centre of cell (3, 7). Direction and mode stay as they
     * were.
     */
    static void place(Entity e, int x, int y) {
        e.xPosition = x << 12 | 0x800;
        e.yPosition = y << 12 | 0x800;
    }

    @Test
    public void job1_thePlayerMovesAndBlocksStopIt() throws Exception {
        Entity player = GameLevel.player;
        assertEquals(Arrays.asList(1, 1), Arrays.asList(player.getTileX(), player.getTileY()));
        hold(Midlet.RIGHT, 1800);
        assertEquals(Arrays.asList(3, 1), Arrays.asList(player.getTileX(), player.getTileY()));
        // The player halts on a tile centre, 0x800 within the tile, not at whatever point the key
        // was released.
        assertEquals(0x800, player.xPosition & 0xFFF);
        // UP at (3, 1) does not move the player, but its facing still changes to 3.
        hold(Midlet.UP, 600);
        assertEquals(Arrays.asList(3, 1), Arrays.asList(player.getTileX(), player.getTileY()));
        assertEquals(3, player.directOrientation);
        // A short RIGHT tap turns the player back along the row, so job2's FIRE acts on cell (4,
        // 1).
        hold(Midlet.RIGHT, 100);
    }

    @Test
    public void job2_theActionKeyBreaksACubeShowingItsBonusAndKillsAnEnemy() throws Exception {
        Background2 map = GameLevel.map;
        Midlet.press(Midlet.FIRE);
        // cubes is indexed x + y * width, so 4 + map.width is cell (4, 1). Breaking the cube also
        // clears the low four flag bits of that cell.
        assertNull(map.cubes[4 + map.width]);
        assertEquals(0, map.flagsAt(4, 1) & 0xF);
        assertEquals(1, GameLevel.bonuses.size());
        Entity bonus = (Entity) GameLevel.bonuses.elementAt(0);
        assertEquals(20, bonus.type);
        assertTrue(bonus.model.added);
        // Walking onto the revealed bonus collects it: it leaves both the list and the scene,
        // lastBonus becomes 1 and 100 points are added.
        hold(Midlet.RIGHT, 700);
        assertEquals(0, GameLevel.bonuses.size());
        assertFalse(bonus.model.added);
        assertEquals(1, GameLevel.lastBonus);
        assertEquals(100, GameLevel.points);
        Entity bot = enemy(2);
        // The bot is put on (5, 1), right of the player, so the second FIRE reaches it. It enters
        // mode 5 at once, and 1800 ms later it is inactive and the points have risen from 100 to
        // 300.
        place(bot, 5, 1);
        Midlet.press(Midlet.FIRE);
        assertEquals(5, bot.mode);
        Thread.sleep(1800);
        assertFalse(bot.activated);
        assertEquals(300, GameLevel.points);
        assertEquals(1, GameLevel.lastScore);
    }

    @Test
    public void job3_aTouchingEnemyKillsThePlayerAndTheTryFails() throws Exception {
        Entity walker = enemy(3);
        Entity player = GameLevel.player;
        // On the player's own cell the walker touches it within 300 ms, and the player enters mode
        // 5, the mode the bot took when killed.
        place(walker, player.getTileX(), player.getTileY());
        Thread.sleep(300);
        assertEquals(5, player.mode);
        waitForMenu();
        // Result code 4 costs one of three lives and puts message 32 on the confirm item. FIRE on
        // it retries level 0 with the player back on (1, 1).
        assertEquals(4, GameScreen.resultCode);
        assertEquals(2, GameLevel.lives);
        assertEquals(GameCanvasBase.messages[32], Midlet.text(Midlet.menu().confirmItem));
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1500);
        assertEquals(GameCanvasBase.STATE_GAME, GameCanvasBase.state);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(GameLevel.player.getTileX(), GameLevel.player.getTileY()));
    }

    @Test
    public void job4_enemiesMoveByTheirRulesAndAHazardTileKills() throws Exception {
        Entity bouncer = enemy(2);
        Entity walker = enemy(3);
        // Both enemies start in column 9 with direction 1. After 1.5 s the bouncer's direction has
        // become 0 and the walker's 2.
        place(bouncer, 9, 3);
        bouncer.setDirectionAndCenter((byte) 1);
        place(walker, 9, 5);
        walker.setDirectionAndCenter((byte) 1);
        Thread.sleep(1500);
        assertEquals(0, bouncer.directOrientation);
        assertEquals(2, walker.directOrientation);
        // walking down into the hazard tile at (3, 7), the player stops before its centre and turns left: the turn
        // puts it on the centre, which settles the cell as walking through it does
        Entity player = GameLevel.player;
        int moves = GameLevel.lastMoves;
        // place sets y to 0x7800, and subtracting 0x400 leaves 0x7400: a quarter tile short of the
        // centre but still in row 7.
        place(player, 3, 7);
        player.setDirectionAndCenter((byte) 2);
        player.yPosition -= 0x400;
        hold(Midlet.LEFT, 100);
        // The turn counts as one move and the player dies. The retry that follows leaves one life
        // for job5.
        assertEquals(moves + 1, GameLevel.lastMoves);
        assertEquals(5, player.mode);
        waitForMenu();
        assertEquals(4, GameScreen.resultCode);
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1500);
    }

    @Test
    public void job5_theLastLifeEndsInGameOverAndQuitGoesToTheMainMenu() throws Exception {
        assertEquals(1, GameLevel.lives);
        // Walking down from (3, 6) reaches job4's hazard at (3, 7). With the last life gone the
        // result is 2 and the confirm item shows message 9.
        place(GameLevel.player, 3, 6);
        hold(Midlet.DOWN, 900);
        waitForMenu();
        assertEquals(2, GameScreen.resultCode);
        assertEquals(GameCanvasBase.messages[9], Midlet.text(Midlet.menu().confirmItem));
        // RIGHT_SOFT leaves for the main menu: there is no active screen, and the lives are back
        // at 3 for the next game.
        Midlet.press(Midlet.RIGHT_SOFT);
        assertSame(game.startMenu, Midlet.menu());
        assertNull(GameCanvasBase.activeScreen);
        assertEquals(3, GameLevel.lives);
    }

    @Test
    public void job6_thePauseMenuResumesRestartsShowsSettingsAndHelpAndQuits() throws Exception {
        Midlet.choose(42);
        Midlet.choose("New game");
        Thread.sleep(1500);
        Midlet.press(Midlet.RIGHT_SOFT);
        Container pause = Midlet.menu();
        // RIGHT_SOFT opens the pause menu. FIRE on its first item, Resume, returns to play.
        assertEquals(Arrays.asList("Resume", "Restart", "Settings", "Help", "Quit"), Midlet.texts(pause));
        Midlet.press(Midlet.FIRE);
        assertEquals(GameCanvasBase.STATE_GAME, GameCanvasBase.state);
        GameScreen level = GameCanvasBase.activeScreen;
        // This sequence reopens the pause menu, moves down to Restart and takes it, which installs
        // a new level screen.
        Midlet.press(Midlet.RIGHT_SOFT, Midlet.DOWN, Midlet.FIRE);
        Thread.sleep(1500);
        assertNotSame(level, GameCanvasBase.activeScreen);
        assertEquals(GameCanvasBase.STATE_GAME, GameCanvasBase.state);
        // The death costs one of the three lives the game began with.
        loseALife();
        assertEquals(2, GameLevel.lives);
        Midlet.press(Midlet.RIGHT_SOFT);
        // Message 18 opens a menu whose selected item carries label 59. RIGHT_SOFT returns to the
        // very same pause container object.
        Midlet.choose(18);
        assertEquals(59, Midlet.menu().selectedItem.labelId);
        Midlet.press(Midlet.RIGHT_SOFT);
        assertSame(pause, Midlet.menu());
        // Message 2 opens a page whose first item reads "Controls".
        Midlet.choose(2);
        assertEquals("Controls", Midlet.text((LayoutItem) Midlet.menu().items.elementAt(0)));
        Midlet.press(Midlet.RIGHT_SOFT);
        assertSame(pause, Midlet.menu());
        // Message 4 followed by LEFT_SOFT ends the game and returns to the main menu.
        Midlet.choose(4);
        Midlet.press(Midlet.LEFT_SOFT);
        assertSame(game.startMenu, Midlet.menu());
        assertNull(GameCanvasBase.activeScreen);
        // a game started from the map has three lives again; job7's new game starts after quitting this one with two
        Midlet.choose(42);
        Midlet.choose(27);
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1500);
        assertEquals(3, GameLevel.lives);
        // The second game also loses a life and is quit the same way, leaving the main menu for
        // job7.
        loseALife();
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(4);
        Midlet.press(Midlet.LEFT_SOFT);
    }

    // A menu as the menu loop paints it, drawn into a black image
    static int[] paint(Container form) {
        // Draws at the canvas size into an offscreen image that starts all black, so any pixel
        // with a non-zero colour was drawn by the form.
        int width = GameCanvasBase.screenWidth;
        int height = GameCanvasBase.screenHeight;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // GMIDlet.graphics and FontRenderer.graphics point at the image only while the form
        // paints, and both are set back before the lock is released. Holding game's monitor keeps
        // code synchronized on game from drawing through the swapped contexts.
        synchronized (game) {
            Graphics screen = GMIDlet.graphics;
            GMIDlet.graphics = g;
            FontRenderer.graphics = g;
            form.paint(g);
            GMIDlet.graphics = screen;
            FontRenderer.graphics = screen;
        }
        // getRGB stores one int per pixel, row after row, so pixel (x, y) sits at index y * width
        // + x.
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    // The leftmost drawn pixel of a pixel row, or the width where the row is empty
    static int figureLeft(int[] rgb, int y, int width) {
        for (int x = 0; x < width; x++) {
            // Masking drops the alpha byte, so only a non-black colour counts as drawn.
            if ((rgb[y * width + x] & 0xFFFFFF) != 0) {
                return x;
            }
        }
        return width;
    }

    // The player dies, and the try is taken again with the lives left
    static void loseALife() throws InterruptedException {
        // kill starts the same death as an enemy's touch. FIRE retries, and the 1.5 s pause lets
        // the level load again.
        GameLevel.player.kill();
        waitForMenu();
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1500);
    }

    @Test
    public void job7_clearingALevelShowsItsFiguresTravelsTheMapStartsTheNextAndIsSaved() throws Exception {
        Midlet.choose(42);
        Midlet.choose("New game");
        Thread.sleep(1500);
        assertEquals(3, GameLevel.lives);
        // two kills in 18 moves: the widest figure of the statistics is "2-18"
        GameLevel.lastScore = 2;
        GameLevel.lastMoves = 18;
        // Deactivating every enemy clears the level, with the figures set just above shown in the
        // statistics.
        for (int i = 0; i < GameLevel.enemies.length; i++) {
            GameLevel.enemies[i].activated = false;
        }
        waitForMenu();
        // Result code 5 marks a cleared level, and FIRE opens the five-row statistics.
        assertEquals(5, GameScreen.resultCode);
        Midlet.press(Midlet.FIRE);
        Container stats = Midlet.menu();
        assertEquals(5, stats.items.size());
        // its first row names the level as the map does: level 1
        Field drawn = FontRenderer.class.getDeclaredField("charBuffer");
        // charBuffer is private, so it is read by reflection right after painting the first row.
        // Holding the lock keeps another paint from refilling the buffer before the read.
        drawn.setAccessible(true);
        synchronized (game) {
            game.paintItem(stats, (LayoutItem) stats.items.elementAt(0), 0);
            assertEquals("1", String.valueOf(((char[]) drawn.get(null))[0]));
        }
        // all five rows lie in the frame, each label clear of its figure
        int[] all = paint(stats);
        // The menu is painted twice: as shown, and with every content set to "". Pixels lit in the
        // first image but black in the second belong to labels. The contents are restored before
        // FIRE is pressed again.
        Object[] labels = new Object[5];
        for (int i = 0; i < 5; i++) {
            labels[i] = ((LayoutItem) stats.items.elementAt(i)).content;
            ((LayoutItem) stats.items.elementAt(i)).content = "";
        }
        int[] figures = paint(stats);
        for (int i = 0; i < 5; i++) {
            ((LayoutItem) stats.items.elementAt(i)).content = labels[i];
        }
        int width = GameCanvasBase.screenWidth;
        int rows = 0;
        int rowHeight = 0;
        // Each run of pixel rows holding figure pixels counts as one table row. The inner loop
        // moves y through the run, tracking the leftmost figure pixel and the rightmost label
        // pixel, and the outer y++ steps over the blank line after it. For example, a run from y
        // 40 to 51 is 12 high, and every later run must also be 12 high, or a row was clipped by
        // the frame.
        for (int y = stats.top; y < stats.top + stats.frameHeight; y++) {
            int start = y;
            int figureLeft = width;
            int labelRight = -1;
            for (int left; y < stats.top + stats.frameHeight && (left = figureLeft(figures, y, width)) < width; y++) {
                figureLeft = Math.min(figureLeft, left);
                for (int x = 0; x < width; x++) {
                    if ((all[y * width + x] & 0xFFFFFF) != 0 && (figures[y * width + x] & 0xFFFFFF) == 0) {
                        labelRight = x;
                    }
                }
            }
            if (y > start) {
                rows++;
                assertTrue("row " + rows + " is cut by the frame", rowHeight == 0 || y - start == rowHeight);
                rowHeight = y - start;
                // The label must end at least one black column before its figure. labelRight >= 0
                // fails any row that has no label at all.
                assertTrue("the label of row " + rows + " reaches its figure", labelRight >= 0 && labelRight < figureLeft - 1);
            }
        }
        assertEquals(5, rows);
        // The first FIRE leaves the statistics. The second, pressed after the travel pause, starts
        // level 1, which is 13 cells wide against the first level's 11.
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1700);
        Midlet.press(Midlet.FIRE);
        Thread.sleep(1500);
        assertEquals(GameCanvasBase.STATE_GAME, GameCanvasBase.state);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(13, GameLevel.map.width);
        // The saved record starts with the level as a short, 1 after the clear, in the layout
        // Midlet.saveProgress writes. Setting currentLevel to 0 and reloading slot 1 shows that
        // the record restores it.
        byte[] record = Util.readRecord("Bomberman3D1", 0);
        assertNotNull(record);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(1, in.readUnsignedShort());
        GameScreen2.currentLevel = 0;
        game.loadSlot(1);
        assertEquals(1, GameScreen2.currentLevel);
    }

    @Test
    public void rule_aSliderPushedSlidesUntilBlockedAndArrowTilesTurnIt() throws Exception {
        Entity slider = enemy(15);
        Background2 map = GameLevel.map;
        assertEquals(Arrays.asList(3, 3), Arrays.asList(slider.getTileX(), slider.getTileY()));
        Entity player = GameLevel.player;
        // The player is centred one cell left of the slider, facing right, and pushes it by
        // holding RIGHT. 1.5 s later the slider must still be on row 3, between column 4 and the
        // arrow at column 9, and its cell must count as blocked.
        place(player, 2, 3);
        player.setDirectionAndCenter((byte) 1);
        hold(Midlet.RIGHT, 400);
        Thread.sleep(1500);
        // pushed right from (3, 3), it meets the arrow at (6, 3) pointing right, then the one at (9, 3)
        // pointing left, and goes back and forth between them
        assertEquals(3, slider.getTileY());
        assertTrue(slider.getTileX() > 3);
        assertTrue(slider.getTileX() <= 9);
        assertTrue(map.isBlocked(slider.getTileX(), slider.getTileY()));
    }

    @Test
    public void rule_aMoverGoesUpToTheCentreBeforeABlockedCellAndOnIntoAFreeOne() {
        // (1, 2) has a wall at its right and floor below
        Entity e = new Entity();
        // An x of 0x1600 is 0x200 short of column 1's centre at 0x1800. A step to the centre
        // succeeds. A step to 0x1900, past the centre toward the wall, is refused and leaves x on
        // the centre. Toward the floor below, y may go past the centre to 0x2A00.
        e.xPosition = (1 << 12) + 0x600;
        e.yPosition = 2 << 12 | 0x800;
        assertTrue(GameLevel.step(e, (1 << 12) + 0x800, e.yPosition));
        assertFalse(GameLevel.step(e, (1 << 12) + 0x900, e.yPosition));
        assertEquals(1 << 12 | 0x800, e.xPosition);
        assertTrue(GameLevel.step(e, e.xPosition, (2 << 12) + 0xA00));
        assertEquals((2 << 12) + 0xA00, e.yPosition);
    }

    @Test
    public void rule_aRouteGoesOverFreeCellsToThePlayerAndIsEmptyWhenItCannotReachIt() {
        // the second level: the breakable cube at (5, 1) closes the top row, so the way from (11, 1) to (1, 1) goes round
        Background2 map = GameLevel.map;
        Route route = new Route(map);
        GameLevel.plan(route, 11, 1, 1, 1);
        // Cells are numbered x + y * width, and the walk starts on (11, 1). Each point must be one
        // orthogonal step from the one before, every point but the goal must be free, none may be
        // the cube cell, and the walk must end on (1, 1). The straight row would take 10 steps, so
        // a length above 10 shows the detour.
        int cell = 11 + map.width;
        for (int i = 0; i < route.points.length; i++) {
            int next = route.points[i];
            assertEquals(1, Math.abs(next % map.width - cell % map.width) + Math.abs(next / map.width - cell / map.width));
            assertTrue(i == route.points.length - 1 || GameLevel.isFree(next % map.width, next / map.width));
            assertTrue(next != 5 + map.width);
            cell = next;
        }
        assertEquals(1 + map.width, cell);
        assertTrue(route.points.length > 10);
        // (0, 0) cannot be reached, so plan leaves points null instead of holding a path.
        GameLevel.plan(route, 11, 1, 0, 0);
        assertNull(route.points);
    }
}
