import java.util.Vector;

// The level in play. Entity calls it for every move of every entity.
// Rules: walls, cubes and sliders stop movers at the centre of their cell; the action key breaks the
// breakable cube the player faces (showing the bonus hidden in it) or kills the enemy there; bonuses are
// collected by walking onto them; touching an enemy or a hazard tile kills the player; a push starts a
// slider, which slides until it is blocked, is turned by arrow tiles and crushes enemies in its way. The level
// is cleared when no enemy is left; a death costs one of three lives, the last one ends the game.
public final class GameLevel extends GameScreen {

    /**
     * Positions use 4096 (0x1000) per cell, as the >> 12 shifts show. 0x180 is 384, about 10.7
     * steps per cell; 0x200 is 512, exactly 8.
     */
    private static final int PLAYER_SPEED = 0x180;
    private static final int SLIDER_SPEED = 0x200;
    private static final int BONUS_POINTS = 100;
    private static final int ENEMY_POINTS = 200;
    static final int LIVES = 3;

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
    /**
     * One tile per rect in reset; entry 8 stays null.
     */
    static Tile[] tiles = new Tile[14];
    static BlockModel background;
    static Panel cueA;
    static Panel cueB;
    static Panel cueC;
    static int tileIndex;
    static int currentIndex;
    static int startDelay = 2000;
    // speeds: units of type 9 per millisecond, bots of types 2, 3 and 4 per frame (4096 is one cell)
    static int startY = 1;
    static int keyState = 0x100;
    static int keyPressed = 0x100;
    static int keyReleased = 0xC0;
    static int[] bonusExpiry = new int[1];
    static int[] scoresB;
    static int resultRank = -1;
    static int lastBonus;
    static int lastScore;
    static int lastMoves;
    static int lives = LIVES;
    static int points;
    static Vector bonuses = new Vector();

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
        GameScreen.clearFloatingTexts();
        short[][] rects = {spriteRectB, spriteRectA, spriteRectC, spriteRectD, spriteRectE, spriteRectF, spriteRectG,
                spriteRectH, null, spriteRectI, spriteRectJ, spriteRectK, spriteRectL, spriteRectM};
        for (int i = 0; i < rects.length; i++) {
            // The order of rects fixes tiles[i]; the null entry gives no tile.
            tiles[i] = rects[i] == null ? null : new Tile(mapLayer, rects[i]);
        }
        background = new BlockModel();
        background.setTexture(0);
        background.setRegion(32, 0, 16, 16, 0);
        cueA = null;
        cueB = null;
        cueC = null;
        map = Background2.loadArea(GameScreen.levelAreas[GameScreen.levelIndex][GameScreen.stageIndex]);
        // The player is centred and faces its direction before the enemies are reset.
        player.setDirectionAndCenter(player.directOrientation);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].reset();
            }
        }
        // Score counters start again on every try, but lives are not reset here, so they carry
        // over after a death.
        bonuses.removeAllElements();
        points = 0;
        lastBonus = 0;
        lastScore = 0;
        lastMoves = 0;
        Renderer.instance.setPerspective(1.0f, 0.5f, 50f);
        lookAtPlayer();
        GameScreen.prepared = true;
    }

    private static void lookAtPlayer() {
        focus.set(player.getX(), player.getY(), 0f);
        // The eye sits above the player and 0.7 of the distance off along y. For example,
        // cameraDistance 10 puts it at (px, py + 7, 10).
        eye.set(focus.x, focus.y + 0.7f * map.cameraDistance, map.cameraDistance);
        Renderer.instance.lookAt(eye, focus, Vec3.Z_AXIS);
    }

    protected void renderWorld() {
        // The camera follows the player every frame.
        lookAtPlayer();
        Renderer.instance.renderFrame();
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
        FontRenderer.drawString(4, GameCanvasBase.messages[35] + " " + points, 2, 2, 20);
        FontRenderer.drawString(4, GameScreen2.statusLabels[0] + " " + lives, GameCanvasBase.screenWidth - 2, 2, 24);
    }

    // Each frame: the keys turn and move the player, the action key acts, every other entity moves, then
    // touches, deaths and the end of the level are settled
    public void updateLogic() {
        int keys = GameScreen.keyFlags;
        if (player.mode != 5) {
            // Only one direction is taken a frame: the first set bit of 16, 32, 4, 8 wins.
            // Directions are 0 for x - 1, 1 for x + 1, 2 for y + 1 and 3 for y - 1.
            int dir = (keys & 16) != 0 ? 3 : (keys & 32) != 0 ? 2 : (keys & 4) != 0 ? 0 : (keys & 8) != 0 ? 1 : -1;
            if (dir < 0) {
                // With no key the player stops where it is, not at a centre.
                player.forceX = 0;
                player.forceY = 0;
            } else {
                if (dir != player.directOrientation) {
                    // a turn puts the player on the centre of its cell: one not reached yet is settled as walking does
                    int x = player.xPosition, y = player.yPosition, dirX = player.dirX, dirY = player.dirY;
                    player.setDirectionAndCenter((byte) dir);
                    // This is the jump to the centre measured along the old direction. For
                    // example, facing +x at 0x700, centring to 0x800 gives +0x100 > 0.
                    if ((player.xPosition - x) * dirX + (player.yPosition - y) * dirY > 0) {
                        onSpriteMoved(player, player.xPosition, player.yPosition);
                    }
                }
                player.setForce(dir, PLAYER_SPEED);
            }
            // a press of the action key counts even when it is released before the frame
            if (GameScreen.isConfirmKey(GameScreen.lastKey)) {
                // Clearing lastKey makes one press act once.
                GameScreen.lastKey = 0;
                act();
            }
        }
        // Hits are counted afresh before any move, from the cells of active sliders (type 15).
        map.clearHits();
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            if (e != null && e.activated && e.type == 15) {
                map.incrementHits(e.getTileX(), e.getTileY());
            }
        }
        // The player moves first, so enemies act on its new position.
        player.move();
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            if (e != null && e.activated) {
                // An enemy in mode 5 runs its death countdown instead of moving.
                if (e.mode == 5) {
                    die(e);
                } else {
                    e.move();
                }
            }
        }
        // A dying player skips the touch and level-end checks.
        if (player.mode == 5) {
            die(player);
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            // A touch means both axes are within half a cell (0x800). Sliders never touch.
            if (isEnemy(e) && Math.abs(e.xPosition - player.xPosition) < 0x800
                    && Math.abs(e.yPosition - player.yPosition) < 0x800) {
                player.kill();
                return;
            }
        }
        // Enemies in mode 5 still count until die deactivates them, so the level ends only after
        // the last death animation.
        if (enemiesLeft() == 0) {
            GameScreen2.onLevelComplete(GameScreen.levelIndex + 1, points);
            setResult(5);
        }
    }

    // An entity that is killed disappears when its death animation has run; the player's death ends the try
    private void die(Entity e) {
        // state holds the time left of the death animation.
        e.state -= GameScreen.frameDelta;
        if (e.state > 0) {
            return;
        }
        e.activated = false;
        remove(e.model);
        if (e == player) {
            lives--;
            // Result 4 follows a death with lives left; result 2 follows the last life, and lives
            // are restored for the next game.
            if (lives > 0) {
                setResult(4);
            } else {
                lives = LIVES;
                setResult(2);
            }
        }
    }

    static boolean isEnemy(Entity e) {
        return e != null && e.activated && e.mode != 5 && e.type != 15;
    }

    static int enemiesLeft() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].activated && enemies[i].type != 15) {
                count++;
            }
        }
        return count;
    }

    // The action key: breaks the breakable cube in front of the player, or kills the enemy there
    private static void act() {
        int x = player.getTileX() + player.dirX;
        int y = player.getTileY() + player.dirY;
        // Acting off the map does nothing.
        if (!map.inBounds(x, y)) {
            return;
        }
        Entity cube = map.cubes[x + y * map.width];
        // A cube of another type is not broken; the enemy check below still runs.
        if (cube != null && cube.type == 11) {
            remove(cube.model);
            map.cubes[x + y * map.width] = null;
            // Clearing the low four flag bits lets isFree see the cell as open.
            map.clearFlag(x, y, 0x000F);
            // A state of 0x14 or more is the type of the bonus in the cube; lower values hide
            // none.
            if (cube.state >= 0x14) {
                Entity bonus = new Entity();
                bonus.type = (byte) cube.state;
                // The bonus is placed at the centre of the cell.
                bonus.xPosition = x << 12 | 0x800;
                bonus.yPosition = y << 12 | 0x800;
                Renderer.instance.addToLayer(bonus.createModel());
                bonus.applyAnimation();
                bonus.updateModel();
                bonuses.addElement(bonus);
            }
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            if (isEnemy(e) && e.getTileX() == x && e.getTileY() == y) {
                // Every enemy in that cell is killed, not only the first.
                kill(e);
            }
        }
    }

    private static void remove(Animator model) {
        // Null models and models not marked added are skipped.
        if (model != null && model.added) {
            Renderer.instance.removeFromLayer(model);
        }
    }

    private static void kill(Entity e) {
        e.kill();
        lastScore++;
        points += ENEMY_POINTS;
        GameScreen.addFloatingText(0, "+" + ENEMY_POINTS);
    }

    // Whether a mover may enter the cell: inside the map, no wall or cube, no slider
    static boolean isFree(int x, int y) {
        // A cell is free when the map does not block it and its low four flag bits are clear.
        return !map.isBlocked(x, y) && (map.flagsAt(x, y) & 0x000F) == 0;
    }

    // Takes the step to (x, y) unless it goes past the centre of the cell towards a cell that is not free;
    // then the entity stops at the centre and false is returned
    static boolean step(Entity e, int x, int y) {
        int cellX = e.xPosition >> 12;
        int cellY = e.yPosition >> 12;
        int dx = x > e.xPosition ? 1 : x < e.xPosition ? -1 : 0;
        int dy = y > e.yPosition ? 1 : y < e.yPosition ? -1 : 0;
        // beyond means the target lies past the cell centre in the direction of travel. For
        // example, in cell 2 (centre 0x2800), moving +x to 0x2900 is checked against cell 3.
        // Before the centre nothing blocks, so a mover always reaches its centre.
        boolean beyond = dx * (x - (cellX << 12) - 0x800) > 0 || dy * (y - (cellY << 12) - 0x800) > 0;
        if (beyond && !isFree(cellX + dx, cellY + dy)) {
            // Centring both axes leaves a blocked entity exactly on its centre.
            e.centerX();
            e.centerY();
            return false;
        }
        e.xPosition = x;
        e.yPosition = y;
        return true;
    }

    /**
     * Only the first active slider in the cell is returned.
     */
    private static Entity sliderAt(int x, int y) {
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            if (e != null && e.activated && e.type == 15 && e.getTileX() == x && e.getTileY() == y) {
                return e;
            }
        }
        return null;
    }

    final void prepareResume() {
        player.forceX = 0;
        player.forceY = 0;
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

    // Type 2 goes back and forth: blocked, it turns round
    final void moveActorSimple(Entity entity, int x, int y, boolean crossed) {
        // Two left turns reverse it.
        if (!step(entity, x, y)) {
            entity.turnLeft();
            entity.turnLeft();
        }
    }

    // Type 3 follows the walls: blocked, it turns left
    final void moveActor(Entity entity, int oldX, int oldY, int x, int y, boolean crossed) {
        if (!step(entity, x, y)) {
            entity.turnLeft();
        }
    }

    // Type 4 hunts the player: at each centre it takes the first cell of its route to the player; blocked, it
    // turns right
    final void updateActor(Entity entity, int oldX, int oldY, int x, int y, boolean crossed) {
        // When turned, it does not step this frame.
        if (crossed && followRoute(entity)) {
            return;
        }
        if (!step(entity, x, y)) {
            entity.turnRight();
        }
    }

    // Plans the entity's route to the player and turns it to the first cell; false when there is no route
    // or the entity already faces that cell
    private static boolean followRoute(Entity entity) {
        Route route = entity.cooldown;
        plan(route, entity.getTileX(), entity.getTileY(), player.getTileX(), player.getTileY());
        // With no route, or when it is already on the target cell, it walks as usual.
        if (route.points == null || route.points.length == 0) {
            return false;
        }
        int next = route.points[route.startIndex];
        // Points are cell numbers. For example, width 10 and cell 23 give (3, 2).
        int dx = next % map.width - entity.getTileX();
        int dy = next / map.width - entity.getTileY();
        // A neighbouring cell differs on one axis only.
        int dir = dx < 0 ? 0 : dx > 0 ? 1 : dy > 0 ? 2 : 3;
        // Already facing the cell: false, so step moves it on.
        if (dir == entity.directOrientation) {
            return false;
        }
        entity.setDirectionAndCenter((byte) dir);
        return true;
    }

    // Fills the route with the cells (x + y * width) of a shortest path over free cells from (fromX, fromY)
    // to (toX, toY), the first step first; no points when the target cannot be reached
    static void plan(Route route, int fromX, int fromY, int toX, int toY) {
        int width = map.width;
        // previous[i] is -1 for a cell not reached yet; the start points to itself. Breadth-first
        // order gives a path with the fewest steps.
        int[] previous = new int[width * map.height];
        for (int i = 0; i < previous.length; i++) {
            previous[i] = -1;
        }
        // Each cell is queued at most once, so a queue the size of the map is enough.
        int[] queue = new int[previous.length];
        int start = fromX + fromY * width;
        int target = toX + toY * width;
        int head = 0;
        int tail = 0;
        previous[start] = start;
        queue[tail++] = start;
        while (head < tail && previous[target] == -1) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int x = cell % width + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int y = cell / width + (d == 3 ? -1 : d == 2 ? 1 : 0);
                int next = x + y * width;
                // inBounds is checked before next is used. The target is entered even when it is
                // not free.
                if (map.inBounds(x, y) && previous[next] == -1 && (next == target || isFree(x, y))) {
                    previous[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        route.startIndex = 0;
        if (previous[target] == -1) {
            route.points = null;
            return;
        }
        int length = 0;
        // The path is walked back twice: once to count it, once to fill it from the end, so the
        // first step lands at index 0. Start equal to target gives an empty array.
        for (int cell = target; cell != start; cell = previous[cell]) {
            length++;
        }
        route.points = new int[length];
        for (int cell = target; cell != start; cell = previous[cell]) {
            route.points[--length] = cell;
        }
    }

    // A player entity collects the bonus in its cell
    final void collectBonus(Entity entity) {
        // Going backwards keeps removeElementAt from skipping entries; every bonus in the cell is
        // collected.
        for (int i = bonuses.size() - 1; i >= 0; i--) {
            Entity bonus = (Entity) bonuses.elementAt(i);
            if (bonus.getTileX() == entity.getTileX() && bonus.getTileY() == entity.getTileY()) {
                remove(bonus.model);
                bonuses.removeElementAt(i);
                points += BONUS_POINTS;
                lastBonus++;
                GameScreen.addFloatingText(0, "+" + BONUS_POINTS);
            }
        }
    }

    // Type 7 stands and turns right each time its countdown runs out
    final void tickActorState(Entity entity) {
        entity.countdown -= GameScreen.frameDelta;
        if (entity.countdown <= 0) {
            // Any overrun is dropped; the countdown restarts at startDelay.
            entity.countdown = (short) startDelay;
            entity.turnRight();
        }
    }

    // Type 6 walks and turns right when blocked
    final void updateUnit(Entity entity, int x, int y, boolean crossed) {
        if (!step(entity, x, y)) {
            entity.turnRight();
        }
    }

    // Type 8 seeks the player by its route like type 4; blocked, it turns left
    final void updateUnitSeek(Entity entity, int x, int y, boolean crossed) {
        if (crossed && followRoute(entity)) {
            return;
        }
        if (!step(entity, x, y)) {
            entity.turnLeft();
        }
    }

    // Type 9 walks and turns round when blocked
    final void updateUnitPatrol(Entity entity, int x, int y, boolean crossed) {
        if (!step(entity, x, y)) {
            entity.turnRight();
            entity.turnRight();
        }
    }

    // A slider crushes an enemy in the cell it slides into
    final void slideActor(Entity entity, int x, int y) {
        // A slider at rest crushes nothing.
        if (entity.forceX == 0 && entity.forceY == 0) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            Entity e = enemies[i];
            // The cell ahead of the slider is checked, not the one it stands on.
            if (isEnemy(e) && e.getTileX() == entity.getTileX() + entity.dirX && e.getTileY() == entity.getTileY() + entity.dirY) {
                kill(e);
            }
        }
    }

    // The force of an entity (the player walking, a slider sliding) moves it; a blocked slider stops, a player
    // blocked by a slider with a free cell behind it pushes it
    final void moveWithCollision(Entity entity) {
        if (entity.forceX == 0 && entity.forceY == 0) {
            return;
        }
        if (step(entity, entity.xPosition + entity.forceX, entity.yPosition + entity.forceY)) {
            return;
        }
        if (entity.type == 15) {
            // step has already centred it, so the slider rests on a centre.
            entity.forceX = 0;
            entity.forceY = 0;
        } else if (entity == player) {
            int x = player.getTileX() + player.dirX;
            int y = player.getTileY() + player.dirY;
            Entity slider = sliderAt(x, y);
            // Only a slider at rest, with a free cell behind it, is pushed. It takes the player's
            // facing and SLIDER_SPEED.
            if (slider != null && slider.forceX == 0 && slider.forceY == 0 && isFree(x + player.dirX, y + player.dirY)) {
                slider.setDirectionAndCenter(player.directOrientation);
                slider.setForce(player.directOrientation, SLIDER_SPEED);
            }
        }
    }

    // At each new cell: the player counts a move, collects bonuses and dies on a hazard tile
    final void onSpriteMoved(Entity entity, int x, int y) {
        if (entity != player) {
            return;
        }
        lastMoves++;
        collectBonus(entity);
        int id = map.tileAt(x >> 12, y >> 12);
        // && binds tighter than ||, so this tests two ranges: 5 to 12 and 25 to 28.
        if (id >= 5 && id <= 12 || id >= 25 && id <= 28) {
            player.kill();
        }
    }

    // An arrow tile (1 left, 2 right, 3 down, 4 up) turns a slider on it
    final void applyArrowPad(Entity entity) {
        int id = map.tileAt(entity.getTileX(), entity.getTileY());
        // Only a moving slider turns; one at rest on an arrow stays.
        if (id >= 1 && id <= 4 && (entity.forceX != 0 || entity.forceY != 0)) {
            // id - 1 is the direction number: tile 1 gives 0 (x - 1), tile 4 gives 3 (y - 1).
            entity.setDirectionAndCenter((byte) (id - 1));
            entity.setForce(id - 1, SLIDER_SPEED);
        }
    }
}
