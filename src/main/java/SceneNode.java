// Something the Renderer updates each frame while it is attached and enabled.
public abstract class SceneNode {

    boolean attached;
    /**
     * New nodes start enabled but are still not updated until attached.
     */
    boolean enabled = true;
    /**
     * Links this node to the next one in a singly linked list.
     */
    SceneNode nextNode;

    public abstract void update();
}
