import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

// A flat textured quad of half-size (width, height) around a center: a texture region, the whole texture
// repeated, or the frames of a texture animation.
public final class Panel {

    final MeshBatch quad;

    private Panel(Texture2D texture) {
        // Positions are in 1/256 units and texture pixels in 1/width units. Both texture axes use
        // the width, so 1/128 per pixel on a 128-pixel-wide texture.
        quad = new MeshBatch(1f / 256f, 1f / texture.getImage().getWidth(), texture);
    }

    // The whole texture, repeated u times across and v times down
    public static Panel create(float width, float height, Vec3 center, int textureId, float u, float v) {
        Texture2D texture = Navigation.getTexture(textureId);
        Panel panel = new Panel(texture);
        // u and v count repeats: u = 2 on a 64-pixel-wide texture spans 128 pixels. That is past
        // the edge, so the texture wraps.
        panel.place(width, height, center, 0, 0, (int) (u * texture.getImage().getWidth()),
                (int) (v * texture.getImage().getHeight()));
        return panel;
    }

    // The region of w x h pixels at (x, y)
    public static Panel create(float width, float height, Vec3 center, int textureId, int x, int y, int w, int h) {
        Panel panel = new Panel(Navigation.getTexture(textureId));
        panel.place(width, height, center, x, y, w, h);
        return panel;
    }

    // The first frame of the animation, moving on to the others when the panel is animated
    public static Panel create(float width, float height, Vec3 center, int textureId, short[] frames, boolean loop) {
        Panel panel = new Panel(Navigation.getTexture(textureId));
        // An empty animation still gets a quad, over one pixel at the texture origin.
        if (frames == null || frames[3] == 0) {
            panel.place(width, height, center, 0, 0, 1, 1);
        } else {
            // Frame 0's region: its size at indices 0 and 1, its position at 4 and 5.
            panel.place(width, height, center, frames[4], frames[5], frames[0], frames[1]);
        }
        panel.setFrames(frames, loop);
        return panel;
    }

    private void place(float width, float height, Vec3 center, int x, int y, int w, int h) {
        // Both corners take center.z, so the quad lies flat in z.
        quad.addQuad(center.x - width, center.y - height, center.z, center.x + width, center.y + height, center.z, x, y, w, h);
    }

    public final void setFrames(short[] frames, boolean loop) {
        quad.setFrames(frames, loop);
    }

    public final void setAnimated(boolean animated) {
        quad.setAnimated(animated);
    }

    final void render(Transform transform, int startTime) {
        quad.render(transform, startTime);
    }
}
