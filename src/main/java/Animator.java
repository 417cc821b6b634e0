// An item in a Renderer layer: a model, its placement and render mode, and the parts drawn with it.
public final class Animator {

    int layer;
    boolean added;
    boolean visible = true;
    boolean isStatic;
    final Vec3 position = new Vec3();
    final Node transform = new Node();
    final Behavior state = new Behavior(null);
    Object model;
    Object target;
    int renderMode;
    float angle;
    int ticks;

    public final void setModel(Object model) {
        this.model = model;
    }

    public final void begin(int layer) {
        this.layer = layer;
    }

    public final void addPart(Object part) {
        target = part;
    }

    public final void end(int renderMode) {
        this.renderMode = renderMode;
    }

    public final Object getTarget() {
        return target;
    }

    public final void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public final void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    public final void setTransform(float x, float y, float z) {
        transform.set(x, y, z);
    }

    public final void rotate(Vec3 axis, float angle) {
        this.angle = angle;
        transform.setAngle(angle);
    }

    public final void tick() {
        ticks++;
    }
}
