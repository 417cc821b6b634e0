/*
 * Models one on-screen layout element that can paint and measure itself. Its content is either a
 * direct object (a String, String array, Image, Sprite, nested item or item array, a byte image
 * descriptor, or an int line descriptor) or text ids looked up in the shared messages table. The
 * type code picks how that content is read. paint, getHeight and getWidth follow the same
 * dispatch, so the size reported for an item matches what it draws. An optional label is drawn
 * above the content in labelFontId. The selected field chooses which entry of an array content is
 * shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutItem
{
	/** Contains displayed text */
	String[] texts = GameCanvasBase.messages;
	
	/** Left coordinate */
	short left;
	
	/** Top coordinate */
	short top;
	
	/** Right coordinate */
	short right;
	
	/** Bottom coordinate */
	short bottom;
	
   	/** Content type */
	final byte type;
	
	/** Visibility */
	boolean visible = true;
	
	/** Value the item stands for: a language, world or stage index, or 1 for a yes or a statistics row */
	byte index;
	
	/** Index of the selected entry */
	short selected;
	
	/** Content top offset */
	short offsetY = 1;
	
	/** Content left offset */
	short offsetX = 0;
	
	/** Text id of the label, -1 if none */
	short labelId;
	
	/** Content data */
	Object content;
	
	/** Text ids of the content */
	int[] contentIds;
	
	/** Font id */
	byte fontId;
	
	/**
	 * Copied from fontId only by the constructor taking a single content id and an object; the
	 * other constructors leave it at 0.
	 */
	byte normalFontId;
	
	byte focusFontId;

	/** Row index within its form */
	byte tag;

	/**
	 * Font id of the label
	 */
	private byte labelFontId = 1;

	/**
	 * Uses the given id array as is, so an item can hold several ids for selected to pick from.
	 */
	public LayoutItem(int type, int[] contentIds, Object content)
	{
		this.type = (byte)type;
		
		this.contentIds = contentIds;
		this.content = content;
		
		labelId = -1;
		setFontForType(type);
	}
	
	public LayoutItem(int type, int contentId, Object content)
	{
		this.type = (byte)type;

		// A negative id leaves contentIds null, so the item shows only its object content, or
		// nothing.
		if(contentId >= 0)
		{
			contentIds = new int[1];
			contentIds[0] = contentId;
		}

		this.content = content;
		
		labelId = -1;
		setFontForType(type);

		normalFontId = fontId;
		focusFontId = fontId;
	}

	public LayoutItem(int type, int contentId)
	{
		this.type = (byte)type;

		if(contentId >= 0)
		{
			contentIds = new int[1];
			contentIds[0] = contentId;
		}

		content = null;
		
		labelId = -1;
		setFontForType(type);
	}

	public LayoutItem(int type, String content)
	{
		this.type = (byte)type;

		this.content = content;
		
		labelId = -1;
		setFontForType(type);
	}
	
	private void setFontForType(int type)
	{
		// Types 0 and 8 start with font 1 and every other type with font 0.
		switch(type)
		{
			case 0:
			case 8:
				fontId = 1;
				break;
				
			case 6:
				fontId = 0;
				break;
				
			default:
				fontId = 0;
				break;
		}
	}
	
	public final void paint(Graphics graphics, int anchor)
	{
		int height = 0;
		int fontHeight;
		
		if(labelId != -1)
		{
			height = fontHeight = FontRenderer.getAdvance(labelFontId);
			
			FontRenderer.drawString(labelFontId, texts[labelId], offsetX, offsetY, anchor);
			
			graphics.translate(0, height);
		}
		
		// Object content wins over contentIds; the ids are only used when content is null.
		if(content != null)
		{
			int offset;
			
			switch(type)
			{
				case 0:
					if(content instanceof String)
					{
						FontRenderer.drawString(fontId, (String)content, offsetX, offsetY, anchor);
					}
					else if(content instanceof String[])
					{
						// Draws the entry at selected, so selected must be a valid index into the
						// array.
						FontRenderer.drawString(fontId, ((String[])content)[selected], offsetX, offsetY, anchor);
					}
					else if(content instanceof LayoutItem)
					{
						((LayoutItem)content).paint(graphics, anchor);
					}
					else if(content instanceof Image)
					{
						// The image is drawn on the shared GMIDlet.graphics object rather than the
						// one passed in.
						GMIDlet.graphics.drawImage((Image)content, offsetX, offsetY, anchor);
					}
					else
					{
						((LayoutItem[])content)[selected].paint(graphics, anchor);
					}
					break;
					
				case 1:
					FontRenderer.drawString(fontId, (String)content, offsetX, offsetY, anchor);
					break;
					
				// A two-byte descriptor holds an image index and the anchor used to draw the whole
				// image. Longer descriptors pass elements 1 to 4 on to Util.drawFrame.
				case 4:
					if(content instanceof byte[])
					{
						int imageId = ((byte[])content)[0];
						Image image = GMIDlet.images[imageId];

						if(((byte[])content).length == 2)
						{
							GMIDlet.graphics.drawImage(image, offsetX, offsetY, ((byte[])content)[1]);
						}
						else
						{
							Util.drawFrame(image, offsetX, offsetY, ((byte[])content)[1], ((byte[])content)[2], ((byte[])content)[3], ((byte[])content)[4]);
						}
					}
					break;
					
				case 6:
					Sprite sprite = (Sprite)content;
					
					int translateX = graphics.getTranslateX();
					int translateY = graphics.getTranslateY();
					// The current translation is removed so that sprite.draw gets absolute
					// coordinates. The y position is raised by the sprite width, and the
					// translation is restored afterwards.
					graphics.translate(-translateX, -translateY);
					sprite.draw(translateX + offsetX, (translateY + offsetY) - sprite.getWidth());
					graphics.translate(translateX, translateY);
					break;
					
				case 8:
					offset = offsetY;
					fontHeight = FontRenderer.getAdvance(fontId);
					
					// Draws one line per entry, each one font advance lower; with an advance of 12
					// and offsetY of 1 the lines start at 1, 13 and 25.
					for(int n = 0; n < ((String[])content).length; n++)
					{
						FontRenderer.drawString(fontId, ((String[])content)[n], offsetX, offset, anchor);
						offset += fontHeight;
					}
					break;
				
				case 9:
					LayoutItem[] items = (LayoutItem[])content;
					
					offset = graphics.getTranslateX();
					// Children are placed side by side: each one is painted, then the origin
					// shifts right by its width.
					for(int n = 0; n < items.length; n++)
					{
						LayoutItem item = items[n];

						item.paint(graphics, anchor);
						graphics.translate(item.getWidth(), 0);
					}
					
					// Undoes the whole shift. With a start translateX of 5 and children 20 and 30
					// wide, the origin ends at 55 and moves back by 50.
					graphics.translate(offset - graphics.getTranslateX(), 0);
					break;
					
				case 10:
					int[] data = (int[])content;
					GMIDlet.graphics.setColor(data[1]);
					int startX = 0;
					int lineWidth = data[0];
					
					// Element 0 is the line width and element 1 its color; the line ignores the
					// offsets and sits at y 0. The RIGHT anchor bit makes the line end at x 0. The
					// HCENTER bit centers it, so a width of 40 spans -20 to 20.
					if((anchor & 8) != 0)
					{
						startX = 0 - lineWidth;
					}
					else if((anchor & 1) != 0)
					{
						startX = 0 - (lineWidth >> 1);
					}
					
					GMIDlet.graphics.drawLine(startX, 0, startX + lineWidth, 0);
					break;
			}
		}
		else if(contentIds != null)
		{
			switch(type)
			{
				case 0:
					// selected only picks an id when there are several and it is in range;
					// otherwise the first id is shown.
					if(contentIds.length > 1 && selected < contentIds.length)
					{
						FontRenderer.drawString(fontId, texts[contentIds[selected]], offsetX, offsetY, anchor);
					}
					else
					{
						FontRenderer.drawString(fontId, texts[contentIds[0]], offsetX, offsetY, anchor);
					}
					break;
					
				case 1:
					FontRenderer.drawString(fontId, texts[contentIds[0]], offsetX, offsetY, anchor);
					break;
					
				case 8:
					int offset = 0;
					fontHeight = FontRenderer.getAdvance(fontId);
					
					for(int n = 0; n < contentIds.length; n++)
					{
						// Same layout as the object form of type 8, but the line offset starts at
						// 0 and is added to offsetY.
						FontRenderer.drawString(fontId, texts[contentIds[n]], offsetX, offsetY + offset, anchor);
						offset += fontHeight;
					}
					break;
			}
		}
		graphics.translate(0, -height);
	}
	
	public final int getSelected()
	{
		return selected;
	}
	
	public final void setSelected(int value)
	{
		selected = (short)value;
	}
	
	public final boolean isSelectable()
	{
		// An invisible item is never selectable; only types 0, 3, 8 and 9 are.
		if(!visible)
		{
			return false;
		}
		
		switch(type)
		{
			case 0:
			case 3:
			case 8:
			case 9:
				return true;
				
			default:
				return false;
		}
	}
	
	public final int getHeight()
	{
		int result = 0;
		
		if(labelId != -1)
		{
			result += FontRenderer.getAdvance(labelFontId);
		}
		
		Image image;

		Sprite sprite;

		int offset;

		if(content != null)
		{
			switch(type)
			{
				case 0:
				case 1:
					// For types 0 and 1 the height is that of the nested item, the selected item,
					// or the image. Any other content, such as text, counts as one line of the
					// item font.
					if(content instanceof LayoutItem)
					{
						return result + ((LayoutItem)content).getHeight();
					}
					else if(content instanceof LayoutItem[])
					{
						return result + ((LayoutItem[])content)[selected].getHeight();
					}
					else if(content instanceof Image)
					{
						image = (Image)content;

						return result + image.getHeight();
					}
					else
					{
						return result + FontRenderer.getAdvance(fontId);
					}
					
				case 6:
					sprite = (Sprite)content;
					// Sprite content is measured as height minus width, matching the upward shift
					// paint applies.
					offset = sprite.getHeight() - sprite.getWidth();
					return result + offset;
					
				case 4:
					if(content instanceof byte[] || content instanceof Object[])
					{
						// Accepts a bare byte descriptor or an Object array whose element 1 is the
						// descriptor. A longer descriptor divides the image height by element 2,
						// so a 64 pixel image with element 2 set to 4 gives 16.
						byte[] imageIds = (byte[])(content instanceof byte[] ? content : ((Object[])content)[1]);
						image = GMIDlet.images[imageIds[0]];

						if(imageIds.length == 2)
						{
							return result + image.getHeight();
						}
						else
						{
							return result + image.getHeight() / imageIds[2];
						}
					}
					else
					{
						sprite = (Sprite)content;
						return result + (sprite.getHeight() - sprite.getWidth());
					}
					
				case 8:
					return result + ((String[])content).length * FontRenderer.getAdvance(fontId);
				
				case 9:
					LayoutItem[] items = (LayoutItem[])content;
					int maxHeight = 0;
					
					for(int n = 0; n < items.length; n++)
					{
						offset = items[n].getHeight();
						
						if(offset > maxHeight)
						{
							maxHeight = offset;
						}
					}
					
					return result + maxHeight;
					
				case 10:
					// A line item counts as one pixel high, whether or not it has a label.
					return 1;
			}
		}
		
		// Also reached when object content has a type the switch above does not handle.
		if(contentIds != null)
		{
			switch(type)
			{
				case 0:
				case 1:
					offset = FontRenderer.getAdvance(fontId);
					return result + offset;
					
				case 8:
					return result + contentIds.length * FontRenderer.getAdvance(fontId);
			}
		}
		
		return result;
	}
	
	public final int getWidth()
	{
		int result = 0;
		
		switch(type)
		{
			case 0:
			case 1:
				if(content != null)
				{
					if(content instanceof String)
					{
						result = FontRenderer.stringWidth(fontId, (String)content);
					}
					else if(content instanceof String[])
					{
						result = FontRenderer.stringWidth(fontId, ((String[])content)[selected]);
					}
					else if(content instanceof LayoutItem)
					{
						result = ((LayoutItem)content).getWidth();
					}
					else if(content instanceof LayoutItem[])
					{
						result = ((LayoutItem[])content)[selected].getWidth();
					}
				}
				else if(contentIds != null)
				{
					// Uses the same rule as paint for choosing which text id to measure.
					if(contentIds.length > 1 && selected < contentIds.length)
					{
						result = FontRenderer.stringWidth(fontId, texts[contentIds[selected]]);
					}
					else
					{
						result = FontRenderer.stringWidth(fontId, texts[contentIds[0]]);
					}
				}
				break;
				
			case 4:
				if(content != null)
				{
					int extra = 0;
					byte[] data;

					if(content instanceof byte[])
					{
						data = (byte[])content;
					}
					else
					{
						// In the Object array form, element 0 is a String whose width is added in
						// front of the image width.
						extra = FontRenderer.stringWidth(fontId, (String)((Object[])content)[0]);
						data = (byte[])((Object[])content)[1];
					}

					Image image = GMIDlet.images[data[0]];

					if(data.length == 2)
					{
						result = extra + image.getWidth();
					}
					else
					{
						// A frame is the image width divided by element 1; a 96 pixel image with 3
						// frames gives 32.
						int frameCount = data[1];
						result = extra + image.getWidth() / frameCount;
					}
				}
				break;
				
			case 8:
				if(content != null)
				{
					String[] strings = (String[])content;

					int offset;
					
					for(int n = 0; n < strings.length; n++)
					{
						offset = FontRenderer.stringWidth(fontId, strings[n]);

						// A list is as wide as its widest string.
						result = Math.max(result, offset);
					}
				}
				break;
				
			case 9:
				LayoutItem[] items = (LayoutItem[])content;

				// The sum of the child widths, matching the side-by-side placement in paint.
				for(int n = 0; n < items.length; n++)
				{
					LayoutItem item = items[n];
					int width = item.getWidth();
					result += width;
				}
				break;
				
			case 10:
				int[] data = (int[])content;
				result = data[0];
				break;
		}
		
		if(labelId != -1)
		{
			// The label is measured in font 1, and the item is as wide as the wider of the label
			// and the content.
			result = Math.max(result, FontRenderer.stringWidth(1, texts[labelId]));
		}
		
		return result;
	}
}
