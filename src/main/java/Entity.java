/**
 * Holds one game object whose integer type decides how it is drawn, how it moves and what happens
 * when it turns or dies. Positions are 12-bit fixed point. move builds a per-frame step along
 * dirX/dirY and passes the result to the shared static world for that type's movement rule. It
 * snaps most types to the tile centre once the tile midpoint is reached, then calls updateModel to
 * place the Animator that createModel built. The direction setters keep directOrientation,
 * dirX/dirY and the sprite sequence in step, and the turn and steer methods pack a follow-up code
 * and a target orientation into the two bytes of state.
 */
public final class Entity
{

	/**
	 * Shared level that move hands each type's movement to and that reset reads the map from for
	 * type 5, so it must be set before either runs.
	 */
	public static GameLevel world;

	/**
	 * Selects the branch taken in createModel, updateModel, move, reset and kill; types 20 to 33
	 * are the bobbing tile models.
	 */
	public byte type;

	/**
	 * 0 faces -x, 1 faces +x, 2 faces +y and 3 faces -y, matching the dirX/dirY set by
	 * setDirection; -1 makes updateSprite do nothing.
	 */
	public byte directOrientation = 0;


	/**
	 * Used both as a timer (1500 on kill, 2000 from setMode(0)) and as two packed bytes, a
	 * follow-up code above an orientation, read back through getStateHigh and getStateLow.
	 */
	public short state;

	public short countdown;


	/**
	 * Set to the game time by the mode setters; for type 5 updateSprite also uses it as a row of
	 * five in cubeAnims.
	 */
	public int lastUpdateTime;

	/**
	 * Mode 4 means a path from initPath or initSprite is active, which makes updateModel add
	 * offset to the height; mode 5 is set by kill.
	 */
	public byte mode;


	// positions are fixed point with 12 fractional bits (4096 = one tile)
	public int xPosition;


	/**
	 * Same scale as xPosition, so 4096 is one tile and 2048 is the tile centre.
	 */
	public int yPosition;


	/**
	 * Height bonus in 1/4096 units that updateModel adds only in mode 4 for types 1, 5 and 15.
	 */
	public int offset;

	public int progress;

	public float fadeLevel;

	/**
	 * p0 to p3 are four path points in tile units with a third t component, filled by initPath or
	 * initSprite.
	 */
	public float p0x;

	public float p0y;

	public float p0t;

	public float p1x;

	public float p1y;

	public float p1t;

	public float p2x;

	public float p2y;

	public float p2t;

	public float p3x;

	public float p3y;

	public float p3t;

	/**
	 * Unit step vector with one axis at ±1 and the other 0; move multiplies it by the per-frame
	 * step.
	 */
	public int dirX;
	
	public int dirY;

	public Animator model;

	public boolean activated;

	public boolean visible = false;

	/**
	 * -1 until something stores a real cell, so it cannot match any valid tile.
	 */
	public int lastCellX = -1;

	public int lastCellY = -1;
	
	/**
	 * Converts the fixed-point position to tiles, e.g. 10240 gives 2.5.
	 */
	public final float getX() { return xPosition / 4096.0f; }

	public final float getY() { return yPosition / 4096.0f; }

	/**
	 * The arithmetic shift floors, so 10240 gives tile 2 and -1 gives tile -1, not 0.
	 */
	public final int getTileX() { return xPosition >> 12; }

	public final int getTileY() { return yPosition >> 12; }

	/**
	 * Route created by reset for types 4, 5 and 8.
	 */
	Route cooldown;
	public int frameCounter;
	public int pauseTicks;
	public int moveTicks;
	public int forceX;
	public int forceY;
	public int ticks;

	/**
	 * Wraps a Tile made from the frame list in its own begin(12)/end(5) block of the animator.
	 */
	private static void addSequence(short[] frames, Animator anim)
	{
		Tile tile = new Tile(GameLevel.mapLayer, frames);
		anim.begin(12);
		anim.addPart(tile);
		anim.end(5);
	}

	public final void applyAnimation()
	{
		// Indexes tiles by type minus 20, so it only fits types 20 and up.
		this.model.addPart(GameLevel.tiles[this.type - 20]);
	}

	public final Animator createModel()
	{
		// The model is stored before the switch because updateSprite, called for types 2 to 4,
		// reads this.model; a type with no case gets an Animator with nothing added.
		this.model = new Animator();
		switch (this.type)
		{
			case 1 :
				Layer l = new Layer();
				l.setLayerIndex(0);
				l.setAnimation(GameScreen.faceAnimC, true);
				l.flip();
				l.resetTimer();
				l.setPivot(0.46f, 0.8f);
				this.model.addPart(l);
				this.model.begin(11);
				this.model.end(5);
				break;
			case 2 :
				this.model.begin(5);
				this.model.addPart(new Behavior(GameLevel.bulletIcon));
				this.model.end(5);
				updateSprite();
				break;
			case 3 :
				this.model.begin(5);
				this.model.addPart(new Behavior(GameLevel.healthIcon));
				this.model.end(5);
				updateSprite();
				break;
			case 4 :
				this.model.begin(5);
				this.model.addPart(new Behavior(GameLevel.ammoIcon));
				this.model.end(5);
				updateSprite();
				break;
			case 15 :
				this.model.begin(7);
				this.model.addPart(GameLevel.background);
				this.model.end(5);
				break;
			case 16 :
			case 17 :
				this.model.begin(6);
				
				this.model.addPart(new Behavior(GameLevel.overlay));
				((Behavior) this.model.target).setSequence(GameScreen.walkAnim, false);
				this.model.end(5);
				break;
			case 20 :
				addSequence(GameScreen.spriteRectB, this.model);
				break;
			case 21 :
				addSequence(GameScreen.spriteRectA, this.model);
				break;
			case 22 :
				addSequence(GameScreen.spriteRectC, this.model);
				break;
			case 23 :
				addSequence(GameScreen.spriteRectD, this.model);
				break;
			case 24 :
				addSequence(GameScreen.spriteRectE, this.model);
				break;
			case 25 :
				addSequence(GameScreen.spriteRectF, this.model);
				break;
			case 26 :
				addSequence(GameScreen.spriteRectG, this.model);
				break;
			case 27 :
				addSequence(GameScreen.spriteRectH, this.model);
				break;
			case 29 :
				addSequence(GameScreen.spriteRectI, this.model);
				break;
			case 30 :
				addSequence(GameScreen.spriteRectJ, this.model);
				break;
			case 31 :
				addSequence(GameScreen.spriteRectK, this.model);
				break;
			case 32 :
				addSequence(GameScreen.spriteRectL, this.model);
				break;
			case 33 :
				addSequence(GameScreen.spriteRectM, this.model);
				break;
			
		}

		return this.model;
	}

	public final void updateModel()
	{
		if (this.model != null)
		{
			// The position is converted to tile units; each type then sets its own height z and
			// any small x/y nudge.
			float x = getX();
			float y = getY();
			float z = 0;
			switch (this.type)
			{
				case 1 :
				case 5 :
					if (this.mode == 4)
					{
						z = this.offset / 4096.0f + 0.8f + 0.02f;
					}
					else
						z = 0.8f;
					
					// A player index of 1 or 2 moves y up by 0.1 and higher indices move it down,
					// e.g. index 4 gives (3 - 1) * 0.1 = +0.2; index 0 is left as is.
					if (this.type == 5)
					{
						int index;
						if ((index = GameLevel.indexOfPlayer(this) - 1) != -1)
						{
							if (index == 1)
								y -= 0.1f;
							else
								y += (index - 1) * 0.1f;
						}
					}
					x -= 0.04f;
					break;
				case 2 :
					z = Constants.regionB[GameLevel.tileIndex] + 0.02f;
					break;
				case 3 :
					z = Constants.regionD[GameLevel.tileIndex] + 0.02f;
					break;
				case 4 :
					z = Constants.regionF[GameLevel.tileIndex] + 0.02f;
					break;
				case 8 :
				case 9 :
					z = 0;
					// Types 8 and 9 are drawn shifted half a tile on both axes.
					x += 0.5f;
					y += 0.5f;
					break;
				case 15 :
					if (this.mode == 4)
					{
						z = 0.4f + (this.offset) / 4096.0f;
					}
					else
					{
						z = 0.4f;
					}
					break;
				case 16 :
				case 17 :
					z = 0.4f;
					break;
				
				case 20 :
				case 21 :
				case 22 :
				case 23 :
				case 24 :
				case 25 :
				case 26 :
				case 27 :
				case 28 :
				case 29 :
				case 30 :
				case 31 :
				case 32 :
				case 33 :
					// Triangle wave with a 1500 period: at time 0 the height is 1.2, at 750 it is
					// 0.4 and at 375 it is 0.8.
					z = 0.8f * Math.abs(GameScreen.gameTime % 1500 - 750) / 750 + 0.4f;
					break;
			}
			
			this.model.setTransform(x, y, z);
			
			if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 9)
			{
				// number of quarter turns for the current orientation
				float turns = 0;
				// Maps orientation to quarter turns about Y: 0→3, 1→1, 2→2, 3→0; any other value
				// leaves no rotation.
				switch (this.directOrientation)
				{
					case 0 :
						turns = 3;
						break;
					case 1 :
						turns = 1;
						break;
					case 2 :
						turns = 2;
						break;
					case 3 :
						turns = 0;
						break;
				}
				this.model.rotate(Vec3.AXIS_Y, (float) (turns * Math.PI / 2.0));
			}
		}
	}

	public final boolean crossesTileBorder(int xOrigin, int yOrigin, int xDest, int yDest)
	{
		// True when the move reaches or passes the midpoint (2048) of the destination tile on
		// either axis, judged from where the origin sits relative to that tile's base. E.g. origin
		// 0x1700 to dest 0x1900 gives 1792 < 2048 with dest fraction 2304 ≥ 2048, so true; staying
		// still off-centre gives false.
		return (((xOrigin - (xDest & 0xFFFFF000) < 2048 && (xDest & 0xFFF) >= 2048) || (xOrigin - (xDest & 0xFFFFF000) > 2048 && (xDest & 0xFFF) <= 2048)) || ((yOrigin - (yDest & 0xFFFFF000) < 2048 && (yDest & 0xFFF) >= 2048) || (yOrigin - (yDest & 0xFFFFF000) > 2048 && (yDest & 0xFFF) <= 2048)));
	}

	public final void centerX()
	{
		// Keeps the tile bits and sets the fraction to 2048, the middle of the tile.
		this.xPosition = (this.xPosition & 0xFFFFF000) | 0x800;
	}

	public final void centerY()
	{
		this.yPosition = (this.yPosition & 0xFFFFF000) | 0x800;
	}

	private void updateSprite()
	{
		// Skipped when the orientation is -1 or before createModel, because the sequence tables
		// are indexed by orientation.
		if (this.directOrientation == -1 || this.model == null)
			return;
		switch (this.type)
		{
			case 2 :
				((Behavior) this.model.getTarget()).setSequence(GameScreen.stateAnims[this.directOrientation][GameLevel.tileIndex], true);
				return;
			case 3 :
				((Behavior) this.model.getTarget()).setSequence(GameScreen.altAnims[this.directOrientation][GameLevel.tileIndex], true);
				return;
			case 4 :
				((Behavior) this.model.getTarget()).setSequence(GameScreen.extraAnims[this.directOrientation][GameLevel.tileIndex], true);
				return;
			case 1 :
				((Layer) this.model.getTarget()).setAnimation(GameScreen.faceAnims[this.directOrientation], true);
				return;
			case 5 :
				((Layer) this.model.getTarget()).setAnimation(GameScreen.cubeAnims[this.lastUpdateTime * 5 + this.directOrientation], true);
				return;
			
		}
	}

	public final void setDirection(byte dir)
	{
		this.directOrientation = dir;

		// Values outside 0 to 3 throw IllegalStateException before the sprite is updated.
		switch (dir)
		{
			case 0 :
				this.dirX = -1;
				this.dirY = 0;
				break;
			case 1 :
				this.dirX = 1;
				this.dirY = 0;
				break;
			case 2 :
				this.dirY = 1;
				this.dirX = 0;
				break;
			case 3 :
				this.dirY = -1;
				this.dirX = 0;
				break;
			default :
				throw new IllegalStateException("illegal Entity.directOrientation = " + this.directOrientation);
		}
		updateSprite();
	}

	public final void setDirectionAndCenter(byte dir)
	{
		this.directOrientation = dir;
		// Moving along one axis centres the other, so the entity runs down the middle of a tile
		// row or column.
		switch (dir)
		{
			case 0 :
				this.dirX = -1;
				this.dirY = 0;
				centerY();
				break;
			case 1 :
				this.dirX = 1;
				this.dirY = 0;
				centerY();
				break;
			case 2 :
				this.dirY = 1;
				this.dirX = 0;
				centerX();
				break;
			case 3 :
				this.dirY = -1;
				this.dirX = 0;
				centerX();
				break;
			default :
				throw new IllegalStateException("illegal Entity.directOrientation = " + this.directOrientation);
		}
		updateSprite();
	}

	public final void move()
	{
		int oldX = this.xPosition;
		int oldY = this.yPosition;
		int newX = this.xPosition;
		int newY = this.yPosition;
		
		int step = 0;
		// Speeds are scaled by the frame time: step = speed * (frameDelta * 4) / 4096, so faster
		// frames give longer steps.
		long delta = GameScreen.frameDelta << 2;
		switch (this.type)
		{
			case 9 :
				step = (int) (GameLevel.startY * delta >> 12);
				break;
			case 8 :
				step = (int) (Constants.offsetB * delta >> 12);
				break;
			case 6 :
				step = (int) (Constants.offsetA * delta >> 12);
				break;
			case 2 :
				step = GameLevel.keyState;
				break;
			case 3 :
				step = GameLevel.keyPressed;
				break;
			case 4 :
				step = GameLevel.keyReleased;
				break;
			case 5 :
				// Capped at 0.4 tile (1638 units) per frame.
				step = Math.min((int) (GameLevel.bonusExpiry[GameLevel.indexOfPlayer(this)] * delta >> 12), (int) (0.4f * 4096.0f));
				break;
		}
		
		newX += this.dirX * step;
		newY += this.dirY * step;
		
		// Worked out from the intended position before the world rule runs; the rule receives it
		// as its move flag.
		boolean move = crossesTileBorder(oldX, oldY, newX, newY);

		switch (this.type)
		{
			case 4 :
				world.updateActor(this, oldX, oldY, newX, newY, move);
				break;
			case 2 :
				world.moveActorSimple(this, newX, newY, move);
				break;
			case 3 :
				world.moveActor(this, oldX, oldY, newX, newY, move);
				break;
			case 5 :
				if (move)
				{
					world.collectBonus(this);
				}
				break;
			case 7 :
				world.tickActorState(this);
				break;
			case 6 :
				world.updateUnit(this, newX, newY, move);
				break;
			case 8 :
				world.updateUnitSeek(this, newX, newY, move);
				break;
			case 9 :
				world.updateUnitPatrol(this, newX, newY, move);
				break;
			case 15 :
				world.slideActor(this, newX, newY);
				break;
			
		}
		
		// Runs for every type after its own rule, so the position read below is the one left by
		// the world.
		world.moveWithCollision(this);
		
		// Snapping and the moved notification happen when the real move crossed a midpoint, when
		// the intended one did, or when a type 15 sits exactly on a centre.
		if (crossesTileBorder(oldX, oldY, this.xPosition, this.yPosition) || move || (this.type == 15 && (this.xPosition & 0xFFF) == 2048 && (this.yPosition & 0xFFF) == 2048))
		{
			// Type 5 keeps its exact position instead of being snapped.
			if (this.type != 5)
			{
				centerX();
				centerY();
			}
			world.onSpriteMoved(this, this.xPosition, this.yPosition);
			if (this.type == 15)
			{
				world.applyArrowPad(this);
			}
		}
		updateModel();
	}

	public final void setOrientation(int dx, int dy)
	{

		System.out.println("Entity.setOrientation() dx=" + dx + " dy=" + dy);

		int direction = -1;
		// Only axis-aligned vectors pick a direction, e.g. (0, 5) gives 2; a zero or diagonal
		// vector leaves the orientation unchanged.
		if (dx == 0 && dy > 0)
		{
			direction = 2;
		}
		else if (dx == 0 && dy < 0)
		{
			direction = 3;
		}
		else if (dx < 0 && dy == 0)
		{
			direction = 0;
		}
		else if (dx > 0 && dy == 0)
		{
			direction = 1;
		}
		
		if (direction != -1)
			setDirectionAndCenter((byte) direction);
	}

	public final void setForce(int orientation, int magnitude)
	{
		
		// Uses the same orientation mapping as setDirection, so orientation 0 with magnitude 3
		// gives force (-3, 0); other values throw.
		switch (orientation)
		{
			case 0 :
				this.forceX = -magnitude;
				this.forceY = 0;
				break;
			case 1 :
				this.forceX = magnitude;
				this.forceY = 0;
				break;
			case 2 :
				this.forceY = magnitude;
				this.forceX = 0;
				break;
			case 3 :
				this.forceY = -magnitude;
				this.forceX = 0;
				break;
			default :
				throw new IllegalStateException("illegal force orientation (" + this.directOrientation + ")");
			
		}
	}

	public final boolean isNearCenter(int offset)
	{
		// Measures the distance from the tile centre on each axis, e.g. offset 256 accepts a
		// fraction of 2200 (152 away) but not 2400.
		int vx = this.xPosition & 0xFFF;
		int vy = this.yPosition & 0xFFF;
		vx -= 2048;
		vy -= 2048;
		return (Math.abs(vx) <= offset && Math.abs(vy) <= offset);
	}

	public final void reset()
	{
		// Counters and force are cleared for every type before the type-specific setup below.
		this.ticks = 0;
		this.activated = true;
		this.moveTicks = 0;
		this.pauseTicks = 0;
		this.forceY = 0;
		this.forceX = 0;
		switch (this.type)
		{
			case 5 :
				this.cooldown = new Route(world.map);
				this.cooldown.loop = true;
				this.cooldown.reverse = false;
				// The route for type 5 is looped, walks forwards and starts at this entity's
				// player index.
				this.cooldown.startIndex = GameLevel.indexOfPlayer(this);
				this.cooldown.points = GameLevel.scoresB;
				this.mode = 105;
				this.countdown = 2000;
				break;
			case 4 :
			case 3 :
			case 2 :
				if (this.type == 3 || this.type == 4)
				{
					boolean flame = (this.type == 4);
					this.type = flame ? (byte) 4 : 3;
					this.state = -1;
					if (flame)
					{
						this.cooldown = new Route(((GameLevel) GameCanvasBase.activeScreen).map);
						this.frameCounter = 0;
					}
				}
				break;
			case 6 :
				this.mode = 0;
				// Reads the third of four entries per level index, e.g. index 2 reads entry 10.
				this.state = (short) GameScreen.morphIndex[GameLevel.currentIndex * 4 + 2];
				break;
			case 7 :
				this.mode = 0;
				this.state = (short) GameLevel.startDelay;
				break;
			case 8 :
				this.mode = 0;
				this.countdown = (short) GameLevel.startDelay;
				this.cooldown = new Route(((GameLevel) GameCanvasBase.activeScreen).map);
				break;
		}
	}

	public final byte getStateHigh()
	{
		return (byte) (this.state >> 8);
	}

	public final byte getStateLow()
	{
		return (byte) this.state;
	}

	public final void initPath(int dir, int length, int facing, int step, float darkness)
	{
		// Builds a path that starts at the tile centre and runs length tiles along dir, with t
		// rising to facing after step tiles and falling back to 0 over the last step tiles.
		this.mode = 4;
		this.progress = 0;
		this.fadeLevel = darkness;
		// Throws for dir outside 0 to 3, before any path point is written.
		setDirectionAndCenter((byte) dir);
		int rx = 0, ry = 0;
		switch (dir)
		{
			case 0 :
				rx = -1;
				ry = 0;
				break;
			case 1 :
				rx = 1;
				ry = 0;
				break;
			case 2 :
				rx = 0;
				ry = 1;
				break;
			case 3 :
				rx = 0;
				ry = -1;
				break;
			
		}
		// Uses the tile centre, e.g. dir 1, tile (3,4), length 5 and step 1 give x values 3.5,
		// 4.5, 7.5 and 8.5 at y 4.5.
		int x = getTileX() << 12 | 0x800;
		int y = getTileY() << 12 | 0x800;
		
		this.p0x = x / 4096.0f;
		this.p0y = y / 4096.0f;
		this.p0t = 0;
		this.p1x = (x + (rx * (step << 12))) / 4096.0f;
		this.p1y = (y + (ry * (step << 12))) / 4096.0f;
		this.p1t = facing;
		this.p2x = (x + (rx * ((length - step) << 12))) / 4096.0f;
		this.p2y = (y + (ry * ((length - step) << 12))) / 4096.0f;
		this.p2t = facing;
		this.p3x = (x + (rx * (length << 12))) / 4096.0f;
		this.p3y = (y + (ry * (length << 12))) / 4096.0f;
		this.p3t = 0;
	}
	
	public final void initSprite(int dx, int dy, int duration)
	{
		this.mode = 4;
		this.progress = 0;
		
		// Unlike initPath this starts from the exact position, not the tile centre.
		this.fadeLevel = duration * 0.3f;
		this.p0x = xPosition / 4096.0f;
		this.p0y = yPosition / 4096.0f;
		this.p0t = 1;
		// E.g. x 2.5, dx 1 and duration 3 give x values 2.5, 4.5, 5.5 and 5.5, with t going 1, 1,
		// 0.5, 0.
		this.p1x = (xPosition + (dx * ((duration - 1) << 12))) / 4096.0f;
		this.p1y = (yPosition + (dy * ((duration - 1) << 12))) / 4096.0f;
		this.p1t = 1;
		this.p2x = (xPosition + (dx * (duration << 12))) / 4096.0f;
		this.p2y = (yPosition + (dy * (duration << 12))) / 4096.0f;
		this.p2t = 0.5f;
		this.p3x = (xPosition + (dx * (duration << 12))) / 4096.0f;
		this.p3y = (yPosition + (dy * (duration << 12))) / 4096.0f;
		this.p3t = 0;
	}

	public final void kill()
	{
		this.mode = 5;
		this.state = 1500;
		short[] s = null;
		// Picks a death sequence per type; types 6 to 9 only get the mode and timer, with no
		// animation change.
		switch (this.type)
		{
			case 1 :
			case 5 :
				s = GameScreen.rootAnim;
				break;
			case 2 :
				s = GameScreen.stateAnimE[GameLevel.tileIndex];
				break;
			case 3 :
				s = GameScreen.altAnimE[GameLevel.tileIndex];
				break;
			case 4 :
				s = GameScreen.extraAnimE[GameLevel.tileIndex];
				break;
			case 6 :
			case 7 :
			case 8 :
			case 9 :
				return;
		}
		// Types 1 and 5 have a Layer as their target and the others a Behavior, as set up in
		// createModel.
		if (this.type == 1 || this.type == 5)
			((Layer) this.model.target).setAnimation(s, false);
		else
			((Behavior) this.model.target).setSequence(s, false);
	}

	public final void setMode(byte mode)
	{
		this.mode = mode;
		// Requires createModel to have run, since the target is cast right away.
		AnimationPlayer target = (AnimationPlayer) this.model.target;
		this.lastUpdateTime = GameScreen.getGameTime();
		switch (mode)
		{
			// Mode 1 starts animation 6 and returns; mode 0 also reloads the state timer with
			// 2000.
			case 1 :
				target.setAnimation(6, 0);
				return;
			case 0 :
				this.state = 2000;
				break;
		}
	}

	/**
	 * Unlike setMode this never touches the animation; mode 0 reloads countdown from the level
	 * start delay.
	 */
	public final void setModeNoTimer(byte mode)
	{
		this.mode = mode;
		this.lastUpdateTime = GameScreen.getGameTime();
		switch (mode)
		{
			case 0 :
				this.countdown = (short) GameLevel.startDelay;
				break;
		}
	}

	public final void setModeKeep(byte mode)
	{
		byte old = this.mode;
		this.mode = mode;
		this.lastUpdateTime = GameScreen.getGameTime();
		// The countdown is reloaded only when leaving mode 30.
		if (old == 30)
			this.countdown = (short) GameLevel.startDelay;
	}

	/**
	 * Returns -1 when already facing destOrient; otherwise 11 for the quarter turn turnLeft would
	 * make and 12 for turnRight's. A reverse gives 11 from orientation 0 and 12 from 1, 2 or 3; an
	 * unknown orientation gives 11.
	 */
	private byte getTurnDirection(int destOrient)
	{
		if (this.directOrientation == destOrient)
			return -1;
		else
		{
			switch (this.directOrientation)
			{
				case 0 :
					if (destOrient == 2)
						return 12;
					return 11;
				case 2 :
					if (destOrient == 0)
						return 11;
					return 12;
				case 1 :
					if (destOrient == 2)
						return 11;
					return 12;
				case 3 :
					if (destOrient == 1)
						return 11;
					return 12;
				default :
					return 11;
			}
		}
	}

	public final void turnTowards(byte destOrient, byte targetOrient)
	{
		byte mode;
		if ((mode = getTurnDirection(destOrient)) < 0)
			setMode((byte) 1);
		else
		{
			setMode(mode);
			// The high byte 0x01 marks a pending turn and the low byte keeps the target
			// orientation.
			this.state = (short) (0x0100 | destOrient);
		}
	}

	public final void steerToward(int x, int y, byte msg)
	{
		int xLimit = x - getTileX();
		int yLimit = y - getTileY();
		byte mode = 0;
		// Facing ±x turns by a fixed code. Facing ±y uses the sign of dx, and with dx 0 a negative
		// dy gives -1, which means no turn; an unknown orientation keeps code 0.
		switch (this.directOrientation)
		{
			case 0 :
				mode = 11;
				break;
			case 2 :
			{
				int dx = x - getTileX();
				if (dx == 0)
					mode = ((y - getTileY()) < 0 ? (byte) -1 : (byte) 12);
				else
					mode = (dx < 0 ? (byte) 12 : (byte) 11);
				break;
			}
			case 3 :
			{
				int dx = x - getTileX();
				if (dx == 0)
					mode = ((y - getTileY()) < 0 ? (byte) -1 : (byte) 11);
				else
					mode = (dx < 0 ? (byte) 12 : (byte) 11);
				break;
			}
			case 1 :
				mode = 12;
				break;
			default :
		}
		
		if (mode < 0)
			setModeNoTimer((byte) 20);
		else
		{
			setModeNoTimer(mode);
			
			// The x offset is checked first, so a diagonal target faces along x, e.g. from (3,3)
			// to (5,1) gives orientation 1 and state 0x1401.
			if (xLimit < 0)
				mode = 0;
			else if (xLimit > 0)
				mode = 1;
			else if (yLimit < 0)
				mode = 3;
			else
				mode = 2;
			
			this.state = (short) (0x1400 | mode);
		}
	}

	public final void turnTowardsAlt(byte destOrient, byte targetOrient)
	{
		byte mode;
		if ((mode = getTurnDirection(destOrient)) < 0)
		{
			setModeKeep((byte) 1);
		}
		else
		{
			setModeKeep(mode);
			this.state = (short) (0x0100 | destOrient);
		}
	}

	public final void steerTowardAlt(int x, int y, byte msg)
	{
		int xLimit = x - getTileX();
		int yLimit = y - getTileY();
		int targetOrientation = 0;
		
		x -= getTileX();
		y -= getTileY();
		// Target orientation favours x; when the target is this tile it becomes 3, while the
		// stored low byte below becomes 2.
		if (x > 0)
			targetOrientation = 1;
		else if (x < 0)
			targetOrientation = 0;
		else if (y > 0)
			targetOrientation = 2;
		else
			targetOrientation = 3;
		
		byte mode;
		
		// Same turn table as getTurnDirection.
		if (this.directOrientation == targetOrientation)
			mode = (byte) -1;
		else
		{
			switch (this.directOrientation)
			{
				case 0 :
					if (targetOrientation == 2)
						mode = 12;
					else
						mode = 11;
					break;
				case 2 :
					if (targetOrientation == 0)
						mode = 11;
					else
						mode = 12;
					break;
				case 1 :
					if (targetOrientation == 2)
						mode = 11;
					else
						mode = 12;
					break;
				case 3 :
					if (targetOrientation == 1)
						mode = 11;
					else
						mode = 12;
					break;
				default :
					mode = 11;
			}
		}
		
		if (mode < 0)
			setModeKeep((byte) 2);
		else
		{
			setModeKeep(mode);
			
			if (xLimit < 0)
				mode = 0;
			else if (xLimit > 0)
				mode = 1;
			else if (yLimit < 0)
				mode = 3;
			else
				mode = 2;
			
			this.state = (short) (0x0200 | mode);
		}
	}
	
	public final void turnAndAim(byte destOrient, byte mode)
	{
		byte direction;
		if ((direction = getTurnDirection(destOrient)) < 0)
		{
			setModeAndAim(mode);
		}
		else
		{
			// The entity is snapped to the tile centre before turning, so it pivots in place.
			this.centerX();
			this.centerY();
			setModeAndAim(direction);
			// Stores the requested mode above the target orientation, e.g. mode 3 and orientation
			// 2 give 0x0302.
			this.state = (short) (mode << 8 | destOrient);
		}
	}

	public final void setModeAndAim(byte mode)
	{
		this.mode = mode;
		AnimationPlayer stm = (AnimationPlayer) this.model.target;
		this.lastUpdateTime = GameScreen.getGameTime();
		switch (mode)
		{
			case 1 :
				// Mode 1 starts animation 0 here, where setMode starts 6; the state is left alone.
				stm.setAnimation(0, 0);
				break;
		}
	}
	
	public final void turnLeft()
	{
		// A quarter turn via setDirection without centring; an orientation outside 0 to 3 changes
		// nothing.
		switch (this.directOrientation)
		{
			case 0 :
				setDirection((byte) 3);
				break;
			case 1 :
				setDirection((byte) 2);
				break;
			case 2 :
				setDirection((byte) 0);
				break;
			case 3 :
				setDirection((byte) 1);
				break;
		}
	}

	public final void turnRight()
	{
		switch (this.directOrientation)
		{
			case 0 :
				setDirection((byte) 2);
				break;
			case 1 :
				setDirection((byte) 3);
				break;
			case 2 :
				setDirection((byte) 1);
				break;
			case 3 :
				setDirection((byte) 0);
				break;
		}
	}
}
