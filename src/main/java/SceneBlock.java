/**
 * Reads a scene block header from a byte array, keeping ids and tables and stepping past
 * sub-blocks. It then resolves those ids through the Navigation base and passes rendering on to
 * the animation player it found. The calls must come in order: readHeader, then initialize, then
 * render, because each step uses fields set by the one before.
 */
public final class SceneBlock extends Navigation
{
	private int sceneId;
	private int flags;
	private short[] indexTable;
	private float[] floatTable;
	private int modelId;
	private int textureId;
	private short[] frameTable;
	private AnimationPlayer scene;
	private Node sprite;
	private Node secondarySprite;
	private int duration;

	/**
	 * Arrays are prefixed with a two-byte count. Each sub-block must be of type 0, whose four-byte
	 * value is read and discarded; any other type throws. The method returns the offset just past
	 * the block.
	 */
	public final int readHeader(byte[] data, int offset)
	{
		sceneId = ArrayUtil.readByte(data, offset);
		offset++;

		flags = ArrayUtil.readByte(data, offset);
		offset++;

		floatTable = ArrayUtil.readFloatArray(data, offset);

		offset += 2 + 4 * floatTable.length;

		modelId = ArrayUtil.readByte(data, offset);

		offset++;

		textureId = ArrayUtil.readByte(data, offset);

		offset++;

		frameTable = ArrayUtil.readShortArray(data, offset);

		offset += 2 + 2 * frameTable.length;

		ArrayUtil.readInt(data, offset);

		offset += 4;

		// Read index array
		indexTable = ArrayUtil.readShortArray(data, offset);

		offset += 2 + 2 * indexTable.length;

		// Process sub-blocks
		int count = ArrayUtil.readUnsignedShort(data, offset);

		offset += 2;

		while(--count >= 0)
		{
			byte blockType = data[offset++];

			switch(blockType)
			{
				case 0:
					{
						ArrayUtil.readInt(data, offset);
						offset += 4;
					}
					break;
				
				default:
					throw new IllegalArgumentException();
			}
		}
		
		return offset;
	}

	/**
	 * Initialize scene block
	 */
	public final void initialize()
	{
		// frameTable needs at least two entries. With a font advance of 11 and frameTable[1] of
		// 250, duration is 12 * 250 / 100 = 30.
		duration = (FontRenderer.getAdvance(4) + 1) * frameTable[1] / 100;

		scene = (AnimationPlayer)getAnimationPlayer(sceneId);
		sprite = getNode(modelId);
		secondarySprite = getNode(textureId);
	}

	/**
	 * Render scene block
	 */
	public final void render(Animator target)
	{
		scene.render(target);
	}
}
