/*
 * With no progress saved, message 33's menu has no confirm item. After Midlet.saveProgress stores
 * a high score of 1234, FIRE and LEFT_SOFT pass the platform one community URL carrying that score
 * and lang=en, and the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitScoreTest {

    @Test
    public void highScoreShowsTheSavedScoreAndSubmitsItAsAUrl() throws Exception {
        GameScreen2 game = Midlet.startAtMainMenu();
        Midlet.choose(33);
        assertNull(Midlet.menu().confirmItem);
        game.setMenu(game.startMenu);
        Midlet.saveProgress(2, 2, 1234);
        Midlet.choose(33);
        Midlet.press(Midlet.FIRE, Midlet.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(1, Midlet.links.size());
        assertTrue(Midlet.links.get(0), Midlet.links.get(0).startsWith("http://localhost:8080/community?score=1234&lang=en&"));
        assertTrue(Midlet.destroyed);
    }
}
