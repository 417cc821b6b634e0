// A frame sequence drawn on a map layer.
public final class Tile {

    final Object layer;
    final short[] frames;

    public Tile(Object layer, short[] frames) {
        this.layer = layer;
        this.frames = frames;
    }
}
