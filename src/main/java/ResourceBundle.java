/*
 * Loads resources from a single packed file on the classpath. The file starts with an unsigned
 * short entry count, then one int size per entry, followed by the entries' bytes back to back.
 * readIndex turns the sizes into byte offsets. getResource loads one entry on demand by skipping
 * to its offset. releaseUnused drops cached entries that are not in a keep list, then loadPending
 * reads all kept entries that are not yet loaded in one forward pass. createObject turns an
 * entry's bytes into an M3G World for bundle type 1 or a Texture2D for type 2, and every other
 * type yields null.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class ResourceBundle
{
	private String path;
	private int bundleType;
	/**
	 * Despite the name, these flags mark entries to keep and preload; releaseUnused sets them.
	 */
	private boolean[] loadedFlags;
	private int[] sizes;
	private int[] offsets;
	private Object[] cache;

	public ResourceBundle(String path, int bundleType)
	{
		this.path = path;
		this.bundleType = bundleType;

		readIndex();
	}

	private void readIndex()
	{
		DataInputStream in = null;

		InputStream raw = getClass().getResourceAsStream(path);

		try
		{
			int count;
			in = new DataInputStream(raw);
			count = in.readUnsignedShort();
			loadedFlags = new boolean[count];
			sizes = new int[count];
			offsets = new int[count];
			cache = new Object[count];

			// Data starts after the entry count and the size table
			int offset = 2 + count * 4;

			for(int n = 0; n < count; n++)
			{
				int size = in.readInt();
				sizes[n] = size;
				offsets[n] = offset;
				offset += size;
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				raw.close();
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	 * Every id in keepIds must be a valid entry index, and duplicates do no harm. Entries not kept
	 * lose their cached object.
	 */
	public final void releaseUnused(int[] keepIds, boolean flag)
	{
		int count = sizes.length;

		boolean[] flags = loadedFlags;

		for(int n = 0; n < count; n++)
		{
			flags[n] = false;
		}

		for(int n = 0; n < keepIds.length; n++)
		{
			int id = keepIds[n];

			flags[id] = true;
		}

		int unloadCount = 0;

		for(int n = 0; n < count; n++)
		{
			if(!flags[n])
			{
				if(cache[n] != null)
				{
					unloadCount++;
				}

				cache[n] = null;
			}

			GameLevel.refreshDisplay();
		}

		// Compaction is only requested when at least one cached object was actually dropped.
		if(unloadCount != 0)
		{
			ArrayUtil.compact();
		}

		loadPending();
	}

	private void loadPending()
	{
		int count = sizes.length;

		boolean[] flags = loadedFlags;

		int pendingCount = 0;
		int bufferSize = 0;

		for(int n = 0; n < count; n++)
		{
			// Entries that are empty, not kept, or already cached are not counted as pending.
			if(sizes[n] <= 0 || !flags[n] || cache[n] != null)
			{
				continue;
			}

			pendingCount++;

			// One buffer the size of the largest pending entry is reused for every entry read in
			// the pass.
			bufferSize = Math.max(bufferSize, sizes[n]);
		}

		if(bufferSize == 0)
		{
			return;
		}

		InputStream raw = getClass().getResourceAsStream(path);
		DataInputStream in = new DataInputStream(raw);

		try
		{
			// Skips the count and the size table so the stream sits at the first entry's data.
			in.skipBytes(2 + count * 4);
		}
		catch(Exception ex)
		{
		}

		try
		{
			byte[] buffer = new byte[bufferSize];
			
			for(int n = 0; n < count; n++)
			{
				GameLevel.refreshDisplay();

				int size;
				// Zero-size entries take up no bytes in the file, so the stream position needs no
				// adjustment for them.
				if((size = sizes[n]) != 0)
				{
					if(flags[n] && cache[n] == null)
					{
						in.readFully(buffer, 0, size);
						GameCanvasBase.tickActive();
						cache[n] = createObject(n, buffer, 0, size);
						GameCanvasBase.tickActive();

						// Stops reading once the last pending entry is built, without scanning the
						// rest of the file.
						if(--pendingCount == 0)
						{
							return;
						}
					}
					else
					{
						in.skipBytes(size);
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				raw.close();
			}
			catch(Exception ex)
			{
			}
		}
	}

	public final Object getResource(int id)
	{
		// A null in the cache means not loaded, so a failed or empty entry is looked up again on
		// every call.
		Object resource = cache[id];

		if(resource != null)
		{
			return resource;
		}

		try
		{
			int size = sizes[id];
			if(size == 0)
			{
				resource = null;
			}
			else
			{
				int offset = offsets[id];

				InputStream in = getClass().getResourceAsStream(path);

				int remaining = offset;
				int skipped;

				// skip can move past fewer bytes than asked, so it repeats until the whole offset
				// is covered.
				while(remaining > 0)
				{
					if((skipped = (int)in.skip(remaining)) < 0)
					{
						throw new EOFException();
					}

					remaining -= skipped;
				}

				byte[] buffer = new byte[size];

				readFully(in, buffer, 0, size);
				in.close();

				resource = createObject(id, buffer, 0, size);

				GameCanvasBase.tickActive();
			}
		}
		catch(Exception ex)
		{
			resource = null;
		}

		cache[id] = resource;
		
		return resource;
	}

	private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException
	{
		if(length < 0)
		{
			throw new IndexOutOfBoundsException();
		}

		int totalRead = 0;
		int bytesRead;

		// read can return fewer bytes than asked, so it loops; the stream ending before length
		// bytes throws EOFException.
		while(totalRead < length)
		{
			if((bytesRead = in.read(buffer, totalRead, length - totalRead)) < 0)
			{
				throw new EOFException();
			}

			totalRead += bytesRead;
		}
	}

	private Object createObject(int id, byte[] buffer, int offset, int length)
	{
		try
		{
			switch(bundleType)
			{
				case 1:
					Object3D[] objects;


					objects = Loader.load(buffer, 0);
					
					// Returns the first World among the loaded objects, or null if there is none.
					for(int n = 0; n < objects.length; n++)
					{
						Object3D obj = objects[n];

						if(obj instanceof World)
						{
							return obj;
						}
					}

					return null;
					
				case 2:
					Image image = Image.createImage(buffer, 0, length);

					int mode = ArrayUtil.readShort(buffer, 0, length);
					int glMode = Image2D.RGB;
					// Mode 0 selects RGB and mode 1 selects RGBA; any other value keeps RGB.
					switch(mode)
					{
						case 0:
							glMode = Image2D.RGB;
							System.out.println("ResourceBundle.createImage2D() RGB");
							break;

						case 1:
							glMode = Image2D.RGBA;
							System.out.println("ResourceBundle.createImage2D() RGBA");
							break;
						
						default:
							break;
					}

					Image2D image2D = new Image2D(glMode, image);

					Texture2D texture = new Texture2D(image2D);

					// The value 228 is Texture2D.FUNC_REPLACE.
					texture.setBlending(228);

					return texture;
			}
		}
		catch(Exception ex)
		{
		}

		return null;
	}
}
