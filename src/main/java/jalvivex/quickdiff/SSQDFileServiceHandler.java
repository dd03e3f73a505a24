package jalvivex.quickdiff;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.FileService;
import intradoc.server.ServiceHandler;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

import jalvivex.SSCommon;

/**
 * QuickDiff service handler subclass for service-side handling of different diff
 * actions.
 *
 *
 */
public class SSQDFileServiceHandler extends ServiceHandler
{

	/**
	 * In-memory cached object for storing a doc name to rendition ID map.
	 */
	public static final String QD_CACHED_RENDITION_MAP = "QuickDiff:RenditionMap";

	/**
	 * Records the requested dID for the requested dDocName in the rendition map
	 * and sets the document as the data file.
	 */
	public void qdPrepareRendition() throws ServiceException, DataException
	{
		// Both values are mandatory; getRequiredLocal is relied on to reject the request before
		// anything is written to the rendition map.
		String primaryId = SSCommon.getRequiredLocal(m_binder, "dDocName");
		String secondaryId = SSCommon.getRequiredLocal(m_binder, "dID");

		// The map is a cached object of the current service, so only filters run in the same
		// service context can see it. It is created on first use.
		Map renditionMap = (Map)m_service.getCachedObject(QD_CACHED_RENDITION_MAP);
		if (renditionMap == null)
		{
			renditionMap = new HashMap();
			m_service.setCachedObject(QD_CACHED_RENDITION_MAP, renditionMap);
		}
		// The key is lowercased because SSQDFilters.checkServiceDocInfoMap lowercases its lookup
		// name too. A later call for the same name replaces the earlier dID.
		renditionMap.put(primaryId.toLowerCase(), secondaryId);
		m_binder.putLocal("SS_DATAFILE", primaryId);
	}

	/**
	 * Resolves the web URL of the region template and prepares it for delivery.
	 */
	public void qdPrepareDelivery() throws ServiceException, DataException
	{
		// The template is taken from the request, then from SSQuickDiffDefaultRegionTemplate, then
		// the fixed name. An empty string counts as missing at each step.
		String renditionTemplate = m_binder.getLocal("regionTemplate");
		if (renditionTemplate == null || renditionTemplate.length() == 0)
		{
			renditionTemplate = SharedObjects.getEnvironmentValue("SSQuickDiffDefaultRegionTemplate");
			if (renditionTemplate == null || renditionTemplate.length() == 0)
			{
				renditionTemplate = "SS_DEFAULT_REGION_TEMPLATE";
			}
		}
		if (renditionTemplate == null || renditionTemplate.length() == 0)
		{
			String message = LocaleUtils.encodeMessage("csQuickDiffRegionTemplateMissing", null);
			throw new ServiceException(message);
		}
		else
		{
			DataBinder tmpl = new DataBinder();
			if (SSCommon.getDocInfo(renditionTemplate, m_service, tmpl, false, "webPath"))
			{
				String webPath = tmpl.getLocal("webPath");

				String path = DocumentPathBuilder.computeWebUrlDir(tmpl, false);
				// The directory and file name are joined with no separator added, so the directory
				// from computeWebUrlDir must end with its own separator.
				webPath = new StringBuffer().append(path).append(FileUtils.getName(webPath)).toString();
				m_binder.putLocal("fileUrl", webPath);

				((FileService) m_service).createWebFileNameFromRelativeUrl();
			}
			else
			{
				String message = LocaleUtils.encodeMessage("csQuickDiffRegionTemplateUnavailable", null);
				throw new ServiceException(message);
			}
		}
	}
}
