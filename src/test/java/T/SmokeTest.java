/*
 * Starts the MIDlet, checks that the chapter list holds exactly two given titles, then opens the
 * first chapter and checks that it spans more than two pages.
 */
package T;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends Phone
{
	@Test
	public void showsBothChaptersAndReadsTheFirst() throws Exception
	{
		start();
		assertEquals(2, midlet.ChapterList.size());
		assertEquals("Глава первая. Осенняя дорога", midlet.ChapterList.getString(0));
		assertEquals("Глава вторая. Город", midlet.ChapterList.getString(1));

		BS reader = open(0);
		assertTrue(intOf(reader, "linesCount") > 2 * intOf(reader, "linesPerPage"));
	}
}
