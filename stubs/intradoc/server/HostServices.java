/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/**
 * The server's own services that the component runs by name, plainly: name, service class,
 * actions (methods of the handlers of that class, in order). Loaded by IdcServer at start,
 * with the handler classes the stand-in registers for its service classes.
 */
public class HostServices
{
	protected static final String[][] HANDLERS = {
		{ "CollectionService", "intradoc.server.CollectionServiceHandler" },
		{ "SearchService", "intradoc.server.SearchServiceHandler" },
		{ "WorkflowService", "intradoc.server.WorkflowServiceHandler" },
		{ "FilterInfoService", "intradoc.server.FilterInfoServiceHandler" },
		{ "JspPageService", "intradoc.server.JspPageServiceHandler" } };

	protected static final String[][] SERVICES = {
		{ "COLLECTION_GET_COLLECTIONS", "CollectionService", "getCollections" },
		{ "COLLECTION_INFO", "CollectionService", "getCollectionInfo" },
		// The workflow review page of a revision in workflow (local dID).
		{ "WORKFLOW_REVIEW_FRAMES", "WorkflowService", "prepareReviewRedirect" },
		// The search of the stored documents' metadata (the stand-in has no index).
		{ "GET_SEARCH_RESULTS", "SearchService", "getSearchResults" },
		// An archive check-in: a new revision of dDocName, without notifying the indexer.
		{ "CHECKIN_ARCHIVE_NO_NOTIFY", "DocService", "addFiles" },
		{ "UPDATE_DOCINFO", "DocService", "updateDocInfo" },
		// A check-in of a new revision of dDocName with its metadata (the projects' auto check-in).
		{ "CHECKIN_ARCHIVE", "DocService", "addFiles" },
		// The server's providers (result set Providers).
		{ "GET_ALL_PROVIDERS", "ProviderManagerService", "getAllProviders" },
		// The stand-in has no indexer: the notice is accepted and does nothing.
		{ "NOTIFY_INDEXER", "Service", "" },
		// Gives the web-server filter plugins the URL maps (the stand-in records them).
		{ "UPDATE_FILTER_INFO", "FilterInfoService", "updateFilterInfo" },
		// A file request: the revision of dID or dDocName, then its file ("action param": the action's parameter).
		{ "GET_FILE", "FileService", "getFileDocInfo,createFileName DOC_INFO" },
		// A JSP page of the server that builds the component's navigation bean (SSNavigationBean).
		{ "JSP_NAVIGATION_BEAN_PAGE", "JspPageService", "navigationBeanPage" } };

	public static void load()
	{
		for (String[] handler : HANDLERS)
		{
			ServiceManager.addServiceHandler(handler[0], handler[1], 0);
		}
		// The server's content tracking (its hooks).
		intradoc.shared.PluginFilters.registerFilter("SSSiteContentAccess", "intradoc.server.AccessLog", "SSSiteContentAccess", 100);
		intradoc.shared.PluginFilters.registerFilter("onEndServiceRequestActions", "intradoc.server.AccessLog", "onEndServiceRequestActions", 100);
		for (String[] row : SERVICES)
		{
			ServiceData data = new ServiceData();
			data.m_name = row[0];
			data.m_classID = row[1];
			if (row[2].length() > 0)
			{
				for (String action : row[2].split(","))
				{
					String[] parts = action.split(" ");
					data.addAction(new Action("java", parts[0], parts.length > 1 ? parts[1] : "", ""));
				}
			}
			ServiceManager.addService(data);
		}
	}
}
