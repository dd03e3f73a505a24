package jalvivex.contentanalyzer;

import java.io.IOException;

/**
 * The ContentFilter class is a base class whose implementations
 * will filter input and filter object using some transformation filter.
 *
 */
public class ContentFilter
{
	/** FilterContext instance */
	FilterContext m_filterContext = null;
	
	/** ContentCallback instance for callbacks during the filtering operations */
	ContentCallback m_contentCallback = null;

	/**
	 * Default Constructor
	 */
	public ContentFilter()
	{
		// Both the context and the callback stay null until they are passed in or set through the
		// setters.
		m_filterContext  = null;
		m_contentCallback = null;
	}
	
	/**
	 * Constructor
	 *
	 * @param filterContext
	 * @param callback ContentCallback
	 */
	public ContentFilter(FilterContext filterContext, ContentCallback callback)
	{
		m_filterContext  = filterContext;
		m_contentCallback = callback;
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
	 * Sets m_contentCallback variable
	 *
	 * @param callback
	 */
	public void setContentCallback(ContentCallback callback)
	{
		m_contentCallback = callback;
	}
	
	/**
	 * Filters the input object according to the supplied filter
	 * context and directs the output onto the designated output
	 * object.
	 *
	 * @param input Input object
	 * @param output Output object
	 * @return true or false depending on the status of the operation
	 * @throws java.io.IOException
	 */
	public boolean filterContent(Object input, Object output) throws IOException
	{
		// The base implementation filters nothing and always reports false. Subclasses must
		// override it to perform a transformation and return success.
		return false;
	}
}
