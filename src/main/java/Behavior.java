import javax.microedition.m3g.Transform;

// A frame sequence of a texture played on a part of an Animator, from the time it was set.
public final class Behavior {

    final int textureId;
    short[] sequence;
    boolean loop;
    int startTime;
    private Panel panel;

    public Behavior(int textureId) {
        this.textureId = textureId;
    }

    public final void setSequence(short[] sequence, boolean loop) {
        this.sequence = sequence;
        this.loop = loop;
        // Dropping the panel makes the next render build one for the new sequence.
        panel = null;
        reset();
    }

    public final void reset() {
        startTime = GameScreen.getGameTime();
    }

    final void render(Transform transform) {
        // Until a sequence is set, nothing is drawn.
        if (sequence == null) {
            return;
        }
        if (panel == null) {
            // The panel is built on first render: 0.4 square, at the origin of the placement.
            panel = Panel.create(0.4f, 0.4f, new Vec3(0f, 0f, 0f), textureId, sequence, loop);
            panel.setAnimated(true);
        }
        panel.render(transform, startTime);
    }
}
