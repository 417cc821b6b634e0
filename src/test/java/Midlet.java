import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

// Starts GMIDlet in MicroEmulator's headless host (record stores in memory), as the README's start command does
// in the window, and drives it with the key codes of the default device. Links and the MIDlet's end are recorded.
final class Midlet {

    /**
     * Negative codes, as the default device sends them for its soft keys, fire and arrows
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Filled on the MIDlet's thread through the proxy and read by the tests, hence a Vector and a
     * volatile flag. Both are static, so they keep what earlier starts in the same JVM recorded.
     */
    static final List<String> links = new Vector<String>();
    static volatile boolean destroyed;
    static GameScreen2 game;

    // Starts the MIDlet and answers the first-run questions: English, sound on
    static GameScreen2 startAtMainMenu() throws Exception {
        start();
        press(FIRE, LEFT_SOFT);
        return game;
    }

    static GameScreen2 start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/bomberman3d.jad", "GMIDlet"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call of the MIDlet to its host passes here: a platform request is only recorded,
        // and notifyDestroyed only sets the flag, neither reaching the host
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Midlet.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        links.add((String) args[0]);
                        // false tells the MIDlet it need not exit before the request is served
                        return false;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                        return null;
                    }
                    return method.invoke(host, args);
                }));
        // Polls every 100 ms for at most 60 s; the cast below needs all three conditions to hold
        // at once
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvasBase.state != GameCanvasBase.STATE_MENU || Container.canvas == null
                || ((GameScreen2) Container.canvas).currentMenu == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not reach its first menu");
            }
            Thread.sleep(100);
        }
        game = (GameScreen2) Container.canvas;
        return game;
    }

    // Each key as the device sends it, then time for the menu loop to take it and act on it
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
            // Up to 40 × 50 ms = 2 s for the menu loop to take the key, seen as lastKeyCode back
            // at 0, then 250 ms for it to act
            for (int i = 0; i < 40 && GameCanvasBase.lastKeyCode != 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(250);
        }
    }

    static Container menu() {
        return game.currentMenu;
    }

    /**
     * The label as drawn: a String as it is, the first entry of a String[], else the text of the
     * first content id; null when there is none
     */
    static String text(LayoutItem item) {
        if (item.content instanceof String) {
            return (String) item.content;
        }
        if (item.content instanceof String[]) {
            return ((String[]) item.content)[0];
        }
        return item.contentIds == null ? null : item.texts[item.contentIds[0]];
    }

    static List<String> texts(Container menu) {
        List<String> texts = new Vector<String>();
        for (int i = 0; i < menu.items.size(); i++) {
            texts.add(text((LayoutItem) menu.items.elementAt(i)));
        }
        return texts;
    }

    // Moves the selection of the current menu to the item with this message and takes it
    static void choose(int messageId) throws InterruptedException {
        choose(GameCanvasBase.messages[messageId]);
    }

    static void choose(String label) throws InterruptedException {
        // At most 10 steps down; FIRE is pressed even if the label was never found, taking
        // whatever is selected
        for (int i = 0; i < 10 && !label.equals(text(menu().selectedItem)); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Moves the selection to the item labelled with this message
    static void select(int labelId) throws InterruptedException {
        // At most 10 steps; stops without a press or an error if the label is not there
        for (int i = 0; i < 10 && menu().selectedItem.labelId != labelId; i++) {
            press(DOWN);
        }
    }

    // The progress record (slot 1) in the layout GameScreen2 writes it
    static void saveProgress(int level, int maxLevel, int highScore) throws IOException {
        // 2 + 4 × 8 = 34 bytes: short level, 0, maxLevel, 1, highScore and four zero ints
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(level);
        out.writeInt(0);
        out.writeInt(maxLevel);
        out.writeInt(1);
        out.writeInt(highScore);
        for (int i = 0; i < 4; i++) {
            out.writeInt(0);
        }
        Util.writeRecord("Bomberman3D1", bytes.toByteArray(), 0);
        // Loaded back at once, so the running game shows the written values
        game.loadSlot(1);
    }
}
