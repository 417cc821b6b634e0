/*
 * Loads one level area from a resource stream and builds its scene. The stream is read in a fixed
 * order: the tile grid and per-tile flag words, two spawn bytes, actors, bonus markers and
 * decorations. Two backdrop panels and per-tile geometry are then added to the renderer's layer.
 * Static solid tiles are merged into coarse cell meshes, movable ones get their own nodes, and
 * tiles with ids 1 to 4 share one sprite batch. After loading, the instance answers grid queries
 * on flags, ids, straight-line clearance and per-tile hit counters, all indexed row-major as x + y
 * * width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class Background2 {

	public int width;

	public int height;

	/**
	 * Row-major tile ids, one signed byte per cell, so ids above 127 read as negative here; tileAt
	 * masks them back to 0..255.
	 */
	public byte[] tileIds;

	/**
	 * One flag word per cell. Throughout this class a nonzero low nibble (0x000F) marks a solid
	 * cell, and setFlag and clearFlag change these words after loading.
	 */
	int[] tileFlags;

	/**
	 * Entity for each solid cell with a positive id, null elsewhere, using the same indexing as
	 * tileIds.
	 */
	public Entity[] cubes;

	/**
	 * Per-cell counters; any value above zero makes isBlocked report the cell. Allocated only at
	 * the end of loadArea.
	 */
	private byte[] hitCounts;

	/**
	 * Up to eight (x, y, z) byte triples collected by readCubes; tripleCount counts the triples
	 * stored.
	 */
	byte[] tileTriples;

	private byte tripleCount;

	public byte spawnX;

	public byte spawnY;

	private boolean specialsLoaded;

	// TILE GEOMETRY CONSTRUCTION VARS
	private int cellsPerRow;

	/**
	 * Along with cellsPerRow, the number of 4-by-6 tile cells, rounded up, that buildGeometry
	 * splits the grid into.
	 */
	private int cellsPerColumn;

	/**
	 * One batch per cell, row-major by cell. Entries that end up without geometry are set to null
	 * after building.
	 */
	private MeshBatch[] cellMeshes;

	/**
	 * Shared quad batch for special tiles 1 to 4. It is static, so loadArea resets it to null, and
	 * the first such tile creates it.
	 */
	public static MeshBatch specialSprite;

	private float uvCellSize;

	private float uvScale;

	private int textureWidth;

	/**
	 * With the other clip fields, spans the frame size given by the first two jumpAnim values. Set
	 * only when specialSprite is created and read by addSpecialTile.
	 */
	private int clipMinX;

	private int clipMinY;

	private int clipMaxX;

	private int clipMaxY;

	public float cameraDistance;

	/**
	 * Reads width and height as shorts, then width*height id bytes, then one int per cell. A cell
	 * with a positive id and a solid nibble gets an Entity at its grid coordinates shifted left by
	 * 12, i.e. 4096 units per tile. For example, width 10 and i = 23 give x 3 << 12 = 12288 and y
	 * 2 << 12 = 8192. The type is 11 when flag bit 0x40 is set, otherwise 10.
	 */
	private void readGrid(DataInputStream dis) throws IOException {
		this.width = dis.readShort();
		this.height = dis.readShort();
		int length = this.width * this.height;
		this.tileIds = new byte[length];
		this.cubes = new Entity[length];
		dis.readFully(this.tileIds);
		this.tileFlags = new int[length];
		for (int i = 0; i < length; i++) {
			int flagsToRead;
			this.tileFlags[i] = flagsToRead = dis.readInt();
			if (this.tileIds[i] > 0 && (flagsToRead & 0x000F) != 0) {
				Entity cube = new Entity();
				cube.xPosition = (i % this.width) << 12;
				cube.yPosition = (i / this.width) << 12;
				cube.type = (byte) (((flagsToRead & 0x40) != 0) ? 11 : 10);
				this.cubes[i] = cube;
			}
		}
	}

	public final int flagsAt(int x, int y) {
		return this.tileFlags[x + y * this.width];
	}

	public final int tileAt(int x, int y) {
		return this.tileIds[x + y * this.width] & 0xFF;
	}

	/**
	 * Opens resource "/a" plus the area index. The read calls must stay in the order of the stream
	 * layout. An exception while reading is caught and ignored, and building continues with
	 * whatever was read.
	 */
	public static Background2 loadArea(int i) {
		specialSprite = null;
		Background2 inst = new Background2();
		InputStream is = GMIDlet.midlet.getClass().getResourceAsStream("/a" + i);
		try {
			DataInputStream dis = new DataInputStream(is);
			inst.readGrid(dis);
			inst.spawnX = dis.readByte();
			inst.spawnY = dis.readByte();
			inst.readCubes(dis);
			inst.readBonuses(dis);
			readDecorations(dis);
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		{
			// levelRecords holds 0x3A bytes per area. Bytes 0x01 and 0x26 are handed to
			// Panel.create for the two backdrop panels, and byte 0 is the tile texture that
			// buildGeometry uses.
			byte levelBackgrounds = GameScreen.levelRecords[i * 0x3A + 0x01];
			byte variant3 = GameScreen.levelRecords[i * 0x3A + 0x26];

			// background
			float w1 = inst.width / 2.0F;
			float h1 = inst.height / 2.0F;
			Panel m1 = Panel.create(w1, h1, new Vec3(w1, h1, 0.0F), levelBackgrounds, w1, h1);
			Animator bg1 = new Animator();
			bg1.setModel(m1);
			bg1.setRenderMode(0);
			// The second panel has half-extents 3 wider and 1 taller, is centred one unit lower
			// and sits at z -0.2.
			float w2 = w1 + 3.0F;
			float h2 = h1 + 1.0F;
			Panel m2 = Panel.create(w2, h2, new Vec3(w1, h1 - 1.0F, -0.2F), variant3, w2, h2);
			Animator bg2 = new Animator();
			bg2.setModel(m2);
			bg2.setRenderMode(0);
			inst.cameraDistance = 6.0F;
			Renderer.instance.addToLayer(bg1);
			Renderer.instance.addToLayer(bg2);
		}
		inst.buildGeometry(i);
		// Allocated last, so isBlocked must not be called before loadArea returns.
		inst.hitCounts = new byte[inst.width * inst.height];
		inst.clearHits();
		return inst;
	}

	/**
	 * Reads a short count, then four bytes per record: x, y, actor type, z. In game state 3 only
	 * type-9 records are kept, as triples. Otherwise type-9 records are skipped, and each other
	 * record becomes an Entity of type actorType + 1, centred in its tile by OR-ing in 0x800, half
	 * of 4096. Type 1 becomes the player and is the only entity put into actors. Type 5 is
	 * dropped, and the rest fill enemies in read order.
	 */
	private void readCubes(DataInputStream stream) throws IOException {
		this.specialsLoaded = false;
		this.tileTriples = new byte[24];
		this.tripleCount = 0;
		int enemyIndex = 0;
		Vector actors = new Vector();
		short count;
		GameLevel.enemies = new Entity[(count = stream.readShort()) - 1];
		for (int i = 0; i < count; i++) {
			byte cubeType = stream.readByte();
			byte cubeOrientation = stream.readByte();
			byte actorType = stream.readByte();
			byte z = stream.readByte();
			if (GameScreen2.gameState == 3) {
				if (actorType == 9) {
					// tileTriples has 24 bytes, so at most eight triples fit across both branches.
					this.tileTriples[this.tripleCount * 3] = cubeType;
					this.tileTriples[this.tripleCount * 3 + 1] = cubeOrientation;
					this.tileTriples[this.tripleCount * 3 + 2] = z;
					this.tripleCount++;
				}
			} else if (actorType != 9) {
				Entity cube;
				(cube = new Entity()).xPosition = cubeType << 12 | 0x800;
				cube.yPosition = cubeOrientation << 12 | 0x800;
				cube.type = (byte) (actorType + 1);
				cube.activated = true;
				if (cube.type == 1) {
					cube.directOrientation = z;
					GameLevel.player = cube;
					actors.insertElementAt(cube, 0);
					this.tileTriples[this.tripleCount * 3] = cubeType;
					this.tileTriples[this.tripleCount * 3 + 1] = cubeOrientation;
					this.tileTriples[this.tripleCount * 3 + 2] = z;
					this.tripleCount++;
				} else if (cube.type == 5) {
					cube = null;
				} else {
					GameLevel.enemies[enemyIndex++] = cube;
					cube.setDirectionAndCenter(z);
					cube.mode = (byte) 1;
				}
				if (cube != null) {
					Renderer.instance.addToLayer(cube.createModel());
					cube.updateModel();
				}
			}
		}
		GameLevel.actors = new Entity[actors.size()];
		actors.copyInto(GameLevel.actors);
		GameLevel.defenderCount = (byte) actors.size();
	}

	/**
	 * Reads a short count, then x, y and bonus bytes. Each record sets the state of the cube at
	 * that cell to bonus + 0x14, so bonus 3 gives 23. The cell must hold a cube created by
	 * readGrid.
	 */
	private void readBonuses(DataInputStream dis) throws IOException {
		short bonusCount = dis.readShort();
		System.out.println("bonus count = " + bonusCount);
		for (int i = 0; i < bonusCount; i++) {
			byte x = dis.readByte();
			byte y = dis.readByte();
			byte bonus = dis.readByte();
			this.cubes[x + y * this.width].state = (short) (bonus + 0x14);
		}
	}

	/**
	 * Reads a short count, then per record x and y bytes, a short model id and a rotation byte.
	 * The model is rotated and offset by its extent. For example, rotation 1 with extent (2, 1) at
	 * (5, 5) places it at (6, 7).
	 */
	private static void readDecorations(DataInputStream dis) throws IOException {
		Renderer renderer = Renderer.instance;
		short decoCount = dis.readShort();
		for (int i = 0; i < decoCount; i++) {
			byte decoX = dis.readByte();
			byte decoY = dis.readByte();
			short decoShader = dis.readShort();
			byte decoRot = dis.readByte();
			AnimationPlayer shader = (AnimationPlayer) Navigation.getModel(decoShader);
			Animator deco = new Animator();
			deco.isStatic = true;
			deco.setModel(shader);
			Vec3 extent = shader.getExtent();
			// rotation is given in quarter turns; odd turns swap the extent axes
			deco.rotate(Vec3.Z_AXIS, (float) (decoRot * 3.141592653589793 / 2.0));
			deco.setPosition(((decoRot & 1) == 0 ? extent.x : extent.y) + decoX, ((decoRot & 1) == 0 ? extent.y : extent.x) + decoY,
					0.0F);
			deco.setRenderMode(0);
			renderer.addToLayer(deco);
		}
	}

	/**
	 * Splits the grid into cells with ceiling division, so width 10 gives 10 / 4 = 2 plus one for
	 * the remainder, 3 cells. Every batch shares the area's tile texture and a UV scale of one
	 * over its pixel width.
	 */
	private void buildGeometry(int i) {
		this.cellsPerRow = this.width / 4;
		if (this.width % 4 > 0)
			this.cellsPerRow++;
		this.cellsPerColumn = this.height / 6;
		if (this.height % 6 > 0)
			this.cellsPerColumn++;
		Texture2D texture = Navigation.getTexture(GameScreen.levelRecords[i * 0x3A]);
		int widthInPixels = texture.getImage().getWidth();
		this.cellMeshes = new MeshBatch[this.cellsPerRow * this.cellsPerColumn];
		for (int n = 0; n < this.cellMeshes.length; n++)
			this.cellMeshes[n] = new MeshBatch(0.1F, 1.0F / widthInPixels, texture);
		for (int tileIdx = 0; tileIdx < this.tileIds.length; tileIdx++) {
			int x = tileIdx % this.width;
			int y = tileIdx / this.width;
			byte id;
			// Only positive ids get past this test. Ids above 0x1C are looked up in the record
			// tables, and ids 1 to 0x1C take the special-tile path.
			if ((id = this.tileIds[tileIdx]) != 0 && id >= 0) {
				boolean continueOuter = false;
				if (id <= 0 || id > 0x1C) {
					if ((this.tileFlags[tileIdx] & 0x000F) != 0) {
						// records start with a big-endian tile id
						for (int iii = 0; iii < GameScreen.cubeRecords.length; iii += 0xB) {
							if (id == (GameScreen.cubeRecords[iii] << 8 | GameScreen.cubeRecords[iii + 1])) {
								int n = i;
								int y1 = y;
								int x1 = x;
								int iiii = iii;
								{
									iiii += 2;
									int x0 = GameScreen.cubeRecords[iiii++] << 8 | GameScreen.cubeRecords[iiii++] & 0xFF;
									int y0 = GameScreen.cubeRecords[iiii++] << 8 | GameScreen.cubeRecords[iiii++] & 0xFF;
									int x2 = GameScreen.cubeRecords[iiii++] << 8 | GameScreen.cubeRecords[iiii++] & 0xFF;
									int y2 = GameScreen.cubeRecords[iiii++] << 8 | GameScreen.cubeRecords[iiii++] & 0xFF;
									byte variant = GameScreen.cubeRecords[iiii];
									BlockModel cubeModel;
									(cubeModel = new BlockModel()).setTexture(GameScreen.levelRecords[n * 0x3A]);
									// The corners are inclusive, so x0 16 and x2 31 give a region
									// 16 pixels wide.
									cubeModel.setRegion(x0, y0, x2 - x0 + 1, y2 - y0 + 1, variant);
									if (this.cubes[y1 * this.width + x1].type == 10) {
										// static cubes are merged into the mesh of their cell
										int cellX = x1 * this.cellsPerRow / this.width;
										int cellY = y1 * this.cellsPerColumn / this.height;
										MeshBatch cell = this.cellMeshes[cellY * this.cellsPerRow + cellX];
										cubeModel.batch = cell;
										cubeModel.offset.set(x1, y1, 0.0F);
										cubeModel.merge();
									} else {
										Animator cubeAnim;
										(cubeAnim = new Animator()).setModel(cubeModel);
										cubeAnim.setRenderMode(0);
										// Movable cubes (type 11) get their own node at the tile
										// centre, raised to z 0.35, and it is stored as the cube's
										// model so the cube can drive it.
										cubeAnim.setPosition(x1 + 0.5F, y1 + 0.5F, 0.35F);
										this.cubes[y1 * this.width + x1].model = cubeAnim;
										Renderer.instance.addToLayer(cubeAnim);
									}
								}
								continueOuter = true;
								break;
							}
						}
					} else {
						// Tile records are 10 bytes: the id plus four corner shorts, with no
						// variant byte. Each matching tile becomes a half-unit panel at its tile
						// centre.
						for (int jj = 0; jj < GameScreen.tileRecords.length; jj += 0xA) {
							if (id == (GameScreen.tileRecords[jj] << 8 | GameScreen.tileRecords[jj + 1])) {
								int n = i;
								int y1 = y;
								int x1 = x;
								{
									int jjj = jj;
									jjj++;
									jjj++;
									int x0 = GameScreen.tileRecords[jjj++] << 8 | GameScreen.tileRecords[jjj++] & 0xFF;
									int y0 = GameScreen.tileRecords[jjj++] << 8 | GameScreen.tileRecords[jjj++] & 0xFF;
									int x2 = GameScreen.tileRecords[jjj++] << 8 | GameScreen.tileRecords[jjj++] & 0xFF;
									int y2 = GameScreen.tileRecords[jjj++] << 8 | GameScreen.tileRecords[jjj] & 0xFF;
									float[] rot = new float[] { 4.712389F, 1.5707964F, 0.0F, 3.1415927F };
									Panel tileModel = Panel.create(0.5F, 0.5F,
											new Vec3(x1 + 0.5F, y1 + 0.5F, 0.0F), GameScreen.levelRecords[n * 0x3A],
											x0, y0, x2 - x0 + 1, y2 - y0 + 1);
									Animator tileAnim;
									(tileAnim = new Animator()).setModel(tileModel);
									tileAnim.setRenderMode(0);
									Renderer.instance.addToLayer(tileAnim);
								}
								continueOuter = true;
								break;
							}
						}
					}
				} else {
					System.out.println("----> SPECIAL TILE PHOUND (" + id + ") <----");
					int n = i;
					int y1 = y;
					int x1 = x;
					byte id1 = id;
					{
						// Maps ids 1 to 4 to rotation steps 0, 2, 3, 1. angleLookup turns the same
						// steps into quarter-turn radians, so id 6 uses step 2, which is pi.
						byte[] rotation = new byte[] { 0, 2, 3, 1 };
						float[] angleLookup = new float[] { rotation[0] * 1.5707964F, rotation[1] * 1.5707964F,
								rotation[2] * 1.5707964F, rotation[3] * 1.5707964F };
						byte animation = 0;
						float angle = 0.0F;
						int mode = 0;
						short[] animData = null;
						Panel animModel = null;
						if (id1 >= 1 && id1 <= 4) {
							mode = 1;
							animation = rotation[id1 - 1];
						}
						if (id1 >= 5 && id1 <= 8) {
							mode = 2;
							angle = angleLookup[id1 - 5];
							animData = GameScreen.attackAnim;
							int levelIndex = n;
							// The cue panels are static on GameLevel, created by the first tile in
							// their range and then shared by every later tile in that range.
							if (GameLevel.cueA == null) {
								Panel m = Panel.create(0.5F, 0.5F, new Vec3(0.0F, 0.0F, 0.1F),
										GameScreen.levelRecords[levelIndex * 0x3A], GameScreen.attackAnim, true);
								(GameLevel.cueA = m).setAnimated(true);
							}
							animModel = GameLevel.cueA;
						}
						if (id1 >= 9 && id1 <= 12) {
							mode = 3;
							angle = angleLookup[id1 - 9];
							animData = GameScreen.hurtAnim;
							int levelIndex = n;
							if (GameLevel.cueB == null) {
								Panel m = Panel.create(0.5F, 0.5F, new Vec3(0.0F, 0.0F, 0.1F),
										GameScreen.levelRecords[levelIndex * 0x3A], GameScreen.hurtAnim, true);
								(GameLevel.cueB = m).setAnimated(true);
							}
							animModel = GameLevel.cueB;
						}
						if (id1 >= 0x19 && id1 <= 0x1C) {
							mode = 4;
							int levelIndex = n;
							animData = GameScreen.deathAnim;
							if (GameLevel.cueC == null) {
								Panel m = Panel.create(0.5F, 0.5F, new Vec3(0.0F, 0.0F, 0.1F),
										GameScreen.levelRecords[levelIndex * 0x3A], GameScreen.deathAnim, true);
								(GameLevel.cueC = m).setAnimated(true);
							}
							animModel = GameLevel.cueC;
						}
						if (id1 >= 1 && id1 <= 4) {
							int levelIndex = n;
							if (specialSprite == null) {
								// 0.001953125 is 1/512, so addSpecialTile turns the half-unit quad
								// corners into short coordinates of plus or minus 256.
								this.uvCellSize = 0.001953125f;
								Texture2D spriteTexture;
								Image2D bimg = (spriteTexture = Navigation
										.getTexture(GameScreen.levelRecords[levelIndex * 0x3A])).getImage();
								this.textureWidth = bimg.getWidth();
								this.uvScale = 1.0f / this.textureWidth;
								specialSprite = new MeshBatch(this.uvCellSize, this.uvScale,
										spriteTexture);
								specialSprite.setAnimated(true);
								specialSprite.setFrames(GameScreen.jumpAnim, true);
								short animWidth = GameScreen.jumpAnim[0];
								short animHeight = GameScreen.jumpAnim[1];
								this.clipMinX = 0;
								this.clipMinY = 0;
								this.clipMaxX = 0 + animWidth - 1;
								this.clipMaxY = 0 + animHeight - 1;
							}
							this.addSpecialTile(x1, y1, animation);
						} else {
							Panel m;
							Animator deco;
							// Reuses the shared cue panel when one exists; a fresh framed panel is
							// built only when none does.
							if ((m = animModel) == null) {
								(m = Panel.create(0.5F, 0.5F, new Vec3(0.0F, 0.0F, 0.1F),
										GameScreen.levelRecords[n * 0x3A], animData, true))
										.setFrames(animData, true);
							}
							(deco = new Animator()).setModel(m);
							deco.setRenderMode(mode);
							// Both transform and position are set to the tile centre before the
							// optional rotation.
							deco.transform.set(x1 + 0.5F, y1 + 0.5F, 0.0F);
							deco.position.set(x1 + 0.5F, y1 + 0.5F, 0.0F);
							if (angle != 0.0F)
								deco.transform.setAngle(angle);
							Renderer.instance.addToLayer(deco);
						}
						continueOuter = true;
					}
				}
				// Ids that matched no cube or tile record fall back to modelRecords: 3 bytes each,
				// a 2-byte id then a model id. The model is placed at the tile centre with z equal
				// to its extent's z.
				if (!continueOuter) {
					for (int j = 0; j < GameScreen.modelRecords.length; j += 3) {
						if (id == (GameScreen.modelRecords[j] << 8 | GameScreen.modelRecords[j + 1])) {
							{
								byte decoID = GameScreen.modelRecords[j + 2];

								System.out.println("Background.buildModel() modelId = " + decoID);

								AnimationPlayer player = (AnimationPlayer) (Navigation.getModel(decoID));

								{
									Animator deco;
									(deco = new Animator()).setModel(player);
									deco.setRenderMode(0);

									Vec3 s = player.getExtent();
									deco.setPosition(x + 0.5F, y + 0.5F, s.z);
									Renderer.instance.addToLayer(deco);
								}
								break;
							}
						}
					}
				}
			}
		}
		System.out.println("Background.buildTileGeometry()");
		// Cells that received no merged cube are nulled and get no node.
		for (int ii = 0; ii < this.cellMeshes.length; ii++) {
			if (this.cellMeshes[ii].hasGeometry()) {
				Animator cellMeshNode;
				(cellMeshNode = new Animator()).isStatic = true;
				cellMeshNode.setModel(this.cellMeshes[ii]);
				cellMeshNode.setRenderMode(0);
				Renderer.instance.addToLayer(cellMeshNode);
			} else {
				this.cellMeshes[ii] = null;
			}
		}
		// The shared sprite node is added once, after all tiles have put their quads in it, with
		// render mode 1.
		if (specialSprite != null) {
			Animator specialSpriteNode;
			(specialSpriteNode = new Animator()).setModel(specialSprite);
			specialSpriteNode.isStatic = true;
			specialSpriteNode.setRenderMode(1);
			Renderer.instance.addToLayer(specialSpriteNode);
		}
	}

	/**
	 * The vertices form a unit quad in units of uvCellSize: plus or minus 0.5 becomes plus or
	 * minus 256, and z 0.01 becomes 5 after truncating 5.12. w is uvScale times textureWidth,
	 * about 1, so the UVs are pixel coordinates from 0 to the clip maxima. id selects the quad's
	 * rotation step. Exceptions from addQuad are printed and the tile is skipped.
	 */
	private void addSpecialTile(int x, int y, byte id) {
		short[] vertices = new short[] { (short) (int) (-0.5F / this.uvCellSize),
				(short) (int) (-0.5F / this.uvCellSize), (short) (int) (0.01F / this.uvCellSize),
				(short) (int) (-0.5F / this.uvCellSize), (short) (int) (0.5F / this.uvCellSize),
				(short) (int) (0.01F / this.uvCellSize), (short) (int) (0.5F / this.uvCellSize),
				(short) (int) (-0.5F / this.uvCellSize), (short) (int) (0.01F / this.uvCellSize),
				(short) (int) (0.5F / this.uvCellSize), (short) (int) (0.5F / this.uvCellSize),
				(short) (int) (0.01F / this.uvCellSize) };
		float w;
		short[] uvVerts = new short[] {
				(short) (int) (0.0F / (w = this.uvScale * this.textureWidth)),
				(short) (int) (this.clipMaxY / w), (short) (int) (0.0F / w),
				(short) (int) (0.0F / w), (short) (int) (this.clipMaxX / w),
				(short) (int) (this.clipMaxY / w), (short) (int) (this.clipMaxX / w),
				(short) (int) (0.0F / w) };
		int[] indices = new int[] { 1, 0, 3, 2 };
		try {
			specialSprite.addQuad(vertices, uvVerts, indices, new Vec3(-0.5F, -0.5F, 0.0F),
					new Vec3(0.5F, 0.5F, 0.0F), x + 0.5F, y + 0.5F, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setFlag(int x, int y, int flag) {
		this.tileFlags[x + y * this.width] |= flag;
	}

	public final void clearFlag(int x, int y, int flag) {
		this.tileFlags[x + y * this.width] &= ~flag;
	}

	/**
	 * Accepts only horizontal or vertical segments and scans both endpoints inclusive. It fails on
	 * any solid cell or on the id tied to the direction: 4 moving toward larger y, 3 toward
	 * smaller y, 1 toward larger x, 2 toward smaller x. For example, (2, 5) to (2, 3) checks rows
	 * 3 to 5 against id 3. A single point takes the vertical branch with id 3.
	 */
	public final boolean isLineClear(int x1, int y1, int x2, int y2) {
		if (x1 != x2 && y1 != y2) {
			return false;
		}
		if (x1 == x2) {
			int minY = Math.min(y1, y2);
			int maxY = Math.max(y1, y2);
			int index = minY * this.width + x1;
			int value = y1 < y2 ? 4 : 3;
			for (int y = minY; y <= maxY; y++) {
				if ((this.tileFlags[index] & 0x000F) != 0 || this.tileIds[index] == value) {
					return false;
				}
				index += this.width;
			}
		} else {
			int minX = Math.min(x1, x2);
			int maxX = Math.max(x1, x2);
			int index = y1 * this.width + minX;
			int value = x1 < x2 ? 1 : 2;
			for (int x = minX; x <= maxX; x++) {
				if ((this.tileFlags[index] & 0x000F) != 0 || this.tileIds[index] == value) {
					return false;
				}
				index++;
			}
		}
		return true;
	}

	/**
	 * The counter is a byte and is not bounds-checked, so callers must pass in-bounds coordinates.
	 */
	public final void incrementHits(int x, int y) {
		this.hitCounts[x + y * this.width]++;
	}

	public final void clearHits() {
		for (int i = 0; i < this.hitCounts.length; i++) {
			this.hitCounts[i] = 0;
		}
	}

	/**
	 * Cells outside the grid count as blocked, so the grid edges act as walls.
	 */
	public final boolean isBlocked(int x, int y) {
		if (!this.inBounds(x, y)) {
			return true;
		}
		if (this.hitCounts[x + y * this.width] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the 2-by-2 block from (x0, y0) to (x0 + 1, y0 + 1) and stops at the first blocked
	 * cell.
	 */
	public final boolean overlapsBlocked(int x0, int y0, int w, int h) {
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {
				if (this.isBlocked(x0 + x, y0 + y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the row-major index of the first other cell with the same id. If the id is unique,
	 * it returns the cell's own index, so the caller cannot tell a match from no match by range
	 * alone.
	 */
	public final int findSimilarTile(int x, int y) {
		int index = x + y * this.width;
		byte value = this.tileIds[index];
		for (int i = 0; i < this.tileIds.length; i++) {
			if (i != index && value == this.tileIds[i]) {
				return i;
			}
		}
		return x + y * this.width;
	}

	public final boolean inBounds(int x, int y) {
		if (x < 0 || y < 0 | x >= this.width || y >= this.height) {
			return false;
		}
		return true;
	}
}
