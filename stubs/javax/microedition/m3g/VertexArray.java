// Stand-in for M3G (see Object3D): per-vertex values of 1 to 4 components; draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int components;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        // Accepts one component and over 65535 vertices, unlike M3G, which rejects both.
        if (numVertices < 1 || numComponents < 1 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
    }
}
