/*
 * Runs the menu jobs in name order on one MIDlet, started with a /lang resource that has an extra
 * first language. The tests share state: job01 answers the first-run questions, language and sound
 * settings carry from job to job, and typed codes change the save stores. Each job undoes what
 * later ones would trip over, such as restoring index 0 or switching the overlay off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu jobs, run in one MIDlet from its first start; each test after the first starts at the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static GameScreen2 game;

    // /lang lists a language with no localization file (fr) before the two that have one
    @BeforeClass
    public static void start() throws Exception {
        // The shipped file is read first so that its entries can be copied after the new count.
        byte[] shipped = Files.readAllBytes(new File(MenuJobsTest.class.getResource("/lang").toURI()).toPath());
        File lang = new File(new File(MenuJobsTest.class.getResource("/").toURI()), "lang");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(lang));
        out.writeShort(3);
        out.writeUTF("fr");
        // The shipped leading count short is skipped, so its entries follow the new count of 3,
        // behind fr.
        out.write(shipped, 2, shipped.length - 2);
        out.close();
        try {
            game = Midlet.start();
        } finally {
            // The written file is removed once the MIDlet has started, even if starting fails.
            lang.delete();
        }
    }

    // The first-run questions stay until job01 answers them
    @Before
    public void atMainMenu() {
        // Only when neither first-run question (flags 0x1000 or 0x2000) is showing does the test
        // jump to the main menu. This leaves the questions in place for job01.
        if ((Midlet.menu().flags & 0x3000) == 0) {
            game.setMenu(game.startMenu);
        }
    }

    @Test
    public void job01_firstStartAsksLanguageThenSoundThenShowsTheMainMenu() throws Exception {
        assertTrue((Midlet.menu().flags & 0x1000) != 0);
        assertEquals(2, Midlet.menu().items.size());
        // FIRE answers the language question, and then the sound question (0x2000) appears.
        Midlet.press(Midlet.FIRE);
        assertTrue((Midlet.menu().flags & 0x2000) != 0);
        Midlet.press(Midlet.LEFT_SOFT);
        assertSame(game.startMenu, Midlet.menu());
        assertEquals(Arrays.asList("Play", "High score", "Portal", "Settings", "Help", "About"), Midlet.texts(Midlet.menu()));
        assertEquals("Exit", Midlet.text(Midlet.menu().backItem));
        // State 1 holds the sound level, as job03 reads it. Answering the question leaves it above
        // zero.
        assertTrue(GMIDlet.getState(1) > 0);
    }

    @Test
    public void job02_languageChosenInSettingsReloadsTheTextAndIsSavedInSlot0() throws Exception {
        Midlet.choose(18);
        Midlet.select(19);
        // Right moves to language index 1. messages[42] is the Play label, as the check after left
        // shows.
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, GameCanvasBase.localeIndex);
        assertEquals("Spielen", GameCanvasBase.messages[42]);
        Midlet.press(Midlet.RIGHT_SOFT);
        assertSame(game.startMenu, Midlet.menu());
        // Clearing the index in memory and loading slot 0 proves that the choice was saved there.
        GameCanvasBase.localeIndex = 0;
        game.loadSlot(0);
        assertEquals(1, GameCanvasBase.localeIndex);
        Midlet.choose(18);
        Midlet.select(19);
        // Left returns to index 0, so the later jobs see English labels.
        Midlet.press(Midlet.LEFT, Midlet.RIGHT_SOFT);
        assertEquals("Play", GameCanvasBase.messages[42]);
    }

    @Test
    public void job03_soundSettingGoesOffAndThroughThreeLevels() throws Exception {
        Midlet.choose(18);
        Midlet.select(59);
        int[] levels = new int[4];
        for (int i = 0; i < 4; i++) {
            Midlet.press(Midlet.RIGHT);
            levels[i] = GMIDlet.getState(1);
        }
        Midlet.press(Midlet.RIGHT_SOFT);
        // Starting from level 1, Right steps 2, 3, wraps to 0, then back to 1. Four presses leave
        // the level where it began.
        assertEquals(Arrays.asList(2, 3, 0, 1), Arrays.asList(levels[0], levels[1], levels[2], levels[3]));
        assertSame(game.startMenu, Midlet.menu());
    }

    @Test
    public void job04_helpPagesTurnWithLeftAndRight() throws Exception {
        Midlet.choose(2);
        Midlet.press(Midlet.FIRE);
        Container help = Midlet.menu();
        assertTrue(help.pages.length >= 2);
        Object firstPage = help.items;
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, help.pageIndex);
        assertSame(help.pages[1], help.items);
        Midlet.press(Midlet.LEFT);
        assertSame(firstPage, help.items);
        Midlet.press(Midlet.RIGHT_SOFT);
        // Right soft leaves help for the screen whose first item is "Controls".
        assertEquals("Controls", Midlet.text((LayoutItem) Midlet.menu().items.elementAt(0)));
    }

    @Test
    public void job05_aboutShowsItsTextAndTheVersionFromTheJad() throws Exception {
        Midlet.choose(3);
        assertTrue(Midlet.texts(Midlet.menu()).contains("Bomberman 3D"));
        assertTrue(Midlet.texts(Midlet.menu()).contains("Version: 1.0.0"));
    }

    @Test
    public void job09_typedCodesNeedTheDebugOverlay() throws Exception {
        Midlet.saveProgress(0, 0, 10);
        // Without the overlay, this code leaves save store 1 intact.
        Midlet.press('#', '1', '1', '*');
        assertNotNull(Util.readRecord("Bomberman3D1", 0));
        // After this code, the same clearing code removes both save stores. The code that follows
        // sets currentLevel to 2, and the last code switches the overlay back off for later jobs.
        Midlet.press('#', '0', '0', '0', '*');
        Midlet.press('#', '1', '1', '*');
        assertNull(Util.readRecord("Bomberman3D1", 0));
        assertNull(Util.readRecord("Bomberman3D0", 0));
        Midlet.press('#', '9', '0', '3', '*');
        assertEquals(2, GameScreen2.currentLevel);
        Midlet.press('#', '0', '0', '0', '*');
    }

    @Test
    public void job10_playOffersContinueAndTheMapMovesOverUnlockedLevelsToStartOne() throws Exception {
        // behind the demo limit: the map
        GameCanvasBase.demoMode = false;
        Midlet.saveProgress(1, 1, 0);
        Midlet.choose(42);
        assertEquals(Arrays.asList("Continue", "New game", "Map"), Midlet.texts(Midlet.menu()));
        Midlet.choose(27);
        // level 2 is the furthest open: right goes 2, back to 1, 2
        Midlet.press(Midlet.RIGHT, Midlet.RIGHT, Midlet.RIGHT, Midlet.FIRE);
        Thread.sleep(1000);
        // levelIndex is zero-based: level 2 on the map is index 1.
        assertEquals(1, GameScreen.levelIndex);
        assertTrue(GameCanvasBase.activeScreen instanceof GameLevel);
        assertEquals(GameCanvasBase.STATE_GAME, GameCanvasBase.state);
    }

    /**
     * Sorted by name, the a_rule tests run before job01. They touch no menu, so the first-run
     * questions are still showing when job01 starts.
     */
    @Test
    public void a_rule_wrapTextBreaksAtSpacesWithinTheWidthAndKeepsAllWords() {
        String text = GameCanvasBase.messages[40];
        String[] lines = Container.wrapText(text, 60, 1);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // A line may exceed 60 pixels only when it is a single word with no space to break at.
            assertTrue(lines[i], lines[i].indexOf(' ') < 0 || FontRenderer.stringWidth(1, lines[i]) <= 60);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Rejoining the lines with single spaces must give back the original text, so no word is
        // dropped or split.
        assertEquals(text, joined.toString());
    }

    @Test
    public void a_rule_recordsAreReadBackByIndexAndAMissingStoreReadsAsNull() {
        assertNull(Util.readRecord("Bomberman3D7", 0));
        // Index 1 written after index 0 is appended as id 2. Rewriting index 0 then replaces id 1
        // in place and leaves index 1 untouched.
        Util.writeRecord("Bomberman3D7", new byte[]{1}, 0);
        Util.writeRecord("Bomberman3D7", new byte[]{2, 3}, 1);
        Util.writeRecord("Bomberman3D7", new byte[]{4}, 0);
        assertEquals(Arrays.toString(new byte[]{4}), Arrays.toString(Util.readRecord("Bomberman3D7", 0)));
        assertEquals(Arrays.toString(new byte[]{2, 3}), Arrays.toString(Util.readRecord("Bomberman3D7", 1)));
        GameCanvasBase.deleteSaveData();
        assertNull(Util.readRecord("Bomberman3D7", 0));
    }
}
