// The level in play. Entity calls it for every move of every entity.
public final class GameLevel extends GameScreen {

    static GameLevel instance;
    static Background2 map;
    static Entity player;
    static Entity[] enemies;
    static Entity[] actors;
    static byte defenderCount;
    static Object mapLayer;
    static Object[] tiles = new Object[14];
    static Object background;
    static Object bulletIcon;
    static Object healthIcon;
    static Object ammoIcon;
    static Object overlay;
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

    public void reset() {
        super.reset();
        GameScreen.loadCounter++;
        GameScreen.prepared = true;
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
