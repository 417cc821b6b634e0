// Stand-in for M3G (see Object3D): an image with a blending mode; draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    private Image2D image;
    private int blending = 227;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
