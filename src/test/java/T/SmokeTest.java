package T;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest
{
	@Test
	public void readsTheSampleBook() throws Exception
	{
		ML midlet = Phone.start();
		assertEquals(2, midlet.ChapterList.size());
		assertEquals("Глава первая. Осенняя дорога", midlet.ChapterList.getString(0));
		assertEquals("Глава вторая. Город", midlet.ChapterList.getString(1));

		BS reader = Phone.open(0);
		int lines = ((Integer)Phone.get(reader, "linesCount")).intValue();
		assertTrue(lines + " lines", lines > 2 * ((Integer)Phone.get(reader, "linesPerPage")).intValue());
	}
}
