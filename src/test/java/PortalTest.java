/*
 * Message 25 first asks a question whose first item is message 26, and no link is recorded yet.
 * LEFT_SOFT then passes the portal URL to the platform request that Midlet records, and the MIDlet
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class PortalTest {

    @Test
    public void portalAsksThenHandsThePortalUrlToThePlatformAndEnds() throws Exception {
        Midlet.startAtMainMenu();
        Midlet.choose(25);
        assertEquals(GameCanvasBase.messages[26], Midlet.text((LayoutItem) Midlet.menu().items.elementAt(0)));
        assertEquals(Collections.emptyList(), Midlet.links);
        Midlet.press(Midlet.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(Collections.singletonList("http://localhost:8080/portal"), Midlet.links);
        assertTrue(Midlet.destroyed);
    }
}
