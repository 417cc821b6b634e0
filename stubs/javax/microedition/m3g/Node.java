// Stand-in for M3G (see Object3D): a scene graph node; draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Object3D {

    Group parent;
}
