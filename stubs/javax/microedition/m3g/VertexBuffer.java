// Stand-in for M3G (see Object3D): positions and texture coordinates of a mesh; draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private VertexArray texCoords;

    /**
     * Scale and bias are dropped here, unlike M3G.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
    }
}
