/*
 * Loads sprite templates made of frames, where each frame lists parts that point into a shared
 * frameTable of image regions, and draws and animates instances that copy a template. initImages
 * and loadImages must run before load, because load reads frameTable to compute frame bounds.
 * acquire and release per template adjust per-image part counts, and refreshImages then drops
 * images that no part uses and reads missing ones from resources. advance steps the chosen
 * animation one tick, changing the current frame and moving the offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public int groupId;
	/**
	 * One mask array per frame, null for frames stored without masks; maskBit picks which of the
	 * frame's masks draw uses.
	 */
	private long[][] frameMasks;
	/**
	 * Per frame: five header bytes, then four bytes per part, which are a signed x, a signed y and
	 * a big-endian frameTable entry number.
	 */
	private byte[][] frameData;
	/**
	 * Per animation: type, loop limit and one more byte at 0..2, then steps from index 3, each two
	 * shorts (duration, frame) for type 4 or four shorts (duration, dx, dy, frame) otherwise.
	 */
	private short[][] animations;
	/**
	 * Four shorts per frame: min x, min y, max x and max y over its parts.
	 */
	private short[] frameBounds;
	public short offsetX, offsetY;
	public boolean visible = true;
	/**
	 * A maskBit of -1 draws every part; variantOffset is added to a part's image index to pick
	 * another image.
	 */
	private byte maskBit = -1, variantOffset;
	private byte flipped = 0;
	private short currentFrame = 0;
	/**
	 * An animIndex or animPos of -1 means no animation is running.
	 */
	private short animIndex = -1;
	private short animPos = -1, frameTimer, loopCount;
	static Sprite[] templates;
	private static int[] refCounts;

	private static Image[] images;
	private static byte[] imageFlags;
	private static boolean[] imageLoaded;
	/**
	 * Per image, the number of parts in acquired templates that use it; refreshImages frees images
	 * at 0 and loads those above 0.
	 */
	private static int[] imageRefs;
	/**
	 * Five bytes per entry: source x, source y, width, height, image index.
	 */
	private static byte[] frameTable;

	public Sprite() {
	}

	/**
	 * Shares the template's frame, mask and animation arrays by reference and copies only the
	 * playback state, so templates[index] must already be loaded.
	 */
	public Sprite(int index) {
		Sprite template = Sprite.templates[index];
		this.groupId = template.groupId;
		this.frameMasks = template.frameMasks;
		this.animations = template.animations;
		this.frameData = template.frameData;
		this.frameBounds = template.frameBounds;
		this.offsetX = template.offsetX;
		this.offsetY = template.offsetY;
		this.visible = template.visible;
		this.maskBit = template.maskBit;
		this.variantOffset = template.variantOffset;
		this.flipped = template.flipped;
		this.currentFrame = template.currentFrame;
		this.animIndex = template.animIndex;
		this.animPos = template.animPos;
		this.frameTimer = template.frameTimer;
		this.loopCount = template.loopCount;
	}

	public final void draw(int x, int y) {
		if((this.visible) && (this.currentFrame != -1)) {
			int baseX = x + (this.offsetX);
			int baseY = y + (this.offsetY);
			int flip = this.flipped;
			byte[] data = this.frameData[this.currentFrame];
			int transform = 0;
			// Mirroring (drawRegion transform 2, TRANS_MIRROR) needs both a header byte of 2 and a
			// non-zero flipped.
			if(data[0] == 2 && flip != 0) {
				transform = 2;
			}

			// -1 has all 64 bits set, so without a valid mask every part is drawn.
			long mask = -1;
			if(this.maskBit >= 0) {
				byte bitIndex = this.maskBit;
				if((this.frameMasks != null) && (this.frameMasks[this.currentFrame] != null) && (bitIndex < this.frameMasks[this.currentFrame].length)) {
					mask = this.frameMasks[this.currentFrame][bitIndex];
				}
			}

			// Each part of the frame has one bit in the mask; parts with a cleared bit are skipped
			long bit = 1;
			Graphics graphics = GMIDlet.graphics;
			int pos = 5;
			while(pos < data.length) {
				if((mask & bit) == 0) {
					pos += 4;
				}
				else {
					int partX = data[pos++];
					int partY = data[pos++];
					// Two bytes form the entry number, times 5 for its offset; bytes 0x01 and 0x02
					// give entry 258 at offset 1290.
					int entry = (((data[pos++] & 255) << 8) | (data[pos++] & 255)) * 5;
					int srcX = Sprite.frameTable[entry++] & 255;
					int srcY = Sprite.frameTable[entry++] & 255;
					int width = Sprite.frameTable[entry++] & 255;
					int height = Sprite.frameTable[entry++] & 255;
					int imageIndex = Sprite.frameTable[entry] & 255;
					byte variant = this.variantOffset;
					// The low 7 bits of imageFlags hold the image's variant count; an offset at or
					// past that count falls back to the base image.
					if((Sprite.imageFlags[imageIndex] & 127) <= variant) {
						variant = 0;
					}

					Image image = Sprite.images[imageIndex + variant];
					if(transform == 2) {
						// Reflects the part about baseX: a part at x 3 with width 10 moves to x
						// -13, covering -13 to -3.
						partX = -partX - width;
					}

					// Anchor 20 is TOP | LEFT.
					graphics.drawRegion(image, srcX, srcY, width, height, transform, baseX + partX, baseY + partY, 20);
				}

				bit <<= 1;
			}
		}
	}

	/**
	 * Each call is one tick. A step of duration d stays for d+1 calls, since the timer runs d, d-1
	 * ... 0 and the step changes when it reaches -1.
	 */
	public final void advance() {
		if((this.animIndex == -1) || (this.animPos == -1)) {
			return;
		}

		short[] anim = this.animations[this.animIndex];
		if(anim == null) {
			return;
		}

		// Move on through the steps whose time has run out
		while(--this.frameTimer == -1) {
			// Past the last step, loopCount grows: a limit anim[1] of 2 stops after the second
			// pass with the last frame left shown, and a limit of 0 or less loops forever. A timer
			// of 0 makes the loop load the first step at once.
			if(this.animPos == anim.length) {
				if((++this.loopCount >= anim[1]) && (anim[1] > 0)) {
					this.animPos = -1;
					return;
				}

				this.animPos = 3;
				this.frameTimer = 0;
				continue;
			}

			this.frameTimer = anim[this.animPos++];
			// The dx and dy shorts are skipped here and read back after the loop.
			if(anim[0] != 4) {
				++this.animPos;
				++this.animPos;
			}

			this.currentFrame = anim[this.animPos++];
		}

		// Steps of animations other than type 4 also carry a movement per tick
		if(anim[0] != 4) {
			// animPos points past the frame short, so -3 and -2 reach the dx and dy of the last
			// loaded step; they are added on every call, not only when the step changes.
			this.offsetX += anim[this.animPos - 3];
			this.offsetY += anim[this.animPos - 2];
		}
	}

	/**
	 * Asking again for the animation already running keeps its place; otherwise play restarts at
	 * index 3 and advance shows the first frame at once.
	 */
	public final void setAnimation(int index) {
		if((this.animIndex == index) && (this.animPos != -1)) {
			return;
		}
		else {
			this.animIndex = ((short)index);
			this.animPos = 3;
			this.frameTimer = 0;
			this.loopCount = 0;
			this.advance();
		}
	}

	public final int getAnimationCount() {
		return this.animations.length;
	}

	public final int getWidth() {
		if(this.currentFrame >= this.frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + this.currentFrame);
			return 0;
		}

		// Width and height are header bytes 2 and 4 of the current frame.
		return this.frameData[this.currentFrame][2];
	}

	public final int getHeight() {
		if(this.currentFrame >= this.frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + this.currentFrame);
			return 0;
		}

		return this.frameData[this.currentFrame][4];
	}

	public static void initImages(int count) {
		Sprite.images = new Image[count];
		Sprite.imageLoaded = new boolean[count];
		Sprite.imageRefs = new int[count];
		Sprite.imageFlags = new byte[count];
	}

	public static void initTemplates(int count) {
		Sprite.templates = new Sprite[count];
		Sprite.refCounts = new int[count];
	}

	public final void load(DataInputStream in) throws IOException {
		in.readShort();
		in.readShort();
		// Bit 0 says frames carry masks; bit 1 says the masks are 8-byte longs rather than 4-byte
		// ints.
		long flags = in.readLong();
		boolean hasMasks = (flags & 1) != 0;
		boolean longMasks = (flags & 2) != 0;
		this.frameData = new byte[in.readShort()][];
		int index;
		for(index = 0; index < this.frameData.length; ++index) {
			int partCount = in.readShort();
			byte[] data = new byte[5 + (partCount << 2)];
			// With masks, the stream holds the 5 header bytes, the mask count and the masks, and
			// then the parts; without masks, header and parts are read in one piece.
			if(hasMasks) {
				in.readFully(data, 0, 5);
				int maskCount = in.readShort();
				if(maskCount > 0) {
					// Made at the first frame that has masks; earlier frames and frames with a
					// count of 0 keep null.
					if(this.frameMasks == null) {
						this.frameMasks = new long[this.frameData.length][];
					}

					this.frameMasks[index] = new long[maskCount];
					int maskIndex = 0;
					while(true) {
						if(maskIndex >= this.frameMasks[index].length) {
							break;
						}
						else if(longMasks) {
							this.frameMasks[index][maskIndex] = in.readLong();
						}
						else {
							this.frameMasks[index][maskIndex] = in.readInt();
						}

						++maskIndex;
					}
				}

				if(partCount > 0) {
					in.readFully(data, 5, data.length - 5);
				}
			}
			else {
				in.readFully(data);
			}

			this.frameData[index] = data;
		}

		this.animations = new short[in.readShort()][];
		index = 0;
		while(index < this.animations.length) {
			int stepCount = in.readShort();
			byte type = in.readByte();
			// Three steps of type 4 need 3 + 3*2 = 9 shorts; three steps of any other type need 3
			// + 3*4 = 15.
			short[] steps = new short[3 + (stepCount * (type == 4 ? 2 : 4))];
			steps[0] = type;
			steps[1] = in.readByte();
			steps[2] = in.readByte();
			int stepIndex = 3;
			while(true) {
				if(stepIndex >= steps.length) {
					break;
				}
				else {
					steps[stepIndex] = in.readShort();
					++stepIndex;
				}
			}

			this.animations[index] = steps;
			++index;
		}

		short[] bounds = new short[4 * this.frameData.length];
		int out = 0;
		index = 0;
		while(index < this.frameData.length) {
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = -Integer.MAX_VALUE;
			int maxY = -Integer.MAX_VALUE;
			byte[] data = this.frameData[index];
			for(int pos = 5; pos < data.length; ) {
				byte partX = data[pos++];
				byte partY = data[pos++];
				int entry = (((data[pos++] & 255) << 8) | (data[pos++] & 255)) * 5;
				int width = Sprite.frameTable[entry + 2] & 255;
				int height = Sprite.frameTable[entry + 3] & 255;
				minX = Math.min(minX, partX);
				minY = Math.min(minY, partY);
				maxX = Math.max(maxX, partX + width);
				maxY = Math.max(maxY, partY + height);
			}

			bounds[out++] = ((short)minX);
			bounds[out++] = ((short)minY);
			bounds[out++] = ((short)maxX);
			bounds[out++] = ((short)maxY);
			++index;
		}

		this.frameBounds = bounds;
	}

	public static void loadImages(DataInputStream in) throws IOException {
		// Each group names one image index and gives four bytes per entry, and the index is stored
		// as the fifth byte; initImages must run first.
		Sprite.frameTable = new byte[in.readShort() * 5];
		int pos = 0;
		int groupCount = in.readShort();
		int group = groupCount;
		while(group > 0) {
			int entryCount = in.readShort();
			int imageIndex = in.readUnsignedByte();
			int entry = entryCount;
			while(entry > 0) {
				in.readFully(Sprite.frameTable, pos, 4);
				pos += 4;
				Sprite.frameTable[pos] = ((byte)imageIndex);
				++pos;
				// Only marks the image as used by the table; no pixels are read here.
				Sprite.imageLoaded[imageIndex] = true;
				--entry;
			}

			--group;
		}
	}

	public static void acquire(int index) {
		// The count only goes from 0 to 1, so repeated acquire calls add the image counts once,
		// and one release removes them.
		if(Sprite.refCounts[index] == 0) {
			++Sprite.refCounts[index];
			Sprite.templates[index].addImageRefs(1);
		}
	}

	public static void release(int index) {
		if(index >= Sprite.templates.length) {
			return;
		}

		if(Sprite.refCounts[index] > 0) {
			--Sprite.refCounts[index];
			Sprite.templates[index].addImageRefs(-1);
		}
	}

	private void addImageRefs(int delta) {
		int frame;
		for(frame = 0; frame < this.frameData.length; ++frame) {
			byte[] data = this.frameData[frame];
			int pos = 5;
			while(pos < data.length) {
				pos += 2;
				// Skips the part's x and y; each part adds delta once, so a template with three
				// parts on image 5 changes imageRefs[5] by 3.
				int entry = (short)((short)(data[pos++] & 255) << 8) | (short)(data[pos++] & 255);
				Sprite.imageRefs[Sprite.frameTable[entry * 5 + 4] & 255] += delta;
			}
		}
	}

	public static void refreshImages() {
		int count = Sprite.imageRefs.length;
		int index;
		for(index = 0; index < count; ++index) {
			// First pass: an image with no parts using it is dropped along with the variant slots
			// that follow it, and its flags are cleared.
			if((Sprite.imageLoaded[index]) && (Sprite.imageRefs[index] == 0) && (Sprite.images[index] != null)) {
				Sprite.images[index] = null;
				int variants = Sprite.imageFlags[index] & 127;
				Sprite.imageFlags[index] = 0;
				int variant;
				for(variant = 0; variant < variants; ++variant) {
					Sprite.images[index + variant] = null;
				}
			}
		}

		int loaded = 0;
		Class midletClass = GMIDlet.midlet.getClass();
		index = 0;
		while(index < count) {
			// Second pass: each used image that is missing is read by GMIDlet.readImages from the
			// resource /s plus its index; a failed read leaves the slot null.
			if((Sprite.imageLoaded[index]) && (Sprite.imageRefs[index] > 0)) {
				if(Sprite.images[index] == null) {
					try {
						DataInputStream stream = new DataInputStream(midletClass.getResourceAsStream("/s" + index));
						GMIDlet.readImages(stream, Sprite.images, Sprite.imageFlags, index, -1);
						stream.close();
						++loaded;
						// Runs after every fourth image loaded, such as the 4th and 8th.
						if((loaded & 3) == 0) {
							GameCanvasBase.tickActive();
						}
					}
					catch(Exception e) {
					}
				}
			}

			++index;
		}
	}
}
