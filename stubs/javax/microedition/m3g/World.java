// Stand-in for M3G (see Object3D): a scene root; draws nothing.
package javax.microedition.m3g;

public class World extends Group {
}
