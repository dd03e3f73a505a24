package jalvivex;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataSerializeUtils;
import intradoc.server.ServiceHandler;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Fields copied to the binder by getSecurityValues. A field missing on the node is skipped, so
	 * any existing binder value for it is kept.
	 */
	protected static final String securityResultSetFields[] =
	  {
	    "dSecurityGroup",
	    "dDocAccount",
	    "xClbraUserList",
	    "xClbraAliasList",
	    "dID"
	  };

	void setNodePropertyEx(DataBinder binder)
		throws ServiceException
	{
		String property = binder.getLocal("property");
		if(property == null || property.equals("") ||
			property.equals("id"))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		String siteId = binder.getLocal("siteId");
		// Reserved with true and released with the same flag. The two calls must match on every
		// path.
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try {
			String nodeId =  binder.getLocal("nodeId");
			Node node = getNode(siteInfo, nodeId);
			// Writes check level 2 on the node, and reads check level 1.
			verifyNodeSecurity(node, 2);
			String value = binder.getLocal("value");
			setNodeProperty(siteInfo, node, property, value);
			setProjectOutOfDate(siteInfo);
			if(property.equals("urlDirName"))
				SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId);
			// Changing any URL property clears the region associations stored for this node and
			// property.
			if(property.equals("primaryUrl") || property.equals("secondaryUrl") ||
				property.equals("primaryPlaceholderDefinitionUrl") || property.equals("secondaryPlaceholderDefinitionUrl") ||
				property.equals("primaryTemplateUrl") || property.equals("secondaryTemplateUrl"))
				siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
		} finally {
			releaseSiteInfo(siteInfo, true);
		}
		// Done after the site is released, so the JS flag is not set while the reservation is
		// held.
		if(SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
	}

	protected void setNodeProperty(SiteInfo siteInfo, Node node, String property, String value)
		throws ServiceException
	{
		if(!SSCommon.isLegalCustomPropertyName(property))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		// Nodes that are not elements cannot hold attributes, so they are left unchanged without
		// an error.
		if(!(node instanceof Element))
			return;
		Element element = (Element)node;
		// A non-zero filter result means the change was handled by the filter.
		int result = preSetNodeProperty(siteInfo, node, property, value);
		if(result != 0)
			return;
		// The filter may rewrite the value, so it is read back from m_binder, not from the
		// argument. preSetNodeProperty clears JalviVex_value first, so a null value stays null
		// unless the filter sets one.
		value = m_binder.getLocal("JalviVex_value");
		validateCustomNodePropertyValue(property, value);
		// The old value and old nodeId are taken before the attribute changes, because the id-map
		// refresh and the change notifications need both old and new values.
		String oldValue = getNodePropertyAllowMissing(node, property);
		String oldNodeId = getNodePropertyAllowMissing(element, "nodeId");
		if(value == null)
		{
			element.removeAttribute(property);
		} else
		{
			// Uniqueness is checked only when nodeId itself is being set.
			if(property.equals("nodeId") && !isNodeIdUnique(value))
			{
				String msg = LocaleUtils.encodeMessage("csNodeIdIsNotUnique", null, value);
				throw new ServiceException(msg);
			}
			element.setAttribute(property, value);
		}
		// Read again after the change, so a nodeId edit reports the new id.
		String nodeId = getNodePropertyAllowMissing(node, "nodeId");
		if(siteInfo != null)
		{
			// These properties feed the nodeId maps, so the maps are rebuilt from the old and new
			// ids.
			if(property.equals("urlDirName") || property.equals("label") || property.equals("nodeId") || property.equals("siteId"))
				refreshNodeIdMaps(siteInfo, oldNodeId, nodeId, element);
			if(property.equalsIgnoreCase("primaryUrl") || property.equalsIgnoreCase("secondaryUrl") || property.equalsIgnoreCase("urlDirName") || property.equalsIgnoreCase("urlPageName") || property.equalsIgnoreCase("label") || property.equalsIgnoreCase("nodeId"))
			{
				String siteRelativeUrl = getSiteRelativeUrl(siteInfo.m_siteId, node);
				notifyUrlPropertyChange(siteInfo.m_siteId, nodeId, property, value, oldValue, siteRelativeUrl);
			}
			notifyPropertyChange(siteInfo.m_siteId, nodeId, property, value, oldValue);
		}
	}

	void validateCustomNodePropertyValue(String property, String value)
		throws ServiceException
	{
		boolean valid = true;
		if(property.equals("urlDirName"))
		{
			if(value != null && value.indexOf('/') >= 0)
			{
				// A slash in urlDirName is refused unless AllowFullUrlDirSpec is set.
				boolean allowFullUrlDirSpec = SharedObjects.getEnvValueAsBoolean("AllowFullUrlDirSpec", false);
				if(!allowFullUrlDirSpec)
					valid = false;
			}
		} else
		if(property.equals("dSecurityGroup"))
		{
			UserData userData = m_service.getUserData();
			if(userData != null)
			{
				Vector groupsToCheck = new Vector();
				Hashtable privilegedGroups = new Hashtable();
				SecurityUtils.determineGroupsAccessible(userData, 2, groupsToCheck, privilegedGroups);
				// The new group must be one the user holds at level 2. If there is no user data,
				// the check is skipped.
				if(value != null && !privilegedGroups.containsKey(value))
					valid = false;
			}
		} else
		if(property.equals("siteId"))
		{
			// A non-negative result from checkSiteIdChars rejects the value. The length limit
			// defaults to 30.
			if(value == null || value.length() == 0 || checkSiteIdChars(value) >= 0 || value.length() > SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30))
				valid = false;
		} else
		if(property.equals("nodeId"))
		{
			// Same rule as siteId, but spaces are also refused and the limit has its own setting.
			if(value == null || value.length() == 0 || checkSiteIdChars(value) >= 0 || value.indexOf(' ') >= 0 || value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30))
				valid = false;
		} else
		if(property.equals("label") || property.equals("siteLabel"))
		{
			if(value == null)
				valid = false;
		} else
		if(property.equals("maxAge"))
		{
			if(value != null && !value.equals("0"))
			{
				// Only digits are allowed, and the first one may not be zero.
				String digits = "0123456789";
				for(int i = 0; valid && i < value.length(); i++)
				{
					int digit = digits.indexOf(value.charAt(i));
					// This reads as (digit and not first) or (non-zero digit and first). "120"
					// passes, while "007" and "-5" fail. "0" was accepted above. An empty string
					// also passes, because the loop never runs.
					if(digit >= 0 && i > 0 || digit > 0 && i == 0)
						continue;
					valid = false;
				}

			}
		} else
		if(property.equals("external"))
			if(value != null)
				valid = isBooleanString(value);
		if(!valid)
		{
			String errMessage = LocaleUtils.encodeMessage("csIllegalNodePropertyValue", null, value, property);
			m_service.createServiceException(null, errMessage);
		}
	}

	/**
	 * Accepts 0, 1, T, F, True and False, with letters in any case. Null is false.
	 */
	public static boolean isBooleanString(String value)
	{
		boolean flag = false;
		if(value != null && (value.equals("0") || value.equals("1") || value.equalsIgnoreCase("T") || value.equalsIgnoreCase("F") || value.equalsIgnoreCase("True") || value.equalsIgnoreCase("False")))
			flag = true;
		return flag;
	}

	protected void notifyUrlPropertyChange(String siteId, String nodeId, String property, String value, String oldValue, String siteRelativeUrl)
	{
		// Local data is copied and restored in finally, so the keys this notification sets never
		// reach the caller's binder. Filter errors are only printed, so a failing listener cannot
		// undo a property change that has already been made.
		Properties saveLocalData = (Properties)m_binder.getLocalData().clone();
		try
		{
			m_binder.putLocal("siteId", siteId);
			if(nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			m_binder.putLocal("property", property);
			if(value != null)
				m_binder.putLocal("value", value);
			if(oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			if(siteRelativeUrl != null)
				m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
			PluginFilters.filter("JalviVexPropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch(ServiceException e)
		{
			e.printStackTrace();
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_binder.setLocalData(saveLocalData);
		}
	}

	protected int preSetNodeProperty(SiteInfo siteInfo, Node node, String property, String value)
	{
		int result = 0;
		try
		{
			// Each key is removed before it is set, so a value left by an earlier call, such as an
			// earlier row in setNodesProperties, cannot reach the filter.
			m_binder.removeLocal("JalviVex_siteId");
			if(siteInfo != null && siteInfo.m_siteId != null)
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);
			String nodeId = getNodePropertyAllowMissing(node, "nodeId");
			m_binder.removeLocal("JalviVex_nodeId");
			if(nodeId != null)
				m_binder.putLocal("JalviVex_nodeId", nodeId);
			m_binder.removeLocal("JalviVex_property");
			if(property != null)
				m_binder.putLocal("JalviVex_property", property);
			m_binder.removeLocal("JalviVex_value");
			if(value != null)
				m_binder.putLocal("JalviVex_value", value);
			// If the filter throws, the error is logged and the result stays 0, so the normal set
			// path still runs.
			result = PluginFilters.filter("JalviVexPreSetNodeProperty", m_workspace, m_binder, m_service);
		}
		catch(Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return result;
	}

	protected void notifyPropertyChange(String siteId, String nodeId, String property, String value, String oldValue)
	{
		Properties saveLocalData = (Properties)m_binder.getLocalData().clone();
		try
		{
			if(siteId != null)
				m_binder.putLocal("siteId", siteId);
			if(nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			if(property != null)
				m_binder.putLocal("property", property);
			if(value != null)
				m_binder.putLocal("value", value);
			if(oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			PluginFilters.filter("JalviVexNodePropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch(ServiceException e)
		{
			SystemUtils.dumpException(null, e);
		}
		catch(DataException e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			m_binder.setLocalData(saveLocalData);
		}
	}

	public void setNodesProperties()
		throws ServiceException
	{
		int i = 0;
		try
		{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = null;
		String property = null;
		String value = null;
		DataBinder curBinder = null;
		// Rows are read as nodeId0/property0, nodeId1/property1 and so on. The loop stops at the
		// first missing nodeIdN or propertyN, and a null siteId processes nothing.
		for(; siteId != null; i++)
		{
			nodeId = m_binder.getLocal("nodeId" + i);
			if(nodeId == null)
				break;
			property = m_binder.getLocal("property" + i);
			if(property == null)
				break;
			value = m_binder.getLocal("value" + i);
			curBinder = new DataBinder();
			curBinder.putLocal("siteId", siteId);
			curBinder.putLocal("nodeId", nodeId);
			curBinder.putLocal("property", property);
			if(value != null)
				curBinder.putLocal("value", value);
			setNodePropertyEx(curBinder);
		}

		}
		finally
		{
			// Set in finally, so it counts the rows finished before a failure. If rows 0 and 1
			// succeed and row 2 throws, rowsProcessed is 2.
			m_binder.putLocal("rowsProcessed", "" + i);
		}
	}

	public void getSiteSecurityValues()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			getSecurityValues(getProjectRootNode(siteInfo), m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getNodeSecurityValues()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			getSecurityValues(getNode(siteInfo, nodeId), m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	protected void getSecurityValues(Node node, DataBinder binder)
		throws ServiceException
	{
		verifyNodeSecurity(node, 1);
		for(int i = 0; i < securityResultSetFields.length; i++)
		{
			String fieldName = securityResultSetFields[i];
			String fieldValue = getNodePropertyAllowMissing(node, fieldName);
			if(fieldValue != null)
				binder.putLocal(fieldName, fieldValue);
		}

	}

	public void setSiteProperties()
		throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		int i = 0;
		try
		{
		String property;
		String value;
		DataBinder curBinder;
		// The loop stops at the first missing propertyN. A missing valueN is passed on as null,
		// which removes the attribute.
		for(; (property = m_binder.getLocal("property" + i)) != null; i++)
		{
			value = m_binder.getLocal("value" + i);
			curBinder = new DataBinder();
			curBinder.putLocal("siteId", siteId);
			curBinder.putLocal("property", property);
			if(value != null)
				curBinder.putLocal("value", value);
			setSitePropertyEx(curBinder);
		}

		}
		finally
		{
			m_binder.putLocal("rowsProcessed", "" + i);
		}
	}

	public void setSiteProperty()
		throws ServiceException
	{
		setSitePropertyEx(m_binder);
	}

	protected void setSitePropertyEx(DataBinder binder)
		throws ServiceException
	{
		String siteId = binder.getLocal("siteId");
		String property = binder.getLocal("property");
		String value = binder.getLocal("value");
		// siteId cannot be changed through the site-property path.
		if(property == null || property.equals("") ||
			property.equals("siteId"))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			verifyNodeSecurity(rootNode, 2);
			setNodeProperty(siteInfo, rootNode, property, value);
			setProjectOutOfDate(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}
		if(SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
		// Run after the release, because changing external affects the site folder.
		if(property.equals("external"))
			SSUrlMap.checkSiteFolder(m_service, siteId);
	}

	public void getSiteProperty()
		throws ServiceException
	{
		String property = m_binder.getLocal("property");
		String value = getSiteProperty(m_binder.getLocal("siteId"), property);
		if(value != null)
			m_binder.putLocal("value", value);
		else
			m_binder.removeLocal("value");
	}

	public String getSiteProperty(String siteId, String property)
		throws ServiceException
	{
		return getSiteProperty(siteId, property, true);
	}

	public String getSiteProperty(String siteId, String property, boolean checkSecurity)
		throws ServiceException
	{
		// Evaluation is on unless the request turns it off.
		boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
		return getSiteProperty(siteId, property, checkSecurity, evaluateProperties);
	}

	public String getSiteProperty(String siteId, String property, boolean checkSecurity, boolean evaluateProperties)
		throws ServiceException
	{
		if(property == null || property.equals(""))
		{
			String errMessage = LocaleUtils.encodeMessage("csInvalidPropertyName", null, property);
			m_service.createServiceException(null, errMessage);
		}
		SiteInfo siteInfo;
		boolean lock = false;
		// On-demand properties are reserved with the lock flag set.
		if(isOnDemandSiteProperty(property))
			lock = true;
		siteInfo = reserveSiteInfo(siteId, false, m_workspace, lock);
		String value;
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			if(checkSecurity)
				verifyNodeSecurity(rootNode, 1);
			value = getNodePropertyAllowMissing(rootNode, property);
			if(evaluateProperties)
				value = evaluateCustomPropertyValue(siteInfo, property, value);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		return value;
	}

	public String getSiteLabel(String siteId)
		throws ServiceException
	{
		SiteInfo siteInfo = null;
		siteInfo = reserveSiteInfo(siteId, false);
		String siteLabel;
		try
		{
			siteLabel = getSiteLabelAllowMissing(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		return siteLabel;
	}

	public String getSiteLabelAllowMissing(SiteInfo siteInfo)
		throws ServiceException
	{
		String siteLabel = null;
		if(siteInfo != null)
			try
			{
				Node rootNode = getProjectRootNode(siteInfo);
				if(rootNode != null)
					siteLabel = getNodePropertyMustExist(rootNode, "siteLabel");
			}
			catch(ServiceException e)
			{
				// A failure is logged as a warning and the label is returned as null.
				SystemUtils.warning(e, "!csFailedToObtainSiteLabel");
			}
		return siteLabel;
	}

	public void getAllSiteProperties()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getProjectRootNode(siteInfo);
			verifyNodeSecurity(rootNode, 1);
			Properties props = getNodeAttributesAsProperties(rootNode);
			boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
			if(evaluateProperties)
				evaluateCustomPropertyValues(siteInfo, props);
			addAllPropertiesToBinder(null, props, m_binder);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	public void getSiteChangeMonitorToken()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			verifyNodeSecurity(getProjectRootNode(siteInfo), 1);
			addSiteChangeTokenToBinder(siteInfo);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	protected void addSiteChangeTokenToBinder(SiteInfo siteInfo)
	{
		if(siteInfo == null)
			return;
		if(siteInfo.m_changeMonitorToken != null)
			m_binder.putLocal("ssChangeMonitorToken", siteInfo.m_changeMonitorToken);
	}

	protected String evaluateCustomPropertyValue(SiteInfo siteInfo, String property, String value)
	{
		String evaluatedValue = value;
		if(siteInfo == null || property == null)
			return evaluatedValue;
		// Null or empty values are returned as they are.
		if(value == null || value.length() <= 0)
			return evaluatedValue;
		String propertyType = siteInfo.m_customPropertiesTypeMap.getProperty(property);
		// Only managedurl values that start with groups/ get the relative web root put in front of
		// them. All other values are returned unchanged.
		if(propertyType != null && propertyType.equals("managedurl") && value.startsWith("groups/"))
		{
			String webRoot = DocumentPathBuilder.getRelativeWebRoot();
			webRoot = FileUtils.directorySlashes(webRoot);
			evaluatedValue = webRoot + value;
		}
		return evaluatedValue;
	}

	protected void evaluateCustomPropertyValues(SiteInfo siteInfo, Properties props)
	{
		String property;
		String value;
		String evaluatedValue;
		for(Enumeration names = props.keys(); names.hasMoreElements(); props.setProperty(property, evaluatedValue))
		{
			property = (String)names.nextElement();
			value = props.getProperty(property);
			evaluatedValue = evaluateCustomPropertyValue(siteInfo, property, value);
		}

	}

	protected boolean isContributorMode()
	{
		boolean isContributor = false;
		String ssContributorValue = m_binder.getLocal("SSContributor");
		// A request value takes precedence. The SSContributor cookie is used only when that value
		// is missing or empty.
		if(ssContributorValue == null || ssContributorValue.length() == 0)
		{
			String httpCookie = m_binder.getEnvironmentValue("HTTP_COOKIE");
			if(httpCookie != null)
				ssContributorValue = DataSerializeUtils.parseCookie(httpCookie, "SSContributor");
		}
		if(ssContributorValue != null && ssContributorValue.length() > 0)
			isContributor = StringUtils.convertToBool(ssContributorValue, false);
		return isContributor;
	}
}
