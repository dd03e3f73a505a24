package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Compares a web content file with the copy the upgrade fixed, so that a page can list what the
 * upgrade would change.
 */
public class SSDiffingServiceHandler extends SSBackupServiceHandler
{
	/** Result set with one row per changed line, filled by getUpgradeDiff(String, String) */
	public static final String UPGRADE_DIFF_RESULT_SET = "UpgradeDiff";
	/**
	 * diffType is "changed", "removed" or "added". The line numbers count from 1 and, like the
	 * line itself, are empty on the side that has no line.
	 */
	public static final String[] UPGRADE_DIFF_COLUMNS =
	{
		"diffType", "originalLineNumber", "originalLine", "fixedLineNumber", "fixedLine"
	};

	/**
	 * Compares the two files line by line (longest common subsequence) and adds the differences
	 * to m_binder as the result set UpgradeDiff. Within a run of differing lines, the original
	 * and fixed lines are paired in order as "changed"; the lines left over on either side are
	 * "removed" or "added". Files with no differences give an empty result set.
	 */
	public void getUpgradeDiff(String originalPath, String fixedPath) throws ServiceException
	{
		Vector original = readLines(originalPath);
		Vector fixed = readLines(fixedPath);

		// The lines both files share at the start and at the end need no table.
		int start = 0;
		while (start < original.size() && start < fixed.size()
			&& original.elementAt(start).equals(fixed.elementAt(start)))
		{
			start++;
		}
		int originalEnd = original.size();
		int fixedEnd = fixed.size();
		while (originalEnd > start && fixedEnd > start
			&& original.elementAt(originalEnd - 1).equals(fixed.elementAt(fixedEnd - 1)))
		{
			originalEnd--;
			fixedEnd--;
		}

		// lcs[i][j] is the length of the longest common subsequence of the original lines from
		// start + i and the fixed lines from start + j, up to the shared end.
		int n = originalEnd - start;
		int m = fixedEnd - start;
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--)
		{
			for (int j = m - 1; j >= 0; j--)
			{
				lcs[i][j] = original.elementAt(start + i).equals(fixed.elementAt(start + j))
					? lcs[i + 1][j + 1] + 1
					: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}

		DataResultSet drset = new DataResultSet(UPGRADE_DIFF_COLUMNS);
		int i = 0;
		int j = 0;
		while (i < n || j < m)
		{
			// Walk to the next common line, collecting the differing lines on the way.
			int runI = i;
			int runJ = j;
			while ((i < n || j < m)
				&& !(i < n && j < m && original.elementAt(start + i).equals(fixed.elementAt(start + j))))
			{
				if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1]))
				{
					i++;
				}
				else
				{
					j++;
				}
			}
			for (int k = 0; k < i - runI || k < j - runJ; k++)
			{
				Vector row = drset.createEmptyRow();
				row.setElementAt((k >= i - runI) ? "added" : (k >= j - runJ) ? "removed" : "changed", 0);
				if (k < i - runI)
				{
					row.setElementAt(String.valueOf(start + runI + k + 1), 1);
					row.setElementAt(original.elementAt(start + runI + k), 2);
				}
				if (k < j - runJ)
				{
					row.setElementAt(String.valueOf(start + runJ + k + 1), 3);
					row.setElementAt(fixed.elementAt(start + runJ + k), 4);
				}
				drset.addRow(row);
			}
			// step over the common line
			i++;
			j++;
		}
		m_binder.addResultSet(UPGRADE_DIFF_RESULT_SET, drset);
	}

	static Vector readLines(String path) throws ServiceException
	{
		Vector lines = new Vector();
		BufferedReader reader = null;
		try
		{
			reader = FileUtils.openDataReader(path);
			String line;
			while ((line = reader.readLine()) != null)
			{
				lines.addElement(line);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to read file " + path, e);
		}
		finally
		{
			closeIO(reader);
		}
		return lines;
	}

	/** Closes a stream, reader or writer quietly (see SSCommon.closeIO). */
	protected static void closeIO(Object obj)
	{
		SSCommon.closeIO(obj);
	}
}
