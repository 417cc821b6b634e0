/*
 * Plays the demo from the main menu. It checks that the screen reached by choice 3 shows the DEMO
 * badge, that Play offers only New game, and that losing a life makes the second level load. After
 * the player is killed, it expects the end message, then checks that the left soft key opens
 * exactly the buy link and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

// The shipped build is the demo: its limit, from a new start (a new JVM, so no level was loaded before)
public class DemoTest {

    @Test
    public void theDemoShowsItsBadgeHasNoMapAndEndsAfterTwoLevelLoadsWithItsBuyLink() throws Exception {
        GameScreen2 game = Midlet.startAtMainMenu();
        Midlet.choose(3);
        assertEquals("DEMO", Midlet.text((LayoutItem) Midlet.menu().items.elementAt(0)));
        game.setMenu(game.startMenu);
        Midlet.choose(42);
        assertEquals(Arrays.asList("New game"), Midlet.texts(Midlet.menu()));
        Midlet.choose("New game");
        // The pause lets the level finish loading before a life is lost.
        Thread.sleep(1500);
        PlayTest.loseALife();
        assertEquals(2, GameScreen.loadCounter);
        GameLevel.player.kill();
        PlayTest.waitForMenu();
        assertEquals(GameCanvasBase.demoMessages[0], Midlet.text((LayoutItem) Midlet.menu().items.elementAt(0)));
        assertTrue(GameCanvasBase.demoMessages[0].startsWith("The demo has ended."));
        Midlet.press(Midlet.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(Collections.singletonList("http://localhost:8080/buy?lang=en"), Midlet.links);
        assertTrue(Midlet.destroyed);
    }
}
