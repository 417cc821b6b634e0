// Stand-in for M3G (see Object3D): vertices, faces and an appearance; draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer faces;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer faces, Appearance appearance) {
        if (vertices == null || faces == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.faces = faces;
        this.appearance = appearance;
    }
}
