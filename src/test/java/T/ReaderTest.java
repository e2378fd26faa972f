/*
 * Exercises the reader screen opened from the chapter list: wrapping and hyphenation, moving
 * through lines and pages, auto scrolling, search, bookmarks, the position form and leaving. Each
 * test starts the MIDlet through Phone, opens a chapter with open, or with ShowBook plus loaded,
 * and presses keys with key, which sends a press then a release. Results are checked in private
 * fields such as lineIndex, linesCount and linesPerPage, read by reflection. Some tests write
 * fields such as progress or drawnLines directly to reach states that keys alone do not give, and
 * put them back where later steps depend on them.
 */
package T;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The reader's jobs, each through T.ML as MicroEmulator runs it.
public class ReaderTest extends Phone
{
	static int lineIndex(BS reader) throws Exception
	{
		return intOf(reader, "lineIndex");
	}

	/**
	 * Only the first linesCount entries are live; a negative length marks a line the hyphenation
	 * setting produced, and none appear once hyphenation is 0.
	 */
	static boolean hasHyphen(BS reader) throws Exception
	{
		byte[] lengths = (byte[])get(reader, "lineLengths");
		for (int i = 0; i < intOf(reader, "linesCount"); i++)
			if (lengths[i] < 0) return true;
		return false;
	}

	@Test
	public void opensAChapterWrappedBySyllablesOrWords() throws Exception
	{
		start();
		BS reader = open(0);
		assertTrue(hasHyphen(reader));
		key(reader, -7);
		// The setting is read when a chapter is laid out, so the chapter must be reopened to wrap
		// by words.
		I.hyphenation = 0;
		reader = open(0);
		assertFalse(hasHyphen(reader));

		key(reader, -7);
		reader.ShowBook("3");
		loaded();
		// Loading name 3 yields exactly the text ML.Text(38) as the whole chapter.
		assertEquals(ML.Text(38), new String((char[])get(reader, "text")));
		// One line of text still paints, scroll bar included.
		reader.paint(Image.createImage(reader.getWidth(), reader.getHeight()).getGraphics());

		// A '|' line of 151 characters, and a last word with no newline after it.
		key(reader, -7);
		reader.ShowBook("4");
		loaded();
		// Lengths are signed, so absolute values are summed; they must add up to textLength,
		// meaning the long line and the unterminated last word each lose or repeat no character.
		byte[] lengths = (byte[])get(reader, "lineLengths");
		int covered = 0;
		for (int i = 0; i < intOf(reader, "linesCount"); i++)
			covered += Math.abs(lengths[i]);
		assertEquals(intOf(reader, "textLength"), covered);
	}

	@Test
	public void justifiesByWidening() throws Exception
	{
		start();
		SF font = new SF(midlet, 0, 0, 100, 20);
		// Unjustified, "a b" leaves ink only left of column 50; justified, the gap widens until
		// ink reaches past column 90 of the 100-pixel row.
		assertTrue(rightmostInk(font, false) < 50);
		assertTrue(rightmostInk(font, true) > 90);
	}

	/**
	 * Draws on a white 100 by 20 image and returns the rightmost column of any non-white pixel, or
	 * -1 if nothing was drawn; i % 100 is the column because each row holds 100 pixels.
	 */
	static int rightmostInk(SF font, boolean justify)
	{
		Image image = Image.createImage(100, 20);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 100, 20);
		g.setColor(0);
		font.drawString(g, "a b", 0, 0, justify);
		int[] rgb = new int[100 * 20];
		image.getRGB(rgb, 0, 100, 0, 0, 100, 20);
		int right = -1;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0xffffff) right = Math.max(right, i % 100);
		return right;
	}

	@Test
	public void movesByLinePageAndEnds() throws Exception
	{
		start();
		BS reader = open(0);
		int page = intOf(reader, "linesPerPage"), last = intOf(reader, "linesCount") - 1;
		// Each pair is a key code and the line expected after it; the steps run in order, since
		// each expected line depends on where the one before left the reader.
		int[][] steps = {
			{Canvas.KEY_NUM8, 1}, {Canvas.KEY_NUM2, 0}, {Canvas.KEY_NUM9, page}, {Canvas.KEY_NUM3, 0},
			{Canvas.KEY_NUM7, last}, {Canvas.KEY_NUM1, 0},
			{-2, 1}, {-1, 0}, {-4, page}, {-3, 0}, {-5, page}};
		for (int i = 0; i < steps.length; i++)
		{
			key(reader, steps[i][0]);
			assertEquals("key " + steps[i][0], steps[i][1], lineIndex(reader));
		}

		set(reader, "progress", Integer.valueOf(1));
		key(reader, Canvas.KEY_NUM8);
		assertEquals(page, lineIndex(reader));
		set(reader, "progress", Integer.valueOf(0));
	}

	@Test
	public void directionKeysTurnWithTheRotation() throws Exception
	{
		// With viewFlags 0x49 the direction codes turn: -4, which moved a page unrotated, now
		// moves one line, and -1 moves a page forward.
		I.viewFlags = 0x49;
		start();
		BS reader = open(0);
		int page = intOf(reader, "linesPerPage");
		key(reader, -4);
		assertEquals(1, lineIndex(reader));
		key(reader, -1);
		assertEquals(1 + page, lineIndex(reader));
	}

	@Test
	public void goesOnToTheNextChapterAndExitsAfterTheLast() throws Exception
	{
		ML started = start();
		BS reader = open(0);
		// KEY_NUM7 jumps to the last line, so KEY_NUM8 runs past the end and opens chapter 2,
		// selecting index 1 in the list.
		key(reader, Canvas.KEY_NUM7);
		key(reader, Canvas.KEY_NUM8);
		loaded();
		assertEquals(1, midlet.ChapterList.getSelectedIndex());
		assertEquals("2", get(reader, "bookName"));

		key(reader, Canvas.KEY_NUM7);
		key(reader, Canvas.KEY_NUM8);
		// Past the last chapter the MIDlet exits, so the current MIDlet becomes a different one.
		waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
		assertNotSame(started, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void autoScrollsSmoothlyOrByPages() throws Exception
	{
		// Below the page height in pixels, each pixel still waits.
		I.scrollPeriod = 100;
		start();
		final BS reader = open(0);
		key(reader, Canvas.KEY_NUM5);
		waitFor(new Condition() { public boolean holds() throws Exception { return lineIndex(reader) >= 2; } });
		// During smooth scrolling, -21 jumps by more than a page at once.
		key(reader, -21);
		assertTrue(lineIndex(reader) > intOf(reader, "linesPerPage"));
		key(reader, Canvas.KEY_NUM5);
		Thread.sleep(100);
		// After stopping, the line must stay the same for 300 ms, so no pending tick keeps
		// scrolling.
		int stopped = lineIndex(reader);
		Thread.sleep(300);
		assertEquals(stopped, lineIndex(reader));

		key(reader, Canvas.KEY_NUM1);
		// Without 4 in styleFlags and with the longest period, KEY_NUM5 turns a whole page at once
		// and the worker then waits, so each -21 is sent while it is waiting and turns exactly one
		// more page.
		I.styleFlags &= ~4;
		I.vibration = 1;
		I.scrollPeriod = 65000;
		key(reader, Canvas.KEY_NUM5);
		final int page = intOf(reader, "linesPerPage");
		assertEquals(page, lineIndex(reader));
		for (int turned = 2; turned <= 3; turned++)
		{
			final int until = turned * page;
			waitFor(new Condition() { public boolean holds() throws Exception { return ((Boolean)get(reader, "waiting")).booleanValue(); } });
			key(reader, -21);
			waitFor(new Condition() { public boolean holds() throws Exception { return lineIndex(reader) == until; } });
		}
		assertFalse(((Boolean)get(reader, "canPlayWav")).booleanValue());
		// A key that stops the scrolling wakes the waiting worker.
		waitFor(new Condition() { public boolean holds() throws Exception { return ((Boolean)get(reader, "waiting")).booleanValue(); } });
		key(reader, Canvas.KEY_NUM8);
		waitFor(new Condition() { public boolean holds() throws Exception { return !((Boolean)get(reader, "waiting")).booleanValue(); } });
	}

	@Test
	public void changesThePeriodOrTheIndent() throws Exception
	{
		I.scrollPeriod = 200;
		start();
		BS reader = open(1);
		key(reader, Canvas.KEY_NUM4);
		// KEY_NUM4 adds 100 ms to the period and KEY_NUM6 takes 100 away. Three presses from 300
		// stop at 100, the floor, and from 64950 one press stops at the cap of 65000.
		assertEquals(300, I.scrollPeriod);
		key(reader, Canvas.KEY_NUM6);
		key(reader, Canvas.KEY_NUM6);
		key(reader, Canvas.KEY_NUM6);
		assertEquals(100, I.scrollPeriod);
		I.scrollPeriod = 64950;
		key(reader, Canvas.KEY_NUM4);
		assertEquals(65000, I.scrollPeriod);

		// After findText with a leading bar, KEY_NUM4 and KEY_NUM6 step the indent by 20 instead
		// of the period, and KEY_NUM1 clears it without moving to the top.
		reader.findText("|День");
		key(reader, Canvas.KEY_NUM6);
		key(reader, Canvas.KEY_NUM6);
		assertEquals(40, intOf(reader, "indent"));
		key(reader, Canvas.KEY_NUM4);
		assertEquals(20, intOf(reader, "indent"));
		assertEquals(65000, I.scrollPeriod);
		int line = lineIndex(reader);
		key(reader, Canvas.KEY_NUM1);
		assertEquals(0, intOf(reader, "indent"));
		assertEquals(line, lineIndex(reader));
	}

	@Test
	public void searchesJumpsAndRepeats() throws Exception
	{
		start();
		final BS reader = open(0);
		Command find = (Command)get(midlet, "findCmd"), back = (Command)get(midlet, "backCmd");

		key(reader, Canvas.KEY_NUM0);
		TextBox box = (TextBox)shown(TextBox.class);
		box.setString("ТЁТЯ ВАЛЯ");
		midlet.commandAction(find, box);
		int first = lineIndex(reader);
		assertTrue(first > 0);
		showing(reader);
		// The 200 characters from the top of the page are upper-cased, and the match must start
		// within the first 60, that is, near the top line.
		String top = new String((char[])get(reader, "text"), intOf(reader, "charOffset"), 200).toUpperCase();
		assertTrue(top, top.indexOf("ТЁТЯ") >= 0 && top.indexOf("ТЁТЯ") < 60);

		// KEY_POUND then KEY_NUM0 moves on to a later match without opening the box.
		key(reader, Canvas.KEY_POUND);
		key(reader, Canvas.KEY_NUM0);
		assertTrue(lineIndex(reader) > first);

		key(reader, Canvas.KEY_NUM0);
		box = (TextBox)shown(TextBox.class);
		// The box opens with the last query, and an empty query or a back command leaves the
		// reader on the same line.
		assertEquals("ТЁТЯ ВАЛЯ", box.getString());
		box.setString("");
		int line = lineIndex(reader);
		midlet.commandAction(find, box);
		key(reader, Canvas.KEY_NUM0);
		midlet.commandAction(back, shown(TextBox.class));
		showing(reader);
		assertEquals(line, lineIndex(reader));

		key(reader, Canvas.KEY_NUM0);
		box = (TextBox)shown(TextBox.class);
		box.setString("нет такого");
		midlet.commandAction(find, box);
		// A query with no match shows the alert with text 11 and leaves the line unchanged.
		assertEquals(ML.Text(11), ((Alert)shown(Alert.class)).getString());
		assertEquals(line, lineIndex(reader));

		Display.getDisplay(midlet).setCurrent(reader);
		showing(reader);
		Thread.sleep(200);
		set(reader, "drawnLines", Integer.valueOf(-1));
		reader.findText("%50");
		// A percent target goes to that share of the last line index, so with 201 lines "%50"
		// gives (201 - 1) / 2 = 100.
		assertEquals((intOf(reader, "linesCount") - 1) / 2, lineIndex(reader));
		waitFor(new Condition() { public boolean holds() throws Exception { return intOf(reader, "drawnLines") > 0; } });
		reader.findText("#3");
		// A hash target goes straight to that line number.
		assertEquals(3, lineIndex(reader));
	}

	@Test
	public void keepsBookmarksAndThePlaceRead() throws Exception
	{
		I.scrollPeriod = 65000;
		start();
		BS reader = open(0);
		// KEY_STAR then a digit saves the place under that digit, and KEY_POUND then the same
		// digit returns to it, so after going to the top the reader is back one page down.
		key(reader, Canvas.KEY_NUM9);
		key(reader, Canvas.KEY_STAR);
		key(reader, Canvas.KEY_NUM3);
		key(reader, Canvas.KEY_NUM1);
		key(reader, Canvas.KEY_POUND);
		key(reader, Canvas.KEY_NUM3);
		int page = intOf(reader, "linesPerPage"), lines = intOf(reader, "linesCount");
		assertEquals(page, lineIndex(reader));

		key(reader, Canvas.KEY_NUM5);
		// Two KEY_STAR presses while scrolling stop it and turn on quietMode.
		key(reader, Canvas.KEY_STAR);
		key(reader, Canvas.KEY_STAR);
		assertEquals(0, intOf(reader, "autoScroll"));
		assertTrue(((Boolean)get(reader, "quietMode")).booleanValue());

		key(reader, Canvas.KEY_NUM2);
		int place = lineIndex(reader);
		key(reader, -7);
		// After the layout change, the place read and the line count come back the same, and
		// bookmark 3 still leads to the page.
		I.layout = 0x01000801;
		reader = open(0);
		assertEquals(place, lineIndex(reader));
		assertEquals(lines, intOf(reader, "linesCount"));
		key(reader, Canvas.KEY_POUND);
		key(reader, Canvas.KEY_NUM3);
		assertEquals(page, lineIndex(reader));

		key(reader, -7);
		I.hyphenation = 0;
		// Without hyphenation the chapter rewraps to a different line count, yet the saved place
		// still opens at the same line.
		reader = open(0);
		assertEquals(page, lineIndex(reader));
		assertTrue(intOf(reader, "linesCount") != lines);
	}

	@Test
	public void informsOfThePosition() throws Exception
	{
		start();
		BS reader = open(0);
		key(reader, Canvas.KEY_NUM9);
		int[] codes = {-8, -14, -23};
		for (int i = 0; i < codes.length; i++)
		{
			key(reader, codes[i]);
			Form info = (Form)shown(Form.class);
			assertEquals(ML.Text(12), info.getTitle());
			String text = ((StringItem)info.get(0)).getText();
			int lines = intOf(reader, "linesCount");
			assertTrue(text, text.indexOf(ML.Text(14) + lineIndex(reader) + " (" + lineIndex(reader) * 100 / (lines - 1) + "%)") > 0);
			assertTrue(text, text.indexOf(lines + " (" + intOf(reader, "textLength") + "b)") > 0);
			assertTrue(text, text.endsWith(I.scrollPeriod + " ms"));
			midlet.commandAction((Command)get(midlet, "backCmd"), info);
			showing(reader);
		}
	}

	@Test
	public void leavesByKeyOrCommand() throws Exception
	{
		// With navEnabled at 0x0101, nextCmd turns a page and backCmd returns to the list.
		I.navEnabled = 0x0101;
		start();
		BS reader = open(0);
		int page = intOf(reader, "linesPerPage");
		reader.commandAction((Command)get(midlet, "nextCmd"), reader);
		assertEquals(page, lineIndex(reader));
		reader.commandAction((Command)get(midlet, "backCmd"), reader);
		showing(midlet.ChapterList);

		int[] codes = {-7, ' '};
		for (int i = 0; i < codes.length; i++)
		{
			reader = open(0);
			// Reopening restores the page reached through nextCmd before leaving.
			assertEquals(page, lineIndex(reader));
			reader.keyPressed(codes[i]);
			// These codes leave only on release: after the press alone, the reader is still
			// current.
			assertSame(reader, current());
			reader.keyReleased(codes[i]);
			showing(midlet.ChapterList);
		}
	}
}
