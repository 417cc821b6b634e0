// Stand-in for the M3G (JSR-184) renderer, which no registry serves. It draws nothing:
// it only lets the game's scene code run. Only the members the game calls are here.
package javax.microedition.m3g;

public abstract class Object3D {
}
