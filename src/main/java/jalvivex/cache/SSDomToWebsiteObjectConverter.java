package jalvivex.cache;

import intradoc.common.ServiceException;

import org.w3c.dom.Document;

/**
 * This interface converts an XML document to a Java representation of a Website object.
 */
public interface SSDomToWebsiteObjectConverter
{
	/**
	 * Implementations receive only a non-null document; returning null means no object, and
	 * nothing is then cached.
	 */
	public Object convertFromDocument( Document document) throws ServiceException;

}
