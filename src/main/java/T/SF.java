/*
 * Draws text either with a bitmap font loaded from resources (a PNG glyph sheet plus a table of
 * glyph widths) or, when those resources cannot be read, with a MIDP system font. Each character
 * is mapped to a glyph slot, and charOffsets holds the running x positions of the slots, so both
 * width measuring and drawing read from that one array. setSize fills charOffsets, fontImage or
 * systemFont, and charHeight, and the constructor calls it, so the other methods can rely on them.
 * drawString can justify a line by spreading the free width between words, and glyph drawing
 * always restores the stored clip rectangle afterwards.
 */
package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SF
{
	private final String extraChars = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
									+ "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	private final ML midlet;
	/**
	 * Clip rectangle that drawGlyphs restores after clipping to each glyph; its width also sets
	 * the target line width for justification.
	 */
	private int clipX, clipY, clipWidth, clipHeight;

	private Image fontImage = null;
	private Font systemFont = null;
	/**
	 * Cumulative left edges of the glyph slots: slot i spans charOffsets[i] to charOffsets[i+1].
	 * The last two entries stay 0, so the catch-all slot 224 has zero drawn width.
	 */
	private short[] charOffsets = null;
	private byte charHeight, fontSize;

	public SF(ML midlet, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		this.midlet = midlet;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipHeight = clipHeight;
		this.clipWidth = clipWidth;
		this.setSize((byte)1);
	}
	
	public void setClip(int clipX, int clipY, int clipWidth, int clipHeight)
	{
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipHeight = clipHeight;
		this.clipWidth = clipWidth;
	}
	
	/**
	 * Maps a char to its glyph slot: 0..94 printable ASCII, 95..126 extraChars, then the I.cyrillicFirst..I.cyrillicLast
	 * range from 127; anything else goes to the empty slot 224.
	 */
	private int charIndex(char c) 
	{
		if (c >= 32 && c <= 126) return (c - 32);
		else if (c >= I.cyrillicFirst && c <= I.cyrillicLast) return (c - I.cyrillicFirst + (126-32+1) + this.extraChars.length());
		else if (c < 32) return (this.charOffsets.length - 2);
		else
		{
			int i = this.extraChars.indexOf(c);
			if (i >= 0) return (i + (126-32+1));
			// Slot 224 is the blank slot, so widths and drawing fall back to a one-pixel advance
			// for anything unmapped.
			return (this.charOffsets.length - 2); // 224 is empty
		}
	}
	
	public byte getHeight() { return this.charHeight; }
	/**
	 * Setting a new size rebuilds every offset, so widths measured before the call no longer
	 * apply.
	 */
	public byte getSize() { return this.fontSize; }
	
	public void setSize(byte newSize)
	{
		this.systemFont = null;
		this.charOffsets = new short[226];
		this.charOffsets[0] = 0;
		this.charOffsets[this.charOffsets.length-2] = 0;
		this.charOffsets[this.charOffsets.length-1] = 0;

		try
		{
			this.fontImage = Image.createImage("/Images/Font" + newSize + ".png");
			InputStream stream = this.getClass().getResourceAsStream("/Images/Font" + newSize + ".width");
			// The width table holds 194 bytes, one per slot from 0 to 193. The running sum fills
			// charOffsets[1..194].
			byte[] charWidth = new byte[194];
			stream.read(charWidth);
			stream.close();

			for (int i=0;i<charWidth.length;++i) this.charOffsets[i+1] = (short)(this.charOffsets[i] + charWidth[i]);

			this.fontSize = newSize;
			// The glyph sheet holds five rows of equal height, so each row is one fifth of the
			// image height.
			this.charHeight = (byte)(this.fontImage.getHeight() / 5);
		}
		catch (Exception e)
		{
			// A size of 0 becomes 1, which selects the small system font.
			this.fontSize = newSize == 0 ? 1 : newSize;
			this.fontImage = null;
			this.systemFont = Font.getFont(Font.FACE_PROPORTIONAL, (I.viewFlags & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
					this.fontSize==1 ? Font.SIZE_SMALL : (this.fontSize==2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
			this.charHeight = (byte)(this.systemFont.getHeight() - 1);

			// Characters are visited in rising slot order, so each slot's start offset has already
			// been written by the slot before it. Codes 160..191 are replaced by extraChars and
			// 192..255 by the range that starts at I.cyrillicFirst.
			for (int i=' ';i<=255;++i)
			{
				char c = (char)i;
				if (c >= 192) c = (char)(c - 192 + I.cyrillicFirst);
				else if (c >= 160) c = this.extraChars.charAt(c - 160);
				int index = this.charIndex(c);
				// One pixel is subtracted from each width because charWidth adds one back as
				// spacing between letters.
				if (index < (this.charOffsets.length - 2)) this.charOffsets[index+1] = (short)(this.charOffsets[index] + this.systemFont.charWidth(c) - 1);
			}
		}
	}

	private void drawGlyphs(Graphics g, String string, int x, int y)
	{
		if (this.fontImage != null)
		{
			for (int i=0;i<string.length();++i)
			{
				int index = this.charIndex(string.charAt(i));
				int offset = this.charOffsets[index];
				int width = this.charOffsets[index+1] - offset;
				// first glyph index of each row in the font image
				int pos[] = { 0, 44, 84, 127, 155 };
				int p = pos.length - 1;
				while (p>0)
				{
					if (index >= pos[p])
					{
						offset -= this.charOffsets[pos[p]];
						break;
					}
					--p;
				}
				g.setClip(x, y, width, this.charHeight);
				g.drawImage(this.fontImage, x - offset, y - p * this.charHeight, Graphics.LEFT | Graphics.TOP);
				// The extra pixel here matches the +1 that charWidth adds, so drawn and measured
				// widths agree.
				x += width + 1;
			}
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
		else
		{
			g.setFont(this.systemFont);
			g.drawString(string, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public void drawString(Graphics g, String string, int x, int y, boolean justify)
	{
		if (justify == true)
		{
			while (string.endsWith(" ")) string = string.substring(0, string.length()-1);
			int space = string.indexOf(' ');
			// Justification runs only when there is a space and the natural width is less than the
			// clip width minus a margin of x on both sides.
			if ((space >= 0) && (this.stringWidth(string) < (this.clipWidth-x*2-1)))
			{
				Vector words = new Vector();
				int wordStart = 0;
				// If the line begins with spaces, no word is open, so those spaces are skipped
				// until the first letter.
				boolean word = space > 0;
				int length = string.length(), width = 0, totalWidth = 0;
				for (int i=0;i<length;++i)
				{
					char c = string.charAt(i);
					if (c == ' ')
					{
						if (word == true)
						{
							word = false;
							// Each word adds three entries to words: start index, end index, and
							// pixel width.
							words.addElement(new Integer(wordStart));
							words.addElement(new Integer(i));
							words.addElement(new Integer(width));
							totalWidth += width;
							width = 0;
						}
					}
					else
					{
						if (word == false)
						{
							word = true;
							wordStart = i;
						}
						width += this.charWidth(c);
					}
				}
				if (word == true)
				{
					words.addElement(new Integer(wordStart));
					words.addElement(new Integer(length));
					words.addElement(new Integer(width));
					totalWidth += width;
				}
				space = words.size() / 3;
				// With a single word there are no gaps to widen, so the line is drawn as it is.
				if (space > 1)
				{
					// The free pixels are shared across the remaining gaps. Example: 10 free
					// pixels over 3 gaps gives 3, then 3, then 4.
					int sp = this.clipWidth - x*2 - 1 - totalWidth;
					for (int i=0;i<space;++i)
					{
						this.drawGlyphs(g, string.substring(((Integer)words.elementAt(i*3)).intValue(), ((Integer)words.elementAt(i*3+1)).intValue()), x, y);
						if ((i+1) < space)
						{
							int t = sp / (space - i - 1);
							x += ((Integer)words.elementAt(i*3+2)).intValue() + t;
							sp -= t;
						}
					}
				}
				else this.drawGlyphs(g, string, x, y);
			}
			else this.drawGlyphs(g, string, x, y);
		}
		else this.drawGlyphs(g, string, x, y);
	}

	/**
	 * Returns the slot width plus one pixel of spacing, so an unmapped character still measures 1.
	 */
	public int charWidth(char c)
	{
		int index = this.charIndex(c);
		return (this.charOffsets[index+1] - this.charOffsets[index] + 1);
	}
	
	public int stringWidth(String string)
	{
		int ret = 0;
		for (int i=0;i<string.length();++i) ret += this.charWidth(string.charAt(i));
		return ret;
	}
}
