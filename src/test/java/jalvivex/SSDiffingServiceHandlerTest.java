/*
 * Drives SSDiffingServiceHandler.getUpgradeDiff directly on two temporary text files, setting a
 * fresh DataBinder on the handler in place of a request. It reads back the UpgradeDiff result set,
 * whose rows hold a kind, the old line number and text, and the new line number and text. The
 * cases cover changed, removed and added lines, mixed line endings, repeated lines and a missing
 * file.
 */
package jalvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSDiffingServiceHandlerTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception
	{
		StartedServer.start();
	}

	String file(String text) throws Exception
	{
		File f = m_tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Each row's list of values on its own line, so a whole diff compares as one string.
	 */
	static String rows(DataResultSet rs)
	{
		StringBuilder sb = new StringBuilder();
		for (rs.first(); rs.isRowPresent(); rs.next())
		{
			sb.append(rs.getCurrentRowValues()).append('\n');
		}
		return sb.toString();
	}

	DataResultSet diff(String original, String fixed) throws Exception
	{
		SSDiffingServiceHandler handler = new SSDiffingServiceHandler();
		handler.m_binder = new DataBinder();
		handler.getUpgradeDiff(file(original), file(fixed));
		return (DataResultSet) handler.m_binder.getResultSet("UpgradeDiff");
	}

	@Test
	public void listsChangedRemovedAndAddedLinesWithTheirNumbers() throws Exception
	{
		assertEquals("[changed, 2, b, 2, B]\n[removed, 4, d, , ]\n[added, , , 5, f]\n",
			rows(diff("a\nb\nc\nd\ne\n", "a\r\nB\r\nc\r\ne\r\nf\r\n")));
	}

	@Test
	public void sharedEndsAreMatchedAroundRepeatedLines() throws Exception
	{
		// With the x at each end matched, only the a in the middle is reported.
		assertEquals("[removed, 2, a, , ]\n", rows(diff("x\na\nx\n", "x\nx\n")));
		assertEquals("[added, , , 2, y]\n[added, , , 3, y]\n", rows(diff("y\n", "y\ny\ny\n")));
		// A missing final newline makes no difference.
		assertEquals("", rows(diff("same\n", "same")));
	}

	@Test
	public void missingFileIsAServiceException() throws Exception
	{
		SSDiffingServiceHandler handler = new SSDiffingServiceHandler();
		handler.m_binder = new DataBinder();
		try
		{
			// The second path is never created.
			handler.getUpgradeDiff(file("a\n"), new File(m_tmp.getRoot(), "none").getPath());
			fail("a missing file must fail the diff");
		}
		catch (ServiceException expected)
		{
		}
	}
}
