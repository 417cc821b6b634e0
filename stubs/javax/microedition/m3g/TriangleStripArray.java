// Stand-in for M3G (see Object3D): triangle strips over explicit vertex indices; draws nothing.
package javax.microedition.m3g;

/**
 * An empty stripLengths array passes here, unlike M3G, which throws IllegalArgumentException.
 */
public class TriangleStripArray extends IndexBuffer {

    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        if (total > indices.length) {
            throw new IllegalArgumentException("strips longer than the indices");
        }
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
