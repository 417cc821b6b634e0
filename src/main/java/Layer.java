// A sprite part of an Animator: an animation, a pivot and a mirror flag.
public final class Layer {

    int layerIndex;
    short[] animation;
    boolean loop;
    boolean flipped;
    float pivotX;
    float pivotY;
    int startTime;

    public final void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public final void setAnimation(short[] animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
    }

    public final void flip() {
        flipped = !flipped;
    }

    public final void resetTimer() {
        startTime = GameScreen.getGameTime();
    }

    public final void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }
}
