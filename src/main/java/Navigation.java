import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Models and textures by id, read lazily from the resource bundles "/models" (type 1) and "/textures" (type 2).
public class Navigation {

    /**
     * Each bundle is opened on first use; reset drops them so the next call reads them anew.
     */
    private static ResourceBundle models;
    private static ResourceBundle textures;

    public static void reset() {
        models = null;
        textures = null;
    }

    public static Object getModel(int id) {
        if (models == null) {
            models = new ResourceBundle("/models", 1);
        }
        World world = (World) models.getResource(id);
        // Each call wraps the world in a new AnimationPlayer; an id with no world gives null.
        return world == null ? null : new AnimationPlayer(world);
    }

    public static Texture2D getTexture(int id) {
        if (textures == null) {
            textures = new ResourceBundle("/textures", 2);
        }
        return (Texture2D) textures.getResource(id);
    }

    // The transform that places a camera at the pose: its columns are the axes and the position
    public static void buildView(Transform transform, Pose pose) {
        // Transform.set takes rows. Each axis therefore fills a column, and the position fills the
        // last one.
        transform.set(new float[]{
                pose.right.x, pose.up.x, pose.back.x, pose.position.x,
                pose.right.y, pose.up.y, pose.back.y, pose.position.y,
                pose.right.z, pose.up.z, pose.back.z, pose.position.z,
                0f, 0f, 0f, 1f});
    }

    protected final Object getAnimationPlayer(int id) {
        return getModel(id);
    }

    protected final Node getNode(int id) {
        return new Node();
    }
}
