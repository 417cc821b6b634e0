// A frame sequence played on a part of an Animator.
public final class Behavior {

    final Object source;
    short[] sequence;
    boolean loop;
    int startTime;

    public Behavior(Object source) {
        this.source = source;
    }

    public final void setSequence(short[] sequence, boolean loop) {
        this.sequence = sequence;
        this.loop = loop;
        reset();
    }

    public final void reset() {
        startTime = GameScreen.getGameTime();
    }
}
