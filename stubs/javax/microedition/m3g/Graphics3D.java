// Stand-in for M3G (see Object3D): the render target; it keeps its state and draws nothing.
package javax.microedition.m3g;

/**
 * Records state only, and bindTarget takes any object, unlike M3G, which rejects a target that is
 * neither a Graphics nor an Image2D.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private Transform cameraTransform;
    private int[] viewport = new int[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void resetLights() {
    }

    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (node instanceof World) {
            throw new IllegalArgumentException("a World is rendered on its own");
        }
    }
}
