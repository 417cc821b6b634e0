// The level in play. Entity calls it for every move of every entity.
public final class GameLevel extends GameScreen {

    static GameLevel instance;
    static Background2 map;
    static Entity player;
    static Entity[] enemies;
    static Entity[] actors;
    static byte defenderCount;
    // textures: 0 the level's tiles and cubes, 1 its background, 2 the sprites
    static int mapLayer = 2;
    static int bulletIcon = 2;
    static int healthIcon = 2;
    static int ammoIcon = 2;
    static int overlay = 2;
    static Tile[] tiles = new Tile[14];
    static BlockModel background;
    static Panel cueA;
    static Panel cueB;
    static Panel cueC;
    static int tileIndex;
    static int currentIndex;
    static int startDelay;
    static int startY;
    static int keyState;
    static int keyPressed;
    static int keyReleased;
    static int[] bonusExpiry = new int[1];
    static int[] scoresB;
    static int resultRank = -1;
    static int lastBonus;
    static int lastScore;
    static int lastMoves;

    public GameLevel() {
        instance = this;
        Entity.world = this;
    }

    private static final Vec3 eye = new Vec3();
    private static final Vec3 focus = new Vec3();

    // Loads the area of the level and stage, builds its scene and points the camera at the player
    public void reset() {
        super.reset();
        GameScreen.loadCounter++;
        short[][] rects = {spriteRectB, spriteRectA, spriteRectC, spriteRectD, spriteRectE, spriteRectF, spriteRectG,
                spriteRectH, null, spriteRectI, spriteRectJ, spriteRectK, spriteRectL, spriteRectM};
        for (int i = 0; i < rects.length; i++) {
            tiles[i] = rects[i] == null ? null : new Tile(mapLayer, rects[i]);
        }
        background = new BlockModel();
        background.setTexture(0);
        background.setRegion(32, 0, 16, 16, 0);
        cueA = null;
        cueB = null;
        cueC = null;
        map = Background2.loadArea(GameScreen.animFrames[GameScreen.levelIndex][GameScreen.stageIndex]);
        Renderer.instance.setPerspective(1.0f, 0.5f, 50f);
        lookAtPlayer();
        GameScreen.prepared = true;
    }

    private static void lookAtPlayer() {
        focus.set(player.getX(), player.getY(), 0f);
        eye.set(focus.x, focus.y + 0.7f * map.cameraDistance, map.cameraDistance);
        Renderer.instance.lookAt(eye, focus, Vec3.Z_AXIS);
    }

    protected void renderWorld() {
        lookAtPlayer();
        Renderer.instance.renderFrame();
    }

    public void updateLogic() {
    }

    final void prepareResume() {
    }

    static int indexOfPlayer(Entity entity) {
        return entity == player ? 0 : -1;
    }

    static void refreshDisplay() {
        GameCanvasBase.tickActive();
    }

    // the layers need no state set around their drawing
    static void stopCue(int layer) {
    }

    static void playCue(int layer) {
    }

    final void moveActorSimple(Entity entity, int x, int y, boolean crossed) {
    }

    final void moveActor(Entity entity, int oldX, int oldY, int x, int y, boolean crossed) {
    }

    final void updateActor(Entity entity, int oldX, int oldY, int x, int y, boolean crossed) {
    }

    final void collectBonus(Entity entity) {
    }

    final void tickActorState(Entity entity) {
    }

    final void updateUnit(Entity entity, int x, int y, boolean crossed) {
    }

    final void updateUnitSeek(Entity entity, int x, int y, boolean crossed) {
    }

    final void updateUnitPatrol(Entity entity, int x, int y, boolean crossed) {
    }

    final void slideActor(Entity entity, int x, int y) {
    }

    final void moveWithCollision(Entity entity) {
    }

    final void onSpriteMoved(Entity entity, int x, int y) {
    }

    final void applyArrowPad(Entity entity) {
    }
}
