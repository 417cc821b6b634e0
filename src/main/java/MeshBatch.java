import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// Quads merged into one mesh over a texture. Positions are shorts scaled by cellSize, texture coordinates are
// pixels scaled by uvScale; an animated batch moves its texture coordinates to the frame of the game time.
public final class MeshBatch {

    final float cellSize;
    final float uvScale;
    final Texture2D texture;
    int vertexCount;
    int faceCount;
    boolean animated;
    short[] frames;
    boolean loop;
    /**
     * All three arrays start at room for 16 vertices (48 = 16 × 3, 32 = 16 × 2). Doubling them
     * together keeps them equal, so checking positions alone is enough.
     */
    private short[] positions = new short[48];
    private short[] texCoords = new short[32];
    private int[] strips = new int[16];
    private Mesh mesh;
    private VertexBuffer vertexBuffer;
    private VertexArray texArray;

    public MeshBatch(float cellSize, float uvScale, Texture2D texture) {
        this.cellSize = cellSize;
        this.uvScale = uvScale;
        this.texture = texture;
    }

    // One quad: four vertices with their texture coordinates and the order of its strip, placed at (x, y)
    public final void addQuad(short[] vertices, short[] quadTexCoords, int[] strip, Vec3 min, Vec3 max, float x, float y, byte id) {
        if (positions.length < (vertexCount + 4) * 3) {
            positions = grow(positions);
            texCoords = grow(texCoords);
            strips = growInts(strips);
        }
        // Truncates toward zero, so an offset finer than one position unit is lost.
        short dx = (short) (x / cellSize);
        short dy = (short) (y / cellSize);
        for (int v = 0; v < 4; v++) {
            positions[(vertexCount + v) * 3] = (short) (vertices[v * 3] + dx);
            positions[(vertexCount + v) * 3 + 1] = (short) (vertices[v * 3 + 1] + dy);
            positions[(vertexCount + v) * 3 + 2] = vertices[v * 3 + 2];
            texCoords[(vertexCount + v) * 2] = quadTexCoords[v * 2];
            texCoords[(vertexCount + v) * 2 + 1] = quadTexCoords[v * 2 + 1];
            // Strip order is 0 to 3 within the quad, shifted here to index into the merged arrays.
            strips[vertexCount + v] = vertexCount + strip[v];
        }
        vertexCount += 4;
        faceCount += 2;
        // The built mesh no longer matches, so the next mesh() call rebuilds it with this quad.
        mesh = null;
    }

    // A quad with corners (x0, y0, z0) and (x1, y1, z1), flat in x or y when those are equal, over a texture region
    final void addQuad(float x0, float y0, float z0, float x1, float y1, float z1, int u, int v, int w, int h) {
        short[] corners;
        // Equal z gives a quad flat in z, and equal y gives one flat in y. Otherwise it lies flat
        // in x at x0, and x1 is not used.
        if (z0 == z1) {
            corners = new short[]{s(x0), s(y1), s(z0), s(x0), s(y0), s(z0), s(x1), s(y1), s(z0), s(x1), s(y0), s(z0)};
        } else if (y0 == y1) {
            corners = new short[]{s(x0), s(y0), s(z0), s(x0), s(y0), s(z1), s(x1), s(y0), s(z0), s(x1), s(y0), s(z1)};
        } else {
            corners = new short[]{s(x0), s(y0), s(z0), s(x0), s(y0), s(z1), s(x0), s(y1), s(z0), s(x0), s(y1), s(z1)};
        }
        short[] uv = {(short) u, (short) (v + h), (short) u, (short) v, (short) (u + w), (short) (v + h), (short) (u + w), (short) v};
        // The corners are already in position units, so no offset is added.
        addQuad(corners, uv, new int[]{0, 1, 2, 3}, null, null, 0f, 0f, (byte) 0);
    }

    private short s(float value) {
        // Rounds to the nearest unit: with cellSize 1/256, 0.4 becomes 102.4, then 102.
        return (short) Math.round(value / cellSize);
    }

    public final boolean hasGeometry() {
        return faceCount > 0;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    // A texture animation as GameScreen reads it: the frame width and height, the time of a frame, the frame count,
    // then (x, y) per frame
    public final void setFrames(short[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }

    // The frame shown at the game time: the last one once a sequence that does not loop has run out
    final int frame(int startTime) {
        if (frames == null || frames[3] <= 0) {
            return 0;
        }
        // Math.max keeps a frame time of 0 from dividing by zero. With 250 per frame, 4 frames and
        // 1100 elapsed, step is 4: a loop shows frame 0, otherwise frame 3.
        int step = (GameScreen.getGameTime() - startTime) / Math.max(1, frames[2]);
        return loop ? step % frames[3] : Math.min(step, frames[3] - 1);
    }

    final Mesh mesh() {
        if (mesh == null) {
            // Three components of two bytes each. The arrays may be longer, but only the first
            // vertexCount vertices are copied.
            VertexArray positionArray = new VertexArray(vertexCount, 3, 2);
            positionArray.set(0, vertexCount, positions);
            texArray = new VertexArray(vertexCount, 2, 2);
            texArray.set(0, vertexCount, texCoords);
            vertexBuffer = new VertexBuffer();
            // Scale turns shorts back into scene units: 102 × 1/256 is about 0.4.
            vertexBuffer.setPositions(positionArray, cellSize, null);
            vertexBuffer.setTexCoords(0, texArray, uvScale, null);
            // Each quad is one strip of four indices, which makes two triangles. faceCount / 2 is
            // the quad count.
            int[] lengths = new int[faceCount / 2];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = 4;
            }
            // Trimmed to one index per vertex, so the indices add up to the strip lengths.
            int[] indices = new int[vertexCount];
            System.arraycopy(strips, 0, indices, 0, vertexCount);
            Appearance appearance = new Appearance();
            appearance.setTexture(0, texture);
            mesh = new Mesh(vertexBuffer, new TriangleStripArray(indices, lengths), appearance);
        }
        return mesh;
    }

    final void render(Transform transform, int startTime) {
        if (!hasGeometry()) {
            return;
        }
        Mesh drawn = mesh();
        // The quad was built on frame 0's region. The bias shifts it by frame k's pixel offset
        // from frame 0: 32 pixels on a 128-pixel-wide texture is 0.25.
        if (animated && frames != null && frames[3] > 0) {
            int k = frame(startTime);
            vertexBuffer.setTexCoords(0, texArray, uvScale,
                    new float[]{(frames[4 + 2 * k] - frames[4]) * uvScale, (frames[5 + 2 * k] - frames[5]) * uvScale});
        }
        Renderer.graphics3D.render(drawn, transform);
    }

    private static short[] grow(short[] values) {
        short[] grown = new short[values.length * 2];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    private static int[] growInts(int[] values) {
        int[] grown = new int[values.length * 2];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }
}
