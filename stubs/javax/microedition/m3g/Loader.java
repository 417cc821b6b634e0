// Stand-in for M3G (see Object3D): no M3G file is parsed; every model file becomes a World holding one
// empty Group, the node the game places.
package javax.microedition.m3g;

public class Loader {

    public static Object3D[] load(byte[] data, int offset) {
        World world = new World();
        world.addChild(new Group());
        return new Object3D[]{world};
    }
}
