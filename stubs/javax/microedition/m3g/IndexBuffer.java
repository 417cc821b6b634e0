// Stand-in for M3G (see Object3D): the faces of a mesh; draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
