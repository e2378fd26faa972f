package T;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts T.ML in MicroEmulator as the phone does, and waits for the screens it shows.
class Phone
{
	interface Condition
	{
		boolean holds() throws Exception;
	}

	static ML midlet;

	/** Starts the MIDlet and returns once the splash has moved on to the chapter list. */
	static ML start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "T.ML"});
		midlet = (ML)MIDletBridge.getCurrentMIDlet();
		waitFor(new Condition() { public boolean holds() { return current() instanceof Splash; } });
		((Splash)current()).keyPressed(Canvas.KEY_NUM1);
		waitFor(new Condition() { public boolean holds() { return current() == midlet.ChapterList; } });
		return midlet;
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(Condition condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Opens the chapter at the given list index and waits until the reader has laid it out. */
	static BS open(int index) throws Exception
	{
		midlet.ChapterList.setSelectedIndex(index, true);
		midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, midlet.ChapterList);
		final BS reader = (BS)get(midlet, "reader");
		waitFor(new Condition() { public boolean holds() throws Exception {
			return current() == reader && ((Integer)get(reader, "progress")).intValue() == 0; } });
		return reader;
	}

	static void key(BS canvas, int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static Object get(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
