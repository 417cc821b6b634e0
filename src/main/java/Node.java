// A placement in the scene: a translation and a turn about the z axis.
public final class Node {

    final Vec3 translation = new Vec3();
    /**
     * Set alone leaves the angle as it was.
     */
    float angle;

    public final void set(float x, float y, float z) {
        translation.set(x, y, z);
    }

    public final void setAngle(float angle) {
        this.angle = angle;
    }
}
