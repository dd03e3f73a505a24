package jalvivex.contentanalyzer;

/**
 * Content callback class to process various HTML portions.
 *
 */
public abstract class ContentCallback
{
	/** FilterContext instance */
	FilterContext m_filterContext = null;
	
	/**
	 * Default Constructor
	 */
	public ContentCallback()
	{}
	
	/**
	 * Constructor
	 */
	public ContentCallback(FilterContext filterContext)
	{
		// With the default constructor, the context stays null until setFilterContext is called.
		m_filterContext = filterContext;
	}
	
	/**
	 * Sets m_filterContext variable
	 *
	 * @param filterContext
	 */
	public void setFilterContext(FilterContext filterContext)
	{
		m_filterContext = filterContext;
	}
	
	/**
	 * Handler method for JavaScript references (&lt;script src=...>)
	 *
	 * @param ref JavaScript reference string
	 * @return Any subsitute string
	 */
	public String handleJavaScriptRef(String ref)
	{
		// Every handler in this base class returns null, so subclasses override only the kinds of
		// content they care about. This one handles script source references only.
		return null;
	}
	
	/**
	 * Handler method for href or src references. (&lt;img/,&lt;link/,&lt;frame/,&lt;iframe/)
	 *
	 * @param ref URL reference string
	 * @return Any subsitute string
	 */
	public String handleRef(String ref)
	{
		// This one covers href and src references on img, link, frame and iframe tags.
		return null;
	}
	
	/**
	 * Handler method for scripts (&lt;script lang="javascript">...&lt;/script>)
	 *
	 * @param script The inline script text
	 * @return Any subsitute string
	 */
	public String handleScript(String script)
	{
		// This one receives inline script bodies, not script src references.
		return null;
	}
	
	/**
	 * Handler method for style definitions (&lt;style>...&lt;/style>)
	 *
	 * @param style The inline style text
	 * @return Any subsitute string
	 */
	public String handleStyle(String style)
	{
		return null;
	}
	
	/**
	 * Handler method for comments (&lt;!-- ... --&gt;)
	 *
	 * @param comment The comment text
	 * @return Any subsitute string
	 */
	public String handleComment(String comment)
	{
		return null;
	}
}
