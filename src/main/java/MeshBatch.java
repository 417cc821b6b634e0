import javax.microedition.m3g.Texture2D;

// Quads merged into one mesh over a texture.
public final class MeshBatch {

    final float cellSize;
    final float uvScale;
    final Texture2D texture;
    int vertexCount;
    int faceCount;
    boolean animated;
    short[] frames;
    boolean loop;

    public MeshBatch(float cellSize, float uvScale, Texture2D texture) {
        this.cellSize = cellSize;
        this.uvScale = uvScale;
        this.texture = texture;
    }

    // One quad: four vertices and texture coordinates, a strip of indices, its bounds, placed at (x, y)
    public final void addQuad(short[] vertices, short[] texCoords, int[] strip, Vec3 min, Vec3 max, float x, float y, byte id) {
        vertexCount += vertices.length / 3;
        faceCount += strip.length - 2;
    }

    public final boolean hasGeometry() {
        return faceCount > 0;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final void setFrames(short[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }
}
