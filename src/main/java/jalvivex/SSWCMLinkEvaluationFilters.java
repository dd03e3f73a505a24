package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.server.DirectoryLocator;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

/**
 * Contains filter methods for WCM link evaluation.
 */
public class SSWCMLinkEvaluationFilters 
	implements FilterImplementor
{
	// Basic UrlPrefix/UrlSuffix values.
    public static String		m_defaultLinkPrefix =
	               SharedObjects.getEnvironmentValue("SSDefaultExternalUrlPrefix");
    /**
     * The suffix settings have no fallback and stay null when unset, so by default nothing is
     * appended.
     */
    public static String		m_defaultLinkSuffix =
	               SharedObjects.getEnvironmentValue("SSDefaultExternalUrlSuffix");
    public static String		m_defaultDocNamePrefix =
	               SharedObjects.getEnvironmentValue("SSDefaultExternalDocNamePrefix");
    public static String		m_defaultDocNameSuffix =
	               SharedObjects.getEnvironmentValue("SSDefaultExternalDocNameSuffix");
	
	// Setup complex defaults
	static
	{
	    // Setup for UrlPrefix/UrlSuffix.
	    if (m_defaultLinkPrefix == null &&
            SharedObjects.getEnvValueAsBoolean("SSUseDefaultUrlPrefix", true))
	    {
	    	// Used only when SSDefaultExternalUrlPrefix is unset and SSUseDefaultUrlPrefix is not
	    	// false. The web root is passed through FileUtils.directorySlashes before it serves as
	    	// the link prefix.
	    	m_defaultLinkPrefix = DirectoryLocator.getWebRoot(true);
	    	m_defaultLinkPrefix = FileUtils.directorySlashes(m_defaultLinkPrefix);
	    }
	    // Setup for DocNamePrefix/DocNameSuffix.
	    if (m_defaultDocNamePrefix == null &&
            SharedObjects.getEnvValueAsBoolean("SSUseDefaultDocNamePrefix", true))
	    {
	    	// The DocName prefix falls back to the base absolute root under the same rule,
	    	// controlled by SSUseDefaultDocNamePrefix.
	    	m_defaultDocNamePrefix = DocumentPathBuilder.getBaseAbsoluteRoot();
	    }
	}
	
	// Control whether ServerRelativeSiteRoot always gets fixed up.
	// - If this is set to true, fixup always happens.
	// - If this is set to false (default), fixup is not done when a SiteId is present.
	public static boolean	m_fixupEvenWithSiteId = 
							SharedObjects.getEnvValueAsBoolean("SSFixupServerRelativeSiteRootAlways", false);
	/**
	 * Static initializers run in textual order, so the static block below sees the value read from
	 * the environment here.
	 */
	public static String		m_defaultServerRelativeSiteRoot =
        SharedObjects.getEnvironmentValue("SSDefaultExternalServerRelativeSiteRoot");
	
	// Setup complex defaults
	static
	{
	    // Setup for ServerRelativeSiteRoot.
	    if (m_defaultServerRelativeSiteRoot == null &&
            SharedObjects.getEnvValueAsBoolean("SSUseDefaultServerRelativeSiteRoot", true))
	    {
	    	// An empty string makes a "serverrelativesiteroot" evaluation write an empty result.
	    	// Setting SSUseDefaultServerRelativeSiteRoot to false leaves this null.
	    	m_defaultServerRelativeSiteRoot = "";
	    }
	}

	// Keys used for Filter(Pre/Post)/Evaluation coordination. 
	public static final String	m_strIsDocNameFixup = "SSFixupDocNameLink";
	
	/**
	 * Implements FilterImplementor contract - dispatches the link evaluation filters.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext ctx)
		throws DataException, ServiceException
	{
		// Every path returns CONTINUE, so this filter never stops the filter chain, even when its
		// input is missing.
		int returnValue = CONTINUE; // INITIALIZE DEFAULT STATE
		Object filterID = null;

		// A context is required.
		if (ctx == null)
		{
			System.out.println("JalviVex: Plugin filter called without a context.");
			return returnValue;
		}
		
		// Dispatch on the filter parameter.
		filterID = ctx.getCachedObject("filterParameter");
		if (filterID != null && filterID instanceof String)
		{
			String filterName = (String)filterID;
			// This is an identity comparison. The flag counts only when it was stored as the
			// SSCommon.TRUE_VALUE object itself.
			if (ctx.getCachedObject("SSDoLinkEvaluation") == 
				    SSCommon.TRUE_VALUE)
			{
				if (filterName.equals("wcmLinkEvaluation"))
				{
					doWcmLinkEvaluation( ws, binder, ctx );
					
				} else if (filterName.equals("wcmPreLinkEvaluation"))
				{
					doWcmPreLinkEvaluation( ws, binder, ctx );
					
				} else if (filterName.equals("wcmPostLinkEvaluation"))
				{
					doWcmPostLinkEvaluation( ws, binder, ctx );
				}
			}
	
		} else
		{
			System.out.println("JalviVex: Plugin filter called without filter parameter.");
		}
		return returnValue;
	}

    /**
     * AppLink wcmPreLinkEvaluation processing
     */
    public void doWcmPreLinkEvaluation(Workspace ws, DataBinder binder, ExecutionContext ctx)
    {
    	// Reset the DocName fixup flag.
    	ctx.setCachedObject(m_strIsDocNameFixup, SSCommon.FALSE_VALUE);
    }
    
    /**
     * AppLink wcmLinkEvaluation processing
     */
    public void doWcmLinkEvaluation(Workspace ws, DataBinder binder, ExecutionContext ctx)
    {
    	// Evaluation types other than "resource" and "serverrelativesiteroot" leave the binder
    	// untouched.
    	String evaluationType = binder.getLocal("wcmLinkEvaluationType");
    	if (evaluationType != null && evaluationType.equals("resource"))
    	{
    		// Get the DocName and determine if doing fixup for documentLink at postLinkEvaluation processing.
    		String docName = binder.getLocal("wcmLinkEvaluationDocName");
    		// A non-empty DocName takes precedence over the path. Nothing is written here, and the
    		// post step builds the result instead.
    		String resPath = binder.getLocal("wcmLinkEvaluationPath");
    		
    		// Do fixup if not null or blank.
    		if (docName != null && docName.length() != 0)
    		{
    			// Set flag in Context to direct postLinkEvaluation to do fixup.
    			ctx.setCachedObject(m_strIsDocNameFixup, SSCommon.TRUE_VALUE);
    		} else
    		// Process Path as a resource.
    		if (resPath != null && resPath.length() != 0)
    		{
				// Should be able to get the path values directly now.
		        String urlPrefix = binder.getLocal("SSLinkUrlEvaluationPrefix");
		        // Binder values override the defaults. Only null falls back, so an empty string in
		        // the binder is used as is.
		        String urlSuffix = binder.getLocal("SSLinkUrlEvaluationSuffix");
				
		        // Setup with default values if necessary. 
		        if (urlPrefix == null)
		        {
		        	urlPrefix = m_defaultLinkPrefix;
		        }
		        if (urlSuffix == null)
		        {
		        	urlSuffix = m_defaultLinkSuffix;
		        }
		        
		        // If either not null, build the evaluation value.
		        if (urlPrefix != null || urlSuffix != null)
		        {
		        	// Build combined string.
		        	String resLink = "";
		        	// For example, prefix "/cs/", path "groups/a.gif" and a null suffix give
		        	// "/cs/groups/a.gif".
		        	if (urlPrefix != null)
		        	{
		        		resLink += urlPrefix;
		        	}
		        	// Add "raw" path.
		        	resLink += resPath;
		        	
		        	if (urlSuffix != null)
		        	{
		        		resLink += urlSuffix;
		        	}
		        	
		        	// Save combined result.
		        	binder.putLocal("wcmLinkEvaluationResult", resLink);
		        }
    		}
    	} else
    	if (evaluationType != null && evaluationType.equals("serverrelativesiteroot"))
    	{
    		// Only a missing siteId counts as absent. An empty siteId suppresses the fixup unless
    		// m_fixupEvenWithSiteId is set.
    		String siteId = binder.getLocal("siteId");
    		// Only do fixup if m_fixupEvenWithSiteId is true or siteId is missing.
    		if (m_fixupEvenWithSiteId || siteId == null)
    		{
    			String serverRelativeSiteRoot = binder.getLocal("SSLinkEvaluationServerRelativeSiteRoot");
    			// If missing, set to default value.
    			if (serverRelativeSiteRoot == null)
    			{
    				serverRelativeSiteRoot = m_defaultServerRelativeSiteRoot;
    			}
	        	// Save result.
	        	binder.putLocal("wcmLinkEvaluationResult", serverRelativeSiteRoot);
    		}
    	}
    }

    /**
     * AppLink wcmPostLinkEvaluation processing
     */
    public void doWcmPostLinkEvaluation(Workspace ws, DataBinder binder, ExecutionContext ctx)
    {
    	// Do fixup for DocName's  when requested by wcmLinkEvaluation processing.
    	if (ctx.getCachedObject(m_strIsDocNameFixup) == SSCommon.TRUE_VALUE)
    	{
    		// The pre step resets the flag on every evaluation, so it is true only when
    		// wcmLinkEvaluation set it in the same cycle.
    		String docNamePrefix = binder.getLocal("SSLinkDocNameEvaluationPrefix");
    		String docNameSuffix = binder.getLocal("SSLinkDocNameEvaluationSuffix");
			
	        // Setup with default values if necessary. 
	        if (docNamePrefix == null)
	        {
	        	docNamePrefix = m_defaultDocNamePrefix;
	        }
	        if (docNameSuffix == null)
	        {
	        	docNameSuffix = m_defaultDocNameSuffix;
	        }

    		// Check evaluationType for valid type.
        	String evaluationType = binder.getLocal("wcmLinkEvaluationType");
        	// Check for possible fixup.
        	if (evaluationType != null && evaluationType.equals("resource"))
        	{
		        // Getting DocName, so should have Prefix/Suffix values.
		        if (docNamePrefix != null || docNameSuffix != null)
		        {
			        // Process incoming link(DocName) for check and build.
			        String docNameLink = binder.getLocal("wcmLinkEvaluationLink");
			        // An empty or missing link writes no result, even when a prefix or suffix is
			        // configured.
			        if (docNameLink != null && docNameLink.length() != 0)
			        {
		        		// For example, prefix "/root/", link "DOC1" and suffix ".htm" give
		        		// "/root/DOC1.htm".
		        		String resLink = "";
			        	if (docNamePrefix != null)
			        	{
			        		resLink += docNamePrefix;
			        	}
			        	// Add the DocName.
			        	resLink += docNameLink;
			        	if (docNameSuffix != null)
			        	{
			        		resLink += docNameSuffix;
			        	}

			        	// Save our result.
		        		binder.putLocal("wcmLinkEvaluationResult", resLink);
			        }
		        }
        	}
    	}
    }

}
