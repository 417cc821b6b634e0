// Stand-in for M3G (see Object3D): an image in a pixel format; draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /**
     * Arguments unchecked here; M3G throws IllegalArgumentException.
     */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    public int getWidth() {
        return ((javax.microedition.lcdui.Image) image).getWidth();
    }

    public int getHeight() {
        return ((javax.microedition.lcdui.Image) image).getHeight();
    }
}
