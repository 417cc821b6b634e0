/*
 * Static helpers: a bounded random number, clamping, reading counted strings and images from
 * streams, numbered records in MIDP record stores, and drawing on GMIDlet.graphics. The record
 * helpers open and close the store on every call and turn any failure into null or a no-op. The
 * drawing helpers that change the clip leave it set to the whole screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Shared helpers: sleeping, random numbers, record stores, strings and images from streams, drawing.
public final class Util {

    public static final char[] buffer = new char[64];
    private static final Random random = new Random();

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // A number from 0 to bound - 1
    public static int nextInt(int bound) {
        // Masking the sign bit makes the value non-negative before the remainder, so the result
        // lies in 0..bound-1. A bound of zero throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    // The height left on the screen between a top gap and a bottom margin
    public static int heightBetween(int top, int bottom) {
        // The result is negative when top plus bottom exceeds the screen height.
        return GameCanvasBase.screenHeight - top - bottom;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // A count, then that many strings
    public static String[] readStrings(DataInputStream stream) {
        try {
            String[] strings = new String[stream.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
            return strings;
        } catch (IOException e) {
            // Any read failure, including the stream ending partway, discards the strings already
            // read and returns an empty array.
            return new String[0];
        }
    }

    public static Image loadImage(String name) {
        // A leading slash makes the name resolve from the resource root rather than from the
        // class's package.
        InputStream in = GMIDlet.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void loadImages(DataInputStream stream, Image[] images, byte[] flags, int count) throws IOException {
        // Each pass advances by flags[i], or by 1 when that is zero or negative. For example,
        // flags {3, 0, 0, 1} with count 4 calls readImages at i = 0 and i = 3 only.
        for (int i = 0; i < count; i += Math.max(1, flags[i])) {
            GMIDlet.readImages(stream, images, flags, i, -1);
        }
    }

    // Record index 0 is the store's first record
    public static byte[] readRecord(String storeName, int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // Record ids start at 1, so index n is id n + 1. A missing store makes the open throw,
            // which returns null, as does an index at or past the record count.
            return store.getNumRecords() > index ? store.getRecord(index + 1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void writeRecord(String storeName, byte[] data, int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Empty records pad the store so the data lands at id index + 1. Writing index 2 into
            // an empty store adds two empty records, then adds the data as id 3. Any failure is
            // ignored.
            while (store.getNumRecords() < index) {
                store.addRecord(new byte[0], 0, 0);
            }
            if (store.getNumRecords() > index) {
                store.setRecord(index + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    // Deletes every record store whose name starts with the given name (the save slots carry a number after it)
    public static void deleteRecordStore(String name) {
        // listRecordStores returns null when the MIDlet owns no stores, which the loop condition
        // covers.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // This is a prefix match, so the name "Save" also deletes "Save1" and "Save12".
            if (names[i].startsWith(name)) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // The soft-key labels at the bottom corners: each a String, an Image or null
    public static void drawText(Object left, Object right) {
        Graphics g = GMIDlet.graphics;
        int bottom = GameCanvasBase.screenHeight - 1;
        // The clip is widened to the full screen so that an earlier clip cannot cut off the
        // labels.
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        if (left instanceof Image) {
            g.drawImage((Image) left, 1, bottom, Graphics.BOTTOM | Graphics.LEFT);
        } else if (left != null) {
            FontRenderer.drawString(1, (String) left, 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right instanceof Image) {
            g.drawImage((Image) right, GameCanvasBase.screenWidth - 1, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (right != null) {
            FontRenderer.drawString(1, (String) right, GameCanvasBase.screenWidth - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Cell (column, row) of an image cut into columns x rows cells
    public static void drawFrame(Image image, int x, int y, int columns, int rows, int column, int row) {
        // Integer division drops remainder pixels. An image 50 pixels wide with 3 columns gives
        // cells 16 pixels wide, and the last 2 pixels are never drawn.
        int w = image.getWidth() / columns;
        int h = image.getHeight() / rows;
        GMIDlet.graphics.drawRegion(image, column * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegionOn(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, anchor);
    }

    // Fills the rectangle with copies of the source region
    public static void drawRegion(int x, int y, int width, int height, Image image, int srcX, int srcY, int srcW, int srcH) {
        Graphics g = GMIDlet.graphics;
        // A zero step would never advance the loops below, so such a region draws nothing.
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        g.setClip(x, y, width, height);
        // Tiles start at the top-left corner. The setClip above trims the last row and column:
        // with width 50 and srcW 16, tiles go at x, x+16, x+32 and x+48, and the last shows 2
        // pixels.
        for (int ty = y; ty < y + height; ty += srcH) {
            for (int tx = x; tx < x + width; tx += srcW) {
                g.drawRegion(image, srcX, srcY, srcW, srcH, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is reset to the full screen, not to whatever clip was set before.
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
    }
}
