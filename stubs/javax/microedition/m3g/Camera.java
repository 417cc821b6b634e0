// Stand-in for M3G (see Object3D): keeps the projection it is given; draws nothing.
package javax.microedition.m3g;

/**
 * Stores the projection values unchecked, unlike M3G, which rejects values such as a nonpositive
 * aspect ratio.
 */
public class Camera extends Object3D {

    private float[] params = new float[4];
    private boolean parallel;

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(true, fovy, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(false, fovy, aspectRatio, near, far);
    }

    private void set(boolean parallel, float fovy, float aspectRatio, float near, float far) {
        this.parallel = parallel;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }
}
