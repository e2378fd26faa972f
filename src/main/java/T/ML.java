/*
 * Runs the book reader as a MIDlet. On first start it lists chapter titles found as numbered
 * resources, then handles commands from the chapter list and from the help, about, settings,
 * search and info screens. The reader canvas does the reading: it calls back into searchDialog,
 * Next and InfoDialog, and this class makes it current again afterwards. Screens other than the
 * chapter list are told apart by their titles, so each title must stay distinct. Settings are
 * written straight into the static fields of I.
 */
package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {

	public final boolean isColor = true;
	public final boolean isLight = false;
	public final boolean bPr = true;
	public final boolean bImg = false;

	private BS reader = new BS(this);
	private Display display;
	public final List ChapterList;
	/**
	 * The last search text, reused as the initial text of the next search dialog along with the
	 * saved input constraints.
	 */
	public String lastText = "";
	private int searchConstraints = 0;

	private final Command
		readCmd = new Command(Text(1), Command.SCREEN, 1),
		settingsCmd = new Command(Text(2), Command.SCREEN, 2),
		helpCmd = new Command(Text(3), Command.SCREEN, 3),
		aboutCmd = new Command(Text(4), Command.SCREEN, 4),
		exitCmd = new Command(Text(5), Command.BACK, 1),
		findCmd = new Command(Text(6), Command.OK, 1),
		backCmd = new Command(Text(7), Command.BACK, 1),
		nextCmd = new Command(Text(16), Command.OK, 1);

	public ML() {
		super();
		ChapterList = new List(Text(0), List.IMPLICIT);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		boolean readableChapters = false;
		Displayable to = display.getCurrent();
		// Only the first start builds the screens; a resume after pauseApp keeps whatever screen
		// was current.
		if (to == null) {
			// Chapters are resources named /1, /2 and so on up to /255. The first title that can't
			// be read ends the scan, so the numbering must have no gaps.
			for (int i=1; i<=255; i++) {
				try {
					String title = reader.ReadTitle("/"+Integer.toString(i));
					ChapterList.append(title, null);
					// The read command is added once, and only if at least one chapter was found.
					if( !readableChapters ) {
						readableChapters = true;
						ChapterList.addCommand(readCmd);
					}
					continue;
				} catch (Exception e) {
					break;
				}
			}
			if (I.navEnabled != 0) {
				reader.addCommand(nextCmd);
				reader.addCommand(backCmd);
				reader.setCommandListener(reader);
			}
			ChapterList.addCommand(exitCmd);
			ChapterList.addCommand(settingsCmd);
			ChapterList.addCommand(helpCmd);
			ChapterList.addCommand(aboutCmd);
			ChapterList.setCommandListener(this);
			// Guarded because selecting an index in an empty list throws.
			if (readableChapters)
				ChapterList.setSelectedIndex(reader.chapter, true);
			to = ChapterList;

			// The splash is optional: if its class can't be loaded or built, the chapter list is
			// shown directly.
			try {
				Canvas splash = (Canvas)Class.forName("T.Splash").newInstance();
				// the splash screen receives the midlet and the screen to show next via equals()
				splash.equals(this);
				splash.equals(ChapterList);
				to = splash;
			} catch (Exception e) {
			}
		}
		display.setCurrent(to);
	}

	public void pauseApp() {
		reader.autoScroll = 0;
	}

	public void destroyApp(boolean unconditional) {
		reader.stop();
	}

	void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		// Chapter-list commands are matched by screen identity; every other screen is matched by
		// its title.
		if (d == ChapterList) {
			if (c == readCmd || c == List.SELECT_COMMAND) {
				// List positions are 0-based while chapter resources start at /1.
				reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
			} else if (c == exitCmd) {
				exitRequested();
			} else if (c == helpCmd || c == aboutCmd) {
				Form helpForm = new Form(c.getLabel());
				String help;
				// The middle entry is padded with spaces in the table, hence the trim.
				if (c == aboutCmd)
					help = Text(40)+Text(41).trim()+Text(42);
				else
					help = Text(43);
				helpForm.append(help);

				display.setCurrent(helpForm);
				helpForm.addCommand(backCmd);
				helpForm.setCommandListener(this);
			} else if (c == settingsCmd) {
				// Items are appended in a fixed order because the back handler reads them back by
				// index 0 to 6.
				Form settings = new Form(c.getLabel());
// [0]
				ChoiceGroup fontSizes = new ChoiceGroup(Text(18), Choice.EXCLUSIVE,
					new String[] {Text(19),Text(20),Text(21),Text(22)}, null);
				settings.append(fontSizes);
				fontSizes.setSelectedIndex(I.viewFlags&3, true);
// [1]
				ChoiceGroup rotations = new ChoiceGroup(null, Choice.EXCLUSIVE,
					new String[] {"0\u00b0","+90\u00b0","-90\u00b0"}, null);
				settings.append(rotations);
				rotations.setSelectedIndex((I.viewFlags>>3)&3, true);
// [2]
				ChoiceGroup misc = new ChoiceGroup(null, Choice.MULTIPLE,
					new String[] {Text(23),Text(39),Text(24)}, null);
				settings.append(misc);
				misc.setSelectedIndex(0, (I.viewFlags&4) != 0);
				misc.setSelectedIndex(2, (I.backlightFlags&2) != 0);
				misc.setSelectedIndex(1, (I.viewFlags&128) != 0);
// [3]
				ChoiceGroup autoScroll = new ChoiceGroup(Text(25), Choice.MULTIPLE,
					new String[] {Text(26),Text(27),Text(28)}, null);
				settings.append(autoScroll);
				autoScroll.setSelectedIndex(0, (I.backlightFlags&1) != 0);
				autoScroll.setSelectedIndex(1, I.vibration != 0);
				autoScroll.setSelectedIndex(2, (I.styleFlags&4) != 0);
// [4]
				ChoiceGroup hyphenation = new ChoiceGroup(Text(29), Choice.EXCLUSIVE,
					new String[] {Text(30),Text(31)}, null);
				settings.append(hyphenation);
				hyphenation.setSelectedIndex(I.hyphenation, true);
// [5]
				settings.append(new TextField(Text(32),
					Integer.toHexString(I.bgColor).toUpperCase(), 6, TextField.EMAILADDR));
// [6]
				settings.append(new TextField(null,
					Integer.toHexString(I.textColor).toUpperCase(), 6, TextField.EMAILADDR));

				display.setCurrent(settings);
				settings.addCommand(backCmd);
				settings.setCommandListener(this);
			}
		} else if (((Screen)d).getTitle().equals(findCmd.getLabel())) {
			if (c == findCmd) {
				TextBox t = (TextBox)d;
				lastText = t.getString();
				searchConstraints = t.getConstraints();
				// The query is saved before the box text is replaced with the progress label.
				t.setString(Text(10));
			}

			// The reader is made current before the search starts, and an empty query runs no
			// search.
			display.setCurrent(reader);
			if (c == findCmd && lastText.length() > 0)
				reader.findText(lastText);
		} else if (c == backCmd) {
			if (((Screen)d).getTitle().equals(Text(12))) { // info dialog
				display.setCurrent(reader);
			} else {
				if (((Screen)d).getTitle().equals(settingsCmd.getLabel())) {
					Form Settings = (Form)d;
					ChoiceGroup fontSizes = (ChoiceGroup)Settings.get(0);
					ChoiceGroup rotations = (ChoiceGroup)Settings.get(1);
					ChoiceGroup misc = (ChoiceGroup)Settings.get(2);
					ChoiceGroup autoScroll = (ChoiceGroup)Settings.get(3);
					ChoiceGroup hyphenation = (ChoiceGroup)Settings.get(4);

					// Example: size index 2 with option 0 on gives 2+4=6, and rotation 1 then ORs
					// in 8 for 14. The compound |= narrows back to byte, so option 1 (128) makes
					// the value negative.
					I.viewFlags = (byte)((fontSizes.getSelectedIndex()&3)
						+ (misc.isSelected(0)? 4: 0));

					I.viewFlags |= (rotations.getSelectedIndex()<<3) 
						| (misc.isSelected(1)?128:0);
					I.backlightFlags = (byte)(
						(autoScroll.isSelected(0)?1:0)
						+ (misc.isSelected(2)?2:0));
					I.vibration = (byte)(autoScroll.isSelected(1)?1:0);
					// Only bit 2 of styleFlags comes from the form; its other bits are kept.
					if (autoScroll.isSelected(2)) {
						I.styleFlags |= 4;
					} else {
						I.styleFlags &= ~4;
					}
					I.hyphenation = (byte)hyphenation.getSelectedIndex();
					// Colors are parsed as hex. If the text color fails to parse, the
					// already-parsed background stays saved, the text color keeps its old value,
					// and the error is ignored.
					try {
					  I.bgColor = Integer.parseInt(((TextField)Settings.get(5)).getString(), 16);
					  I.textColor = Integer.parseInt(((TextField)Settings.get(6)).getString(), 16);
					} catch (NumberFormatException nfe) {
					}
				}

				display.setCurrent(ChapterList);
			}
		}
	}

	public void searchDialog() {
		TextBox tb = new TextBox(findCmd.getLabel(),
			lastText, 100, searchConstraints);
		display.setCurrent(tb);
		tb.addCommand(findCmd);
		tb.addCommand(backCmd);
		tb.setCommandListener(this);
	}

	public void Next() {
		// The next chapter's resource name is idx+1; past the last chapter the app exits.
		int idx = ChapterList.getSelectedIndex()+1;
		if( idx < ChapterList.size()) {
			// The reader is stopped before the next chapter is loaded.
			reader.stop();
			ChapterList.setSelectedIndex(idx,true);
			reader.ShowBook(Integer.toString(idx+1));
		} else exitRequested();
	}

	public void InfoDialog(int pos, int total, int size, int elapsed, int pagesCount) {
		Form info = new Form(Text(12));
		long ms = System.currentTimeMillis();
		// Local time is used unless styleFlags has value 32 set; the raw offset leaves out
		// daylight saving.
		if ((I.styleFlags&32) == 0)
			ms += TimeZone.getDefault().getRawOffset();
		// Minutes since midnight: for example 754 prints as 12:34 via 754/60, then 34/10 and
		// 34%10, so minutes keep two digits.
		ms = (ms/ 60000)	% 1440;
		// Remaining seconds are elapsed times the positions left, divided by pagesCount, then
		// milliseconds to seconds. For example, 2000*(100-40)/30/1000 = 4.
		long sec = (elapsed*(total-pos)/pagesCount)/1000;
		// The percentage maps pos over 0..total-1, so pos 50 of 101 gives 50, and a total of 1 or
		// less shows 0.
		String details = Text(13)+(ms/60)
			+":"+((ms%60)/10)+(ms%60)%10+Text(14)
			+pos + " (" 
			+ (total > 1 ? pos*100/(total-1) : 0) + Text(15)
			+ total + " (" + size
			+ Text(37)+(sec/3600)+":"+(sec%3600/60)
			+":"+(sec%60)
			+ "\n" + Text(25) + ":\n  "+elapsed+" ms";
		info.append(details);
		display.setCurrent(info);
		info.addCommand(backCmd);
		info.setCommandListener(this);
	}

	public static String Text(int index) {
		// Each pass steps past one '|' and decrements index; once index drops below zero, the last
		// span found is the entry. For Text(1), the first pass ends at the first '|' and the
		// second spans to the next, returning the second entry. A negative index, or one past the
		// last '|', returns an empty string.
		int beginIndex = 0, endIndex = -1;
		while (index >= 0) {
			beginIndex = endIndex+1;
			endIndex = I.textTable.indexOf('|', beginIndex);
			if (endIndex == -1) {
				break;
			}
			index--;
		}
		return (endIndex == -1) ?
			""
		: I.textTable.substring(beginIndex, endIndex);
	}
}
