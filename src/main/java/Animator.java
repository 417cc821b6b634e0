/*
 * Each frame builds one placement and draws an item with it. The setters record the model, the
 * part, the layer and the render mode, while setPosition, setTransform and rotate feed matrix().
 * tick() builds the transform and passes it first to the model, then to the part, and draw() picks
 * each one's call by its runtime class. The Transform is one reused field, so every call to
 * matrix() overwrites the one it returned before.
 */
import javax.microedition.m3g.Transform;

// An item in a Renderer layer: a model (Panel, MeshBatch, BlockModel or AnimationPlayer), its placement and
// render mode, and the part drawn with it (a Layer, Behavior, Tile, Panel or BlockModel). tick() draws it.
public final class Animator {

    int layer;
    boolean added;
    boolean visible = true;
    boolean isStatic;
    final Vec3 position = new Vec3();
    final Node transform = new Node();
    final Behavior state = new Behavior(0);
    Object model;
    Object target;
    int renderMode;
    private Vec3 axis = Vec3.Z_AXIS;
    private final Transform matrix = new Transform();

    public final void setModel(Object model) {
        this.model = model;
    }

    public final void begin(int layer) {
        this.layer = layer;
    }

    /**
     * Holds a single part: a second call replaces the first rather than adding to it.
     */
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
        this.axis = axis;
        transform.setAngle(angle);
    }

    // The position, then the translation, then the turn about the axis
    final Transform matrix() {
        // The Transform is reused, so it must be reset here; without this, each frame's
        // translation and turn would pile onto the last.
        matrix.setIdentity();
        matrix.postTranslate(position.x + transform.translation.x, position.y + transform.translation.y,
                position.z + transform.translation.z);
        // transform.angle is in radians and postRotate takes degrees, so an angle of pi/2 becomes
        // 90. Because the turn comes after the translation, the item turns about its placed point.
        matrix.postRotate((float) Math.toDegrees(transform.angle), axis.x, axis.y, axis.z);
        return matrix;
    }

    public final void tick() {
        Transform placed = matrix();
        draw(model, placed);
        // A null or unmatched object draws nothing, since null fails every instanceof test in
        // draw().
        draw(target, placed);
    }

    private void draw(Object part, Transform placed) {
        // An AnimationPlayer gets this Animator and rebuilds matrix() itself; panels, batches and
        // cubes take state.startTime as the start of their animation.
        if (part instanceof AnimationPlayer) {
            ((AnimationPlayer) part).render(this);
        } else if (part instanceof Panel) {
            ((Panel) part).render(placed, state.startTime);
        } else if (part instanceof MeshBatch) {
            ((MeshBatch) part).render(placed, state.startTime);
        } else if (part instanceof BlockModel) {
            ((BlockModel) part).render(placed, state.startTime);
        } else if (part instanceof Layer) {
            ((Layer) part).render(placed);
        } else if (part instanceof Behavior) {
            ((Behavior) part).render(placed);
        } else if (part instanceof Tile) {
            ((Tile) part).render(placed);
        }
    }
}
