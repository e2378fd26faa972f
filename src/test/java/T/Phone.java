package T;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts T.ML in MicroEmulator as the phone does and waits for the screens it shows; the tests
 * extend it. I's settings are static, so each test ends with the shipped values back in place.
 */
public class Phone
{
	interface Condition
	{
		boolean holds() throws Exception;
	}

	private static final Hashtable shipped = new Hashtable();
	static
	{
		try
		{
			for (Field f : I.class.getDeclaredFields()) shipped.put(f, f.get(null));
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}

	static ML midlet;

	@After
	public void restoreSettings() throws Exception
	{
		// Writes every field back, including untouched ones, so the outcome of a test does not
		// depend on the tests run before it.
		for (Field f : I.class.getDeclaredFields()) f.set(null, shipped.get(f));
	}

	/** Starts the MIDlet in a new emulator and goes past the splash to the chapter list. */
	static ML start() throws Exception
	{
		return past(launch());
	}

	/** Starts the MIDlet again in the same emulator, after it has exited, and goes past the splash. */
	static ML restart() throws Exception
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Passes the old instance so that the wait only ends on a new one.
		return past(splash(midlet));
	}

	/**
	 * Starts the MIDlet in a new emulator, with empty record stores, and returns its splash. A
	 * MIDlet still running from the test before exits first, saving into its own record stores.
	 */
	static Splash launch() throws Exception
	{
		// Exiting here makes the previous MIDlet save its state now, not while the next test is
		// running.
		if (MIDletBridge.getCurrentMIDlet() instanceof ML) ((ML)MIDletBridge.getCurrentMIDlet()).exitRequested();
		Headless.main(new String[] {"--appclassloader", "system", "T.ML"});
		return splash(midlet);
	}

	private static Splash splash(final ML before) throws Exception
	{
		waitFor(new Condition() { public boolean holds() {
			// Comparing with the earlier instance keeps a MIDlet that is still exiting from being
			// taken for the new one.
			return MIDletBridge.getCurrentMIDlet() instanceof ML && MIDletBridge.getCurrentMIDlet() != before; } });
		midlet = (ML)MIDletBridge.getCurrentMIDlet();
		return (Splash)shown(Splash.class);
	}

	private static ML past(Splash splash) throws Exception
	{
		splash.keyPressed(0);
		showing(midlet.ChapterList);
		return midlet;
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static void showing(final Displayable screen) throws Exception
	{
		waitFor(new Condition() { public boolean holds() { return current() == screen; } });
	}

	/** Waits until the screen shown is of the given type, and returns it. */
	static Displayable shown(final Class type) throws Exception
	{
		waitFor(new Condition() { public boolean holds() { return type.isInstance(current()); } });
		return current();
	}

	static void waitFor(Condition condition) throws Exception
	{
		// Polls every 10 ms for up to 10 s. A timeout fails the test instead of hanging, and
		// exceptions from the condition propagate.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Opens the chapter at the given list index and waits until the reader has laid it out. */
	static BS open(int index) throws Exception
	{
		midlet.ChapterList.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.ChapterList);
		return loaded();
	}

	static BS loaded() throws Exception
	{
		final BS reader = (BS)get(midlet, "reader");
		waitFor(new Condition() { public boolean holds() throws Exception {
			// Checking only the current screen would race with layout, so this also waits for a
			// worker and for progress 0.
			return current() == reader && get(reader, "worker") != null && intOf(reader, "progress") == 0; } });
		return reader;
	}

	/**
	 * Sends both press and release, because some keys act only on release.
	 */
	static void key(BS reader, int keyCode)
	{
		reader.keyPressed(keyCode);
		reader.keyReleased(keyCode);
	}

	static Object get(Object object, String name) throws Exception
	{
		// Looks only at fields declared in the object's own class, not in its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static int intOf(Object object, String name) throws Exception
	{
		return ((Number)get(object, name)).intValue();
	}

	static void set(Object object, String name, Object value) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
