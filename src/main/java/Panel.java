// A textured quad of a size at a position: a texture region, or frames of an animation.
public final class Panel {

    float width;
    float height;
    final Vec3 center = new Vec3();
    int textureId;
    int[] region;
    short[] frames;
    boolean loop;
    boolean animated;

    public static Panel create(float width, float height, Vec3 center, int textureId, float u, float v) {
        return create(width, height, center, textureId, 0, 0, (int) u, (int) v);
    }

    public static Panel create(float width, float height, Vec3 center, int textureId, int x, int y, int w, int h) {
        Panel panel = new Panel();
        panel.width = width;
        panel.height = height;
        panel.center.set(center);
        panel.textureId = textureId;
        panel.region = new int[]{x, y, w, h};
        return panel;
    }

    public static Panel create(float width, float height, Vec3 center, int textureId, short[] frames, boolean loop) {
        Panel panel = create(width, height, center, textureId, 0, 0, 0, 0);
        panel.setFrames(frames, loop);
        return panel;
    }

    public final void setFrames(short[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }
}
