/*
 * Runs the MIDP application lifecycle and holds shared static state. startApp builds the display
 * and a GameScreen2 canvas once and starts its loop, while pause and destroy hand off to the
 * canvas and GameCanvasBase. The image loaders decode length-prefixed encoded image bytes from a
 * DataInputStream into shared image arrays, with one flag byte per slot; the multi-frame form
 * rebuilds each later frame by patching bytes of the first. A seven-entry settings array drives
 * sound, and changing entries 1 and 2 starts or stops SoundPlayer playback.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet {

    public static final byte[] keyCodes = new byte[15];
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static Display display;

    private static GameCanvasBase canvas;
    public static Image[] images;
    public static byte[] imageFlags;
    public static Image[] localeImages;
    public static byte[] localeImageFlags;
    protected static byte[] states;

    static {
        // Slot 1 acts as the sound level, where 0 means off, and slot 2 gates playback only while
        // sound is on.
        states = new byte[]{ 0, 0, 0, 0, 0, 1, 0 };
    }

    protected final void startApp() {
        midlet = this;
        // The null check means a resume after pauseApp keeps the existing canvas and loop instead
        // of building new ones.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameScreen2();
            canvas.startLoop();
        }
    }

    protected final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvasBase.finishGame();
    }

    public static void initImages(int count) {
        // The count argument is ignored: eighteen slots are always allocated, each with a parallel
        // flag byte.
        images = new Image[0x12];
        imageFlags = new byte[images.length];
    }

    public static void readImages(DataInputStream stream,
            Image[] imageArray, byte[] flagArray, int index, int flags)
            throws IOException {
        short frameFlags = 0;
        byte[] frameData = null;

        byte headerFlags = stream.readByte();
        int frameCount = stream.readShort();
        int isSingle = 0;

        // When header bit 2 is clear, the entry is a single image, and forcing flags to 0 steers
        // it into the one-image branch below.
        if ((headerFlags & 2) == 0) {
            isSingle = 1;
            flags = 0;
        }

        // An empty payload returns early, leaving the slot and its flag byte untouched.
        if (frameCount == 0) {
            return;
        }

        frameData = new byte[frameCount];
        stream.readFully(frameData);

        int frameIndex = 1;

        // Multi-frame entries carry a frame count after the base data; for example, a count of 3
        // with negative flags fills slots index, index+1 and index+2.
        if (isSingle == 0) {
            frameIndex = stream.readShort();
        }

        if (flags < 0) {
            int imageIndex = index;
            byte[] buffer = new byte[frameCount];

            for (int i = 0; i < frameIndex; i++) {
                frameFlags = (short) (frameFlags | (1 << (i + 8)));

                System.arraycopy(frameData, 0, buffer, 0, frameData.length);

                // later frames are stored as byte patches over the first frame
                if (i > 0) {
                    // The patch count is an unsigned byte, and 0 escapes to a following short for
                    // larger counts; each patch is a short offset followed by the new byte.
                    int updateCount = stream.readUnsignedByte();
                    if (updateCount == 0) {
                        updateCount = stream.readShort();
                    }

                    for (int j = 0; j < updateCount; j++) {
                        int offset = stream.readShort();
                        buffer[offset] = stream.readByte();
                    }
                }

                // Slots that are already loaded are skipped, but their patches were still read
                // above, so the stream stays aligned.
                if (imageArray[imageIndex] == null) {
                    imageArray[imageIndex] = Image.createImage(buffer, 0,
                            buffer.length);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }

                imageIndex++;
            }
        } else {
            frameFlags = 0x0100;

            if (imageArray[index] == null) {
                Image img = Image.createImage(frameData, 0, frameData.length);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
                imageArray[index] = img;
            }
        }

        // The flag byte stores the frame count, which is 1 for a single image, and header bit 4
        // also sets its sign bit.
        flagArray[index] = (byte) frameIndex;
        flagArray[index] |= frameFlags;

        if ((headerFlags & 4) != 0) {
            flagArray[index] = (byte) (flagArray[index]
                    | Byte.MIN_VALUE);
        }
    }

    public static Image readImage(DataInputStream stream, int index)
            throws IOException {
        int frameCount;
        Image image = null;

        // A non-negative index clears the slot first, so a zero-length payload leaves it null; a
        // negative index only returns the image.
        if (index >= 0) {
            images[index] = null;
        }

        stream.readByte();

        frameCount = stream.readShort();

        if (frameCount > 0) {
            byte[] data = new byte[frameCount];
            stream.readFully(data, 0, frameCount);

            image = Image.createImage(data, 0, frameCount);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }

            if (index >= 0) {
                images[index] = image;
            }
        }

        return image;
    }

    public static void setState(int stateIndex, int newState) {
        byte oldState = states[stateIndex];
        states[stateIndex] = (byte) newState;

        if (stateIndex == 1) {
            if (newState == 0) {
                SoundPlayer.stopPlayback();
            } else {
                SoundPlayer.setVolumeStep(newState);

                // Switching sound on from 0 restarts sound 0 only when no screen is active.
                if (GameCanvasBase.activeScreen == null && oldState == 0) {
                    SoundPlayer.playSound(0);
                }
            }
        }

        // While sound is on, moving slot 2 from 1 to 0 or 2 restarts sound 0, and moving it into 1
        // from 0 or 2 stops playback.
        if (stateIndex == 2 && states[1] > 0) {
            if (oldState == 1 && (newState == 0 || newState == 2)
                    && GameCanvasBase.activeScreen == null) {
                SoundPlayer.playSound(0);
            }

            if (newState == 1 && (oldState == 0 || oldState == 2)) {
                SoundPlayer.stopPlayback();
            }
        }
    }

    public static final byte getState(int stateIndex) {
        return states[stateIndex];
    }

    public static void playBeep() {
        try {
            // This plays MIDI note 69 (A4, 440 Hz) for 500 ms at volume 100, and any failure is
            // silently ignored.
            Manager.playTone(69, 500, 100);
        } catch (Exception e) {
        }
    }
}
