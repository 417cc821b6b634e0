/*
 * Drives exit from the main menu. Right soft twice declines and returns to the main menu. Right
 * soft then left soft confirms and ends the MIDlet without opening any link.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksAndEndsTheMidletOnlyOnYes() throws Exception {
        GameScreen2 game = Midlet.startAtMainMenu();
        Midlet.press(Midlet.RIGHT_SOFT, Midlet.RIGHT_SOFT);
        assertSame(game.startMenu, Midlet.menu());
        Midlet.press(Midlet.RIGHT_SOFT, Midlet.LEFT_SOFT);
        Thread.sleep(500);
        assertTrue(Midlet.destroyed);
        assertFalse(Midlet.links.size() > 0);
    }
}
