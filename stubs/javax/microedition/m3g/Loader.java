// Stand-in for M3G (see Object3D): a model file becomes an empty World; no M3G file is parsed.
package javax.microedition.m3g;

public class Loader {

    public static Object3D[] load(byte[] data, int offset) {
        return new Object3D[]{new World()};
    }
}
