/*
 * Drives the whole MIDlet through Phone's helpers. Each test launches or starts it in a fresh
 * headless emulator, acts through commandAction and key presses as a user would, and reads private
 * fields by reflection. Settings live in static fields of I: tests set them before starting, and
 * Phone puts the shipped values back after each test. Screens change on other threads, so checks
 * of the current screen go through showing or shown, which poll until the screen appears or ten
 * seconds pass.
 */
package T;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The application's jobs (T.ML, T.Splash, T.SF), each through T.ML as MicroEmulator runs it.
public class AppTest extends Phone
{
	/**
	 * Commands are fields of the MIDlet instance fetched by field name, so renaming one makes this
	 * throw NoSuchFieldException.
	 */
	static Command command(String name) throws Exception
	{
		return (Command)get(midlet, name);
	}

	@Test
	public void splashWaitsThreeSecondsAndPauseKeepsTheScreen() throws Exception
	{
		launch();
		long shown = System.currentTimeMillis();
		showing(midlet.ChapterList);
		// The bound of 2500 ms allows some timing jitter below three seconds, yet still fails if
		// the splash skips its wait.
		assertTrue(System.currentTimeMillis() - shown > 2500);

		BS reader = open(0);
		key(reader, Canvas.KEY_NUM5);
		// Pausing must drop autoScroll back to 0, yet startApp must return to the same reader
		// rather than the list.
		midlet.pauseApp();
		assertEquals(0, intOf(reader, "autoScroll"));
		midlet.startApp();
		showing(reader);
	}

	@Test
	public void asksForThePassword() throws Exception
	{
		// Setting a password before launch makes the splash ask for it once a key is pressed.
		I.password = 1234;
		Splash splash = launch();
		splash.keyPressed(0);
		TextBox box = (TextBox)shown(TextBox.class);
		assertEquals(ML.Text(34), box.getTitle());
		Command enter = new Command(ML.Text(35), Command.OK, 1);
		// Both the empty string and a wrong number must bring up the alert with text 36, and the
		// same box is reused for each try.
		String[] wrong = {"", "4321"};
		for (int i = 0; i < wrong.length; i++)
		{
			box.setString(wrong[i]);
			splash.commandAction(enter, box);
			assertEquals(ML.Text(36), ((Alert)shown(Alert.class)).getString());
		}
		box.setString("1234");
		splash.commandAction(enter, box);
		showing(midlet.ChapterList);

		splash = launch();
		splash.keyPressed(0);
		// Cancelling the password box ends the MIDlet, so the wait passes once the emulator's
		// current MIDlet is no longer this one.
		splash.commandAction(new Command(ML.Text(5), Command.BACK, 1), shown(TextBox.class));
		waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
	}

	@Test
	public void settingsAreStoredUsedAndKept() throws Exception
	{
		start();
		// The form's items are taken by position: five choice groups, then the background and text
		// colour fields, so reordering the form breaks these casts.
		Form form = settings();
		((ChoiceGroup)form.get(0)).setSelectedIndex(2, true);
		((ChoiceGroup)form.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup)form.get(2)).setSelectedFlags(new boolean[] {true, true, false});
		((ChoiceGroup)form.get(3)).setSelectedFlags(new boolean[] {false, true, false});
		((ChoiceGroup)form.get(4)).setSelectedIndex(0, true);
		((TextField)form.get(5)).setString("FFFF00");
		((TextField)form.get(6)).setString("0000FF");
		midlet.commandAction(command("backCmd"), form);
		showing(midlet.ChapterList);
		assertEquals(-114, I.viewFlags);
		assertEquals(0, I.backlightFlags);
		assertEquals(1, I.vibration);
		assertEquals(0x51, I.styleFlags);
		assertEquals(0, I.hyphenation);
		assertEquals(0xFFFF00, I.bgColor);
		assertEquals(0x0000FF, I.textColor);

		BS reader = open(1);
		// With the view flags chosen above, the wrap width follows the screen height less one, not
		// the width.
		assertEquals(reader.getHeight() - 1, intOf(reader, "wrapWidth"));
		SF font = (SF)get(reader, "textView");
		Font medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// The reader's font measures like the bold medium system font, one pixel shorter and with
		// equal character widths.
		assertEquals(medium.getHeight() - 1, font.getHeight());
		assertEquals(medium.charWidth('Ж'), font.charWidth('Ж'));
		assertFalse(ReaderTest.hasHyphen(reader));
		Image page = Image.createImage(reader.getWidth(), reader.getHeight());
		reader.paint(page.getGraphics());
		int[] corner = new int[1];
		// Reads the bottom-left pixel and masks off alpha, so only the stored background colour
		// 0xFFFF00 is compared.
		page.getRGB(corner, 0, 1, 0, reader.getHeight() - 1, 1, 1);
		assertEquals(0xFFFF00, corner[0] & 0xFFFFFF);
		// Key code -7 leaves the reader for the chapter list, as leavesByKeyOrCommand checks, so
		// settings can be opened again.
		key(reader, -7);

		// Each row holds the background text, the text colour text, then the expected stored
		// colours. In the first row the bad background leaves both colours as they were, even the
		// valid 00FF00. In the second row the valid background 123456 is taken and only the bad
		// text colour is kept at 0000FF.
		String[][] colours = {{"XYZ", "00FF00", "FFFF00", "0000FF"}, {"123456", "GG", "123456", "0000FF"}};
		for (int i = 0; i < colours.length; i++)
		{
			form = settings();
			((TextField)form.get(5)).setString(colours[i][0]);
			((TextField)form.get(6)).setString(colours[i][1]);
			midlet.commandAction(command("backCmd"), form);
			assertEquals(Integer.parseInt(colours[i][2], 16), I.bgColor);
			assertEquals(Integer.parseInt(colours[i][3], 16), I.textColor);
		}

		midlet.commandAction(command("exitCmd"), midlet.ChapterList);
		restoreSettings();
		restart();
		assertEquals(-114, I.viewFlags);
		assertEquals(0x123456, I.bgColor);
		assertEquals(1, midlet.ChapterList.getSelectedIndex());
	}

	/**
	 * Opens the settings form from the chapter list and waits until it is shown.
	 */
	static Form settings() throws Exception
	{
		midlet.commandAction(command("settingsCmd"), midlet.ChapterList);
		return (Form)shown(Form.class);
	}

	@Test
	public void showsHelpAndAbout() throws Exception
	{
		start();
		// Each row is a command field name and a string that the form's first item must contain.
		String[][] forms = {{"helpCmd", ML.Text(43)}, {"aboutCmd", "http://site.example"}};
		for (int i = 0; i < forms.length; i++)
		{
			midlet.commandAction(command(forms[i][0]), midlet.ChapterList);
			Form form = (Form)shown(Form.class);
			// The form takes its title from the label of the command that opened it.
			assertEquals(command(forms[i][0]).getLabel(), form.getTitle());
			assertTrue(((StringItem)form.get(0)).getText().indexOf(forms[i][1]) >= 0);
			midlet.commandAction(command("backCmd"), form);
			showing(midlet.ChapterList);
		}
	}

	@Test
	public void drawsWithTheSystemFontOrAFontImage() throws Exception
	{
		start();
		SF font = new SF(midlet, 0, 0, 100, 20);
		// Size 0 is raised to 1, which measures like the small plain system font with height one
		// less.
		font.setSize((byte)0);
		assertEquals(1, font.getSize());
		Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		assertEquals(small.getHeight() - 1, font.getHeight());
		assertEquals(small.charWidth('ы'), font.charWidth('ы'));
		// With 4 set in viewFlags, size 2 measures like the bold medium system font.
		I.viewFlags |= 4;
		font.setSize((byte)2);
		assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).charWidth('W'), font.charWidth('W'));

		// src/test/resources/Images/Font3.*: glyph i is 2 + i%3 pixels wide and filled with a
		// colour that holds i.
		font.setSize((byte)3);
		assertEquals(3, font.getSize());
		// Size 3 switches to the Font3 image, whose glyphs are 6 pixels high.
		assertEquals(6, font.getHeight());
		char[] chars = {'!', '\u0401', '\u044F', '\u2603'};
		// The glyph index for each character; -1 means the font image has no glyph for it.
		int[] glyphs = {1, 103, 190, -1};
		Image image = Image.createImage(100, 6);
		Graphics g = image.getGraphics();
		font.drawString(g, new String(chars), 0, 0, false);
		int x = 0;
		for (int i = 0; i < chars.length; i++)
		{
			int width = glyphs[i] < 0 ? 0 : 2 + glyphs[i] % 3;
			assertEquals(width + 1, font.charWidth(chars[i]));
			if (width > 0)
			{
				int[] rgb = new int[1];
				// Samples the bottom row at the glyph's last column, which lies inside the glyph
				// and not in the one-pixel gap after it.
				image.getRGB(rgb, 0, 1, x + width - 1, 5, 1, 1);
				// The top five bits of red give the low five bits of the index and the top five
				// bits of blue give the high five, so 103 is read as 7 + (3 << 5).
				assertEquals(glyphs[i], (rgb[0] >> 19 & 31) | (rgb[0] >> 3 & 31) << 5);
			}
			x += width + 1;
		}
	}

	@Test
	public void mapsKeysFromTheKeysResource() throws Exception
	{
		start();
		BS reader = open(0);
		key(reader, 'D');
		assertEquals(1, intOf(reader, "lineIndex"));
		key(reader, 'I');
		midlet.commandAction(command("backCmd"), shown(Form.class));
		showing(reader);
		key(reader, 'X');
		showing(midlet.ChapterList);
	}
}
