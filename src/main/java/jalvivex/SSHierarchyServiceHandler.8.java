package jalvivex;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Service methods for a site's node hierarchy. Each one reserves a SiteInfo, for writing when it
 * changes the tree and for reading otherwise, and releases it in a finally block.
 */
public class SSHierarchyServiceHandler extends ServiceHandler {
    /**
     * Shared by all handler instances; getUniqueNodeSiteId walks it only while holding
     * reserveSiteInfoMap(false).
     */
    static Hashtable m_htSiteIdToSiteInfo = new Hashtable(); // map of SiteInfo
                                                             // objects

    /**
     * Callback that can be passed to the generic walkHierarchy method to allow
     * client logic to handle any additional logic at each node.
     */
    public interface HierarchyWalkerCallback {
        /**
         * Callback that will be called for each section, page, or attachment in
         * the site.
         * 
         * @param node
         *            node associated with this item
         * @param nodeid
         *            unique id for this item
         * @param depth
         *            depth in the overall hierarchy this item resides
         * @param index
         *            which instance of this item within the parent section
         *            (each item type is separated)
         * @return non-zero if this node has been removed
         */
        public int callback(Node node, String nodeid, int depth, int index)
                throws ServiceException;

        /**
         * Callback that will be called at the end of each level of the
         * hierarchy.
         * 
         * @param depth
         *            level of sections to finish
         * @return result for this level
         */
        public int finishLevel(int depth) throws ServiceException;

        /**
         * Finish the hierarchy callback and reset any state to re-use this
         * callback a second time.
         */
        public void finish();
    }

    /**
     * This function generates a new unique (project based) node id.
     * 
     * @param siteinfo
     *            siteinfo object
     * @return nodeId
     */
    protected String generateProjectBasedNodeId(SiteInfo siteinfo)
            throws ServiceException {
        String nodeIdStr = "" + siteinfo.m_nextNodeId;

        // A stored counter, when present, overrides the in-memory m_nextNodeId.
        String nodeMaxIdStr = getSiteNodeCounter(siteinfo);

        if ((null != nodeMaxIdStr) && (0 != nodeMaxIdStr.length())) {
            // A non-numeric stored counter ends the call with NumberFormatException.
            siteinfo.m_nextNodeId = Long.parseLong(nodeMaxIdStr);
            nodeIdStr = "" + siteinfo.m_nextNodeId;

            while (siteinfo.m_htNodeIdToNode.containsKey(nodeIdStr)) {
                siteinfo.m_nextNodeId++;
                nodeIdStr = "" + siteinfo.m_nextNodeId;

            }

            // Steps past the id being returned so the next call won't hand it out again. For
            // example, a stored counter of 5, with 5 and 6 already in use, returns "7" and
            // persists 8.
            siteinfo.m_nextNodeId++;

            // persist the nextNodeId for next service request
            Node projectRootNode = getProjectRootNode(siteinfo);

            // setting target siteinfo.m_nextNodeId
            setNodeProperty(siteinfo, projectRootNode, "nextNodeId", ""
                    + siteinfo.m_nextNodeId);
        } else if (!SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",
                true)) {
            // just increment node id counter
            while (siteinfo.m_htNodeIdToNode.containsKey(nodeIdStr)) {
                siteinfo.m_nextNodeId++;
                nodeIdStr = "" + siteinfo.m_nextNodeId;
            }
        }

        // With no stored counter and SSGenerateUniqueNodeIds on (its default), the current
        // m_nextNodeId is returned unchanged and unchecked against the map. With it off, the first
        // unused id from m_nextNodeId on is returned, but the counter is not advanced past it, so
        // the same id keeps coming back until that node is added to m_htNodeIdToNode.
        return nodeIdStr;
    }

    /**
     * Find the initial nodeId
     */
    public void setInitialNodeId() throws ServiceException {
        // "initalNodeId" is read first and is the key written back below; "initialNodeId" is only
        // a fallback.
        String initialNodeID = m_binder.getLocal("initalNodeId");
        if (initialNodeID == null) {
            initialNodeID = m_binder.getLocal("initialNodeId");
        }

        if (initialNodeID != null) {
            try {
                // A value that doesn't parse as a long, including the empty string, is dropped so
                // a default is chosen.
                Long.parseLong(initialNodeID);
            } catch (Exception e) {
                initialNodeID = null;
            }
        }

        if ((null == initialNodeID) || (0 == initialNodeID.length())) {
            initialNodeID = "1"; // set default node id

            // Take a globally unique id only when SSGenerateUniqueNodeIds is on
            if (SharedObjects
                    .getEnvValueAsBoolean("SSGenerateUniqueNodeIds", true))
            {
                // Draws from the database counter, which also advances it.
                initialNodeID = getNextNodeId();
            }

            // Written only when a default was chosen; a valid value supplied under "initialNodeId"
            // stays under that key alone.
            m_binder.putLocal("initalNodeId", initialNodeID);
        }
    }

    /**
     * Get next unique node id.
     */
    protected String getNextNodeId() throws ServiceException {
        int nextNodeID = 0;
        boolean inTransaction = false;

        String uniqueId = null;

        Workspace ws = (Workspace) m_service.getWorkspace();
        try {
            // The counter read, the uniqueness scan and the UPDATE share one transaction so the
            // row is read and advanced together.
            ws.beginTran();
            inTransaction = true;

            nextNodeID = 1;

            ResultSet rs = ws
                    .createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName='SSNodeID'");

            if (null != rs && !rs.isEmpty()) {
                nextNodeID = NumberUtils.parseInteger(rs.getStringValue(0), 1);
            } else {
                // First use creates the counter row, starting at 1.
                ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES ('SSNodeID',"
                        + nextNodeID + ")");
            }

            // Ensure Universal Uniqueness
            uniqueId = "" + nextNodeID;
            // Skips ids already held by any site. For example, counter 10 with 10 and 11 taken
            // returns "12" and stores 13. Each check reserves the site map and may force on-demand
            // sites to load, all inside the open transaction.
            while (isNodeIdUnique(uniqueId) == false) {
                ++nextNodeID;
                uniqueId = "" + nextNodeID;
            }

            ++nextNodeID;
            ws.executeSQL("UPDATE Counters SET dNextIndex = " + nextNodeID
                    + " WHERE dCounterName = '" + "SSNodeID" + "'");
            // Cleared before committing, so the finally block rolls back only when something up to
            // and including the UPDATE failed.
            inTransaction = false;
            ws.commitTran();
        } catch (DataException e) {
            throw new ServiceException(e);
        } finally {
            if (inTransaction == true) {
                ws.rollbackTran();
            }
        }
        return uniqueId;
    }

    /**
     * Validate uniqueness of a nodeID.
     * 
     * @param nodeID
     *            the node ID
     * @return true if nodeID is unique
     */
    boolean isNodeIdUnique(String nodeID) throws ServiceException {
        // Null also comes back when the lookup fails, because getUniqueNodeSiteId prints and
        // swallows its exceptions, so such an id counts as unique.
        return null == getUniqueNodeSiteId(nodeID, null);
    }

    /**
     * Gets the siteId for a node that matches a given nodeId and ensures the
     * user has read access.
     */
    public void getUniqueNodeSiteId() throws ServiceException {
        String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
        String preferredSiteId = m_binder.getLocal("preferredSiteId");

        // The site id is returned in "siteId"; csNodeNotFoundInAnySites is thrown when neither
        // loaded nor on-demand sites hold the node.
        String siteId = getUniqueNodeSiteId(nodeId, preferredSiteId);

        if (siteId != null) {
            SiteInfo siteInfo = reserveSiteInfo(siteId, false);
            try {
                Node node = getNode(siteInfo, nodeId);
                // Level 1 is the read check; the site stays reserved for reading only while the
                // node is looked up.
                verifyNodeSecurity(node, 1);
            } finally {
                releaseSiteInfo(siteInfo, false);
            }
            m_binder.putLocal("siteId", siteId);
        } else {
            // no site holds this node
            String errorMsg = LocaleUtils.encodeMessage(
                    "csNodeNotFoundInAnySites", null, nodeId);
            throw new ServiceException(errorMsg);
        }
    }

    /**
     * Returns the first site whose node map holds nodeId, or null. A null or empty nodeId throws;
     * any other failure is printed and yields whatever was found by then, usually null.
     */
    protected String getUniqueNodeSiteId(String nodeId, String preferredSiteId)
            throws ServiceException {
        String siteId = null;

        if (nodeId == null || nodeId.length() == 0) {
            String errorMsg = LocaleUtils.encodeMessage("csNodeIdInvalid",
                    null, null, nodeId);
            throw new ServiceException(errorMsg);
        }

        // Held for the whole search and released in the finally block, even on failure.
        reserveSiteInfoMap(false);
        try {
            // first of all, try the preferred site id
            if (preferredSiteId != null && preferredSiteId.length() != 0) {
                // Failures on the preferred site are ignored so the full search still runs.
                try {
                    SiteInfo info = getSiteInfoEx(preferredSiteId);
                    forceOnDemandSiteLoad(info);
                    if (info.m_htNodeIdToNode.containsKey(nodeId)) {
                        siteId = info.m_siteId;
                    }
                } catch (Exception e) {
                    // catch any exceptions and ignore them on the site
                    // matching...
                }
            }

            // only try matching with all available node ids under a different
            // circumstance
            if (siteId == null || siteId.length() == 0) {
                // make a list of already loaded data sets and allocate an empty
                // list
                // to store deferred (on-demand) data sets...
                Vector preLoaded = new Vector();
                // Loaded sites are tried before on-demand ones, so an on-demand site is loaded
                // only when no loaded site matches. Order within each group follows Hashtable
                // enumeration and is unspecified, so if two sites hold the same id, which one wins
                // is not fixed.
                Vector onDemand = new Vector();
                Enumeration en = m_htSiteIdToSiteInfo.elements();
                while (en.hasMoreElements()) {
                    SiteInfo info = (SiteInfo) en.nextElement();
                    if (!info.m_isOnDemand) {
                        preLoaded.add(info);
                    } else {
                        onDemand.add(info);
                    }
                }
                // add all on-demand data sets to the end of the data sets to
                // test
                preLoaded.addAll(onDemand);

                en = preLoaded.elements();
                while (en.hasMoreElements()) {
                    SiteInfo info = (SiteInfo) en.nextElement();
                    forceOnDemandSiteLoad(info);
                    if (info.m_htNodeIdToNode.containsKey(nodeId)) {
                        siteId = info.m_siteId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Failed to getUniqueNodeSiteId.");
            e.printStackTrace();
        } finally {
            releaseSiteInfoMap(false);
        }

        return siteId;
    }

    /**
     * Forces the load of an on-demand SiteInfo when the data is actually
     * needed.
     * 
     * @param siteInfo
     *            site to load; ignored if null or not on-demand
     */
    protected void forceOnDemandSiteLoad(SiteInfo siteInfo)
            throws ServiceException {
        if (siteInfo != null && siteInfo.m_isOnDemand) {
            // reserving and releasing the site forces the deferred load
            siteInfo = reserveSiteInfo(siteInfo.m_siteId, false);
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Delete hierarchical node (and its descendents).
     */
    public void deleteNode() throws ServiceException, DataException {
        String siteId = m_binder.getLocal("siteId");
        SiteInfo siteinfo = reserveSiteInfo(siteId, true);
        try {
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteinfo, nodeId);

            // Deleting requires level 4 on the node.
            verifyNodeSecurity(node, 4);

            Node parent = node.getParentNode();
            // Find URL of section for logging
            String relUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (relUrl != null) {
                m_binder.putLocal("siteRelativeUrl", relUrl);
            }

            Node projRoot = getProjectRootNode(siteinfo);
            Node hierRoot = getHierarchyRootNode(siteinfo);
            // The hierarchy root, and any node directly under the project root, cannot be deleted.
            if (parent != projRoot && node != hierRoot) {
                parent.removeChild(node);

                // After a delete the in-memory counter restarts at 1, so the map-scanning branch
                // of generateProjectBasedNodeId (no stored counter, SSGenerateUniqueNodeIds off)
                // can hand out the freed ids again.
                siteinfo.m_nextNodeId = 1;

                // Now remove any node id maps that go away by this section
                // removal.

                DataResultSet removeNodes = new DataResultSet(
                        new String[] { "nodeId" });
                // Registered before unPopulateNodeIdMaps fills it with the removed ids.
                m_binder.addResultSet("RemovedNodes", removeNodes);
                unPopulateNodeIdMaps(siteinfo, node, removeNodes);

                setProjectOutOfDate(siteinfo);
            } else {
                String errMsg = LocaleUtils.encodeMessage(
                        "csCantDeleteRootSection", null);
                m_service.createServiceException(null, errMsg);
            }
        } finally {
            releaseSiteInfo(siteinfo, true);
        }

        // Set after the write reservation is released; the plugin filter below also runs outside
        // it.
        setJSOutOfDateFlag(siteId, true);

        PluginFilters.filter("JalviVexDeleteNode", m_service.getWorkspace(),
                m_binder, m_service);
    }

    /**
     * Move a hierarchical node in the navigation structure.
     */
    public void moveNode() throws ServiceException, DataException {
        String siteId = m_binder.getLocal("siteId");
        SiteInfo siteinfo = reserveSiteInfo(siteId, true);
        try {
            String newParentNodeId = SSCommon.getRequiredLocal(m_binder,
                    "newParentId");

            String prevSiblingNodeId = m_binder.getLocal("insertAfterId");

            Node newParent = getNode(siteinfo, newParentNodeId);
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteinfo, nodeId);

            // Level 2 is required on both the node and its new parent.
            verifyNodeSecurity(node, 2);
            verifyNodeSecurity(newParent, 2);

            // Find URL of section for logging
            String relUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (relUrl != null) {
                m_binder.putLocal("oldSiteRelativeUrl", relUrl);
            }

            Node sibling = null;
            boolean sibNodePresent = false;

            if (prevSiblingNodeId != null && !prevSiblingNodeId.equals("")) {
                sibNodePresent = true;
                Node prevSibling = getNode(siteinfo, prevSiblingNodeId);
                if (prevSibling != null) {
                    Node nodeParent = prevSibling.getParentNode();
                    if (nodeParent != newParent) {
                        // insertAfterId must name a direct child of the new parent.
                        throw new ServiceException("Invalid insertAfterId.");
                    }
                    sibling = getSiblingSection(prevSibling, true);

                    // If calculated sibling is the same as the node we
                    // are about to move, use the node after that
                    if (sibling == node) {
                        // Example: sections A, N, B under the new parent, with N being moved and
                        // insertAfterId naming A. The section after A is N itself, so B is used
                        // instead and N lands back after A.
                        sibling = getSiblingSection(sibling, true);
                    }
                }
            }

            // Detaching first also keeps getFirstChildSection below from returning the moving node
            // itself when it was already the first section under newParent, which would leave the
            // node as its own insertBefore reference.
            node.getParentNode().removeChild(node);

            if (!sibNodePresent && sibling == null) {
                sibling = getFirstChildSection(newParent);
            }

            // A null sibling appends at the end; that happens when insertAfterId is given but no
            // other section follows it. With no insertAfterId the node becomes the first section.
            newParent.insertBefore(node, sibling);

            // Now get updated URL
            String absUrl = getSiteRelativeUrl(siteinfo.m_siteId, node);
            if (absUrl != null) {
                m_binder.putLocal("siteRelativeUrl", absUrl);
            }

            setProjectOutOfDate(siteinfo);

        } finally {
            releaseSiteInfo(siteinfo, true);
        }

        setJSOutOfDateFlag(siteId, true);

        PluginFilters.filter("JalviVexMoveNode", m_service.getWorkspace(),
                m_binder, m_service);
    }

    /**
     * Get site data represented as XML.
     * 
     * @param includeProperties
     *            whether to include properties (optional, defaults to false)
     * @param evaluateProperties
     *            whether to evaluate property values (optional, defaults to
     *            true)
     * @return XML for site (in the variable siteXml)
     */
    public void getSiteAsXml() throws ServiceException {
        // includeProperties defaults to false and evaluateProperties to true; the walk starts at
        // the hierarchy root and the callback writes into the StringWriter.
        boolean includeProps = StringUtils.convertToBool(m_binder
                .getLocal("includeProperties"), false);
        boolean evaluateProps = StringUtils.convertToBool(m_binder
                .getLocal("evaluateProperties"), true);

        SiteInfo siteinfo = reserveSiteInfo(false);
        try {
            StandardHierarchyWalker walker = new StandardHierarchyWalker(null, false);

            // Get hierarchy root node
            Node project = getHierarchyRootNode(siteinfo);

            StringWriter out = new StringWriter();

            SiteXmlHierarchyCallback xmlOutputCallback = new SiteXmlHierarchyCallback(
                    siteinfo, includeProps, evaluateProps, out);

            walker.setCallback(xmlOutputCallback);
            walker.walk(project);

            String siteXML = out.toString();

            m_binder.putLocal("siteXml", siteXML);

            // handle binder token changes (siteChangeToken)
            addSiteChangeTokenToBinder(siteinfo);
        } finally {
            releaseSiteInfo(siteinfo, false);
        }
    }

    /**
     * Get the project DOM represented as raw XML. When the action parameter is
     * set, a copy is returned without the nodes the user can't read and
     * without the property definitions, asset categories and declared pages.
     */
    public void getSiteAsRawXml() throws ServiceException, DataException {
        // The first action parameter picks the mode; with none, the unfiltered path is taken.
        boolean evaluateProperties = false;
        if (m_currentAction.getNumParams() > 0) {
            evaluateProperties = StringUtils.convertToBool(m_currentAction
                    .getParamAt(0), false);
        }

        SiteInfo siteinfo = reserveSiteInfo(false);
        try {
            // Get project root node
            Node project = getProjectRootNode(siteinfo);
            Document siteDoc = siteinfo.m_projectDom;
            if (!evaluateProperties) {
                // The unfiltered path needs the "core" feature and level 2 on the project, and
                // serializes the shared DOM itself rather than a copy.
                Service.checkFeatureAllowed("core");
                // Evaluate context permissions
                verifyNodeSecurity(project, 2);
            } else {
                verifyNodeSecurity(project, 1);
                HierarchyWalkerCallback callback = new HierarchyWalkerCallback() {
                    public int callback(Node node, String nodeid, int depth,
                            int index) throws ServiceException {
                        boolean removeSection = false;
                        if (!userHasNodeAccess(node, 1)) {
                            // If user doesn't have READ rights, remove from
                            // DOM...

                            Node parentNode = node.getParentNode();
                            if (null != parentNode) {
                                parentNode.removeChild(node);
                            }

                            removeSection = true;
                        }

                        // Returning 1 tells the walker this node was detached from its parent, as
                        // the callback contract requires.
                        return (removeSection ? 1 : 0);
                    }

                    public int finishLevel(int depth) throws ServiceException {
                        return 0;
                    }

                    public void finish() {
                        // nothing to reset
                    }
                };

                // Clone DOM for adjustment, but only if security checks are
                // actually needed.
                siteDoc = (Document) siteinfo.m_projectDom.cloneNode(true);
                // Nodes are removed from the copy only, since siteinfo.m_projectDom is shared by
                // every request holding a read reservation on this site.
                Node projectNode = getFirstChildElementWithName(siteDoc,
                        "project");
                // Drop the non-hierarchy sections from the copy
                String[] skipNodes = new String[] { "customPropertyDefinitions",
                        "assetCategories", "declaredPages" };
                for (int i = 0; i < skipNodes.length; ++i) {
                    Node node = getFirstChildElementWithName(projectNode,
                            skipNodes[i]);
                    if (node != null) {
                        projectNode.removeChild(node);
                    }
                }

                StandardHierarchyWalker walker = new StandardHierarchyWalker(callback,
                        false);
                walker.walk(projectNode);
            }

            // Serialize the DOM
            StringWriter out = new StringWriter();
            StreamResult streamResult = new StreamResult(out);

            saveDom(siteDoc, streamResult);

            String siteXML = out.toString();

            m_binder.putLocal("siteXml", siteXML);

            // handle binder token changes (siteChangeToken)
            addSiteChangeTokenToBinder(siteinfo);
        } finally {
            releaseSiteInfo(siteinfo, false);
        }
    }

    /**
     * Returns a HashMap of Site Information obtained by the various service
     * calls.
     * 
     * keys: "dDocName" - "projectXml"
     * 
     * @param siteId
     *            site of interest
     * @return site information hash
     * @throws ServiceException
     */
    public static Map getProjectInfomationMap(String siteId)
            throws ServiceException {
        // create a map to hold all of the site information
        Map infoMap = new HashMap();

        // Runs with its own service rather than a request's; if no handler is registered under
        // that name the map comes back empty. The handler found must also be an
        // SSHierarchyServiceHandler for the cast below.
        try {
            Service service = SSCommon.createService();
            SSServiceHandler handler = (SSServiceHandler) service
                    .getHandler("jalvivex.SSServiceHandler");

            if (handler != null) {
                (handler).init(service);
                ((SSHierarchyServiceHandler) handler)
                        .fillProjectInformationMap(siteId, infoMap);
            }

        } catch (DataException e) {
            throw new ServiceException(e);
        }
        return infoMap;
    }

    /**
     * populates a map with site information obtained by the various service
     * calls.
     * 
     * keys: "dDocName" - "projectXml"
     * 
     * @param siteId
     *            site of interest
     * @param infoMap
     *            map to be populated
     */
    protected void fillProjectInformationMap(String siteId, Map infoMap)
            throws ServiceException {
        SiteInfo siteinfo = reserveSiteInfo(siteId, false, null, false);
        try {
            infoMap.put("dDocName", siteinfo.m_dDocName);

            Document siteDoc = siteinfo.m_projectDom;
            StringWriter out = new StringWriter();
            StreamResult streamResult = new StreamResult(out);
            // The whole project DOM is serialized, with no node filtering.
            saveDom(siteDoc, streamResult);
            String siteXML = out.toString();

            infoMap.put("projectXml", siteXML);
        } finally {
            releaseSiteInfo(siteinfo, false, null);
        }
    }

    /**
     * Get all node properties.
     * 
     * @param evaluateProperties
     *            Evaluate properties, defaults to true.
     * @return properties associated with this node
     */
    public void getAllNodeProperties() throws ServiceException {
        String siteId = m_binder.getLocal("siteId");

        SiteInfo siteInfo = reserveSiteInfo(siteId, false);
        try {
            String nodeId = m_binder.getLocal("nodeId");
            Node node = getNode(siteInfo, nodeId);

            // Level 1 is the read check.
            verifyNodeSecurity(node, 1);

            Properties props = getNodeAttributesAsProperties(node);
            // Evaluate properties
            String reqEvalStr = m_binder.getLocal("evaluateProperties");
            boolean evaluate = StringUtils.convertToBool(reqEvalStr, true);
            if (evaluate) {
                evaluateCustomPropertyValues(siteInfo, props);
            }

            // Get friendly and absolute urls
            getNodeFriendlyUrls(siteInfo.m_siteId, nodeId, props);

            // Get node hit counts if requested
            String reqShowTrackerHitCountStr = m_binder
                    .getLocal("showTrackerHitCounts");
            if (StringUtils
                    .convertToBool(reqShowTrackerHitCountStr, false)) // defaults
                                                                      // to
                                                                      // no
                                                                      // tracker
                                                                      // data
            {
                String queryName = null;
                String numDaysStr = null;
                int nDays = 0;

                numDaysStr = m_binder.getLocal("numDaysToCount");

                if (numDaysStr != null && numDaysStr.length() > 0) {
                    // A non-numeric numDaysToCount throws NumberFormatException out of the
                    // service; zero or less means all-time counts.
                    nDays = Integer.parseInt(numDaysStr);
                }

                DataBinder tBinder = new DataBinder();
                tBinder.putLocal("trackerSiteId", siteInfo.m_siteId);
                tBinder.putLocal("trackerNodeId", nodeId);
                if (nDays > 0) {
                    queryName = "QssNodeHitCountDateRange";
                    GregorianCalendar cal = new GregorianCalendar();
                    Date endDate = cal.getTime();
                    // The range runs from nDays days before now up to now; nDays 7 counts the
                    // preceding week.
                    cal.add(Calendar.DATE, -1 * nDays);
                    Date startDate = cal.getTime();
                    tBinder.putLocalDate("startDate", startDate);
                    tBinder.putLocalDate("endDate", endDate);
                } else {
                    queryName = "QssNodeHitCount";
                }

                // "0" when the query returns no row, "-1" when it fails with a DataException.
                String hits = "0";
                try {
                    ResultSet rSet = m_service.getWorkspace().createResultSet(
                            queryName, tBinder);
                    if (null != rSet && false == rSet.isEmpty()) {
                        int fieldIndex = ResultSetUtils
                                .getIndexMustExist(rSet, "hits");
                        hits = rSet.getStringValue(fieldIndex);
                    }
                } catch (DataException ddex) {
                    hits = "-1";
                }

                props.put("nodeHitCount", hits);
            }
            // Publish the node properties as result sets
            addAllPropertiesToBinder(nodeId, props, m_binder);
        } finally {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Add all properties (given Properties to add) to the binder.
     * 
     * @param nodeId
     *            node id of interest
     * @param props
     *            properties to add to binder
     * @param binder
     *            binder to be updated
     */
    protected void addAllPropertiesToBinder(String nodeId, Properties props,
            DataBinder binder) {
        DataResultSet drset = null;

        // StandardProperties gets one row holding only nodeId, and only when nodeId is non-null.
        if (nodeId != null) {
            Vector fields = new Vector();
            Vector values = new Vector();
            String oneField = "nodeId";
            fields.addElement(oneField);
            String oneValue = nodeId;
            values.addElement(oneValue);

            if (fields.size() > 0) {
                String[] field_array = new String[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    field_array[i] = (String) fields.elementAt(i);
                }

                drset = new DataResultSet(field_array);
                drset.addRow(values);
            }

            if (drset != null) {
                binder.addResultSet("StandardProperties", drset);
            }
        }

        String label = props.getProperty("label");

        // Add all node property elements we write
        Vector fields = new Vector();
        Vector values = new Vector();
        // define string to hold the names of the fields
        String oneField;
        // define string to hold values of each field
        String oneValue;
        // This 'for' loop retrieves all of the properties and their
        // corresponding values and forms arrays of those elements
        for (Enumeration enumtr = props.keys(); enumtr.hasMoreElements();) {
            // JalviVexProperties gets one row with one column per property; column order follows
            // Hashtable key enumeration.
            oneField = (String) enumtr.nextElement();
            oneValue = (String) props.get(oneField);
            fields.addElement(oneField);
            values.addElement(oneValue);
        }

        if (fields.size() > 0) {
            String[] field_array = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                field_array[i] = (String) fields.elementAt(i);
            }

            drset = new DataResultSet(field_array);
            drset.addRow(values);
        }

        if (drset != null) {
            binder.addResultSet("JalviVexProperties", drset);
        }

    }

    /**
     * Add values from the supplied binder to the binder being manipulated.
     * 
     * @param nodeBinder
     *            the supplied binder
     * @param clearOldProps
     *            whether to clear out old property sets in the service binder
     *            before doing the update
     */
    private void addPropsToServiceBinder(DataBinder nodeBinder,
            boolean clearOldProps) {
        // Each property set found in nodeBinder is merged into the service binder's set of the
        // same name, which is created empty when absent. A DataException is printed and dropped,
        // leaving any merge already done in place.
        try {
            if (clearOldProps) {
                m_binder.removeResultSet("StandardProperties");
                m_binder.removeResultSet("JalviVexProperties");
            }
            DataResultSet newPropsSet = null;
            DataResultSet oldPropsSet = null;
            ResultSet srcPropSet = null;

            // Add new property sets, merging with old ones as necessary
            srcPropSet = nodeBinder.getResultSet("StandardProperties");
            if (srcPropSet != null) {
                oldPropsSet = (DataResultSet) m_binder
                        .getResultSet("StandardProperties");
                if (oldPropsSet == null) {
                    oldPropsSet = new DataResultSet();
                }
                newPropsSet = (DataResultSet) srcPropSet;
                mergeResultSets(oldPropsSet, newPropsSet);
                m_binder.addResultSet("StandardProperties", oldPropsSet);
            }
            srcPropSet = nodeBinder.getResultSet("JalviVexProperties");
            if (srcPropSet != null) {
                oldPropsSet = (DataResultSet) m_binder
                        .getResultSet("JalviVexProperties");
                if (oldPropsSet == null) {
                    oldPropsSet = new DataResultSet();
                }
                newPropsSet = (DataResultSet) srcPropSet;
                mergeResultSets(oldPropsSet, newPropsSet);
                m_binder.addResultSet("JalviVexProperties", oldPropsSet);
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param ds1
     *            the dataSet to update
     * @param ds2
     *            the dataSet to merge in with ds1
     * @throws DataException
     */
    private void mergeResultSets(DataResultSet ds1, DataResultSet ds2)
            throws DataException {
        // Either set being null makes this a no-op.
        if (ds1 == null || ds2 == null) {
            return;
        }
        // Values are matched by field name, so ds2 may order its columns differently. For example,
        // ds2 fields (c, b) with row (4, 3) add a ds1 row whose b is 3 and c is 4. Fields ds2
        // lacks keep whatever createEmptyRow put there.
        ds1.mergeFields(ds2);
        if (!ds2.isEmpty()) {
            int numColumns = ds2.getNumFields();

            // Add rows in ds2 to ds1, one row at a time
            for (ds2.first(); ds2.isRowPresent(); ds2.next()) {
                Vector newRow = ds1.createEmptyRow();
                for (int j = 0; j < numColumns; j++) {
                    String fieldName = ds2.getFieldName(j);
                    FieldInfo fi = new FieldInfo();
                    if (ds1.getFieldInfo(fieldName, fi)) {
                        newRow.setElementAt(ds2.getStringValue(j), fi.m_index);
                    }
                }
                ds1.addRow(newRow);
            }
        }
    }
}
