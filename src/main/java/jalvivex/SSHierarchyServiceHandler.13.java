package jalvivex;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SSHierarchyServiceHandler handles all business logic for querying the
 * JalviVex hierarchy.
 * 
 */
public class SSHierarchyServiceHandler 
	extends ServiceHandler {
	
	static final String[] SS_NAV_RESULT_SET_FIELDS = 
			{"nodeId", "parentNodeId", "label", "level", "href"};

	static final String[] SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE = 
			{"nodeId", "parentNodeId", "label", "level", "href", "isActive"};
	
	public static final boolean m_bPreallocateDBConnections =
		SharedObjects.getEnvValueAsBoolean("SSPreallocateDBConnections", false);

	public static final boolean m_bDeallocateDBConnections =
		SharedObjects.getEnvValueAsBoolean("SSDeallocateDBConnections", false);

	/**
	 * Retrieves the redirect prefix.
	 * <p>
	 * A redirect prefix is either empty (in which case only a relative
	 * redirect is generated) or the protocol, domain and port necessary to
	 * generate an absolute redirect.
	 * <p>
	 * The prefix is only computed from the request when absolute redirects
	 * are enabled and computeValue is false; otherwise it is empty.
	 * @return an empty string or the protocol, domain and port for the
	 *         request.
	 */
	public String getRedirectPrefix(boolean computeValue) 
		throws ServiceException {
		String siteRedirectPrefix = "";
		if (SSCommon.m_bUseAbsoluteRedirects && !computeValue) {
			String contextURL = SSCommon.getBrowserProtocolDomainPort(m_service,
					null);
			if (contextURL != null) {
				siteRedirectPrefix = contextURL;
			}
		}
		return siteRedirectPrefix;
	}
	
	/**
	 * Retrieves the "ssDocName" property for a given section.
	 * @param section the section whose property is requested
	 * @param propertyName the "name" of the property whose value is requested
	 * @return the "ssDocName" property for a given section
	 */
	private String getDocNameFromSectionUrl(SSLink section, String propertyName) 
		throws ServiceException {
		String ssDocName = "";
		String sectionUrl = getNodeProperty(section.m_siteId, section.m_nodeId, 
				propertyName, false);
		if (sectionUrl != null && sectionUrl.length() > 0) {
			int n = sectionUrl.indexOf("?");
			if (n == 0) {
				ssDocName = "";
			} else if (n > 0) {
				ssDocName = sectionUrl.substring(0, n);
			} else {
				ssDocName = sectionUrl;
			}
		}
		return ssDocName;
	}
	
	/**
	 * Callback interface for use with the Hierarchy's walkHierarchy function.
	 * The walkHierarchy function calls these methods for each node in the
	 * hierarchy. An implementation of this interface should be passed as a
	 * parameter to the walkHierarchy function.
	 *
	 */
	public interface HierarchyWalkerCallback {
		/**
		 * Called by the walkHierarchy function for a node.
		 * @param node the current node.
		 * @param nodeName the name of the current node.
		 * @param level the level of the current node.
		 * @param index the index of the node.
		 * @return a status code for walkHierarchy; 0 continues normally.
		 */
		int callback(Node node, String nodeName, int level, int index)
			throws ServiceException;
		
		/**
		 * Called by the walkHierarchy function when the walkHierarchy function
		 * has finished calling callback for all nodes in a level of a hierarchy.
		 * @param level the level of the nodes that have just been walked.
		 * @return a status code for walkHierarchy; 0 continues normally.
		 */
		int finishLevel(int level) throws ServiceException;
		
		/**
		 * Called by walkHierarchy when it has finished walking the hierarchy.
		 */
		void finish();
	}
	
	/**
	 * Utility class used to generate a DataResultSet suitable for
	 * constructing a navigation script or JS function. When added to
	 * a binder, the result set contains one row per node that should be
	 * displayed.
	 */
	public class NavScriptResultSetGeneratorHierarchyCallback
		implements HierarchyWalkerCallback {
		
		public DataResultSet m_navResultSet = null;

		protected SiteInfo m_siteInfo = null;
		protected String m_siteId = null;
		protected boolean m_incContribOnlySections = false;
		protected boolean m_bEmitInactiveNodes = false;
		protected Vector m_vAdditionalFields = null; 

		NavScriptResultSetGeneratorHierarchyCallback(SiteInfo siteInfo,
			boolean incContribOnlySections, boolean bEmitInactiveNodes) {
			m_siteInfo = siteInfo;
			m_siteId = m_siteInfo.m_siteId;
			m_incContribOnlySections = incContribOnlySections;
			m_bEmitInactiveNodes = bEmitInactiveNodes;
			if (m_bEmitInactiveNodes) {
				m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE);				
			} else {
				m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS);				
			}
			
			// Add additional fields.
			String siteNodePropertyNames = SharedObjects.getEnvironmentValue("SSAdditionalNavResultSetFields");
			if (siteNodePropertyNames != null && siteNodePropertyNames.length() != 0) {
				Vector siteNodePropertyNamesVec = 
						StringUtils.parseArrayEx(siteNodePropertyNames, ',', '^', true);
			
				if (siteNodePropertyNamesVec != null && siteNodePropertyNamesVec.size() > 0) {
					m_vAdditionalFields = siteNodePropertyNamesVec;
					String[] additionalFieldNames = StringUtils.convertToArray(m_vAdditionalFields);
					DataResultSet additionalFieldsResultSet = new DataResultSet(additionalFieldNames);
					m_navResultSet.mergeFields(additionalFieldsResultSet);
				}
			}
		}
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {

			// Non-zero is returned for nodes that are not added.
			boolean stopWalking = true;
			boolean isActive = true;
			
			// Get contribOnly status.
			String nodePropContribOnly = getNodePropertyAllowMissing(node, 
				"contributorOnly");
			boolean contribOnly = StringUtils.convertToBool(nodePropContribOnly, 
				false);
			boolean skip = 
				(!m_incContribOnlySections && contribOnly) ? true : false;

			// Get active status.
			String nodePropActive = getNodePropertyAllowMissing(node, "active");
			isActive = StringUtils.convertToBool(nodePropActive, false);
			
			if ((isActive || m_bEmitInactiveNodes) && (skip == false)) {
				// Only include active nodes and/or contributor-only nodes, if appropriate.
				stopWalking = false;
			
				// Add this node to the result set.
				String label = null;
				boolean rootNode = (level == 0) ? true : false;
				if (rootNode == true) {
					// label
					label = getNodePropertyAllowMissing(node, "navLabel");
				}
				if (label == null) {
					label = getNodePropertyAllowMissing(node, "label");
				}
				if (label == null) {
					label = "";
				}

				// nodeId
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId == null) {
					nodeId = "";
				}

				// href
				String href = getSiteRelativePublishUrl(m_siteId, node);
				if (href == null) {
					href = "";
				}
				
				// parentNodeId
				Node parent = getParentSection(node);
				String parentNodeId = null;
				if (parent != null)
					parentNodeId = getNodePropertyAllowMissing(parent, "nodeId");
				if (parentNodeId == null)
					parentNodeId = "";
				
				// Add all fields to row.
				int fieldNum = 0;
				Vector row = m_navResultSet.createEmptyRow();
				row.setElementAt(nodeId, fieldNum++);
				row.setElementAt(parentNodeId, fieldNum++);
				row.setElementAt(label, fieldNum++);
				row.setElementAt(level + "", fieldNum++);
				row.setElementAt(href, fieldNum++);
				if (m_bEmitInactiveNodes == true) {
					// Only add the active field if all inactive nodes will be emitted.
					if (isActive == true) {
						row.setElementAt("1", fieldNum++);
					} else {
						row.setElementAt("0", fieldNum++);							
					}
				}
				if (m_vAdditionalFields != null) {
					// Add any additional columns.
					for (int i = 0; i < m_vAdditionalFields.size(); i++) {
						String propertyValue = getNodePropertyAllowMissing(
							node, (String)m_vAdditionalFields.elementAt(i));
						if (propertyValue != null) {
							row.setElementAt(propertyValue, fieldNum + i);
						}						
					}
				}
				m_navResultSet.addRow(row);

			}

			return (stopWalking == false) ? 0 : 1;
		}
		
		public int finishLevel(int level) throws ServiceException {
			return 0;
		}

		public void finish() {
		}
	}
	
	/**
	 * Utility class for use with the Hierarchy's walkHierarchy function
	 * to generate an XML section enumeration.
	 * 
	 * After walkHierarchy is done running, the m_domDoc member of this object
	 * will contain the generated XML document.
	 *
	 */
	public class NavScriptXmlDomGeneratorCallback
		implements HierarchyWalkerCallback {
		Document m_domDoc = null;
		SiteInfo m_siteInfo = null;
		Vector /* of org.w3c.dom.Node */ m_parentNodes = new Vector();
		Vector /* of org.w3c.dom.Element */ m_inactiveNodes = new Vector();
		boolean m_bEmitInactiveNodes = false;

		NavScriptXmlDomGeneratorCallback(SiteInfo siteInfo,
			boolean bEmitInactiveNodes)
			throws ServiceException {
			m_siteInfo = siteInfo;
			m_bEmitInactiveNodes = bEmitInactiveNodes;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = null;
				try {
					builder = factory.newDocumentBuilder();
					m_domDoc = builder.newDocument();
					m_parentNodes.addElement(m_domDoc);
				} catch (Throwable e) {
					System.out.println("JalviVex problem creating XML DOM.");
					System.out.println(e.getMessage());
					e.printStackTrace();
					throw new ServiceException(e);
				}
			} catch (Exception e) {
				String errorMessage =
					"Unable to generate site navigation XML";
				throw new ServiceException(errorMessage, e);
			}
		}
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {

			boolean stopWalking = false;
			boolean rootNode = (level == 0) ? true : false;

			Element element =
				m_domDoc.createElement(rootNode? "site" : "section");

			// Check if active.
			boolean active = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "active"), false);

			if ((active != true) && (m_bEmitInactiveNodes == false)) {
				// Fail if root site node, else just mark so we can remove
				// it at end.
				if (rootNode == true) {
					throw new ServiceException(
						LocaleUtils.encodeMessage("csRootNodeNotActive", null));
				}
				m_inactiveNodes.addElement(element);

			} else {

				String label = nodeName;
				if (rootNode == true) {
					label = getNodePropertyAllowMissing(node, "navLabel");
				}
				if (label == null) {
					label = getNodePropertyAllowMissing(node, "label");
				}
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");

				String ssLink = getSiteRelativePublishUrl(m_siteInfo.m_siteId, node);
				if (label != null && ssLink != null) {
					try {
						// parent is only set on the site element
						if (rootNode == true)
							element.setAttribute("parent", "");

						// active
						if (m_bEmitInactiveNodes == true) {
							element.setAttribute(
								"active",(active == true)? "TRUE" : "FALSE" );
						}
						
						element.setAttribute("id", nodeId);
						element.setAttribute("level", level + "");
						element.setAttribute("label", label);
						element.setAttribute("href", ssLink);
						writeCustomNodeProperties(element, m_siteInfo, node, true);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
				}
			}

			// Append current element under the current parent in the DOM, and
			// mark current element as new parent.
			Node parent = (org.w3c.dom.Node) 
				m_parentNodes.elementAt(m_parentNodes.size()-1);
			Node newParent = parent.appendChild(element);
			m_parentNodes.addElement(newParent);

			return (stopWalking == false) ? 0 : 1;
		}

		public int finishLevel(int level) throws ServiceException {

			if (m_parentNodes.size() != 0)
				m_parentNodes.removeElementAt(m_parentNodes.size()-1); // Pop new parent.

			return 0;
		}

		public void finish() {
			// Remove inactive nodes from DOM.
			for (int i = 0; i < m_inactiveNodes.size(); ++i) {
				try {
					Node n = (Node)m_inactiveNodes.elementAt(i);
					Node parent = n.getParentNode();
					parent.removeChild(n);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * Utility class for use with the Hierarchy's walkHierarchy function
	 * to generate a list of node IDs.
	 */
	public class NodeIdCollectorHierarchyCallback
		implements HierarchyWalkerCallback {

		Vector m_vNodeIds = null;

		NodeIdCollectorHierarchyCallback(Vector vAllNodeIds) {
			m_vNodeIds = vAllNodeIds;
		}
		
		public int callback(Node node, String nodeName, int level, int index)
			throws ServiceException {
			if (node != null) {
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId != null) {
					m_vNodeIds.add(nodeId);
				}
			}
			return 0;
		}
		
		public int finishLevel(int level) throws ServiceException {
			return 0;
		}

		public void finish() {
		}
	}

	/**
	 * Builds the full set of labels for a given nodeId, for example
	 * "/tlt/proj/quality".
	 * <p>
	 * The local data variable "nodeLabelPath" is set to the value.
	 */
	public void getNodeLabelPath() throws ServiceException {
		// Verify parameters.
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
		
		String sCurrentPath = "";

		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try {
			// Verify the user has access to retrieve this node.
			verifyNodeSecurity(getNode(siteInfo, nodeId), 1);

			// Build array of nodeId values up to root node.
			Vector path = getNodePathToSite(siteInfo, nodeId);
			if (path != null && path.size() >= 1) {
				// Always start with '/'.
				sCurrentPath = "/";
			}
			for (int i = 1; path != null && i < path.size(); i++) {
				Node sect = getNode(siteInfo, (String)path.elementAt(i));
				String label = getNodePropertyAllowMissing(sect, "label");
				if (label != null) {
					if ((sCurrentPath.length() != 0) &&
						(sCurrentPath.charAt(sCurrentPath.length() - 1) != '/') ) {
						sCurrentPath += "/";
					}
					sCurrentPath += label;
				}				
			}				
		} finally {
			releaseSiteInfo(siteInfo, false);			
		}
		
		// Add the label path to the binder.
		m_binder.putLocal("nodeLabelPath", sCurrentPath);
	}

	/**
	 * Constructs the NodeLabelPath result set by collecting the
	 * navigation path for a node and adding it to the binder.
	 */
	public void addNodeLabelPathResultSetToBinder() throws ServiceException, DataException {
		String siteId = (String)m_binder.getLocal("siteId");
		String nodeId = (String)m_binder.getLocal("nodeId");
		if (siteId != null && siteId.length() != 0 && 
			nodeId != null && nodeId.length() != 0) {
			ResultSet nodeLabelPath = getNodeLabelPathResultSet(siteId, nodeId);
			if (nodeLabelPath != null) {
				m_binder.addResultSet("NodeLabelPath", nodeLabelPath);
			} 
		}
		// Let plugins post-process the result.
		PluginFilters.filter("SSPostAddNodeLabelPathResultSet", m_service.getWorkspace(), 
			m_binder, m_service);
	}

	/**
	 * Builds the result set from a node name.
	 * <p>
	 * The result set contains one row per node to display (including the root).
	 * @param siteId
	 * @param nodeId
	 * @return result set of (nodeId, label) pairs. 
	 */
	public ResultSet getNodeLabelPathResultSet(String siteId, String nodeId)
		throws ServiceException {
		
		DataResultSet rs = new DataResultSet(new String[] {"nodeId", "label"});
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try {
			// Verify the user has access to retrieve this node.
			verifyNodeSecurity(getNode(siteInfo, nodeId), 1);

			// Build array of nodeId values up to root node.
			Vector path = getNodePathToSite(siteInfo, nodeId);
			for (int i = 0; path != null && i < path.size(); i++) {
				Vector row = rs.createEmptyRow();
				String pathNodeId = (String)path.elementAt(i);
				row.setElementAt(pathNodeId, 0);
				
				Node sect = getNode(siteInfo, pathNodeId);
				String label = getNodePropertyAllowMissing(sect, "label");
				if (label != null) {
					row.setElementAt(label, 1);
				}
				rs.addRow(row);
			}
		} finally {
			releaseSiteInfo(siteInfo, false);			
		}
	
		return rs;
	}
	
	/**
	 * Gets an SSLink to a document using the binder parameters "ssDocName",
	 * "targetNodeId" and "targetSiteId" to generate the link.
	 */
	public void getLink() throws ServiceException {

		// required parameters
		String ssDocName = m_binder.getLocal("ssDocName");
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String targetSiteId = m_binder.getLocal("targetSiteId");
		if (ssDocName == null || ssDocName.length() == 0) {
			throw new ServiceException(-1, "No content ID specified in getLink");
		}

		// optional parameters (default is the current node)
		String sourceNodeId = m_binder.getLocal("sourceNodeId");
		String sourceSiteId = m_binder.getLocal("sourceSiteId");
		if (sourceNodeId != null && sourceNodeId.length() > 0) {
			m_binder.putLocal("nodeId", sourceNodeId);
		}
		if (sourceSiteId != null && sourceSiteId.length() > 0) {
			m_binder.putLocal("siteId", sourceSiteId);
		}

		// Compute the link URL.
		String ssLink = 
			SSLinkFunctions.computeLinkUrl(m_service, ssDocName, 
				targetNodeId, targetSiteId);	
		if (ssLink != null && ssLink.length() > 0) {
			m_binder.putLocal("ssLink", ssLink);
		} else {
			m_binder.removeLocal("ssLink");
		}
	}

	/**
	 * Generates a URL linking to a given node.
	 */
	public void getNodeLink() throws ServiceException {

		// required parameters
		String targetNodeId = m_binder.getLocal("targetNodeId");
		String targetSiteId = m_binder.getLocal("targetSiteId");
		if (targetNodeId == null || targetNodeId.length() == 0) {
			throw new ServiceException(-1, "No node ID specified in getNodeLink");
		}

		// optional parameters (default is the current node)
		String sourceNodeId = m_binder.getLocal("sourceNodeId");
		String sourceSiteId = m_binder.getLocal("sourceSiteId");
		if (sourceNodeId != null && sourceNodeId.length() > 0) {
			m_binder.putLocal("nodeId", sourceNodeId);
		}
		if (sourceSiteId != null && sourceSiteId.length() > 0) {
			m_binder.putLocal("siteId", sourceSiteId);
		}

		// Compute the link URL.
		String ssLink = 
			SSLinkFunctions.computeNodeLinkUrl(m_service, targetNodeId, targetSiteId);	
		if (ssLink != null && ssLink.length() > 0) {
			m_binder.putLocal("ssNodeLink", ssLink);
		} else {
			m_binder.removeLocal("ssNodeLink");
		}
	}

	/**
	 * Retrieves CT tracker data of all nodes for the given siteId into
	 * the trackerData binder result set.
	 */
	public void getCtHitData() throws ServiceException {
		String siteId = m_binder.getLocal("siteId");
		boolean fetchSections = StringUtils.convertToBool(
			m_binder.getLocal("primary"), false);
		boolean fetchRenditions = StringUtils.convertToBool(
			m_binder.getLocal("secondary"), false);
		boolean contributorMode = StringUtils.convertToBool(
			m_binder.getLocal("contributorMode"), false);
		String startDate = m_binder.getLocal("startDate");
		String endDate = m_binder.getLocal("endDate");
		long itemCount = 0;
		
		// Convert to ODBC format.
		Calendar globalDate = Calendar.getInstance();
		if (startDate != null && startDate.length() > 0) {
			// Convert the DateTime string to ODBC format.
			globalDate.setTimeInMillis(Date.parse(startDate));	
			startDate = LocaleUtils.formatODBC(globalDate.getTime());
		}
		if (endDate != null && endDate.length() > 0) {
			// Convert the DateTime string to ODBC format.
			globalDate.setTimeInMillis(Date.parse(endDate));	
			endDate = LocaleUtils.formatODBC(globalDate.getTime());
		}
		
		// Fragment hits are always excluded.
		boolean excludeFragments = true;
		
		// constructing the trackerData DRS    
		String[] columnNames = {"nodeId", "hitCount"};
		DataResultSet drsTrackerData = new DataResultSet(columnNames);
		
		if (fetchSections || fetchRenditions) {
			if (siteId != null) {
				validateSiteId(siteId);
			}
			// Get all the nodeIds in siteId.
			Vector nodeIds = new Vector();
			getAllNodeIdsInSite(siteId, nodeIds, false);
			// For each nodeId, query the db, and add a row to the DRS for the nodeId.
			for (int w = 0, n = nodeIds.size(); w < n; w++) {
				String nodeId = (String)nodeIds.elementAt(w);
				String query = null;
				// WHERE clause that is common to all queries, all of the other tuning is
				// done with AND's afterwards.
				query = "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";
				if (fetchSections && fetchRenditions == false) {
					query += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				} else if (fetchSections && fetchRenditions) {
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				} else if (fetchSections == false && fetchRenditions) {
					query += " AND (s.sc_scs_eventType LIKE 'Web Content Access')";
					query += " AND (s.extField_1 LIKE '" + siteId + "')";
					query += " AND (s.extField_2 LIKE '" + nodeId + "')";
				}
				
				if (contributorMode) {
					query += " AND (s.extField_5 LIKE 'true')";
				}
				
				if (excludeFragments) {
					query += " AND NOT (s.extField_4 LIKE 'Fragment')";
				}
				if (startDate != null && startDate.length() > 0) {
					query += " AND (s.SctDateStamp >= "+startDate+")";
				}
				if (endDate != null && endDate.length() > 0) {
					query += " AND (s.SctDateStamp <= "+endDate+")";
				}
				
				// execute query and parse the results
				ResultSet calendarRs = null;
				String countString = "-1";
				try {
					Workspace ws = m_service.getWorkspace();
					calendarRs = ws.createResultSetSQL(query);

					if (calendarRs != null && !calendarRs.isEmpty()) {
						int hitsIndex = ResultSetUtils.getIndexMustExist(calendarRs, "hits");
						countString = calendarRs.getStringValue(hitsIndex);
					} else {
						countString = "-1";
					}
				} catch (DataException ex) {
				}

				// construct row for trackerData: (nodeId, hits)
				Vector row = new Vector(2);
				int colIndex = 0;
				row.add(colIndex++, nodeId);
				row.add(colIndex++, countString);
				drsTrackerData.addRow(row);
			}
		}
		m_binder.addResultSet("trackerData", drsTrackerData);
	}
	
	/**
	 * Retrieves hit data for the given siteId and siteRelativeUrl
	 */
	public void getCtHitCount() throws ServiceException {
		String hitCount;
		String countString = "-1";

		try {
			// retrieve the parameters to query for
			String siteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
			String siteId = m_binder.getLocal("siteId");
			if(siteId != null && siteRelativeUrl != null) {
				// Validate parameters to prevent SQL Injection attacks.
				validateSiteId(siteId);
				if(siteRelativeUrl.indexOf("'") >= 0
						|| siteRelativeUrl.indexOf("`") >= 0
						|| siteRelativeUrl.indexOf(" ") >= 0
						|| siteRelativeUrl.indexOf("\n") >= 0) {
					throw new ServiceException("JalviVex.getCtHitCount: Bad parameter for siteRelativeUrl='" 
							+ siteRelativeUrl 
							+ "'");
				}
				String query = "";

				// WHERE clause that is common to all queries, all of the other tuning is
				// done with AND's afterwards.
				query += "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";

				query += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";

				query += " AND (s.extField_7 LIKE '" + siteRelativeUrl + "')";

				query += " AND (s.extField_1 LIKE '" + siteId + "')";

				// query the database and get the count result
				ResultSet calendarRs;
				Workspace ws = m_service.getWorkspace();
				calendarRs = ws.createResultSetSQL(query);
				if (calendarRs != null && !calendarRs.isEmpty()) {
					int hitsIndex = ResultSetUtils.getIndexMustExist(calendarRs, "hits");
					countString = calendarRs.getStringValue(hitsIndex);
				}
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}

		hitCount = countString;
		//build the binder values
		m_binder.putLocal("hitCount", hitCount);
	}
	
	/**
	 * Attempts to ask DB for any connection so that connects will be maintained for future use.
	 */
	protected static void allocateDatabaseConnection(Workspace ws) {
		if (ws != null && m_bPreallocateDBConnections == true) {
			try {
				// Query for a resource to execute query.
				String resourceName = "QssLatestAllProjects";
				ws.getQueryParameters(resourceName); 
			} catch (DataException e) {
				SystemUtils.dumpException(null, e);
			}
		}		
	}
	
	/**
	 * Releases the workspace connection so that connects will be dropped when not needed.
	 */
	protected static void deAllocateDatabaseConnection(Workspace ws) {
		if (ws != null && m_bDeallocateDBConnections == true) {
			ws.releaseConnection();
		}
	}
	
	/**
	 * Touches the file that is used as a project change counter.
	 * The argument is not used; the file is always touched.
	 */
	public static void updateProjectChangeCounter(boolean touch) {
		try {
			 SSCommon.timestampTouch(getChangeFilePath(), true);
		} catch (ServiceException e) {
			SystemUtils.dumpException(null, e);
		}
	}
	
	/*
	 * The next three methods, pushLockAccess(), assertLock() and popLockAccess(),
	 * are lock debugging hooks and currently do nothing.
	 */
	public static void pushLockAccess(String context) {
	}

	public static void assertLock(String context) {
	}
	
	public static void popLockAccess(String context) {
	}
	
}
