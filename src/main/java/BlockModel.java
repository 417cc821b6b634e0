// A cube cut from a texture region, merged into a MeshBatch at an offset.
public final class BlockModel {

    MeshBatch batch;
    final Vec3 offset = new Vec3();
    int textureId;
    int[] region;
    int variant;

    public final void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public final void setRegion(int x, int y, int w, int h, int variant) {
        region = new int[]{x, y, w, h};
        this.variant = variant;
    }

    // Adds the cube's six faces to the batch
    public final void merge() {
        batch.vertexCount += 24;
        batch.faceCount += 12;
    }
}
