// A point or direction in scene space.
public final class Vec3 {

    public static final Vec3 AXIS_Y = new Vec3(0f, 1f, 0f);
    public static final Vec3 Z_AXIS = new Vec3(0f, 0f, 1f);

    public float x;
    public float y;
    public float z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        set(x, y, z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    /**
     * All three differences are computed before set stores any of them, so the receiver may also
     * be a or b.
     */
    public final void sub(Vec3 a, Vec3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void negate(Vec3 v) {
        set(-v.x, -v.y, -v.z);
    }

    // this = v * s + w
    public final void scaleAdd(Vec3 v, float s, Vec3 w) {
        set(v.x * s + w.x, v.y * s + w.y, v.z * s + w.z);
    }

    /**
     * The arguments are all evaluated before storing, so writing the cross product into a or b
     * still uses their old values.
     */
    public final void cross(Vec3 a, Vec3 b) {
        set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public final float dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public final void normalize() {
        float length = (float) Math.sqrt(dot(this));
        // A zero-length vector is left as it is instead of being divided into NaN components.
        if (length > 0f) {
            set(x / length, y / length, z / length);
        }
    }

    public final String toString() {
        return x + "," + y + "," + z;
    }
}
