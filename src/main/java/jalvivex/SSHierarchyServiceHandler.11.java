package jalvivex;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.common.Validation;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This handler serves requests on site section hierarchies. The static map of site ids to SiteInfo
 * is guarded by m_siteInfoMapLock. A reservation takes the map read lock, then the site lock, then
 * the projects directory, and releases them in reverse order.
 */
public class SSHierarchyServiceHandler extends ServiceHandler
{
  /** A hashtable of site ids to SiteInfo structures. */
  static Hashtable m_htSiteIdToSiteInfo = new Hashtable();

  /** A lock to be used to obtain a read/write lock on the SiteInfo table. */
  static ReadWriteLock m_siteInfoMapLock =
                                    new ReentrantReadWriteLock(m_bUseFairSiteInfoMapLock);

  /** A lock to be used to obtain exclusive access to the projects directory. */
  static Lock m_projectsDirectorySync = new ReentrantLock();

  /**
   * Returns the DOM node for the requested node id in the requested site.
   * It performs all the error handling for improperly requested node ids.
   *
   * @param cSiteInfo The SiteInfo structure to find the node within.
   * @param strNodeId The node id to find.
   * @return The DOM node for the requested id within the specified site info.
   */
  static Node getNode(SiteInfo cSiteInfo, String strNodeId) throws ServiceException
  {
    String strMessage = null;
    Node cNode = null;

    if ((strNodeId == null) || (strNodeId.length() == 0))
    {
      strMessage = LocaleUtils.encodeMessage("csNodeIdInvalid", null,
          (cSiteInfo != null) ? cSiteInfo.m_siteId : null, strNodeId);
      throw new ServiceException(strMessage);
    }

    // Node id "0" is still looked up normally. When tracing is active, a stack trace is dumped
    // only to show who asked for it.
    if (strNodeId.equals("0") &&
        SystemUtils.isActiveTrace("jalvivex-ondemand"))
    {
      strMessage = LocaleUtils.encodeMessage("csRequestForNodeId0", null);
      SystemUtils.dumpException("jalvivex-ondemand",
                                new ServiceException(strMessage));
    }

    if (cSiteInfo != null)
    {
      // A null site info leaves cNode null, so the request fails as not found.
      cNode = (Node)cSiteInfo.m_htNodeIdToNode.get(strNodeId);
    }
    if (cNode == null)
    {
      strMessage = LocaleUtils.encodeMessage("csNodeNotFound", null,
          cSiteInfo.m_siteId, strNodeId);
      throw new ServiceException(strMessage);
    }

    return(cNode);
  }

  /**
   * Populates the result set cResultSet with rows of data from the attributes
   * of the XML nodes that are children of cParentNode. One row is returned for
   * each child Element node.
   *
   * @param cResultSet A DataResultSet whose fieldinfo structs are already
   *        populated with the field names to be extracted from the children of
   *        cParentNode.
   * @param cParentNode Any XML Node whose children contain the appropriate
   *        fields (as attributes). For example, A "customPropertyDefinitions"
   *        node who contains a list of "customProperty" XML nodes that list
   *        their fields as modeled into cResultSet.
   */
  void populateResultSetFromChildElements(DataResultSet cResultSet,
      Node cParentNode)
  {
    NodeList cChildNodes = cParentNode.getChildNodes();

    // For each child node, create a row from its attributes and add it to the
    // resultset (if it is an element)
    int nNumChildren = cChildNodes.getLength();
    for(int i = 0 ; i < nNumChildren ; i++)
    {
      Node cChildNode = cChildNodes.item(i);
      // Only Element children yield rows. Text and comment nodes between them are ignored.
      if (cChildNode instanceof Element)
      {
        addRowFromElement(cResultSet, cChildNode);
      }
    }
  }

  /**
   * Creates a new row in cResultSet using the attributes of node cNode post
   * the fields in cResultSet.
   *
   * @param cResultSet The DataResultSet to receive the new row of data. Its
   *        FieldInfo structs indicate the fields to extract from the DOM Node.
   * @param cNode The DOM Node from which to extract the attributes.
   */
  void addRowFromElement(DataResultSet cResultSet, Node cNode)
  {
    // Create an empty row.
    Vector vRow = cResultSet.createEmptyRow();

    // For each field in the result set, extract a value from the attributes of
    // cNode.
    int nNumFields = cResultSet.getNumFields();
    for(int i = 0 ; i < nNumFields ; i++)
    {
      String strFieldValue = getNodePropertyAllowMissing(cNode,
          cResultSet.getFieldName(i));
      // Attributes missing from the node leave the default value of the empty row for that field.
      if (strFieldValue != null)
      {
        vRow.setElementAt(strFieldValue, i);
      }
    }

    // Add the new row to the result set.
    cResultSet.addRow(vRow);
  }

  /**
   * Returns the name of the XML element before which the elements of the given
   * name must be inserted.
   *
   * @param cParentNode The XML Node to check the elements within.
   * @param strElementName The XML Element name to insert before.
   * @return A string containing the element that must come after the given
   *         element in the desired insertion ordering.
   */
  protected String getDomInsertBeforeElementName(Node cParentNode,
      String strElementName)
  {
    // This is the required order of these child elements under a parent. An element is inserted
    // before the first element that follows it in this list and already exists. For example,
    // inserting "customPropertyDefinitions" into a parent that has "environmentProperties" but no
    // "assetCategories" gives "environmentProperties". A name that is not in the list, or that has
    // no later sibling present, gives null.
    String astrOrderedElements[] =
    {
      "section",
      "customPropertyDefinitions",
      "assetCategories",
      "environmentProperties"
    };

    String strInsertBeforeElementName = null;
    boolean bElemFound = false;

    int nNumOrderedElements = astrOrderedElements.length;

    // Scan through the elements array.
    for(int i = 0 ; i < nNumOrderedElements ; i++)
    {
      String strCurElem = astrOrderedElements[i];
      if (bElemFound)
      {
        // We've found the desired elem itself. Now check for the following
        // elements in the order they must come.
        Node cElem = getFirstChildElementWithName(cParentNode, strCurElem);
        if (cElem != null)
        {
          // Found an element of this name.
          strInsertBeforeElementName = strCurElem;
          break;
        }
      }
      else
      {
        if (strCurElem.equals(strElementName))
        {
          bElemFound = true;
        }
      }
    }

    return strInsertBeforeElementName;
  }

  /**
   * Inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the
   * ResultSet. The specific node ordering will be based on cElementName.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName)
  {
    populateElementFromResultSet(cParentNode, cResultSet, strElementName,
                                 strChildElementName, false);
  }

  /**
   * Inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the
   * ResultSet. The specific node ordering will be based on cElementName.
   * If bRemoveStrayAttributes is true, an attribute value of the empty string
   * will be ignored.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName,
                                    boolean bRemoveStrayAttributes)
  {
    String strInsertBeforeElementName = getDomInsertBeforeElementName(
                                                                cParentNode,
                                                                strElementName);
    populateElementFromResultSet(cParentNode, cResultSet, strElementName,
                                 strChildElementName, strInsertBeforeElementName,
                                 bRemoveStrayAttributes);
  }

  /**
   * Removes any child element from cParentNode with the name strElementName and
   * then inserts the fields from cResultSet as attributes into DOM Elements as
   * children of the DOM Node cParentNode in the order they were in the ResultSet.
   * If bRemoveStrayAttributes is true, an attribute value of the empty string
   * will be ignored.
   */
  void populateElementFromResultSet(Node cParentNode, ResultSet cResultSet,
                                    String strElementName,
                                    String strChildElementName,
                                    String strInsertBeforeElementName,
                                    boolean bRemoveStrayAttributes)
  {
    Document cParentDom = cParentNode.getOwnerDocument();

    // Remove any current element.
    Node cElement = getFirstChildElementWithName(cParentNode,
                                                 strElementName);
    // Only the first child with this name is removed, so the new element replaces it rather than
    // adding to it.
    if (cElement != null)
    {
      cParentNode.removeChild(cElement);
    }

    // If ResultSet empty, we're done.
    if (!cResultSet.first() || cResultSet.isEmpty())
    {
      return;
    }

    // Add an element to the parent node with the given element name.
    // Insert it at the appropriate spot according to the determined ordering above.
    Node cNewElement = cParentDom.createElement(strElementName);
    Node cInsertBefore = null;
    if (strInsertBeforeElementName != null)
    {
      cInsertBefore = getFirstChildElementWithName(cParentNode,
                                                   strInsertBeforeElementName);
    }
    // If cInsertBefore is null, DOM insertBefore appends the new element as the last child.
    cParentNode.insertBefore(cNewElement, cInsertBefore);

    // Add attributes to the new node for each field the result set. Loop through
    // each row and add a new child element containing each row's attributes.
    int nNumFields = cResultSet.getNumFields();

    cResultSet.first();
    while(cResultSet.isRowPresent())
    {
      // Create the child element's node for this row
      Node cNewChildElement = cParentDom.createElement(strChildElementName);

      for(int i = 0 ; i < nNumFields ; i++)
      {
        // Populate a new attribute for this row.
        String strFieldName = cResultSet.getFieldName(i);
        String strFieldValue = cResultSet.getStringValue(i);

        // Attributes with empty values should be ignored in the output
        if (!bRemoveStrayAttributes || (strFieldValue.length() != 0))
        {
          ((Element)cNewChildElement).setAttribute(strFieldName, strFieldValue);
        }
      }

      // Add the newly assembled child element node to the parent element of this
      // parent node.
      cNewElement.appendChild(cNewChildElement);

      cResultSet.next();
    }
  }

  /**
   * Returns the DOM document for the given site's section hierarchy.
   *
   * @param cSiteInfo The SiteInfo structure for the desired site.
   * @return The site's DOM Document.
   */
  static Document getProjectDom(SiteInfo cSiteInfo) throws ServiceException
  {
    Document cProjectDom = null;

    // The project DOM is returned as stored in the SiteInfo. Callers should hold a site
    // reservation while using it.
    cProjectDom = (Document)cSiteInfo.m_projectDom;

    return cProjectDom;
  }

  /**
   * Returns the parent section of the given nodeId.
   *
   * @return The parent section of the given section, if it has one.
   */
  static Node getParentSection(Node nodeSec)
  {
    Node nodeParentSection = null;

    Node nodeParent = nodeSec.getParentNode();
    // The parent of a top-level section is not a section Element, so the walk up the tree stops
    // there with null.
    if ( (nodeParent == null) ||
         !(nodeParent instanceof Element) ||
         !nodeParent.getNodeName().equals("section"))
    {
      nodeParentSection = null;
    }
    else
    {
      nodeParentSection = nodeParent;
    }

    return nodeParentSection;
  }

  /**
   * Returns the first child section of the given section.
   *
   * @param cParentNode The parent section node to check for a child of
   *        its own.
   * @return The first child section under cParentNode (if one exists).
   */
  Node getFirstChildSection(Node cParentNode)
  {
    return getFirstChildSectionEx(cParentNode, false /* any section */);
  }

  /**
   * Returns the first child section of the given section.
   *
   * @param cParentNode The parent section node to check for a child of
   *        its own.
   * @param bContribOnly If set to true, only a child that is contrib
   *        accessible will be returned.
   * @return The first child section under cParentNode (if one exists).
   */
  Node getFirstChildSectionEx(Node cParentNode, boolean bContribOnly)
  {
    return getFirstChildElementWithNameEx(cParentNode, "section", bContribOnly);
  }

   /**
    * Returns the next/previous sibling section node to cInputNode (if one
    * exists) based on the value nSearchForward.
    *
    * @param cInputNode The input section node to use an an anchor.
    * @param bSearchForward true - Find the next section node to cInputNode.
    *        false - Find the previous section node to cInputNode.
    * @return The next/previous sibling section to cInputNode (if one exists),
    *         based on the value of nSearchForward. null indicates that
    *         cInputNode had no acceptable sibling section (or any
    *         section sibling nodes).
    */
  Node getSiblingSection(Node cInputNode, boolean bSearchForward)
  {
    return getSiblingSectionEx(cInputNode, bSearchForward, false /* any section */);
  }

   /**
    * Returns the next/previous sibling section node to cInputNode (if one
    * exists) based on the value nSearchForward.
    *
    * @param cInputNode The input section node to use an an anchor.
    * @param bSearchForward true - Find the next section node to cInputNode.
    *        false - Find the previous section node to cInputNode.
    * @param bContribOnly If set to true, only a sibling that is contrib
    *        accessible will be returned. null indicates
    *        that cInputNode had no acceptable sibling section (or any
    *        section sibling nodes).
    */
  Node getSiblingSectionEx(Node cInputNode, boolean bSearchForward,
                           boolean bContribOnly)
  {
    Node cFoundNode = null;

    // For each sibling node in the given direction, return the first section
    // node encountered.
    Node cSiblingNode = cInputNode;
    // Text, comment and other non-element siblings are skipped. With bContribOnly set,
    // inaccessible sections are skipped and the search goes on past them.
    while((cSiblingNode = (bSearchForward ? cSiblingNode.getNextSibling() :
                           cSiblingNode.getPreviousSibling())) != null)
    {
      if (cSiblingNode instanceof Element)
      {
        if (cSiblingNode.getNodeName().equals("section"))
        {
          if (bContribOnly && !okAccessContribOnlyNode(cSiblingNode))
          {
           continue;
          }
          cFoundNode = cSiblingNode;
          break;
        }
      }
    }

    return cFoundNode;
  }

  /**
   * Validates that strSiteId refers to an actual managed site. A return
   * indicates success, a thrown ServiceException indicates failure.
   *
   * @param strSiteId The site id to validate.
   */
  public static void validateSiteId(String strSiteId) throws ServiceException
  {
    // The flag makes sure the read lock is released only if it was actually taken.
    boolean bSiteInfoObtained = false;

    try
    {
      // Obtain the site map. This will prevent a site reload while validating the site id.
      reserveSiteInfoMap(false);
      bSiteInfoObtained = true;

      // Get a SiteInfo structure for the given site id. This will throw a ServiceException
      // if the strSiteId is invalid.
      getSiteInfoEx(strSiteId);
    }
    finally
    {
      // The site map lock will be held if we reach this point.
      if (bSiteInfoObtained)
      {
        releaseSiteInfoMap(false);
      }
    }
  }

  /**
   * Returns a reference to the site info block for strSiteId.
   * @param strSiteId The site id to find the site info block for.
   * @return The site info block for strSiteId.
   */
  static SiteInfo getSiteInfoEx(String strSiteId) throws ServiceException
  {
    String strMessage = null;
    SiteInfo cSiteInfo = null;

    // Validate the site id argument
    if (strSiteId != null)
    {
      // Look up the given site id. Make sure ids are not case sensitive.
      String strSiteIdLower = strSiteId.toLowerCase();
      // Site ids are looked up in lower case, so the map must be keyed by lower-case ids. A null
      // id falls through to csInvalidSiteId.
      cSiteInfo = (SiteInfo)m_htSiteIdToSiteInfo.get(strSiteIdLower);
    }
    if (cSiteInfo == null)
    {
      strMessage = LocaleUtils.encodeMessage("csInvalidSiteId", null, strSiteId);
      throw new ServiceException(strMessage);
    }

    return cSiteInfo;
  }

  /**
   * Reserves the projects directory to prevent concurrent site reloads and
   * renames while development is performed on the site. Also causes the site
   * to be unavailable to the production thread.
   */
  public void reserveProjectsDirectory() throws ServiceException
  {
    boolean bSyncLocked = false;
    try
    {
      // Reservations are counted on the service's evaluation data stack. Only the first
      // reservation per service takes the lock and reserves the directory; nested calls only push
      // another marker.
      boolean bReserveRequired = (SSCommon.getEvaluationDataStackSize(m_service,
          "JalviVexProjectsDirectoryReservations") == 0);

      if (bReserveRequired)
      {
        pushLockAccess("projectsDirSync");
        m_projectsDirectorySync.lock();
        bSyncLocked = true;
        pushLockAccess("projectsDirReserve");
        FileUtils.reserveDirectory(getTempProjectsPath());
      }
      // The marker is pushed only after the reservation has succeeded, so a failure leaves the
      // count as it was and the next call tries to reserve again.
      SSCommon.pushEvaluationData(m_service,
                    "JalviVexProjectsDirectoryReservations", Boolean.TRUE);
    }
    catch(Exception e)
    {
      // Failed to obtain the lock.
      if (bSyncLocked)
      {
        popLockAccess("projectsDirSync");
        m_projectsDirectorySync.unlock();
      }
      throw new ServiceException(e);
    }
  }

  /**
   * Releases the projects directory after a reservation is no longer required.
   */
  public void releaseProjectsDirectory()
  {
    // The marker is popped before the count is read, so the directory and lock are released only
    // when the outermost reservation ends.
    SSCommon.popEvaluationData(m_service,
        "JalviVexProjectsDirectoryReservations");
    int nStackSize = SSCommon.getEvaluationDataStackSize(m_service,
        "JalviVexProjectsDirectoryReservations");

    boolean bReleaseRequired = (nStackSize == 0);

    if (bReleaseRequired)
    {
      popLockAccess("projectsDirReserve");
      FileUtils.releaseDirectory(getTempProjectsPath());

      popLockAccess("projectsDirSync");
      m_projectsDirectorySync.unlock();
    }
  }

  /**
   * Each call must be paired with releaseSiteInfoMap using the same flag. The lock-access names
   * pushed here are popped there.
   */
  public static void reserveSiteInfoMap(boolean bWriteAccess) throws SSSiteLockServiceException
  {
    try
    {
      if (bWriteAccess)
      {
        pushLockAccess("W-siteInfoMapLock");
        m_siteInfoMapLock.writeLock().lock();
      }
      else
      {
        pushLockAccess("R-siteInfoMapLock");
        m_siteInfoMapLock.readLock().lock();
      }

    }
    catch(Exception e)
    {
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new SSSiteLockServiceException(strMessage, e);
    }
  }

  protected void reserveSiteInfoLock(SiteInfo cSiteInfo, boolean bWriteAccess)
      throws SSSiteLockServiceException
  {
    try
    {
      cSiteInfo.lock(bWriteAccess);
    }
    catch(Exception e)
    {
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new SSSiteLockServiceException(strMessage, e);
    }
  }

  protected void releaseSiteInfoLock(SiteInfo cSiteInfo, boolean bWriteAccess)
  {
    cSiteInfo.unlock(bWriteAccess);
  }

  /**
   * Releases site info lock and the site info map lock.
   *
   * @param cSiteInfo The site info to release.
   * @param bWriteAccess true: Read/write site reservation.
   *                     false: Read-only site reservation.
   */
  protected void releaseSiteInfo(SiteInfo cSiteInfo, boolean bWriteAccess, Workspace cWorkspace)
  {
    // Locks are released in the reverse order reserveSiteInfoInner takes them. bWriteAccess must
    // match the reservation, because only write reservations keep the projects directory. The map
    // lock is always the read lock, since reservations never take the write lock on the map.
    if (bWriteAccess)
    {
      releaseProjectsDirectory();
    }
    releaseSiteInfoLock(cSiteInfo, bWriteAccess);
    releaseSiteInfoMap(false);
    deAllocateDatabaseConnection(cWorkspace);
  }

  /**
   * Releases site info lock and the site info map lock.
   *
   * @param cSiteInfo The site info to release.
   * @param bWriteAccess true: Read/write site reservation.
   *                     false: Read-only site reservation.
   */
  protected void releaseSiteInfo(SiteInfo cSiteInfo, boolean bWriteAccess)
  {
    releaseSiteInfo(cSiteInfo, bWriteAccess, m_workspace);
  }

  /**
   * Releases the Site Info map. No sites should be operated on via the site
   * info map after this release call.
   */
  public static void releaseSiteInfoMap(boolean bWriteAccess)
  {
    if (bWriteAccess)
    {
      popLockAccess("W-siteInfoMapLock");
      m_siteInfoMapLock.writeLock().unlock();
    }
    else
    {
      popLockAccess("R-siteInfoMapLock");
      m_siteInfoMapLock.readLock().unlock();
    }
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param cWorkspace The workspace to associate the site reservation to.
   *        This allows heirarchy data caching during the life of the site
   *        reservation series.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess,
      Workspace cWorkspace, boolean bOnDemandLoad) throws ServiceException
  {
    SiteInfo cSiteInfo = null;

    // Obtain a database connection. This allows the JalviVex code to control
    // site information caching and allocation of a new Workspace object if the
    // current thread doesn't already possess a database connection.
    allocateDatabaseConnection(cWorkspace);

    // The database connection is allocated before the reservation and released again on any
    // failure. On success it stays allocated until releaseSiteInfo deallocates it.
    try
    {
      // Try to reserve the site info using a workspace that already had
      // a connection if possible.
      cSiteInfo = reserveSiteInfoInner(strSiteId, bWriteAccess, bOnDemandLoad);
    }
    catch(ServiceException e)
    {
      // Caught an error while obtaining the site info reservation. Release
      // the workspace connection and report the error.
      deAllocateDatabaseConnection(cWorkspace);
      throw e;
    }
    catch(Exception e)
    {
      deAllocateDatabaseConnection(cWorkspace);
      throw new ServiceException(e);
    }

    return cSiteInfo;
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess)
                                     throws ServiceException
  {
    return reserveSiteInfo(strSiteId, bWriteAccess, m_workspace);
  }

  /**
   * Obtains a reservation to a site based on the "siteId" local binder value.
   * This site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(boolean bWriteAccess) throws ServiceException
  {
    // Store the site id as known to the site info back into the local data.
    String strSiteId = SSCommon.getRequiredLocal(m_binder, "siteId");
    // The local "siteId" is rewritten with the id stored in the SiteInfo. This replaces the
    // requested spelling, which may differ in case.
    SiteInfo cSiteInfo = reserveSiteInfo(strSiteId, bWriteAccess);
    if (cSiteInfo != null)
    {
      m_binder.putLocal("siteId", cSiteInfo.m_siteId);
    }
    return cSiteInfo;
  }

  /**
   * Obtains a reservation to a site based on the strSiteId parameter. This
   * site id is validated to be an actual managed site. A return indicates
   * success, a throw ServiceException indicates failure. NOTE: Performing
   * a reservation will cause a resynchronization with the filesystem if
   * the projetc file has changed!
   *
   * @param strSiteId The site id to obtain a reservation to. Validate that
   *        it's attached to a managed site.
   * @param cWorkspace The workspace to associate the site reservation to.
   *        This allows heirarchy data caching during the life of the site
   *        reservation series.
   * @param bWriteAccess If true, this implies write access to the given site.
   * @return SiteInfo The reserved SiteInfo object.
   */
  protected SiteInfo reserveSiteInfo(String strSiteId, boolean bWriteAccess,
      Workspace cWorkspace) throws ServiceException
  {
    return reserveSiteInfo(strSiteId, bWriteAccess, cWorkspace, false);
  }

  /**
   * Obtains the requested site reservation. A return indicates success.
   * A throw ServiceException indicates failure. No checks are made
   * pertaining to whether there is a database connection, etc.
   */
  protected SiteInfo reserveSiteInfoInner(String strSiteId, boolean bWriteAccess, boolean bOnDemandLoad)
      throws ServiceException
  {
    // Obtain a shared read lock on the SiteInfo map. This is necessary as
    // other threads are managing their active site while this thread is trying
    // to change the map contents (via createSite for example).
    reserveSiteInfoMap(false);

    try
    {
      // Obtain access to the site. This is necessary for modifying
      // site data. It's also necessary for production code, as locking a site
      // also tells the JalviVex production logic that it cannot access this
      // site while the lock is held.
      SiteInfo cSiteInfo = getSiteInfoEx(strSiteId);

      reserveSiteInfoLock(cSiteInfo, bWriteAccess);

      boolean bLoadOnDemand = false;

      // Are we waiting on-demand to load this site? If not, then all is good
      // as we now have the site reservation. If so, drop the site lock and
      // obtain another read-write site lock.
      if (!bOnDemandLoad && cSiteInfo.m_isOnDemand)
      {
        releaseSiteInfoLock(cSiteInfo, bWriteAccess);
        reserveSiteInfoLock(cSiteInfo, true);
        // The requested lock is taken again on top of the write lock. This way the caller still
        // holds exactly the reservation it asked for once the extra write lock is released, at
        // line 782 or in the finally at line 834.
        reserveSiteInfoLock(cSiteInfo, bWriteAccess);

        // We've got an exclusive write lock at the site level. If another
        // thread already reloaded this project then just drop through below,
        // otherwise force the reload.
        if (!bOnDemandLoad && cSiteInfo.m_isOnDemand)
        {
          bLoadOnDemand = true;
        }
        else
        {
          // No reload needed; drop the extra write lock.
          releaseSiteInfoLock(cSiteInfo, true);
        }
      }

      // The projects directory is needed for write access and for an on-demand load. A read
      // reservation gives it back at line 814 once the project is current.
      if (bWriteAccess || bLoadOnDemand)
      {
        try
        {
          // We've got access to the site. Lock the temp_projects directory.
          reserveProjectsDirectory();

          try
          {
            // We've reserved access to the site. Make sure our SiteInfo
            // structure is up to date.
            if (bLoadOnDemand)
            {
              // Load the site project from the filesystem.
              SystemUtils.trace("jalvivex-projects",
                  "Loading On-Demand project: " + cSiteInfo.m_dDocName
                  + " (" + cSiteInfo.m_siteId + ")");
              reloadStaleProject(cSiteInfo);
            }
            else
            {
              // See if the SiteInfo block is out of date and needs to be reloaded.
              checkForStaleSiteInfo(cSiteInfo);
            }

            // Only write reservations keep the projects directory reserved.
            if (!bWriteAccess)
            {
              releaseProjectsDirectory();
            }
          }
          catch(Exception e)
          {
            releaseProjectsDirectory();
            SystemUtils.dumpException(null, e);
            throw e;
          }
        }
        catch(Exception e)
        {
          // On failure only the requested site lock is released here. The finally below drops any
          // extra write lock, and the outer catch releases the map read lock, so nothing taken in
          // this method stays held.
          releaseSiteInfoLock(cSiteInfo, bWriteAccess);
          throw e;
        }
        finally
        {
          // The extra write lock was only needed for the on-demand load.
          if (bLoadOnDemand)
          {
            releaseSiteInfoLock(cSiteInfo, true);
          }
        }
      }

      // On success the caller holds the map read lock and the site lock. Write reservations also
      // hold the projects directory. All of these must be given back through releaseSiteInfo with
      // the same bWriteAccess.
      return cSiteInfo;
    }
    catch(SSSiteLockServiceException e)
    {
      releaseSiteInfoMap(false);
      String strMessage = LocaleUtils.encodeMessage(bWriteAccess ?
          "csFailedToObtainWriteLock" : "csFailedToObtainReadLock", null);
      throw new ServiceException(strMessage, e);
    }
    catch(ServiceException e)
    {
      releaseSiteInfoMap(false);
      throw e;
    }
    catch(Exception e)
    {
      releaseSiteInfoMap(false);
      throw new ServiceException(e);
    }
  }

  /**
   * Checks for staleness in the SiteInfo structure and resynchs with the
   * file if needs be. Note that this method can only be invoked if the
   * site info block has been reserved.
   *
   * @param cSiteInfo A reserved SiteInfo block.
   */
  protected void checkForStaleSiteInfo(SiteInfo cSiteInfo) throws ServiceException
  {
    // snags the filename
    String strFullPath = getTempProjectFilePath(cSiteInfo.m_dDocName);
    File cFile = new File(strFullPath);

    // snags the modified date
    long lTime = cFile.lastModified();

    // compares the modified date to the one we have
    // if it has changed we reload.
    if (lTime > 0 && cSiteInfo.m_lastWriteTime != lTime)
    {
      SystemUtils.trace("jalvivex",
          "Write Fault - Project: " + cSiteInfo.m_dDocName
          + " Current: " + cSiteInfo.m_lastWriteTime + " Found: " + lTime + ".");
      generateWriteFaultInfo(cSiteInfo);

      try
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-projects", "Starting stale site reload: ("
              + Thread.currentThread().getName() + "): " + cSiteInfo.m_lastWriteTime + " : "
              + lTime);
        }

        SystemUtils.trace("jalvivex-projects", "Reloading stale project during write: "
            + cSiteInfo.m_dDocName + " (" + cSiteInfo.m_siteId + ")");
        reloadStaleProject(cSiteInfo);

        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-projects", "Finished stale site reload ("
              + Thread.currentThread().getName() + "): " + cSiteInfo.m_lastWriteTime + " : "
              + lTime);
        }
      }
      catch(ServiceException e)
      {
        SystemUtils.dumpException(null, e);
        String strMessage = LocaleUtils.encodeMessage("csProjectReloadFailure",
            null, cSiteInfo.m_siteId, cSiteInfo.m_dDocName);
        SystemUtils.error(e, strMessage);
        throw e;
      }
    }
  }

  /**
   * Returns the sitedata structure associated with the given parameter
   * strDocName. If there is no matching site for strDocName, null is returned.
   *
   * @param strDocName The project dDocName to look for (case insensitive).
   * @return The matching SiteInfo block, or null.
   */
  SiteInfo getSiteInfoForDocName(String strDocName)
  {
    SiteInfo cSiteInfo = null;

    try
    {
      // Obtain the site map read lock. This prevents sites from being re-enabled
      // or disabled while scanning for the desired docname.
      reserveSiteInfoMap(false);
      try
      {
        // Search all of the site info blocks
        Enumeration eSiteInfoElems = m_htSiteIdToSiteInfo.elements();
        while((eSiteInfoElems != null) && eSiteInfoElems.hasMoreElements())
        {
          SiteInfo cNextSiteInfo = (SiteInfo)eSiteInfoElems.nextElement();

          // The match ignores case, and the first match is returned. Hashtable enumeration order
          // is unspecified, so if two sites shared a docname, either could be returned.
          if (cNextSiteInfo.m_dDocName.equalsIgnoreCase(strDocName))
          {
            cSiteInfo = cNextSiteInfo;
            break;
          }
        }  // while everything in table
      }
      finally
      {
        releaseSiteInfoMap(false);
      }
    }
    catch( ServiceException formerlyLockingLockEx ) { }

    return cSiteInfo;
  }

  /**
   * Determines if strSiteId is a valid site id (as far as characters are
   * concerned. Tests the syntax of strSiteId. If it contains a control
   * character or an excluded character (see comments below), then
   * return the offset of the first offending character. If the ID is
   * valid, then returns -1.
   *
   * @param strSiteId The site id to test.
   * @return The offset of first offending character. -1 indicates a valid
   *         site id; 0 is returned for a null or empty site id.
   */
  public static int checkSiteIdChars(String strSiteId)
  {
    // A null or empty id returns 0, which is the same as an error at offset 0. Callers treat any
    // value of -1 as valid and anything else as invalid.
    int nErrorOffset = 0;

    if ((strSiteId != null) && (strSiteId.length() != 0))
    {
      nErrorOffset = -1;
      // Excluded characters are:
      // ; / \ ? : @ & = + " # % < > * ~ | [ ] ' ,
      String strExcludedChars = ";/\\?:@&=+\"#%<>*~|[]'" +
                                ',';
      int nSiteIdLen = strSiteId.length();
      for (int i = 0 ; i < nSiteIdLen ; i++)
      {
        char cTestChar = strSiteId.charAt(i);
        // Screen for alphanumerics. Those are allowed.
        if (Validation.isAlphaNum(cTestChar))
        {
          continue;
        }

        // Screen for control characters. Those are not allowed.
        if ((cTestChar >= 0) && (cTestChar < ' ') || (cTestChar == 127))
        {
          nErrorOffset = i;
          break;
        }
        // Screen for excluded characters. Excluded chars are not allowed.
        else if (strExcludedChars.indexOf(cTestChar) >= 0)
        {
          nErrorOffset = i;
          break;
        }
      }
    }

    return nErrorOffset;
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId)
      throws ServiceException
  {
    // This uses the primary URL and bubbles to parent nodes when the node has no value.
    return getUrlPageName(strSiteId, strNodeId, false);
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId,
                               boolean bUseSecondary)
      throws ServiceException
  {
    return getUrlPageName(strSiteId, strNodeId, bUseSecondary, true);
  }

  /**
   * Returns the default end page of the given node in the site identified by
   * strSiteId. If it is not available, "index.htm" is returned.
   * @param strSiteId the site id of the site.
   * @return The node's default page.
   */
  public String getUrlPageName(String strSiteId, String strNodeId,
                               boolean bUseSecondary, boolean bBubble)
                               throws ServiceException
  {
    String strDefaultUrlPage = null;

    if (bUseSecondary)
    {
      strDefaultUrlPage = getNodeProperty(strSiteId, strNodeId, "secondaryUrl", bBubble);
      if (strDefaultUrlPage != null && strDefaultUrlPage.length() != 0)
      {
        // If secondary URL is of the form "dDocName?query", only use "dDocName"
        int nQuestion = strDefaultUrlPage.indexOf("?");
        // Only the part before the first "?" is kept. For example, "DOC1?x=1" becomes "DOC1". A
        // value with no "?" is returned whole, and a leading "?" is an error.
        if (nQuestion > 0)
        {
          strDefaultUrlPage = strDefaultUrlPage.substring(0, nQuestion);
        }
        // If no dDocName, that's an error
        else if (nQuestion == 0)
        {
          String strMessage = "No dDocName in secondary URL for nodeId '" +
              strNodeId + "' on site '" + strSiteId + "'";
          throw new ServiceException(-1, strMessage);
        }
      }
      else
      {
        String strMessage = "No secondary URL for nodeId '" +
            strNodeId + "' on site '" + strSiteId + "'";
        throw new ServiceException(-1, strMessage);
      }
    }
    else
    {
      String strUrl = getNodeProperty(strSiteId, strNodeId, "primaryUrl",
                                      bBubble);
      // A primary URL must be set even though it is not returned. Its absence means the node has
      // no page.
      if (strUrl == null || strUrl.length() == 0)
      {
        String strMessage = "No primary URL for nodeId '" +
            strNodeId + "' on site '" + strSiteId + "'";
        throw new ServiceException(-1, strMessage);
      }
      strDefaultUrlPage = getNodeProperty(strSiteId, strNodeId, "urlPageName",
                                          bBubble);
      if (strDefaultUrlPage == null || strDefaultUrlPage.length() == 0)
      {
        strDefaultUrlPage = "index.htm";
      }
    }
    return (strDefaultUrlPage);
  }

  /**
   * Returns the default end URL page of the node identified by cNode.
   * If it is not available, "index.htm" is returned. This method does
   * not bubble.
   * @param cNode the node to check.
   * @return The node's default page.
   */
  public String getUrlPageName(Node cNode)
  {
    // This overload does not bubble to parent nodes. An empty or missing value gives "index.htm".
    String strDefaultUrlPage;
    strDefaultUrlPage = getNodePropertyAllowMissing(cNode, "urlPageName");
    if (strDefaultUrlPage == null || strDefaultUrlPage.length() == 0)
    {
        strDefaultUrlPage = "index.htm";
    }
    return (strDefaultUrlPage);
  }

  /**
   * Stores the default URL page name for the "siteId"/"nodeId" local values
   * in the "urlPageName" local value.
   */
  public void getUrlPageName() throws ServiceException
  {
    String strSiteId = m_binder.getLocal("siteId");
    String strNodeId = m_binder.getLocal("nodeId");
    // The primary URL page is used, with bubbling to parent nodes.
    String strUrlPageName = getUrlPageName(strSiteId, strNodeId);
    m_binder.putLocal("urlPageName", strUrlPageName);
  }

  /**
   * Returns the "urlDirName" property of the given node. If that is not set
   * the "label" property from the same node is returned. If either is missing
   * bubbles up the inheritance tree.
   *
   * @param strSiteId The site id to obtain the url directory for.
   * @param strNodeId The node id to obtain the url directory for.
   * @param bBubble If true, then if that value is not found at the given
   *        node, the parent nodes are searched accordingly.
   * @return The Url for the given node, or an empty string if no url directory
   *         name has been given up the inheritance of the given site and node.
   */
  public String getUrlDirName(String strSiteId, String strNodeId,
      boolean bBubble) throws ServiceException
  {
    String strUrlDirName = getNodeProperty(strSiteId, strNodeId,
                                           "urlDirName", bBubble);
    // An empty urlDirName falls back to the label, and a missing label gives "". So the result is
    // never null.
    if ((strUrlDirName == null) || (strUrlDirName.length() == 0))
    {
      strUrlDirName = getNodeProperty(strSiteId, strNodeId,
                                      "label", bBubble);
    }

    if (strUrlDirName == null)
    {
      strUrlDirName = "";
    }
    return strUrlDirName;
  }

  /**
   * Returns the base site URL for the strSiteId argument. The protocol is
   * https when the request came in on the secure port (or, without a port,
   * when UseSSL is set). A configured default site address is used if there
   * is one; otherwise the server address is followed by the site name as
   * the first path component.
   *
   * @param strSiteId The strSiteId to use in forming the URL (as the site
   *        segment).
   * @return A complete URL to the site ending in '/'.
   */
  public String getDefaultHttpSiteAddress(String strSiteId)
      throws ServiceException
  {
    String strDefaultHttpAddress = "http";

    String strServerPort =
        m_binder.getEnvironmentValue("SERVER_PORT");

    // The port is compared as a string against SSSecurePort, which defaults to "443". For example,
    // SERVER_PORT "443" with no SSSecurePort set gives https. UseSSL is consulted only when the
    // request carries no port.
    if (strServerPort != null && strServerPort.length() != 0)
    {
      String strSSSecurePort = (String)SharedObjects.getEnvironmentValue("SSSecurePort");
      if (strSSSecurePort == null || strSSSecurePort.length() == 0)
      {
        strSSSecurePort = "443";
      }
      if (strSSSecurePort.equals(strServerPort))
      {
        strDefaultHttpAddress = "https";
      }
    }
    else
    {
      if (StringUtils.convertToBool(
            (String)SharedObjects.getEnvironmentValue("UseSSL"), false))
      {
        strDefaultHttpAddress = "https";
      }
     }

    strDefaultHttpAddress += "://";
    // The lower-casing applies only to the scheme, because everything else is appended afterwards.
    strDefaultHttpAddress = strDefaultHttpAddress.toLowerCase();

    String[] ppszSiteNameOut = new String[1];
    // The one-element array is an output parameter. Its site name is used at line 1229 even when
    // this call returns false.
    if (SSUrlMap.getDefaultSiteAddress(strSiteId, ppszSiteNameOut))
    {
      strDefaultHttpAddress += ppszSiteNameOut[0];
      if (!strDefaultHttpAddress.endsWith("/"))
      {
        strDefaultHttpAddress += '/';
      }
    }
    else
    {
      String strBaseServerAddress =
        m_binder.getEnvironmentValue("SSBaseServerAddress");

      // For IS_SSPU requests a non-empty SSBaseServerAddressForSSPU takes precedence over
      // SSBaseServerAddress.
      boolean bIsSSPU = StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false);

      if (bIsSSPU)
      {
        String strBaseServerAddressForSSPU =
          m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
        if (strBaseServerAddressForSSPU != null &&
            strBaseServerAddressForSSPU.length() > 0)
        {
          strBaseServerAddress = strBaseServerAddressForSSPU;
        }
      }

      if (strBaseServerAddress != null && strBaseServerAddress.length() > 0)
      {
        strDefaultHttpAddress += strBaseServerAddress;
      }
      else
      {
        strDefaultHttpAddress += SharedObjects.getEnvironmentValue("HttpServerAddress");
      }

      String str = "/" + ppszSiteNameOut[0] + "/";

      strDefaultHttpAddress  += str;
    }
    return strDefaultHttpAddress;
  }

  /**
   * Returns the friendly path portion of a URL pointing to strNodeId.
   *
   * @param strSiteId The site used to define the base server address
   *        for the URL.
   * @param bUseSecondary whether to use the secondary location
   * @param strNodeId The node used to determine the server path for
   *        the URL to be created.
   * @return The friendly (full) URL to the given strNodeId within the
   *         context of the server's base address and the strSiteId
   *         defined by the strSiteId parameter. An empty string indicates
   *         an error.
   */
  public String getFriendlyUrl(String strSiteId, String strNodeId,
                               boolean bUseSecondary)
  {
    String strFriendlyUrl = null;

    // Save a copy of the incoming local data.
    Properties  cInputLocalData = (Properties)m_binder.getLocalData().clone();
    try
    {
      // The local data is saved above. The input parameters are going
      // to be used here to obtain the friendly URL.
      m_binder.putLocal("siteId", strSiteId);
      m_binder.putLocal("ssTargetSiteId", strSiteId);
      m_binder.putLocal("ssTargetNodeId", strNodeId);
      m_binder.putLocal("useSecondary", Boolean.toString(bUseSecondary));

      // Issue the request and read the result from the local data.
      getFriendlyUrl();
      strFriendlyUrl = m_binder.getLocal("ssFriendlyUrl");
    }
    catch(ServiceException e)
    {
      // leave the destination string null
    }
    finally
    {
      // Restore the original local data.
      m_binder.setLocalData(cInputLocalData);
    }

    if (strFriendlyUrl == null)
    {
      strFriendlyUrl = "";
    }
    return strFriendlyUrl;
  }

  public void mapFriendlyName() throws ServiceException
  {
    String strInputName = m_binder.getLocal("inputName");
    String strDirection = m_binder.getLocal("direction");
    String strOutputName = "";

    // Validate params
    if (strInputName == null || strInputName.length() == 0)
    {
      throw new ServiceException(-1, "No input name specified in mapFriendlyName");
    }
    if (strDirection == null || strDirection.length() == 0)
    {
      throw new ServiceException(-1, "No direction parameter specified in mapFriendlyName");
    }
    // Both direction values are matched without regard to case. Anything else is rejected before
    // any mapping is done.
    if (!strDirection.equalsIgnoreCase("fromDocName") &&
       !strDirection.equalsIgnoreCase("toDocName"))
    {
      String strMessage =
          "mapFriendlyName direction parameter must be fromDocName or " +
          "toDocName. Value given was '" + strDirection + "'";
      throw new ServiceException(-1, strMessage);
    }

    if (strDirection.equalsIgnoreCase("fromDocName"))
    {
      strOutputName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, strInputName);
    }
    else if (strDirection.equalsIgnoreCase("toDocName"))
    {
      // If the friendly name cannot be mapped to a docname, the input name is returned unchanged
      // instead of failing the request.
      try
      {
        strOutputName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, strInputName);
      }
      catch (DataException e)
      {
        e.printStackTrace();
        strOutputName = strInputName;
      }
    }

    m_binder.putLocal("outputName", strOutputName);
  }
}
