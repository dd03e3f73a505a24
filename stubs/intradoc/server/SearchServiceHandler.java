/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.shared.DocumentPathBuilder;

/**
 * The server's search, plainly: no index; the query text (universal form: field &lt;op&gt;
 * `value`, &lt;and&gt;, &lt;or&gt;, &lt;not&gt;, parentheses, &lt;ftx&gt;words&lt;/ftx&gt; or bare
 * words) is matched against the metadata of the latest released revision of each document the
 * user may read. Operators: &lt;matches&gt; (equal), &lt;contains&gt; (a whole word of the value),
 * &lt;substring&gt;, &lt;starts&gt;, &lt;ends&gt;, ignoring case; full text matches any field.
 */
public class SearchServiceHandler extends ServiceHandler
{
	protected static final String SELECT = "SELECT Revisions.*, DocMeta.* EXCEPT (dID), Documents.dWebExtension, Documents.dOriginalName "
		+ "FROM Revisions LEFT JOIN DocMeta ON DocMeta.dID = Revisions.dID "
		+ "LEFT JOIN Documents ON Documents.dID = Revisions.dID AND Documents.dIsPrimary <> 0 "
		+ "WHERE Revisions.dID IN (SELECT MAX(r.dID) FROM Revisions r WHERE r.dReleaseState IN ('Y', 'U', 'I') "
		+ "AND r.dStatus NOT IN ('DELETED', 'EXPIRED') GROUP BY r.dRevClassID) ORDER BY Revisions.dID DESC";

	/**
	 * GET_SEARCH_RESULTS: QueryText, ResultCount (default 25), StartRow (default 1) → result set
	 * SearchResults (the document fields and URL, the web address), TotalRows.
	 */
	public void getSearchResults() throws DataException, ServiceException
	{
		String text = m_binder.getLocal("QueryText");
		List<String> tokens = tokenize(text == null ? "" : text);
		int[] pos = { 0 };
		Object query = tokens.isEmpty() ? null : parseOr(tokens, pos);
		if (pos[0] < tokens.size())
		{
			throw new ServiceException("!csSearchQueryParseError," + text);
		}
		int start = intLocal("StartRow", 1);
		int count = intLocal("ResultCount", 25);

		ResultSet rset = m_workspace.createResultSetSQL(SELECT);
		DataResultSet docs = new DataResultSet();
		docs.copy(rset);
		Vector<Object> fields = new Vector<Object>();
		FieldInfo url = new FieldInfo();
		url.m_name = "URL";
		fields.add(url);
		docs.appendFields(fields);
		DataResultSet results = new DataResultSet();
		results.copy(docs);
		results.removeAll();
		int total = 0;
		for (docs.first(); docs.isRowPresent(); docs.next())
		{
			Properties row = docs.getCurrentRowProps();
			if ((query != null && !matches(query, row)) || !m_service.checkAccess(m_binder, docs, 1))
			{
				continue;
			}
			total++;
			if (total >= start && total < start + count)
			{
				DataBinder doc = new DataBinder();
				doc.setLocalData(row);
				String ext = row.getProperty("dWebExtension", "");
				docs.setCurrentValue(url.m_index, DocumentPathBuilder.computeWebUrlDir(doc, false)
					+ row.getProperty("dDocName").toLowerCase() + (ext.length() > 0 ? "." + ext.toLowerCase() : ""));
				results.addRow(new Vector(docs.getCurrentRowValues()));
			}
		}
		m_binder.addResultSet("SearchResults", results);
		m_binder.putLocal("TotalRows", String.valueOf(total));
	}

	protected int intLocal(String name, int def)
	{
		try
		{
			return Integer.parseInt(m_binder.getLocal(name).trim());
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	/** Tokens: "(", ")", "<word>" operators, "`value`" (quoted), "ftx:words", and bare words. */
	protected static List<String> tokenize(String text)
	{
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch))
			{
				i++;
			}
			else if (ch == '(' || ch == ')')
			{
				tokens.add(String.valueOf(ch));
				i++;
			}
			else if (ch == '`' || ch == '"')
			{
				int end = text.indexOf(ch, i + 1);
				end = end < 0 ? n : end;
				tokens.add("`" + text.substring(i + 1, end));
				i = end + 1;
			}
			else if (text.startsWith("<ftx>", i))
			{
				int end = text.indexOf("</ftx>", i);
				end = end < 0 ? n : end;
				tokens.add("ftx:" + text.substring(i + 5, end).trim());
				i = Math.min(n, end + 6);
			}
			else if (ch == '<' && text.indexOf('>', i) > i)
			{
				int end = text.indexOf('>', i);
				tokens.add(text.substring(i, end + 1).toLowerCase(Locale.ROOT));
				i = end + 1;
			}
			else
			{
				int end = i;
				while (end < n && !Character.isWhitespace(text.charAt(end)) && "()<`\"".indexOf(text.charAt(end)) < 0)
				{
					end++;
				}
				tokens.add(text.substring(i, end));
				i = end;
			}
		}
		return tokens;
	}

	/** A query node: Object[] { "or"|"and", left, right } | { "not", node } | { op, field, value } | { "ftx", words }. */
	protected static Object parseOr(List<String> tokens, int[] pos) throws ServiceException
	{
		Object left = parseAnd(tokens, pos);
		while (pos[0] < tokens.size() && tokens.get(pos[0]).equals("<or>"))
		{
			pos[0]++;
			left = new Object[] { "or", left, parseAnd(tokens, pos) };
		}
		return left;
	}

	protected static Object parseAnd(List<String> tokens, int[] pos) throws ServiceException
	{
		Object left = parseFactor(tokens, pos);
		while (pos[0] < tokens.size() && tokens.get(pos[0]).equals("<and>"))
		{
			pos[0]++;
			left = new Object[] { "and", left, parseFactor(tokens, pos) };
		}
		return left;
	}

	protected static Object parseFactor(List<String> tokens, int[] pos) throws ServiceException
	{
		if (pos[0] >= tokens.size())
		{
			throw new ServiceException("!csSearchQueryParseError");
		}
		String token = tokens.get(pos[0]++);
		if (token.equals("<not>"))
		{
			return new Object[] { "not", parseFactor(tokens, pos) };
		}
		if (token.equals("("))
		{
			Object node = parseOr(tokens, pos);
			if (pos[0] >= tokens.size() || !tokens.get(pos[0]++).equals(")"))
			{
				throw new ServiceException("!csSearchQueryParseError");
			}
			return node;
		}
		if (token.startsWith("ftx:"))
		{
			return new Object[] { "ftx", token.substring(4) };
		}
		if (pos[0] + 1 < tokens.size() && tokens.get(pos[0]).startsWith("<") && !tokens.get(pos[0]).equals("<and>")
			&& !tokens.get(pos[0]).equals("<or>") && !tokens.get(pos[0]).equals("<not>"))
		{
			String op = tokens.get(pos[0]++);
			String value = tokens.get(pos[0]++);
			return new Object[] { op, token, value.startsWith("`") ? value.substring(1) : value };
		}
		return new Object[] { "ftx", token.startsWith("`") ? token.substring(1) : token };
	}

	protected static boolean matches(Object query, Properties row)
	{
		Object[] node = (Object[])query;
		String kind = (String)node[0];
		if (kind.equals("or"))
		{
			return matches(node[1], row) || matches(node[2], row);
		}
		if (kind.equals("and"))
		{
			return matches(node[1], row) && matches(node[2], row);
		}
		if (kind.equals("not"))
		{
			return !matches(node[1], row);
		}
		if (kind.equals("ftx"))
		{
			for (String word : ((String)node[1]).toLowerCase(Locale.ROOT).split("\\s+"))
			{
				boolean found = false;
				for (Object value : row.values())
				{
					found = found || ((String)value).toLowerCase(Locale.ROOT).contains(word);
				}
				if (!found)
				{
					return false;
				}
			}
			return true;
		}
		String field = null;
		for (Object key : row.keySet())
		{
			field = ((String)key).equalsIgnoreCase((String)node[1]) ? (String)key : field;
		}
		String value = field == null ? "" : row.getProperty(field).toLowerCase(Locale.ROOT);
		String wanted = ((String)node[2]).toLowerCase(Locale.ROOT);
		switch (kind)
		{
		case "<matches>":
			return value.equals(wanted);
		case "<starts>":
			return value.startsWith(wanted);
		case "<ends>":
			return value.endsWith(wanted);
		case "<substring>":
			return value.contains(wanted);
		case "<contains>":
			for (String word : value.split("[^\\p{L}\\p{N}_\\-]+"))
			{
				if (word.equals(wanted))
				{
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}
}
