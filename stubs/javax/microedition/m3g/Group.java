// Stand-in for M3G (see Object3D): a node holding child nodes; draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    /**
     * Unlike M3G, this accepts a World or the group itself.
     */
    public void addChild(Node child) {
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        child.parent = this;
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
