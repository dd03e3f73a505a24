/*
 * Plugin filter that branches on the "filterParameter" string cached on the context. For
 * "SSGetDocInfoID" it looks up "SSDocInfoDocName" in the rendition map that qdPrepareRendition
 * caches on the service, and copies the recorded dID into "SSDocInfoID". A lookup can only hit
 * after qdPrepareRendition has run in the same service. Every path returns CONTINUE.
 */
package jalvivex.quickdiff;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.util.Map;

/**
 * Plugin filters for QuickDiff plugin.
 *
 *
 */
public class SSQDFilters implements FilterImplementor
{

	/**
	 *
	 * @see intradoc.shared.FilterImplementor#doFilter(intradoc.data.Workspace,
	 * intradoc.data.DataBinder, intradoc.common.ExecutionContext)
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
			ServiceException
	{
		if (cxt == null)
		{
			System.out.println("QuickDiff: Plugin filter called without a context.");
			// Returning CONTINUE lets the rest of the filter chain run instead of failing the
			// request.
			return FilterImplementor.CONTINUE;
		}

		Object filterParameter = cxt.getCachedObject("filterParameter");
		if (filterParameter == null || !(filterParameter instanceof String))
		{
			System.out.println("QuickDiff: Plugin filter called without filter parameter.");
			return FilterImplementor.CONTINUE;
		}

		String checkType = null;

		checkType = (String) filterParameter;

		if (checkType.equals("executeSubServiceCode"))
		{
			String tmp = binder.getLocal("isInlineDynamicConversion");
			if (tmp != null && tmp.equals("true"))
			{
				binder.putLocal("isInlineDynamicConversion", "true");
			}
		}
		else if (checkType.equals("SSGetDocInfoID"))
		{
			String docName = binder.getLocal("SSDocInfoDocName");
			String docId = null;
			docId = checkServiceDocInfoMap(cxt, docName);
			// A missing or empty mapping leaves any existing SSDocInfoID value unchanged.
			if (docId != null && docId.length() != 0)
			{
				binder.putLocal("SSDocInfoID", docId);
			}
		}
		return FilterImplementor.CONTINUE;
	}

	/**
	 * Check the rendition map for the rendition ID of the given document.
	 */
	protected String checkServiceDocInfoMap(ExecutionContext cxt, String docName)
	{

		String docId = null;
		Map map = (Map)cxt.getCachedObject(SSQDFileServiceHandler.QD_CACHED_RENDITION_MAP);

		if (map != null)
		{
			// Lower-casing matches the key form used by qdPrepareRendition, so "MyDoc" and "mydoc"
			// find the same dID.
			docId = (String)map.get(docName.toLowerCase());
		}
		return docId;
	}
}
