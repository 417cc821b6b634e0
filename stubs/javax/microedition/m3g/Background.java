// Stand-in for M3G (see Object3D): keeps the clear flags; draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    private boolean depthClear = true;
    private boolean colorClear = true;

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
