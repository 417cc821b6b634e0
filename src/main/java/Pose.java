// A pose: a position and three axes, from which Navigation builds a view transform.
public final class Pose {

    final Vec3 position = new Vec3();
    /**
     * The axes start as the identity, so buildView gives a pure translation until setAxes is
     * called.
     */
    final Vec3 right = new Vec3(1f, 0f, 0f);
    final Vec3 up = new Vec3(0f, 1f, 0f);
    final Vec3 back = new Vec3(0f, 0f, 1f);

    public final void setPosition(Vec3 position) {
        this.position.set(position);
    }

    public final void setAxes(Vec3 right, Vec3 up, Vec3 back) {
        this.right.set(right);
        this.up.set(up);
        this.back.set(back);
    }
}
