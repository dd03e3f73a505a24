/*
 * Builds a conversions definition from an XML document obtained through the website object cache.
 * loadDefinition asks SSWebsiteObjectCache for the object named dName and supplies a converter
 * that turns a parsed Document into a definition through constructConversionsDefinitionFromDom.
 * That method drives an SSDOMHierarchyWalker with a DomToConversionsDefinitionCallback, which
 * turns each conversion element into a validated SSConversionRule and collects it into one
 * SSConversionsDefinition. Any exception raised during the walk surfaces as a ServiceException.
 */
package jalvivex.definition;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.server.Service;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jalvivex.SSDOMHierarchyWalker;
import jalvivex.SSHierarchyServiceHandler;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

/**
 * Contains functionality for loading the conversions definition files.
 */
public class SSConversionsDefinitionSerializer
{
	public boolean m_bResolveExternalElements = true;
	public boolean m_bEvaluateDefinition = false;
	protected Service m_service = null;

	public SSConversionsDefinitionSerializer(Service service)
	{
		m_service = service;
	}

	/**
	 * Loads a given definition file into an SSConversionsDefinition object.
	 *
	 * @param dName
	 * @param bForceReload
	 *
	 * @return The SSConversionsDefinition that corresponds to the specified dName.
	 *
	 * @throws ServiceException
	 */
	public SSConversionsDefinition loadDefinition(final String dName, boolean bForceReload)
		throws ServiceException
	{
		// The anonymous converter delegates DOM handling to constructConversionsDefinitionFromDom;
		// dName is final so the inner class can capture it.
		SSConversionsDefinition rDef = (SSConversionsDefinition)SSWebsiteObjectCache.loadWebsiteObject(
			m_service, dName, bForceReload, "Conversions Definition", new SSDomToWebsiteObjectConverter()
			{
				public Object convertFromDocument(Document doc)
					throws ServiceException
				{
					return constructConversionsDefinitionFromDom(dName, doc);
				}
			});
		return rDef;
	}

	protected SSConversionsDefinition constructConversionsDefinitionFromDom(
		String dName, Document doc)
		throws ServiceException
	{
		SSConversionsDefinition conversionsDef = null;
		try
		{
			// Wrap a conversions definition builder callback in a hierarchy walker to walk the dom
			SSHierarchyServiceHandler.HierarchyWalkerCallback callback = new DomToConversionsDefinitionCallback();
			SSDOMHierarchyWalker walker = new SSDOMHierarchyWalker(callback);
			// The walk starts at the document's first child element.
			walker.walk(SSDOMHierarchyWalker.getFirstChildElement(doc));

			// Reads back the definition the callback filled during the walk; the cast recovers the
			// concrete callback type from the interface variable.
			conversionsDef = ((DomToConversionsDefinitionCallback)callback).getConversionsDefinition();
		}
		catch (Exception e)
		{
			// Every exception, including a ServiceException from rule validation, is wrapped
			// again, so callers see a single exception type.
			throw new ServiceException(e);
		}
		return conversionsDef;
	}

	/**
	 * Implementation of a DOM to conversions definition callback.
	 */
	public class DomToConversionsDefinitionCallback
		implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		/**
		 * Accumulates rules across all callback invocations for one walk; same-name rules
		 * overwrite earlier ones.
		 */
		SSConversionsDefinition m_conversionsDefinition = new SSConversionsDefinition();

		Stack m_domStack = new Stack();

		/**
		 * Implements the hierarchy walker callback. Builds conversion rules
		 * based on DOM elements.
		 */
		public int callback(Node node, String nodeId, int level, int nodeNumber)
			throws ServiceException
		{
			try
			{
				// A node that is not an Element raises ClassCastException here, which the catch
				// below wraps as a ServiceException.
				Element childElement = (Element)node;
				m_domStack.push(childElement);
				String type = childElement.getNodeName();
				// The root element is accepted without action, conversion elements become rules,
				// and any other element name aborts the whole load.
				if (type.equals("conversionsDefinition"))
				{
					// nothing to do
				}
				else if (type.equals("conversion"))
				{
					addConversion(childElement);
				}
				else
				{
					String msg = LocaleUtils.encodeMessage("csUnknownSchemaElementType", null);
					throw new ServiceException(msg);
				}
			}
			catch (Exception e)
			{
				throw new ServiceException(e);
			}

			return 0;
		}

		/**
		 * Implements the finishLevel callback. Does nothing.
		 */
		public int finishLevel(int nodeNumber)
			throws ServiceException
		{
			return 0;
		}

		public void finish()
		{
		}

		public SSConversionsDefinition getConversionsDefinition()
		{
			return m_conversionsDefinition;
		}

		public void addConversion(Element childElement)
			throws ServiceException
		{
			// DOM getAttribute returns an empty string rather than null for a missing attribute,
			// so validation's length checks decide what is required.
			String name = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_NAME);
			String type = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_TYPE);
			String template = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_TEMPLATE);
			String layout = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_LAYOUT);
			String rule = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_RULE);
			String command = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_COMMAND);
			String key = childElement.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_KEY);

			// Create a conversion rule
			SSConversionRule conversion = new SSConversionRule(name, type, template, layout, rule, command, key);
			// The SSConversionRule constructor runs validate(true), so an invalid or unnamed
			// element throws before anything is added to the definition.
			m_conversionsDefinition.addConversion(conversion);
		}
	}
}
