/*
 * Checks, in a headless MicroEmulator, that FS's equals given a Canvas returns false but switches
 * that canvas to full screen, and that any other argument throws ClassCastException.
 */
package E;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.app.Headless;

public class FSTest
{
	@Test
	public void switchesACanvasToFullScreen() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "T.ML"});
		Canvas canvas = new Canvas() { protected void paint(Graphics g) {} };
		// The flag is private to Displayable, so the test reads it by reflection before and after
		// the call.
		Field fullScreen = Displayable.class.getDeclaredField("fullScreenMode");
		fullScreen.setAccessible(true);
		assertFalse(fullScreen.getBoolean(canvas));
		assertFalse(new FS().equals(canvas));
		assertTrue(fullScreen.getBoolean(canvas));
		try
		{
			new FS().equals("canvas");
			fail("no ClassCastException");
		}
		catch (ClassCastException e)
		{
		}
	}
}
