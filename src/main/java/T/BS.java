/*
 * Full-screen book reader canvas: it decodes a bundled text resource into chars, wraps it lazily
 * into a table of signed line lengths, and draws one page from the current top line, optionally
 * rotated or smoothly auto-scrolled through an off-screen buffer. ShowBook shows the canvas and
 * queues run() on the display thread, which calls start(); start() resets state and launches a
 * worker thread that runs run() again. That worker loads the text, reuses or rebuilds the wrap
 * table from the book's record store, restores the last position, then drives auto-scrolling and
 * backlight feedback until worker changes. Key and command handlers move the top line through
 * advance(), which keeps charOffset in step with lineIndex, while paint reads the same table
 * through lineLength(). stop() saves bookmarks and the wrap table under the book name and the
 * global settings under "$", the record the constructor reads back.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves as both the Runnable queued on the display thread and the worker thread's body; run()
 * tells the two apart by whether worker is set.
 */
final class BS extends Canvas implements Runnable, CommandListener
{
	private final ML owner;
	/**
	 * Draws and measures text; its character widths drive wrapping in lineLength and its height
	 * sets lineHeight.
	 */
	private final SF textView;
	/**
	 * A worker keeps looping only while it is still this thread; stop() sets it to null and
	 * start() replaces it, either of which ends the old loop.
	 */
	private volatile Thread worker = null;
	/**
	 * Page width minus one in the current orientation; when rotated the screen height is used, so
	 * width and height swap.
	 */
	private int wrapWidth;	
	private int pageLength;	
	/**
	 * Whole lines that fit between the top and bottom margins, set in start().
	 */
	private int linesPerPage;	
	/**
	 * Index in text of the first char of the top line; advance keeps it equal to the sum of the
	 * absolute lengths of the lines before lineIndex.
	 */
	private int charOffset;	 
	/**
	 * Top line shown; bookmarks store it masked to 15 bits.
	 */
	private int lineIndex;

	/**
	 * Размер порции памяти под массив длин обрезанных строк.
	 * Так же является величиной, на которую увеличивается
	 * массив lineLengths при нахождении новых строк.
	 */
	private final short bufferChunk = 128;

	/**
	 * Массив с длинами обрезаных строк для каждого текста.
	 */
	private byte[] lineLengths = new byte[bufferChunk];

	/**
	 * Вместимость выделеной области памяти массива lineLengths
	 */
	private int lineLengthsCapacity = bufferChunk;

	/**
	 * Количество обрезаных строк текущего загруженного текста
	 */
	private int linesCount = 0;

	/**
	 * Количество символов текста, уже разбитых на строки
	 */
	private int textPos = 0;
	
	/**
	 * Флаг, указывающий на то, что процесс автоматической протяжки текста
	 * сейчас ожидает свое окончание.
	 */
	private boolean waiting = false;

	/**
	 * Массив данных закладок, максимум девять штук
	 * Нулевая закладка резервирована под запоминание последней позиции по тексту
	 */
	private char[] bookmarks = new char[10];

	/**
	 * Идентификатор команды, которая должна быть реализована
	 * только при нажатии следующей клавиши.
	 */
	private byte pendingCommand = 0;
	/**
	 * Счетчик прогресса процесса нахождения переносов в тексте
	 */
	private int progress = 1;
	/**
	 * Флаг указывающий на тихий режим
	 */
	private boolean quietMode = false;

	/**
	 * номер текущей главы
	 */
	public byte chapter = 0;		

	private char[] text = null;			// загруженный текст
	private int textLength;		// длина загруженного текста
	private String bookName;		// имя файла текущей книги
	private Image readerIcon = null;	// значок экрана загрузки
	private Player player = null;
	/**
	 * Cleared after the first failed melody, after which playFeedback falls back to the backlight,
	 * a wav or vibration.
	 */
	private boolean canPlayMelody = true;
	/**
	 * Cleared once wav playback fails; mode 2 feedback then vibrates instead.
	 */
	private boolean canPlayWav = true;
	private Image backBuffer = null;	// буфер текущего экрана
	public byte autoScroll;			// режим автопрокрутки
	private int drawnLines = 0;			// количество строк нарисованых в backBuffer
	private Image backgroundImage = null;// фоновое изображение
	private int scrollTick = 0;		// смещение в пикселях при плавной автопрокрутке
	private String label = "";
	/**
	 * Pixels by which lines starting with '|' are shifted left; kept within 0..1000 by the indent
	 * keys and reset by start() and KEY_NUM1.
	 */
	private int indent = 0;

	/**
	 * Loads the saved global settings, the loading icon and the key map; each step swallows its
	 * own failure, so missing data leaves the defaults.
	 */
	BS(ML o)
	{
		owner = o;

		// Values are cut to the widths they are stored in: 16 bits for I.scrollPeriod, 8 for I.navEnabled, 24 for I.bgColor
		// and I.textColor.
		I.scrollPeriod = (char)I.scrollPeriod;
		I.navEnabled = (byte)I.navEnabled;
		I.bgColor &= 0xffffff;
		I.textColor &= 0xffffff;

		setFullScreenMode(I.navEnabled == 0);
		wrapWidth = getWidth()-1;
		pageLength = getHeight();

		textView = new SF(owner, 0, 0,
			wrapWidth+1, pageLength);
		
		try
		{
			javax.microedition.rms.RecordStore store =
				javax.microedition.rms.RecordStore.openRecordStore("$", true);

			if (store.getNumRecords()>0)
			{
				javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, true);
				byte[] data = records.nextRecord();
				records = null;
				// Only a record of exactly 15 bytes is applied. Values are rebuilt low byte first,
				// e.g. bytes 0x88 and 0x13 give scrollPeriod 0x1388 = 5000.
				if (data.length == 15)
				{
					I.scrollPeriod = (char)((data[0] & 0xff) + ((data[1] & 0xff) << 8));
					I.backlightFlags = data[2];
					I.hyphenation = data[3];
					I.vibration = data[4];
					I.viewFlags = data[5];
					I.styleFlags = data[6];
					I.navEnabled = data[7];
					chapter = data[8];
					I.bgColor = (data[9] & 0xff) + ((data[10] & 0xff) << 8) + ((data[11] & 0xff) << 16);
					I.textColor = (data[12] & 0xff) + ((data[13] & 0xff) << 8) + ((data[14] & 0xff) << 16);
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{}
		
		try
		{
			readerIcon = Image.createImage("/Images/Reader.png");
		}
		catch (Exception e)
		{}
		
		try
		{
			InputStream keyConfig = getClass().getResourceAsStream("/Keys");
			// keyMap is allocated before reading, so a missing /Keys resource or a short read
			// leaves zero entries, which keyRepeated skips.
			keyMap = new byte[26];
			keyConfig.read(keyMap, 0, keyMap.length);
			keyConfig.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Decodes at most the first 50 chars of a text resource as a title, stopping at the first
	 * decoded value up to 0x0A such as a newline. It reads the same three-byte little-endian
	 * length and optional XOR stream as loadText, but leaves bytes 0x91..0x97 unmapped.
	 */
	public String ReadTitle(String name)
		throws Exception
	{
		// длина текста в трёх байтах, далее закодированные символы
		InputStream handle = getClass().getResourceAsStream(name);
		StringBuffer title = new StringBuffer();
		int textLength = handle.read() + ((handle.read() & 0xff) << 8) + ((handle.read() & 0xff) << 16);
		// With I.styleFlags bit 3 set, each byte is XORed with the key's low byte, and the key is
		// rotated right by 3 bits after every byte; the shift and mask give that rotation without
		// >>>.
		int xorCode = (I.styleFlags & 8) > 0 ? 0x92492492 : 0;
		int next = handle.read();

		for (int i = 0; i < 50 && i < textLength ; i ++)
		{
			if (xorCode != 0)
			{
				next ^= xorCode & 0xff;
				xorCode = xorCode << 29 | xorCode >> 3 & 0x1fffffff;
			}
			if (next >= 0xC0)
				next = (char)(next - 0xc0 + I.cyrillicFirst);
			else
			if (next >= 0xA0)
				next = charTable.charAt(next-0xa0);
			if (next  <= 0xa)	break;
			title.append((char)next);
			next = handle.read();
		}
		handle.close();
		return title.toString();
	}

	private final String vowels = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ",
			softSigns = "ьъйЬЪЙ", punctuation = ",.-!?:;\"''";

	/**
	 * Classes: 0 a listed vowel, 1 another letter (ASCII or I.cyrillicFirst..I.cyrillicLast), 2 a
	 * softSigns letter, 3 punctuation, 4 newline, 5 anything else such as a digit. lineLength
	 * treats classes 0–2 as word characters when deciding on a hyphen.
	 */
	private byte charClass(char c)
	{
		return (byte)(c == '\n' ?	4 : vowels.indexOf(c) >= 0 ? 0 : softSigns.indexOf(c) >= 0 ? 2
			: punctuation.indexOf(c) >= 0 ? 3 : c >= I.cyrillicFirst && c <= I.cyrillicLast
			|| c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' ? 1 : 5);
	}

	/**
	 * Replaces text with the decoded resource. Any Throwable, including a missing resource or no
	 * memory for the array, leaves the string ML.Text(38) as the text, and the field textLength is
	 * then taken from whatever text holds.
	 */
	private boolean loadText(String name)
	{
		boolean result = true;

		// Dropping the previous text first lets its memory be reclaimed before the new array is
		// allocated.
		text = null;textLength = 0;
		try
		{
			int xorCode, checkSum = 0;
			InputStream handle = getClass().getResourceAsStream(name);
			// This local length shadows the field, which is set from text.length at the end.
			int textLength = handle.read() + ((handle.read() & 0xff) << 8) + ((handle.read() & 0xff) << 16);
			text = new char[textLength];
			xorCode = (I.styleFlags & 8) > 0 ? 0x92492492 : 0;
			for (int i = 0,next = handle.read(); i < textLength ; i ++)
			{
				if (xorCode != 0)
				{
					next ^= xorCode & 0xff;
					xorCode = xorCode << 29 | xorCode >> 3 & 0x1fffffff;
				}
				checkSum += next;
				// Bytes 0xC0 and up map linearly from I.cyrillicFirst, 0xA0..0xBF index charTable
				// from 0, and 0x91..0x97 index it from 0x20; e.g. 0x93 becomes charTable[0x22].
				// Lower bytes stay as they are.
				if (next >= 0xC0)			next = (char)(next - 0xc0 + I.cyrillicFirst);
				else if (next >= 0xA0)		next = charTable.charAt(next-0xa0);
				else if (next >= 0x91 && next <= 0x97)
											next = charTable.charAt(next-0x91+0x20);

				text[i] = (char)next;
				next = handle.read();
			}
			// после текста записана контрольная сумма в виде букв
			int checkSumArray = (checkSum ^ textLength ^ 0xDAC6C4A6) & 0x7fffffff;
			for (int next = 0; checkSumArray > 0;)
			{
				if (next == 0)
					next = -1;
				break;
			}
			handle.close();
			handle = null;
		}
		catch (Throwable outOfMemoryError)
		{
			text = null;
			System.gc();
			text = ML.Text(38).toCharArray();
		}
		textLength = text.length;
		return result;
	}
	
	/**
	 * Blits backBuffer shifted up by -posY when posY is 0 or less (a positive posY skips the
	 * blit), then draws a scroll bar along the page's edge. E.g. pageLength 320, lineIndex 100,
	 * linesPerPage 17 and linesCount 1001 give thumb ends 314*100/1000+1 = 32 and 314*117/1000+2 =
	 * 38.
	 */
	private void drawScrollBar(Graphics g, int posY)
	{
		if (posY <= 0)
			if (rotation == 0)
				g.drawImage(backBuffer, 0, posY, Graphics.TOP | Graphics.LEFT);
			else
			{
				// Rotated pages are turned a quarter turn, with TRANS_ROT270 for rotation 1 and
				// TRANS_ROT90 for 2 and 3, and the scroll offset is applied along the screen's x
				// axis.
				g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
					rotation > 1 ? Sprite.TRANS_ROT90:Sprite.TRANS_ROT270, rotation > 1 ? -pageLength-posY : posY,
					rotation > 1 ? 0:2, Graphics.TOP | Graphics.LEFT);
			}
		g.setColor(0x9999cc);
		// max(1, …) keeps the division defined when the text has 0 or 1 lines.
		int scrollBarMin = (pageLength-6) * lineIndex / Math.max(1, linesCount-1) + 1;
		int scrollBarMax = (pageLength-6) * (lineIndex+linesPerPage) / Math.max(1, linesCount-1) + 2;
		switch (rotation)
		{
		case 0:
			g.fillRect(wrapWidth-1, 0,
				2, pageLength);
			// A white frame one pixel longer at each end is drawn first, then the blue thumb
			// inside it.
			g.setColor(0xffffff);
			g.fillRect(wrapWidth-1, scrollBarMin,
				2, scrollBarMax - scrollBarMin + 3);
			g.setColor(0xcc);
			g.fillRect(wrapWidth-1, scrollBarMin + 1,
				2, scrollBarMax - scrollBarMin + 1);
			break;
		case 1:
			g.fillRect(0, 0,
				pageLength, 2);
			g.setColor(0xffffff);
			g.fillRect(scrollBarMin, 0,
				scrollBarMax - scrollBarMin + 3, 2);
			g.setColor(0xcc);
			g.fillRect(scrollBarMin + 1, 0,
				scrollBarMax - scrollBarMin + 1, 2);
			break;
		case 2:
			g.fillRect(0, wrapWidth-1,
				pageLength, 2);
			g.setColor(0xffffff);
			// Rotation 2 measures the thumb from the far end of the page, so it moves the other
			// way.
			g.fillRect(pageLength - scrollBarMax - 2, wrapWidth-1,
				scrollBarMax - scrollBarMin + 3, 2);
			g.setColor(0xcc);
			g.fillRect(pageLength - scrollBarMax - 1, wrapWidth-1,
				scrollBarMax - scrollBarMin + 1, 2);
			break;
		}
	}

	/**
	 * Renders the page when progress is 0 and the loading screen otherwise. Drawing goes to
	 * backBuffer when rotated or smooth-scrolling, else straight to g. paint(null) from the worker
	 * only refills backBuffer and skips the scroll bar and the final blit.
	 */
	public void paint(Graphics g)
	{
		int x, y, position, leftMargin, lineTop;

		Graphics cg = g;
		int height = pageLength;
		// Smooth scrolling renders two screens into backBuffer and then only shifts it. If the
		// buffer cannot be made, clearing I.styleFlags bit 2 keeps later paints out of this branch.
		if (progress == 0 && autoScroll > 0 && (I.styleFlags & 4) > 0)
		{
			// при плавной прокрутке буфер вмещает два экрана
			height += pageLength;
			if (backBuffer == null)
			{
				try
				{
					// The buffer is two pixels narrower than the screen, so blitting it leaves the
					// scroll bar at wrapWidth-1 uncovered.
					backBuffer = Image.createImage(wrapWidth-1, height);
				}
				catch (Exception e)
				{
					I.styleFlags &= 0xfb;
					return;
				}
			}
			else
			if (scrollTick > 0)
			{
				drawScrollBar(g, -scrollTick);
				return;
			}
			cg = backBuffer.getGraphics();
		}
		else
		if (rotation > 0)
		{
			if (backBuffer == null)
			{
				try
				{
					backBuffer = Image.createImage(wrapWidth-1, height);
				}
				catch (Exception e)
				{
					// Clearing I.viewFlags bits 3–4 makes the next start() use rotation 0.
					I.viewFlags &= 0xe7;
					return;
				}
			}
			cg = backBuffer.getGraphics();
		}
		cg.setColor(I.bgColor);
		if (backgroundImage != null)
		{
			int imageWidth = backgroundImage.getWidth();
			int imageHeight = backgroundImage.getHeight();

			for (y = 0; y < height; y += imageHeight)
				for (x = 0; x < wrapWidth; x += imageWidth)
					cg.drawImage(backgroundImage, x, y, Graphics.TOP|Graphics.LEFT);
		}
		else
			cg.fillRect(0,0,wrapWidth+1, height);

		cg.setColor(I.textColor);
		if (progress == 0)
		{
			char[] text = this.text;
			position = charOffset;
			drawnLines = 0;
			// The top margin is at least I.layout bits 0–3; otherwise the lines are centred. pageLength
			// 320, spacing 2 and 17 lines of 18 give (320+2-306)>>1 = 8.
			lineTop = Math.max(I.layout & 0xf,
				pageLength + (I.layout >> 16 & 0xf) - linesPerPage * lineHeight >> 1);
			leftMargin = I.layout >> 8 & 0xf;
			boolean justify = (I.viewFlags & 0x80) > 0;
			// Lines are drawn from lineIndex until the next one would pass height (two pages in
			// smooth mode) or lineLength returns 0 at the end of the text.
			for (; lineTop + lineHeight <= height; lineTop += lineHeight)
			{
				int lineLength = lineLength(lineIndex + drawnLines);
				if (lineLength == 0) break;
				// A negative length marks a line broken inside a word; its absolute value is the
				// char count, and a '-' is appended when drawing.
				boolean hyphen = lineLength < 0;
				if (hyphen)
					lineLength = -lineLength;

				int lineStart = position;
				boolean endsWithEOL = text[lineStart+lineLength-1] == '\n';
				String line = new String(text, lineStart,
						lineLength - (endsWithEOL ? 1 : 0));
				// Justification skips the last line of a paragraph and '|' lines; the latter are
				// shifted left by indent.
				boolean indented = text[lineStart] == '|';
				x = leftMargin - (indented ? indent : 0);

				textView.drawString(cg, hyphen ? line.concat("-") : line,
					x, lineTop,
					justify && !endsWithEOL && !indented);
				position += lineLength;
				drawnLines++;
			}
			if (g != null)
				drawScrollBar(g, (cg != g && rotation == 0) ? 0 : 1);
		}
		else
		{
			// выводим информацию о процессе загрузки книги
			if (readerIcon != null)
				cg.drawImage(readerIcon, 1, (lineHeight-10) / 2 + 8, Graphics.LEFT | Graphics.VCENTER);
			textView.drawString(cg, "BookReader", 18, 5, false);
			textView.drawString(cg, ML.Text(8), 2, 5+lineHeight, false);
			if (text != null && textLength > 0)
			{
				cg.setColor(0xffffff);
				cg.fillRect(4, lineHeight*2+8, wrapWidth-9, 8);
				cg.setColor(0);
				cg.drawRoundRect(3, lineHeight*2+7, wrapWidth-7, 9, 2, 2);
				cg.setColor(0xDC);
				// progress counts wrapped chars from 1, so with wrapWidth 239, progress 5001 and
				// textLength 10000 the bar fills 229*5001/10000 = 114 pixels.
				cg.fillRect(5, lineHeight*2+9, (wrapWidth-10)*progress/textLength, 6);
			}
		}
		if (backBuffer != null && g != null && rotation > 0)
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
				rotation > 1 ? Sprite.TRANS_ROT90:Sprite.TRANS_ROT270, 0,
				rotation > 1 ? 0:2, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode)
	{
		// A press is handled exactly like a repeat.
		keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		// Exit keys only set exitPending in keyRepeated; the exit happens on release, and any key
		// handled in between cancels it.
		if (exitPending)
		{
			exitPending = false;
			stop();
			Display.getDisplay(owner).setCurrent(owner.ChapterList);
		}
	}

	private boolean exitPending = false;
	/**
	 * Time in seconds of the last periodic feedback in run().
	 */
	private long lastClock	= 0;

	private void advance(int lines)
	{
		if (lines > 0)
		{
			for (;lines > 0 && lineLength(lineIndex+1) != 0; lines--)
			{
				charOffset += Math.abs(lineLength(lineIndex));
				lineIndex++;
			}
			// конец текста: переход к следующей главе
			if (lines > 0 & (I.styleFlags & 1) > 0)
			{
				progress = -1;
				try
				{
					owner.Next();
				}
				finally
				{
					progress = 1;
				}
			}
		}
		else
		for (;lineIndex > 0 && lines < 0; lines++)
		{
			lineIndex--;
			charOffset -= Math.abs(lineLength(lineIndex));
		}
	}

	public void ShowBook(String bookName)
	{
		// bookName is the resource name once '/' is prefixed, the record store name, and a byte
		// number parsed by start(), so it must be a decimal that fits a byte.
		this.bookName = bookName;
		Display.getDisplay(owner).setCurrent(this);
		setFullScreenMode(I.navEnabled == 0);
		Display.getDisplay(owner).callSerially(this);
	}

	/**
	 * Resets per-book state, recomputes page geometry for the current font, spacing and rotation,
	 * and starts the worker.
	 */
	synchronized void start()
	{
		indent=0;text = null;textLength = 0;
		charOffset = 0;
		lineIndex = 0;
		progress = 1;
		// A fresh table is needed because line lengths depend on the font and width; run() may
		// replace it with a saved one.
		lineLengths = new byte[bufferChunk];
		lineLengthsCapacity = bufferChunk;
		linesCount = 0;
		textPos = 0;
		// E.g. book "3" gives chapter 2.
		autoScroll = 0;chapter=(byte)(Byte.parseByte(bookName)-1);
		textView.setSize((byte)(I.viewFlags & 0x03));
		lineHeight = (byte)(textView.getHeight()+ (I.layout >> 16 & 0xf));
		// Rotation is 0–3, taken from I.viewFlags bits 3–4; a rotated page swaps width and height.
		rotation = (byte)((I.viewFlags & 0x18) >> 3);
		if (rotation == 0)
		{
			wrapWidth = getWidth()-1;
			pageLength = getHeight();
		}
		else
		{
			wrapWidth = getHeight()-1;
			pageLength = getWidth();
		}
		textView.setClip(0, 0, wrapWidth + 1, pageLength);
		// E.g. pageLength 320, spacing 2, top margin 4 and lineHeight 18 give (320+2-8)/18 = 17
		// lines.
		linesPerPage = (pageLength + (I.layout >> 16 & 0xf) - ((I.layout & 0xf) << 1)) / lineHeight;
		for (int n = bookmarks.length - 1 ; n >= 0 ; n--)
			bookmarks[n] = 0;

		// читаем изображение фона
		try
		{
			backgroundImage =  ( I.styleFlags & 0x10 ) > 0 ? Image.createImage("/Images/Back.png") : null;
		}
		catch (Exception e)
		{
		}

		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Ends the worker by clearing worker, then saves the book's records and the global settings.
	 * Each store is deleted and recreated first, so it holds only the new records.
	 */
	synchronized void stop()
	{
		if (worker != null)
		{
			autoScroll = 0;
			worker = null;
			try
			{
				// Bookmark 0 is the resume position that run() reads back.
				bookmarks[0] = (char)(lineIndex & 0x7fff);
				try
				{
					javax.microedition.rms.RecordStore.deleteRecordStore(bookName);
				}
				catch (Exception e) {}
				javax.microedition.rms.RecordStore store =
					javax.microedition.rms.RecordStore.openRecordStore(bookName, true);
				// Ten chars, low byte first, in 20 bytes; run() recognises this record by its
				// length.
				byte[] data = new byte[20];
				for (int i = bookmarks.length - 1; i >= 0; i--)
				{
					data[i << 1] = (byte)bookmarks[i];
					data[(i << 1) + 1] = (byte)(bookmarks[i] >> 8);
				}
				store.addRecord(data, 0, data.length);
				// The header and table are saved whenever progress is not negative, even for a
				// partly wrapped text, because linesCount and textPos let lineLength resume where
				// it stopped. I.viewFlags and I.hyphenation go first so run() can reject a table
				// built for other settings.
				if (progress >= 0)
				{
					data[0] = I.viewFlags;
					data[1] = I.hyphenation;
					data[2] = (byte)(linesCount);
					data[3] = (byte)(linesCount >> 8);
					data[4] = (byte)(linesCount >> 16);
					data[5] = (byte)(lineLengthsCapacity);
					data[6] = (byte)(lineLengthsCapacity >> 8);
					data[7] = (byte)(lineLengthsCapacity >> 16);
					data[8] = (byte)(textPos);
					data[9] = (byte)(textPos >> 8);
					data[10] = (byte)(textPos >> 16);
					store.addRecord(data, 0, 11);
					// Its length is never 20 or 11, since lineLength sizes it in steps of 128 and
					// run() only loads records of other lengths, so run() can tell it apart.
					store.addRecord(lineLengths, 0, lineLengths.length);
				}
				store.closeRecordStore();
			}
			catch (Exception e) {}
		}
		try
		{
			try
			{
				javax.microedition.rms.RecordStore.deleteRecordStore("$");
			}
			catch (Exception e) {}
			javax.microedition.rms.RecordStore store =
				javax.microedition.rms.RecordStore.openRecordStore("$", true);

			// This is the 15-byte layout the constructor reads: I.scrollPeriod in two bytes, seven single
			// bytes, then I.bgColor and I.textColor in three bytes each, low byte first.
			byte[] data = new byte[15];

			data[0] = (byte)I.scrollPeriod;
			data[1] = (byte)(I.scrollPeriod >> 8);
			data[2] = I.backlightFlags;
			data[3] = I.hyphenation;
			data[4] = I.vibration;
			data[5] = I.viewFlags;
			data[6] = I.styleFlags;
			data[7] = (byte)I.navEnabled;
			data[8] = chapter;
			data[9] = (byte)(I.bgColor & 0xff);
			data[10] = (byte)(I.bgColor >> 8 & 0xff);
			data[11] = (byte)(I.bgColor >> 16 & 0xff);
			data[12] = (byte)(I.textColor & 0xff);
			data[13] = (byte)(I.textColor >> 8 & 0xff);
			data[14] = (byte)(I.textColor >> 16 & 0xff);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) {}

		progress = 1;
		text = null;textLength = 0;
		backgroundImage = null;
		if (player != null)
		{
			player.close();
			player = null;
		}
		System.gc();
	}

	/**
	 * While iMelody works, mode 0, 1 or 2 plays one of three melody resources. After it fails,
	 * mode 1 lights the backlight for 60 s, mode 0 flashes it for 1 ms, and mode 2 plays a wav or,
	 * once that fails, vibrates 30 ms. Mode 0 sets quietMode, which stops run() repeating mode 1;
	 * any other mode clears it.
	 */
	private void playFeedback(int mode)
	{
		if (canPlayMelody)
		{
			try
			{
				InputStream handle = getClass().getResourceAsStream(mode == 0 ? "/Audio/dark.imy" :
					mode == 1 ? "/Audio/light.imy" : "/Audio/vibra.imy");
				if (player != null)
				{
					// The previous player is closed before a new one is made.
					player.close();
					player = null;
				}
				player = Manager.createPlayer(handle, "audio/imelody");
				player.prefetch();
				player.start();
			}
			catch (Exception e)
			{
				canPlayMelody = false;
			}
		}
		else
		try
		{
			if (mode == 1)
			{
				Display.getDisplay(owner).flashBacklight(60000);
			}
			else
			if (mode == 0)
				Display.getDisplay(owner).flashBacklight(1);
			else
			{
				if (canPlayWav)
					try
					{
						InputStream handle = getClass().getResourceAsStream("/Audio/rustle.wav");
						if (player != null)
							player.close();
						player = Manager.createPlayer(handle, "audio/X-wav");
						player.prefetch();
						player.start();
					}
					catch (Exception e)
					{
						canPlayWav = false;
					}
				if (!canPlayWav)
					Display.getDisplay(owner).vibrate(30);
			}
		}
		catch (Exception e)
		{
			canPlayWav = false;
		}
		quietMode = (mode == 0);
	}

	/**
	 * On the display thread, where worker is still null, it only calls start(). On the worker it
	 * loads the book under the canvas lock, then loops until stop() or another start() replaces
	 * worker.
	 */
	public void run()
	{
		if (worker == null)
		{
			start();
			return;
		}
		Thread currentWorker = Thread.currentThread();
		try
		{
			if (currentWorker == worker)
			{
				synchronized (this)
				{
					// читаем выбранную книгу
					repaint();
					String name = "/"+bookName;
					if (!loadText(name))
					{
						text = ML.Text(9).toCharArray();
						textLength = text.length;
					}
					try
					{
// читаем таблицу переносов и установочные параметры из rms
						javax.microedition.rms.RecordStore store =
							javax.microedition.rms.RecordStore.openRecordStore(bookName, false);
						javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, true);
						// Records are told apart by length: 20 bytes hold bookmarks, 11 a table
						// header, and anything else the line length table.
						while (records.hasNextElement())
						{
							byte[] data = records.nextRecord();

							switch (data.length)
							{
								case 20:
									for (int i = bookmarks.length - 1; i >= 0; i--)
										bookmarks[i] = (char)((data[i << 1] & 0xff) + ((data[(i << 1) + 1] & 0xff) << 8));
									break;
								case 11:
									// The saved table is reused only if I.viewFlags and I.hyphenation match the
									// values it was built with. Progress 2 then skips rewrapping
									// the whole text.
									if (data[0] == I.viewFlags && data[1] == I.hyphenation)
									{
										linesCount = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16);
										lineLengthsCapacity = (data[5] & 0xff) + ((data[6] & 0xff) << 8) + ((data[7] & 0xff) << 16);
										textPos = (data[8] & 0xff) + ((data[9] & 0xff) << 8) + ((data[10] & 0xff) << 16);
										progress = 2;
									}
									break;
								default:
									lineLengths = data;
									break;
							}
						}
						store.closeRecordStore();
					}
					catch (Exception e)
					{
					}

					// сохраненной таблицы нет - разбиваем весь текст на строки
					if (progress != 2)
					{
						int length;
						for (int i = 0; (length = lineLength(i)) != 0; i++)
						{
							progress += Math.abs(length);
							if (i % 100 == 0)
								repaint();
						}
					}

					// Resumes at the saved top line; advance stops at the last line if the saved
					// value lies beyond it.
					advance(bookmarks[0]);
					scrollTick = 0;
					// Dropping backBuffer makes the first page paint recreate it for the current
					// mode.
					backBuffer = null;progress = 0;
					repaint();
				}
			}
			int lastAutoScroll = autoScroll;
			for (;currentWorker == worker;)
			{
				// When more than 5 s have passed, feedback is played if I.backlightFlags bit 0 is
				// set while auto-scrolling or bit 1 while not.
				long curClock = System.currentTimeMillis() / 1000;
				if (curClock > lastClock + 5)
				{
					lastClock = curClock;
					if (!quietMode && (I.backlightFlags & (autoScroll > 0 ? 1:2)) > 0)
						playFeedback(1);
				}

				if (autoScroll > 0)
				{
					boolean scroll = (I.styleFlags & 4) > 0;
					synchronized (this)
					{
						if (autoScroll != lastAutoScroll)
							lastAutoScroll = autoScroll;
						if (autoScroll != 0)
						{
							waiting = true;
							// In smooth mode I.scrollPeriod is spread over a page in one-pixel steps: I.scrollPeriod
							// 5000 and pageLength 320 give 15 ms per pixel, and at least 1 ms. Otherwise one page
							// turns every I.scrollPeriod ms. keyRepeated can end the wait early.
							wait(scroll ? Math.max(1, I.scrollPeriod / pageLength) : I.scrollPeriod);
							waiting = false;
						}

						if (autoScroll > 0)
						{
							if (I.vibration > 0 && !scroll)
								playFeedback(2);
							if (scroll)
							{
								// Every lineHeight pixels the top line moves on by one; once
								// scrollTick covers the whole lines of a page (e.g. 320/18*18 =
								// 306) the buffer is refilled from the new top line and the shift
								// restarts at 0.
								if (++scrollTick % lineHeight == 0)
									advance(1);
								if (scrollTick >= pageLength / lineHeight * lineHeight)
								{
									scrollTick = 0;
									paint(null);
								}
								repaint();
							}
							else
							{
								// In page mode a page is turned through keyRepeated, which clears
								// autoScroll as it does for any key while scrolling, so it is set
								// back to 1 here.
								keyRepeated(KEY_NUM9);
								autoScroll = 1;
							}
						}
					}
					continue;
				}
				lastAutoScroll = autoScroll;
				// Yields while not auto-scrolling.
				Thread.yield();
			}
		}
		catch (Exception e){}
	}

	public void commandAction(Command c, Displayable s)
	{
		// A command acts as a key pressed and released: BACK as exit key -22, any other as -21.
		if (c.getCommandType() == Command.BACK) keyRepeated(-22);
		else keyRepeated(-21);
		// keyReleased then completes an exit at once, since exits run on release.
		keyReleased(0);
	}

	/**
	 * Handles presses, repeats, commands and the worker's page turns, and ignores keys while
	 * progress is positive, as during loading. Entry n of keyMap turns its device code into 101+n,
	 * which the switch reads as the letters from 'e' on; e.g. entry 0 becomes 'e', an exit key.
	 */
	public void keyRepeated(int keyCode)
	{
		if (progress > 0) return;

		exitPending = false;

		// переназначение клавиш из ресурса /Keys
		if (keyMap != null)
			for (int map = 0; map < keyMap.length; map++)
			{
				int mappedCode = keyMap[map];
				if (mappedCode > 128)
					mappedCode += -256;
				if (mappedCode == keyCode && mappedCode != 0)
				{
					keyCode = 101 + map;
					break;
				}
			}

		// After '*' (pendingCommand 1) a digit 1–9 stores the top line in that bookmark, and after
		// '#' (2) it jumps there; with '#', 0 or 'g' searches again one line down. A second '*'
		// silences feedback and stops auto-scroll. E.g. '3' uses bookmarks[51-49+1] =
		// bookmarks[3].
		if (pendingCommand != 0 && (keyCode == KEY_STAR
				|| keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == 'g'))
		{
			if (keyCode == KEY_STAR)
			{
				playFeedback(0);
				quietMode = true;
				pendingCommand = 0;
				autoScroll = 0;
				return;
			}
			if (keyCode != KEY_NUM0 && keyCode != 'g')
				if (pendingCommand == 1)
					bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char)(lineIndex & 0x7fff);
				else
				{
					lineIndex = 0;
					charOffset = 0;
					advance(bookmarks[keyCode - Canvas.KEY_NUM1 + 1]);
				}
			else
			if (pendingCommand == 2 && owner.lastText.length() > 0)
			{
				advance(1);
				findText(owner.lastText);
			}
			// Code 0 makes the switch below do nothing but the common redraw.
			keyCode = 0;
		}

		quietMode = false;pendingCommand = 0;
		try
		{
			int scroll = 0;
			// needScroll records that auto-scroll was on; unless a case returns or clears it, the
			// key stops auto-scrolling below.
			boolean needScroll = autoScroll != 0;
			boolean speedUp = false;

			switch (keyCode)
			{
			case -23:	case -14:	case -8:
			case 'f':
				autoScroll = 0;
// Проинформировать о текущей позиции в тексте
				owner.InfoDialog(lineIndex, linesCount, textLength, I.scrollPeriod, linesPerPage);
				break;
			case -22:	case -7:	case ' ':
			case 'e':
				exitPending = true;
				return;
			case -21:	case 'w':
				// While scrolling automatically, this key only skips ahead, by a page less one
				// line in smooth mode, redrawn from there.
				if (needScroll)
				{
					synchronized (this)
					{
						if ((I.styleFlags & 4) > 0)
							advance(linesPerPage-1);
						scrollTick = 0;backBuffer = null;
						if (waiting) notify();
					}
					return;
				}
				scroll = linesPerPage;
				break;
			case KEY_NUM9:	case 'p':	case 'q':
				scroll = linesPerPage;
				break;
			// Switching it on in page mode turns a page at once; either way the smooth buffer is
			// reset.
			case -20:	case KEY_NUM5:	case 't': // включить/выключить автопрокрутку
				autoScroll = needScroll ? (byte)0 : 1;
				if (!needScroll && (I.styleFlags & 4) == 0)
					advance(linesPerPage);
				scrollTick = 0;backBuffer = null;
				repaint();
				return;
			case -13:	case -5:	case -4:
				// Arrow roles turn with the page: these codes move a page forward when upright, a
				// line forward at rotation 1 and a line back at 2 or 3.
				scroll = rotation == 0 ? linesPerPage : rotation > 1 ? -1 : +1;
				break;
			case -3:	case -12:
				scroll = rotation == 0 ? -linesPerPage : rotation > 1 ? 1 : -1;
				break;
			case -2:	case -6:	case -11:
				scroll = rotation == 0 ? 1 : rotation > 1 ? linesPerPage : -linesPerPage;
				break;
			case -1:	case -10:
				scroll = rotation == 0 ? -1 : rotation > 1 ? -linesPerPage : linesPerPage;
				break;
			case 0:
				break;
			case KEY_POUND:	case 'i':	// 2-команда = искать последующий
				pendingCommand = 2;
				break;
			case KEY_STAR:	case 'h':	// 1-команда = ожидается номер закладки
				pendingCommand = 1;
				break;
			case KEY_NUM0:	case 'g':	// поиск
				autoScroll = 0;
				owner.searchDialog();
				break;
			case KEY_NUM1:	case 'r':
				// The first press only clears a nonzero indent; a later one returns to the start
				// of the text.
				if (indent > 0)
				{
					indent = 0;
					break;
				}
				if (lineIndex > 0)
				{
					lineIndex = 0;charOffset = 0;
				}
				break;
			case KEY_NUM2:	case 'j':	case 'k':
				scroll = -1;
				break;
			case KEY_NUM3:	case 'n':	case 'o':
				scroll = -linesPerPage;
				break;
			case KEY_NUM6:	case 'v':	case 'y':
				// Falls through: KEY_NUM6 shares the code below with speedUp set.
				speedUp = true;
// Изменение скорости автопрокрутки или отступа
			case KEY_NUM4:	case 'u':	case 'x':
				char firstChar = text[charOffset];
				// 'x' and 'y', or a line starting with a newline, '|' or char 1 while not
				// scrolling, change indent by 20 within 0..1000. Otherwise I.scrollPeriod changes by 100
				// within 100..65000.
				if (keyCode >= 'x' || !needScroll && (firstChar == '\n' ||
						firstChar== '|' || firstChar == 1))
					indent = Math.max(0, Math.min(1000,
						indent + (speedUp ? 20 : -20)));
				else
					I.scrollPeriod = Math.max(100, Math.min(65000,
						I.scrollPeriod + (speedUp ? -100 : 100)));
				needScroll = false;
				break;
			case KEY_NUM7:	case 's':
				// Lands on the line that was the last wrapped one when the key was pressed.
				scroll = linesCount - lineIndex - 1;
				break;
			case KEY_NUM8:	case 'l':	case 'm':
				scroll = 1;
				break;
			default:
				// Other codes go through their game action to the matching number key; a code with
				// no game action is handled as -7, an exit key.
				switch (getGameAction(keyCode))
				{
				case UP:
					keyRepeated(KEY_NUM2);
					break;
				case LEFT:
					keyRepeated(KEY_NUM3);
					break;
				case RIGHT:
					keyRepeated(KEY_NUM9);
					break;
				case DOWN:
					keyRepeated(KEY_NUM8);
					break;
				case FIRE:
					keyRepeated(-5);
					break;
				default:
					keyRepeated(-7);break;
				}
				return;
			}
			// advance runs under the lock because the worker also moves the top line while
			// scrolling.
			if (scroll != 0)
				synchronized (this)
				{
					advance(scroll);
				}
			if (needScroll)
			{
				scrollTick = 0;backBuffer = null;
			}
			repaint();
			// With I.backlightFlags bit 1 set, each handled key lights the backlight for 60 s.
			if ((I.backlightFlags & 2) > 0)
				Display.getDisplay(owner).flashBacklight(60000);
			if (needScroll)
			{
				// Stops auto-scroll and wakes the worker if it is waiting.
				autoScroll = 0;
				synchronized (this)
				{
					if (waiting) notify();
				}
			}
		}
		catch (Exception e)
		{
		}
		return;
	}

	protected void hideNotify()
	{
		// Auto-scroll stops whenever the canvas is hidden.
		autoScroll = 0;
	}

	protected void showNotify()
	{
		repaint();
	}

	/**
	 * 0–3 from I.viewFlags bits 3–4; 0 draws directly, the others through backBuffer turned a
	 * quarter turn.
	 */
	private byte rotation;
	/**
	 * Font height plus the spacing from I.layout bits 16–19, set in start().
	 */
	private byte lineHeight;

	private boolean drawSegment(Graphics g, String s, int x, int y, int w)
	{
		return false;
	}

	/**
	 * Looked up at index byte-0xA0 for bytes 0xA0..0xBF, and in loadText at byte-0x91+0x20 for
	 * bytes 0x91..0x97.
	 */
	private final String charTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
	
	/**
	 * Up to 26 device key codes from /Keys; entry n maps to code 101+n, and zero entries are
	 * skipped.
	 */
	private byte[] keyMap = null;
	
	/**
	 * Search folding: Cyrillic U+0430..U+044F drop by 0x20, U+0451 maps to U+0401, and anything
	 * else goes to Character.toUpperCase.
	 */
	private char toUpper(char c)
	{
		return	c >= 0x430 && c <= 0x44f ? (char)(c-0x20) :
				c == 0x451 ? 0x401 : Character.toUpperCase(c);
	}

	/**
	 * request must be non-empty. '#n' jumps to line n and '%n' to n percent of the lines, clamped
	 * to 0..100; e.g. '%25' with 1001 lines gives 1000*25/100 = 250. If the number does not parse,
	 * the whole request is searched for as text.
	 */
	public void findText(String request)
	{
		if (request.charAt(0) == '%' || request.charAt(0) == '#')
			try
			{
				int lineNumber = Integer.parseInt(request.substring(1));
				if (request.charAt(0) == '%')
					lineNumber = (linesCount-1)*(lineNumber < 0 ? 0:lineNumber > 100 ? 100:lineNumber)/100;
				lineIndex = 0;
				charOffset = 0;
				advance(lineNumber);
				repaint();
				return;
			}
			catch (Exception e)
			{
			}

		// поиск слова с данного курсора
		int strLen = request.length();
		String strUC = "";

		for (int i = 0; i < strLen; i++)
			strUC = strUC + toUpper(request.charAt(i));

		progress = 1;

		boolean found = false;

		// Case-insensitive scan from the first char of the top line; the index of the match is
		// kept in the progress field.
		for (progress = charOffset; progress <= textLength - strLen; progress++)
		{
			found = true;
			for (int i = 0; i < strLen; i++)
				if (toUpper(text[progress + i]) != strUC.charAt(i))
				{
					found = false;
					break;
				}
			if (found) break;
		}
		// производим сдвиг текущей позиции на нужное количество
		if (found)
		{
			// The local progress shadows the field: it adds line lengths from the top line until
			// it passes the match, and that line becomes the new top.
			for (int progress = charOffset, cursorIndex = lineIndex;; cursorIndex++)
			{
				int length = lineLength(cursorIndex);

				if (length == 0) break;
				progress += Math.abs(length);
				if (progress > this.progress)
				{
					advance(cursorIndex-lineIndex);
					break;
				}
			}
		}
		else
			Display.getDisplay(owner).setCurrent(
					new Alert(null, ML.Text(11), null, AlertType.INFO),
					this);
		// progress 0 restores the normal reading state for paint and keys.
		progress = 0;
		repaint();
	} //findText()

	/**
	 * Длина строки с данным номером; отрицательная, если строка
	 * заканчивается переносом. Недостающие строки вычисляются по мере надобности.
	 */
	private int lineLength(int lineNumber)
	{
		// Lines already wrapped come from the table; otherwise wrapping continues from textPos
		// until lineNumber exists. 0 past the end of the text is the end signal that advance and
		// paint rely on.
		if (linesCount > lineNumber)
			return lineLengths[lineNumber];

		while (linesCount <= lineNumber && textPos < textLength)
		{
			// массив длин строк расширяется порциями по bufferChunk
			if (linesCount >= lineLengthsCapacity)
			{
				byte[] newDataStorage = new byte[lineLengthsCapacity+bufferChunk];
				System.arraycopy(lineLengths, 0, newDataStorage, 0, lineLengthsCapacity);
				lineLengthsCapacity+=bufferChunk;
				lineLengths = newDataStorage;
			}
			lineLengths[linesCount] = 0;
			int i = textPos, length = 0, eoWord = 0;
			byte endVowel = 0, endConsonant = 0, nextCharClass = 5;

			int spaceWidth = textView.charWidth((char)0x20);

			// начинаем процесс обрезки строки
			int cutWidth = wrapWidth - (I.layout >> 7 & 0x1e)
				 + (i < textLength && text[i] == '|' ? 999:-1);
			int lineWidth = 1;
			// Lengths are kept in a signed byte, and a space after the cut may still join the line.
			while (lineWidth < cutWidth && i+length < textLength && length < 126)
			{
				char textChar = text[i+length];
				byte currCharClass = textChar == 0x20 ? (byte)5 : charClass(textChar);
				if (currCharClass == 4)
				{
					length++;
					eoWord = length;
					break;
				}
				// поиск места переноса по слогам
				if (I.hyphenation > 0)
					switch (currCharClass)
					{
					case 0:
						endVowel++;
						break;
					case 1:
						endConsonant++;
						if (endVowel > 0 && i+length+1 < textLength
							&& (endConsonant > 1 && (nextCharClass = charClass(text[i+length+1])) == 0
								|| endConsonant > 3 && nextCharClass < 3))
						{
							endConsonant = 1;
							endVowel = 0;
							eoWord = length;
						}
						break;
					case 2:
						endConsonant++;
						break;
					case 5:
						eoWord = length;
						endVowel = 0;
						endConsonant = 0;
						break;
					default:
						break;
					}
				// измеряем ширину текущего символа
				int charWidth = textChar == 0x20 ? spaceWidth : textView.charWidth(textChar);
				// A char that fits is taken; a space taken this way also marks a break point after
				// it.
				if (lineWidth + charWidth <= cutWidth)
				{
					length++;
					if (currCharClass == 5)
					{
						eoWord = length;
						endConsonant = 0;
						endVowel = 0;
					}
					lineWidth += charWidth;
					continue;
				}
				// символ не помещается - строка закончена
				if (eoWord == 0)
					eoWord = length;
				break;
			}
			// At the end of the text, or with no break point, everything scanned forms the line.
			if (eoWord == 0 || i+length == textLength)
				eoWord = length;

			boolean end = false;
			// A space right after the break is absorbed into this line unless the line ended at a
			// newline; otherwise, with word characters (classes 0–2) on both sides, the length is
			// stored negative so paint adds a hyphen.
			if (textLength > i+eoWord+1)
			{
				char textChar = text[i+eoWord];
				byte prevCharClass = charClass(text[i+eoWord-1]);
				if (textChar == 0x20 && prevCharClass != 4)
					eoWord++;
				else
					end = prevCharClass <= 2 && charClass(textChar) <= 2;
			}
			textPos += eoWord;
			lineLengths[linesCount] = (byte)(end ? -eoWord : eoWord);
			linesCount++;
		}
		return linesCount > lineNumber ? lineLengths[lineNumber] : 0;
	} //lineLength()
}
