import javax.microedition.m3g.World;

// A loaded model: its scene, its extent and the animation it plays.
public final class AnimationPlayer {

    private final World world;
    private final Vec3 extent = new Vec3(0.5f, 0.5f, 0.5f);
    private int animation;
    private int startTime;

    public AnimationPlayer(World world) {
        this.world = world;
    }

    public final Vec3 getExtent() {
        return extent;
    }

    public final void setAnimation(int animation, int startTime) {
        this.animation = animation;
        this.startTime = startTime;
    }

    public final void render(Animator target) {
        target.tick();
    }
}
