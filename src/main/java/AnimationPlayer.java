import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

// A loaded model: the node its World holds, the extent it takes and the animation it plays.
public final class AnimationPlayer {

    final javax.microedition.m3g.Node node;
    private final Vec3 extent = new Vec3(0.5f, 0.5f, 0.5f);
    int animation;
    int startTime;

    public AnimationPlayer(World world) {
        // A World with no children gives an empty Group, so there is always a node to render.
        node = world.getChildCount() > 0 ? world.getChild(0) : new Group();
    }

    public final Vec3 getExtent() {
        return extent;
    }

    public final void setAnimation(int animation, int startTime) {
        this.animation = animation;
        this.startTime = startTime;
    }

    public final void render(Animator target) {
        Renderer.graphics3D.render(node, target.matrix());
    }
}
