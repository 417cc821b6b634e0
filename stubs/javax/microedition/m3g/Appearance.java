// Stand-in for M3G (see Object3D): how a mesh is shaded; keeps its texture; draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private final Texture2D[] textures = new Texture2D[2];

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
