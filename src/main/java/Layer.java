/*
 * Draws an animated sprite through a Panel that is built on first render. setAnimation, flip and
 * setPivot drop the cached panel so the next render rebuilds it. startTime, set by resetTimer and
 * by setAnimation, picks the frame shown.
 */
import javax.microedition.m3g.Transform;

// The player's sprite: an animation of the sprite texture, turned about a pivot, mirrored when flipped.
public final class Layer {

    int layerIndex;
    short[] animation;
    boolean loop;
    boolean flipped;
    float pivotX;
    float pivotY;
    int startTime;
    private Panel panel;

    public final void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public final void setAnimation(short[] animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
        panel = null;
        resetTimer();
    }

    public final void flip() {
        flipped = !flipped;
        panel = null;
    }

    public final void resetTimer() {
        startTime = GameScreen.getGameTime();
    }

    public final void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
        panel = null;
    }

    final void render(Transform transform) {
        if (animation == null) {
            return;
        }
        if (panel == null) {
            float half = flipped ? -0.4f : 0.4f;
            // A negative half-width mirrors the quad. The center offset moves the pivot to the
            // origin: pivot (0.5, 0.5) gives center (0, 0), and pivot (0, 0) gives (0.4, 0.4).
            panel = Panel.create(half, 0.4f, new Vec3(0.4f - 2 * 0.4f * pivotX, 0.4f - 2 * 0.4f * pivotY, 0f),
                    GameLevel.mapLayer, animation, loop);
            panel.setAnimated(true);
        }
        panel.render(transform, startTime);
    }
}
