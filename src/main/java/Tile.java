import javax.microedition.m3g.Transform;

// A rectangle (x, y, width, height) of a texture drawn as a sprite.
public final class Tile {

    final int textureId;
    final short[] frames;
    private Panel panel;

    public Tile(int textureId, short[] frames) {
        this.textureId = textureId;
        this.frames = frames;
    }

    final void render(Transform transform) {
        if (panel == null) {
            // frames holds the region's x, y, width and height. The panel is built once, on the
            // first render.
            panel = Panel.create(0.3f, 0.3f, new Vec3(0f, 0f, 0f), textureId, frames[0], frames[1], frames[2], frames[3]);
        }
        // Start time 0 is enough: a region panel is never animated.
        panel.render(transform, 0);
    }
}
