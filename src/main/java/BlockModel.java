import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

// A cube of one cell, 0.7 high, cut from a texture region: merged into the mesh of its map cell at an offset,
// or drawn alone around its Animator's position.
public final class BlockModel {

    private static final float HEIGHT = 0.7f;

    MeshBatch batch;
    final Vec3 offset = new Vec3();
    Texture2D texture;
    int[] region;
    int variant;
    private MeshBatch own;

    public final void setTexture(int textureId) {
        texture = Navigation.getTexture(textureId);
    }

    public final void setRegion(int x, int y, int w, int h, int variant) {
        region = new int[]{x, y, w, h};
        this.variant = variant;
    }

    // Adds the top and the four sides to the batch, the cube's corner at the offset
    public final void merge() {
        // At z = 0 the cube stands on the floor of its cell. batch must be set before merge is
        // called.
        addFaces(batch, offset.x, offset.y, 0f);
    }

    private void addFaces(MeshBatch target, float x, float y, float z) {
        int u = region[0];
        int v = region[1];
        int w = region[2];
        int h = region[3];
        // The top comes first, then the four sides; there is no bottom face. Every face takes the
        // whole region.
        target.addQuad(x, y, z + HEIGHT, x + 1, y + 1, z + HEIGHT, u, v, w, h);
        target.addQuad(x, y, z, x + 1, y, z + HEIGHT, u, v, w, h);
        target.addQuad(x, y + 1, z, x + 1, y + 1, z + HEIGHT, u, v, w, h);
        target.addQuad(x, y, z, x, y + 1, z + HEIGHT, u, v, w, h);
        target.addQuad(x + 1, y, z, x + 1, y + 1, z + HEIGHT, u, v, w, h);
    }

    final void render(Transform transform, int startTime) {
        if (own == null) {
            // Built once, on first render; setTexture must have been called before.
            own = new MeshBatch(0.01f, 1f / texture.getImage().getWidth(), texture);
            // Here the cube is centred on the origin (x and y from -0.5, z from -0.35 to 0.35), so
            // the Animator's position is its centre.
            addFaces(own, -0.5f, -0.5f, -HEIGHT / 2);
        }
        own.render(transform, startTime);
    }
}
