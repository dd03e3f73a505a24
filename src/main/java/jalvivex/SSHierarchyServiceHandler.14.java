package jalvivex;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{

    public static class SiteInfo
    {
        public String m_siteId = null;
        public String m_dDocName = null;
        public String m_dRevClassID = null;
        public Document m_projectDom = null;
        public Hashtable m_htNodeIdToNode = new Hashtable();
        public long m_lastWriteTime = 0;
        /**
         * Node ids are handed out starting from 1.
         */
        public long m_nextNodeId = 1;
        public String m_changeMonitorToken = "";
        public DataResultSet m_drsetSiteNav = null;
        public String m_cachedSiteNavUrlPrefix = null;
        public long m_siteNavTimestampCheckTime;
        public long m_siteNavFileTimestamp;
        public DataResultSet m_drsetSiteNavContribOnly = null;
        public String m_cachedSiteNavContribOnlyUrlPrefix = null;
        public long m_siteNavContribOnlyTimestampCheckTime;
        public long m_siteNavContribOnlyFileTimestamp;
        public SSRegionAssociationInfo m_regionAssociationInfo = new SSRegionAssociationInfo();
        public Properties m_customPropertiesTypeMap = new Properties();
        public boolean m_isOnDemand = false;
        Lock m_siteInfoLock = new ReentrantLock(m_bUseFairSiteInfoLocks);
        /**
         * bWriteLock only labels the trace entry. Readers and writers take the same exclusive
         * ReentrantLock, so readers also exclude each other. The trace entry is pushed before the
         * lock is acquired.
         */
        public void lock(boolean bWriteLock) throws InterruptedException
        {
            pushLockAccess((bWriteLock ? "W" : "R") + "-siteInfoLock");
            m_siteInfoLock.lock();
        }
        /**
         * The trace entry is popped before the lock is released. Each unlock must pair with a lock
         * on the same thread, or ReentrantLock throws IllegalMonitorStateException.
         */
        public void unlock(boolean bWriteLock)
        {
            popLockAccess((bWriteLock ? "W" : "R") + "-siteInfoLock");
            m_siteInfoLock.unlock();
        }
        /**
         * Object fields are shared, not cloned, so the DOM, node table, result sets, region info
         * and type map are the same instances in both objects. The lock is not copied, so each
         * SiteInfo keeps its own.
         */
        public void copyShallow(SiteInfo from)
        {
            m_siteId = from.m_siteId;
            m_dDocName = from.m_dDocName;
            m_dRevClassID = from.m_dRevClassID;
            m_projectDom = from.m_projectDom;
            m_htNodeIdToNode = from.m_htNodeIdToNode;
            m_lastWriteTime = from.m_lastWriteTime;
            m_nextNodeId = from.m_nextNodeId;
            m_changeMonitorToken = from.m_changeMonitorToken;

            m_drsetSiteNav = from.m_drsetSiteNav;
            m_cachedSiteNavUrlPrefix = from.m_cachedSiteNavUrlPrefix;
            m_siteNavTimestampCheckTime = from.m_siteNavTimestampCheckTime;
            m_siteNavFileTimestamp = from.m_siteNavFileTimestamp;

            m_drsetSiteNavContribOnly = from.m_drsetSiteNavContribOnly;
            m_cachedSiteNavContribOnlyUrlPrefix = from.m_cachedSiteNavContribOnlyUrlPrefix;
            m_siteNavContribOnlyTimestampCheckTime = from.m_siteNavContribOnlyTimestampCheckTime;
            m_siteNavContribOnlyFileTimestamp = from.m_siteNavContribOnlyFileTimestamp;

            m_regionAssociationInfo = from.m_regionAssociationInfo;
            m_customPropertiesTypeMap = from.m_customPropertiesTypeMap;            
            m_isOnDemand = from.m_isOnDemand;
        }
    }

    public static class StoppedSiteInfo
    {
        String m_siteId = null;
        String m_siteLabel = null;
        String m_dDocName = null;
        String m_stoppedErrorPageDocName = null;
    }
    
    /**
     * Read once when the class initializes and used by every SiteInfo lock afterwards. Defaults to
     * non-fair locking.
     */
    public static final boolean m_bUseFairSiteInfoLocks = SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoLocks", false);

        

    public interface HierarchyWalkerCallback
    {
        public int callback(Node node, String nodeLabel, int depth, int siblingIndex)
            throws ServiceException;
        public int finishLevel(int depth)
            throws ServiceException;
        
        public void finish();
    }

    public interface HierarchyWalker
    {
        public void setCallback(HierarchyWalkerCallback callback);
        public int walk(Node node)
            throws ServiceException;
    }

    public class StandardHierarchyWalker implements HierarchyWalker
    {
        HierarchyWalkerCallback m_callback = null;
        boolean m_bRespectSecurity = true;

        public StandardHierarchyWalker(HierarchyWalkerCallback callback, boolean bRespectSecurity)
        {
            setCallback(callback);
            m_bRespectSecurity = bRespectSecurity;
        }

        public void setCallback(HierarchyWalkerCallback callback)
        {
            m_callback = callback;
        }

        /**
         * finish is called once, after the whole tree including the root's finishLevel. The
         * callback may be null, in which case nothing is reported.
         */
        public int walk(Node node)
            throws ServiceException
        {
            int retVal = walk(node, 0, 0);
            if(m_callback != null)
                m_callback.finish();
            return retVal;
        }

        /**
         * finishLevel runs for every node whose callback ran, even when the callback returned
         * non-zero and the children were skipped. Callbacks that push state in callback can rely
         * on one pop per push. Its return value replaces retVal and is what the parent loop sees.
         */
        private int walk(Node node, int depth, int siblingIndex)
            throws ServiceException
        {
            int retVal = 0;
            
            if(m_callback != null)
                retVal = m_callback.callback(node, null, depth, siblingIndex);

            if(retVal == 0)
            {
                int childIndex = 0;
                
                // walk children
                Node curChild = getFirstChildSection(node);
                while(curChild != null && retVal == 0)
                {
                    // The next sibling is taken before recursing. childIndex advances for every
                    // section, including those the user cannot read.
                    Node nextChild = getSiblingSection(curChild, true);
                    if(!m_bRespectSecurity || userHasNodeReadAccess(curChild))
                        retVal = walk(curChild, depth+1, childIndex);
                    
                    curChild = nextChild;
                    childIndex++;
                }
            }


            if(m_callback != null)
                retVal = m_callback.finishLevel(depth);
            
            return retVal;
        }
    }

    public class SiteXmlHierarchyCallback implements HierarchyWalkerCallback
    {
        SiteInfo m_siteInfo = null;
        Writer m_writer = null;
        String m_siteId = null;
        boolean m_incProps = false;
        boolean m_evaluateProps = true;

        SiteXmlHierarchyCallback(SiteInfo siteInfo, boolean incProps, boolean evaluateProps, Writer writer)
        {
            m_siteInfo = siteInfo;
            m_siteId = siteInfo.m_siteId;
            m_incProps = incProps;
            m_evaluateProps = evaluateProps;
            m_writer  = writer;
        }

        public int callback(Node node, String nodeLabel, int depth, int siblingIndex)
            throws ServiceException
        {
            boolean isRootSection = (depth == 0);

            // verify user security, throw exception on any failure
            verifyNodeSecurity(node, 1);

            String nodeId = getNodePropertyAllowMissing(node, "nodeId");
            try
            {
                // The element opened here is closed in finishLevel, which picks the root or node
                // tag by the same depth test.
                if(isRootSection)
                    m_writer.write("<rootSiteNode id=\"" + SSCommon.encodeXmlEscapeSequence(nodeId) + "\">");
                else
                    m_writer.write("<siteNode id=\"" + SSCommon.encodeXmlEscapeSequence(nodeId) + "\">");

                if(m_incProps)
                {
                    // create data binder from all properties of given node, adding on additional properties
                    DataBinder data = new DataBinder();
                    Properties values = getNodeAttributesAsProperties(node);
                    if(m_evaluateProps)
                        evaluateCustomPropertyValues(m_siteInfo, values);
                    getNodeFriendlyUrls(m_siteInfo.m_siteId, nodeId, values);
                    addAllPropertiesToBinder(nodeId, values, data);
                    // The node properties go to the service binder, not into the XML written here.
                    addPropsToServiceBinder(data, isRootSection);
                }
            }
            catch(IOException e)
            {
                throw new ServiceException(e);
            }

            return 0;
        }

        public int finishLevel(int depth)
            throws ServiceException
        {
            try
            {
                if(depth > 0)
                    m_writer.write("</siteNode>");
                else
                    m_writer.write("</rootSiteNode>"); 
            }
            catch(IOException e)
            {
                throw new ServiceException(e);
            }

            return 0;
        }
        
        public void finish()
        {
            
        }
    }


    /**
     * Class describing a checked-in document for a project.
     */
    public static class ProjectCheckinInfo
    {
        public boolean m_bCheckinOK = false;
        public String m_projectDocName;
        public String m_projectFilePath;
        public String m_oodFilePath;
        public String m_tempProjectPath;
        public long m_lProjectCurrentChecksum=0;
    }

    public class NavScriptJSGeneratorHierarchyCallback implements HierarchyWalkerCallback
    {
        BufferedWriter m_bufferedWriter = null;
        SiteInfo m_siteInfo = null;
        String m_siteId = null;
        Vector m_parentVariablePrefixes = new Vector();
        Vector m_parentVariableNames = new Vector();
        Vector m_parentActiveFlags = new Vector();

        String m_rootVariableName = null;
        String m_rootVariablePrefix = null;
        
        Vector m_contribOnlyFlags = new Vector();

        NavScriptJSGeneratorHierarchyCallback(SiteInfo siteInfo, BufferedWriter bufferedWriter, String rootVariableName, String rootVariablePrefix)
        {
            m_siteInfo = siteInfo;
            m_siteId = m_siteInfo.m_siteId;
            m_bufferedWriter = bufferedWriter;
            m_rootVariableName  = rootVariableName;
            m_rootVariablePrefix  = rootVariablePrefix;
            m_parentVariableNames.add(m_rootVariableName);
            m_parentVariablePrefixes.add(m_rootVariablePrefix);
        }

        public int callback(Node node, String nodeLabel, int depth, int siblingIndex)
            throws ServiceException
        {
            // non-zero keeps the walker out of the children of inactive nodes
            int retVal = 1;
            boolean isRootSection = (depth == 0);
            boolean bIsActive = false;
            String nodeId;

            boolean bIsForContributorOnly = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "contributorOnly"), false);
            bIsActive = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "active"), false);

                
            // only active nodes are written
            if(bIsActive)
            {
              retVal = 0;
              String nodeVariableName = null;

              String parentNodeVariable = null;
              String nodeVariablePrefix = null;
              String nodeLabelNotNull = null;
              
              nodeLabelNotNull = nodeLabel;
              
              if(isRootSection)
              {
                nodeLabelNotNull = getNodePropertyAllowMissing(node, "navLabel");
                nodeVariableName = m_rootVariableName;
                nodeVariablePrefix = m_rootVariablePrefix;
              }
              else
              {
                // Only active nodes push onto the name and prefix stacks, and an inactive node's
                // children are never visited. So the top entry is always the nearest active
                // ancestor. The constructor pre-seeds the root entries, so after the root also
                // pushes, its own finishLevel pops back to that seed.
                parentNodeVariable = (String)m_parentVariableNames.elementAt(m_parentVariableNames.size() - 1);
                String parentNodePrefix = (String)m_parentVariablePrefixes.elementAt(m_parentVariablePrefixes.size() - 1);
                // Sibling indexes count every child section, including ones skipped for security
                // or inactivity, so a name depends only on tree position. For example, prefix
                // "nav" and index 2 give "nav_2", and that node's first child becomes "nav_2_0".
                nodeVariableName = parentNodePrefix + "_" + siblingIndex;
                nodeVariablePrefix = nodeVariableName;
              }

              m_parentVariableNames.add(nodeVariableName);
              m_parentVariablePrefixes.add(nodeVariablePrefix);
              
              if(nodeLabelNotNull == null)
                nodeLabelNotNull = getNodePropertyAllowMissing(node, "label");
              nodeId = getNodePropertyAllowMissing(node, "nodeId");  

              String nodeUrl = getSiteRelativePublishUrl(m_siteId, node);
              // absolute urls get no prefix
              String urlPrefix = "ssUrlPrefix + ";
              if (nodeUrl.indexOf("://") > 0) urlPrefix = "";
              

              if((nodeLabelNotNull != null) && (nodeUrl != null))
              {
                try
                {
                  if(bIsForContributorOnly)
                  {
                    m_bufferedWriter.write("if (SSContributor)");
                    m_bufferedWriter.newLine();
                    m_bufferedWriter.write("{");
                    m_bufferedWriter.newLine();
                  }
                  
                  // Only the root is declared with var and given a null parent. Every other node
                  // is assigned from its parent's addNode call.
                  if(isRootSection)
                    m_bufferedWriter.write("var " + nodeVariableName + " = new NavNode('" + nodeId +"','" + SSCommon.encodeStringAsJavaScript(nodeLabelNotNull, false) + "'," + urlPrefix +"'"+ SSCommon.encodeUrlAsJavaScript(nodeUrl) + "',null");
                  else
                    m_bufferedWriter.write(nodeVariableName + "=" + parentNodeVariable + ".addNode('" + nodeId + "','" + SSCommon.encodeStringAsJavaScript(nodeLabelNotNull, false) + "'," + urlPrefix +"'"+ SSCommon.encodeUrlAsJavaScript(nodeUrl) + "'");
  
                  // Write custom properties into nav
                  writeCustomNodeProperties(m_bufferedWriter, m_siteInfo, node, false);
                    
                  m_bufferedWriter.write(");");
                  m_bufferedWriter.newLine();
                }
                catch(IOException e)
                {
                  throw new ServiceException(e);
                }
              }
            }
            else // node is not active, return error if root
            {
              if(isRootSection)
              {
                // An inactive root is an error, because no variable would exist for the children
                // to attach to.
                throw new ServiceException(LocaleUtils.encodeMessage("csRootNodeNotActive", null));
              }
            }
            
            // These two flags are pushed for every visited node, active or not, so they stay
            // aligned with the one finishLevel call the walker makes per node.
            m_parentActiveFlags.add(new Boolean(bIsActive));
            m_contribOnlyFlags.add(new Boolean(bIsForContributorOnly));
            
            return retVal;
        }

        public int finishLevel(int depth)
            throws ServiceException
        {
            boolean bIsActive = false;

            if(m_parentActiveFlags.size() > 0)
            {
                // The active flag decides whether this level pushed variable entries, so only
                // those levels pop them. That keeps inactive levels from unbalancing the stacks.
                bIsActive = ((Boolean)m_parentActiveFlags.remove(m_parentActiveFlags.size()-1)).booleanValue();
                if(bIsActive == true)
                {
                  if(m_parentVariablePrefixes.size() > 0)
                    m_parentVariablePrefixes.remove(m_parentVariablePrefixes.size() - 1);
                  
                  if(m_parentVariableNames.size() > 0)
                    m_parentVariableNames.remove(m_parentVariableNames.size() - 1);
                }
            }
              
              
            if(m_contribOnlyFlags.size() > 0)
            {
              boolean bIsForContributorOnly = ((Boolean)m_contribOnlyFlags.remove(m_contribOnlyFlags.size()-1)).booleanValue();
              // The closing brace is written only after the node's children have finished, so
              // every descendant of a contributor-only node is also inside the SSContributor
              // block.
              if(bIsForContributorOnly && bIsActive == true)
              { 
                // add close bracket on the way out
                try
                {
                  m_bufferedWriter.write("}");
                  m_bufferedWriter.newLine();
                }
                catch(IOException e)
                {
                  throw new ServiceException(e);
                }
                
            }
          }
            return 0;
        }

        public void finish()
        {
            
        }
    }

    


}
