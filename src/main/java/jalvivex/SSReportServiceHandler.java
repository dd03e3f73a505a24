/*
 * Builds XML/binder reports about a managed web site by walking its node hierarchy and storing
 * each finding as a named DataResultSet in a DataBinder. Each report step reads result sets that
 * earlier steps added. The hierarchy feeds node attributes, node attributes feed layout and
 * data-file names, and layouts feed fragment and link references, so the entry methods must call
 * the steps in the order they use. The reserved site info is shared through the service's
 * "siteInfo" cached object, which node lookups read. Separate entry points report which sites and
 * nodes use a given document and build a per-site manifest of layouts and data files.
 */
package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.PropertiesTreeNode;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;
import intradoc.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.w3c.dom.Node;

public class SSReportServiceHandler
  extends SSUpgradeServiceHandler
{
    /**
     * Result set added by SiteReportHierarchyCallback.finish; it is the source every later step
     * iterates to find the site's node ids.
     */
    final static String REPORT_SITE_HIERARCHY_RESULT_SET = "SiteHierarchy";
    final static String REPORT_NODE_ID_FIELD             = "nodeId";
    final static String REPORT_NODE_LEVEL_FIELD          = "level";
    final static String REPORT_NODE_NAME_PATH_FIELD      = "namePath";

    /**
     * Column order matters: rows are filled by the FieldInfo indexes looked up in the callback
     * constructor, so names here must match those lookups.
     */
    final static String REPORT_HIERARCHY_DEFN_FIELD_NAMES[] = 
    {
        REPORT_NODE_ID_FIELD,
        REPORT_NODE_LEVEL_FIELD,
        REPORT_NODE_NAME_PATH_FIELD
    };

    /**
     * One row per node URL whose parsed base is a local document; its dDocName column is the list
     * of layout files that generateFragmentInstanceReport parses.
     */
    final static String REPORT_LAYOUTS_RESULT_SET      = "NodeLayouts";
    final static String REPORT_DOC_NAME_FIELD          = "dDocName";

    /**
     * Rows are filled positionally (0 = node id, 1 = doc name, 2 = "1" for primary or "0" for
     * secondary), so reordering these names would misplace values.
     */
    final static String REPORT_LAYOUTS_DEFN_FIELD_NAMES[] = 
    {
        REPORT_NODE_ID_FIELD,
        REPORT_DOC_NAME_FIELD,
        "isPrimaryUrl"
    };

    /**
     * UrlDataFiles, TemplateFiles and PlaceholderDefinitionFiles all use the same three-column
     * definition below and are all filled by addQueryParamValuesToReport.
     */
    final static String REPORT_DATA_FILES_RESULT_SET         = "UrlDataFiles";
    final static String REPORT_TEMPLATES_RESULT_SET          = "TemplateFiles";
    final static String REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET = "PlaceholderDefinitionFiles";

    /**
     * Shared by four result sets; addQueryParamValuesToReport writes columns 0, 1 and 2 by
     * position, so any definition passed to it must keep this shape.
     */
    final static String REPORT_DATA_FILES_DEFN_FIELD_NAMES[] = 
    {
        REPORT_NODE_ID_FIELD,
        REPORT_DOC_NAME_FIELD,
        "isPrimaryUrl"
    };

    /**
     * A node's document list is stored under this prefix plus the node id, for example
     * "NodeDocuments_12" for node 12, and indexed by the NodeDocumentsResultSets result set.
     */
    final static String REPORT_NODE_DOCS_RESULT_SET_PREFIX = "NodeDocuments_";
    final static String REPORT_NODE_DOCS_DEFN_FIELD_NAMES[] = {REPORT_DOC_NAME_FIELD, "dDocTitle", "xWebsiteObjectType"};
    /**
     * Index result set mapping each node id to the name of its per-node document result set;
     * generateDataFileAssetReport reads the resultSetName column to find those sets again.
     */
    final static String REPORT_NODE_DOCS_RESULT_SET = "NodeDocumentsResultSets";
    final static String REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES[] = {REPORT_NODE_ID_FIELD, "resultSetName"};

    final static String REPORT_LAYOUT_FRAGMENTS_RESULT_SET = "LayoutFragments";
    /**
     * Matched case-insensitively and only at the start of a fragment's library attribute; the text
     * after it is taken as the library's content name.
     */
    final static String FRAGMENTS_LIBRARY_PREFIX = "server:";

    /**
     * Filled by addLayoutFragment with the layout, the library name stripped of its prefix, and
     * the fragment id; generateFragmentAssetReport reads columns 1 and 2 by name.
     */
    final static String REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES[] = 
    {
        "layoutDocName",
        "fragmentLibraryDocName",
        "fragmentId"
    };

    final static String REPORT_FRAGMENT_ASSETS_RESULT_SET = "FragmentAssets";
    /**
     * The asset file name is the zip entry name with its original case, as found inside the
     * fragment library archive.
     */
    final static String REPORT_FRAGMENT_ASSETS_DEFN_FIELD_NAMES[] =
    {
        "assetFileName",
        "fragmentLibraryDocName",
        "fragmentId"
    };

    final static String REPORT_LAYOUT_REFS_RESULT_SET = "LayoutAssets";
    /**
     * Type holds the referring tag name and value holds that tag's reference attribute value, as
     * filled by addLayoutReference.
     */
    final static String REPORT_LAYOUT_REFS_DEFN_FIELD_NAMES[] =
    {
        "layoutDocName",
        "type",
        "value"
    };

    final static String REPORT_DATA_FILE_REFS_RESULT_SET = "DataFileAssets";
    /**
     * Same shape as the layout references set but keyed by data file doc name; rows come from
     * addDataFileReference.
     */
    final static String REPORT_DATA_FILE_REFS_DEFN_FIELD_NAMES[] =
    {
        REPORT_DOC_NAME_FIELD,
        "type",
        "value"
    };

    final static String STR_LINK_FORMAT_PREFIX = "javascript:link('";
    final static String STR_LINK_FORMAT_SUFFIX = "')";

    final static String REPORT_PUBLISH_RESULT_SET = "PublishInfo";
    /**
     * One row per node that has a primary URL and a non-empty friendly URL, built by
     * generateNodeUrlReport.
     */
    final static String REPORT_PUBLISH_DEFN_FIELD_NAMES[] = {REPORT_NODE_ID_FIELD, "url"};

    final static String REPORT_PUBLISH_REPORT_RESULT_SET     = "PublishReport";
    /**
     * addEntryToPublishReport fills only columns 0 and 1; fileName is left as the empty-row
     * default.
     */
    final static String REPORT_PUBLISH_REPORT_DEFN_FIELD_NAMES[] = {"url", "outputFolder", "fileName"};

    final static String REPORT_DECLARED_ASSETS_RESULT_SET = "DeclaredAssets";
    /**
     * A fourth "url" column is appended at run time by updateDeclaredAssetsReport, so readers of
     * the final set see four columns.
     */
    final static String REPORT_DECLARED_ASSETS_FIELD_DEFN[] = {"ssSourceNodeId", "dDocName", "ssTargetNodeId"};
    final static String REPORT_DECLARED_ASSETS_URL = "url";

    final static String REPORT_NODE_INFO_RESULT_SET = "NodeInfo";
    /**
     * Every name after nodeId doubles as a node attribute name: generateNodeInfoReport copies each
     * attribute whose name equals a column name into that column.
     */
    final static String REPORT_NODE_INFO_DEFN_FIELD_NAMES[] =
    {
        REPORT_NODE_ID_FIELD,
        "primaryUrl",
        "secondaryUrl",
        "active",
        "label",
        "primaryPlaceholderDefinitionUrl",
        "secondaryPlaceholderDefinitionUrl",
        "primaryTemplateUrl",
        "secondaryTemplateUrl"
    };

    final static String REPORT_SITE_ASSETS_RESULT_SET = "SiteAssets";
    /**
     * Keyed by content name; rows come from the Properties collection filled by
     * queryForSiteAssets.
     */
    final static String REPORT_SITE_ASSETS_FIELD_DEFN[] = {REPORT_DOC_NAME_FIELD, "url"};

    /**
     * Builds the site report into the request binder. The site info stays reserved for the whole
     * run and is released in the finally block even when a step throws. The steps run in an order
     * where each one reads the result sets added by the steps before it.
     */
    public void getSiteReport()  
         throws ServiceException
    {
        // Fails the request when the request has no siteId, before any site info is reserved.
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        SSHierarchyServiceHandler.SiteInfo siteInfo = 
          reserveSiteInfo(siteId, false);
        try 
        {
            // Store the reserved site info in a cached object so that
            // 'SSHierarchyServiceHandler.getNode()' can use the data
            // available in this cached object.
            m_service.setCachedObject("siteInfo", siteInfo);

            // Root of the reserved hierarchy; security is checked on this node only, and the walk
            // below starts from it.
            Node rootNode = getHierarchyRootNode(siteInfo);
            verifyNodeSecurity(rootNode, 2);

            // Reports are written straight into the request binder, so each result set becomes
            // part of this service's response.
            DataBinder binder = m_binder;
              
            // add the site id
            binder.putLocal("siteId", siteInfo.m_siteId);

            String nodeProp;
            // add the site type
            if ((nodeProp = getNodePropertyAllowMissing(rootNode, 
                                        "siteType")) != null)
            {
                binder.putLocal("siteType", nodeProp);
            }

            // Generate the site view report
            generateSiteHierarchyReport(binder, rootNode, false);

            // Get Node Info
            generateNodeInfoReport(binder);

            // Generate the Url layout pages result set.
            generateUrlLayoutsAndDataFilesReport(binder);

            // Generate any fragment reference adjustments to layout pages.
            generateFragmentInstanceReport(binder);

            // Generate a static asset report for any declared site pages
            // or assets.
            generateDeclaredSiteAssetsReport(binder);
          
            // This set is created by generateUrlLayoutsAndDataFilesReport; the site-level
            // placeholder definitions are appended to it after the per-node rows, with an empty
            // node id.
            DataResultSet drset = 
                    (DataResultSet)binder.getResultSet(REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET);
              
            if (drset != null)
            {
                // A single map is reused for the three site properties; it is cleared before each
                // parse so values from one property do not leak into the next.
                Map params = new HashMap();
                String propValue = getSiteProperty( siteId, "primaryPlaceholderDefinitionUrl" );
                SSCommon.parseNodeUrl( propValue, params);
                // The empty node id marks these rows as site-wide. "1" and "0" tag the primary and
                // secondary definition in the same way node rows are tagged.
                addQueryParamValuesToReport("", params, drset, "1");

                propValue = getSiteProperty( siteId, "secondaryPlaceholderDefinitionUrl" );
                params.clear();
                SSCommon.parseNodeUrl( propValue, params);
                addQueryParamValuesToReport("", params, drset, "0");
                
                /*
                 * if defaultPlaceholderDefinition is specified, include that as well.
                 * the defaultPlaceholderDefinition value is stored without a parameter
                 * name so prepend a dummy value ("unused=") for parsing.
                 */
                propValue = getSiteProperty( siteId, "defaultPlaceholderDefinition" );
                // A missing or empty default definition adds no row. A present value is parsed as
                // a one-parameter query, so its single value becomes a row with an empty node id
                // and an empty primary flag.
                if (propValue != null && propValue.length() != 0)
                {
                    propValue = "unused=" + propValue;
                    params.clear();
                    SSCommon.parseNodeUrl( propValue, params);
                    addQueryParamValuesToReport("", params, drset, "");
                }
            }
        }
        finally
        {
            // Paired with the reserve call before the try, so the site info is released on both
            // success and failure.
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Walks the hierarchy with a SiteReportHierarchyCallback, which adds the SiteHierarchy result
     * set to the binder when it finishes. With respectContribFlags set, contributor-only subtrees
     * are left out of the report.
     */
    protected void generateSiteHierarchyReport(
        DataBinder          binder,
        Node                rootNode,
        boolean             respectContribFlags)
        throws ServiceException
    {
        // The callback holds the path stacks and the result set for one walk, so a new instance is
        // needed per report.
        SiteReportHierarchyCallback callback = 
          new SiteReportHierarchyCallback(binder, respectContribFlags);

        StandardHierarchyWalker walker = 
          new StandardHierarchyWalker(callback, true);
          
        walker.walk(rootNode);
    }

    /**
     * Produces NodeInfo with one row per hierarchy node, copying that node's attributes into the
     * columns that share their names. It needs SiteHierarchy and the "siteInfo" cached object to
     * be in place first.
     */
    protected void generateNodeInfoReport(DataBinder binder) 
         throws ServiceException
    {
        String siteId = binder.getLocal("siteId");
        DataResultSet drset_nodeInfo = new DataResultSet(REPORT_NODE_INFO_DEFN_FIELD_NAMES);
        if (drset_nodeInfo != null)
        {
            binder.addResultSet(REPORT_NODE_INFO_RESULT_SET, drset_nodeInfo);
            
            // If SiteHierarchy is missing, empty, or lacks a nodeId column, NodeInfo is still
            // added but has no rows.
            ResultSet drset_inHierarchy = binder.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);
            FieldInfo fi_nodeId = new FieldInfo();
            if (drset_inHierarchy != null &&
                !drset_inHierarchy.isEmpty() &&
                 drset_inHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fi_nodeId))
            {
                drset_inHierarchy.first();
                while (drset_inHierarchy.isRowPresent())
                {
                    String nodeId = drset_inHierarchy.getStringValue(fi_nodeId.m_index);
                    // A column with no matching attribute keeps the empty row's default value, so
                    // later steps see empty strings rather than missing columns.
                    Vector v_row = drset_nodeInfo.createEmptyRow();
                    
                    if (nodeId != null && nodeId.length() > 0)
                    {
                        v_row.setElementAt(nodeId, 0);
                        // The node is looked up through the reserved site info cached by the
                        // caller; the attributes come back as Properties keyed by attribute name.
                        Properties props = SSHierarchyServiceHandler.getNodeAttributesAsProperties( SSHierarchyServiceHandler.getNode( (SSHierarchyServiceHandler.SiteInfo)m_service.getCachedObject("siteInfo"), nodeId ));
                        String val;
                        
                        if (props != null)
                        {
                            // Starts at 1 because column 0 already holds the node id.
                            for (int i = 1; i < REPORT_NODE_INFO_DEFN_FIELD_NAMES.length; i ++)
                            {
                                if ((val = props.getProperty( REPORT_NODE_INFO_DEFN_FIELD_NAMES[i])) != null)
                                {
                                    v_row.setElementAt(val, i);
                                }
                            }
                        }
                        
                        // Hierarchy rows with an empty node id are skipped and never appear in
                        // NodeInfo.
                        drset_nodeInfo.addRow(v_row);
                    }
                
                    drset_inHierarchy.next();
                }
            }
        }
    }

    /**
     * For each hierarchy node that has released documents filed in it, stores that document list
     * as its own result set and records its name in NodeDocumentsResultSets. Nodes with no
     * documents get neither a set nor an index row.
     */
    protected void generateNodeDocsReport(DataBinder binder)  
         throws ServiceException
    {
        String siteId = binder.getLocal("siteId");
        DataResultSet drset_nodeDocsRS = new DataResultSet(REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES);
        if (drset_nodeDocsRS != null)
        {
            binder.addResultSet(REPORT_NODE_DOCS_RESULT_SET, drset_nodeDocsRS);
            
            ResultSet drset_inHierarchy = binder.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);
            FieldInfo fi_nodeId = new FieldInfo();
            if (drset_inHierarchy != null &&
                !drset_inHierarchy.isEmpty() &&
                 drset_inHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fi_nodeId))
            {
                drset_inHierarchy.first();
                while (drset_inHierarchy.isRowPresent())
                {
                    String nodeId = drset_inHierarchy.getStringValue(fi_nodeId.m_index);
                    // Runs one database query per node, so the cost grows with the number of nodes
                    // in the hierarchy.
                    ResultSet drset_nodeDocs = getObjectsFiledInNode(siteId, nodeId);
                    
                    if (drset_nodeDocs != null && !drset_nodeDocs.isEmpty())
                    {
                        // Because the name is derived from the node id, the index row written
                        // below is the only way readers find this set.
                        String resultSetName = REPORT_NODE_DOCS_RESULT_SET_PREFIX + nodeId;
                        binder.addResultSet(resultSetName, drset_nodeDocs);
                        Vector v_row = drset_nodeDocsRS.createEmptyRow();
                        if (v_row != null)
                        {
                            v_row.setElementAt(nodeId, 0);
                            v_row.setElementAt(resultSetName, 1);
                            drset_nodeDocsRS.addRow(v_row);
                        }
                    }
                    
                    drset_inHierarchy.next();
                }
            }
        }
    }

    /**
     * Reads NodeInfo and fills four result sets: layouts from each node's primary and secondary
     * URL bases, data files from those URLs' query values, and templates and placeholder
     * definitions from the matching URL attributes. All four sets are added before any rows are
     * read, so they exist even when NodeInfo is empty.
     */
    protected void generateUrlLayoutsAndDataFilesReport(DataBinder binder)
         throws ServiceException
    {
        DataResultSet drset_urlLayouts = new DataResultSet(REPORT_LAYOUTS_DEFN_FIELD_NAMES);
        DataResultSet drset_urlDataFiles = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);
        // Templates and placeholder definitions reuse the data files column definition, since they
        // also hold (node id, doc name, primary flag) rows.
        DataResultSet drset_templates = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);
        DataResultSet drset_placeholderDefinitions = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);

        if (drset_urlLayouts != null &&
            drset_urlDataFiles != null )
        {
            binder.addResultSet( REPORT_LAYOUTS_RESULT_SET, drset_urlLayouts );
            binder.addResultSet( REPORT_DATA_FILES_RESULT_SET, drset_urlDataFiles );
            binder.addResultSet( REPORT_TEMPLATES_RESULT_SET, drset_templates );
            binder.addResultSet( REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET, drset_placeholderDefinitions );
      
            ResultSet drset_nodeInfo = binder.getResultSet( REPORT_NODE_INFO_RESULT_SET );
            FieldInfo fi_nodeId       = new FieldInfo();
            FieldInfo fi_primaryUrl   = new FieldInfo();
            FieldInfo fi_secondaryUrl = new FieldInfo();
            FieldInfo fi_primaryTemplateUrl   = new FieldInfo();
            FieldInfo fi_secondaryTemplateUrl = new FieldInfo();
            FieldInfo fi_primaryPlaceholderDefinitionUrl   = new FieldInfo();
            FieldInfo fi_secondaryPlaceholderDefinitionUrl = new FieldInfo();
      
            // Every one of the seven columns must resolve; if any is missing, the loop is skipped
            // and all four result sets stay empty.
            if (drset_nodeInfo != null &&
                !drset_nodeInfo.isEmpty() &&
                 drset_nodeInfo.getFieldInfo(REPORT_NODE_ID_FIELD, fi_nodeId) &&
                 drset_nodeInfo.getFieldInfo("primaryUrl", fi_primaryUrl) &&
                 drset_nodeInfo.getFieldInfo("secondaryUrl", fi_secondaryUrl) &&
                 drset_nodeInfo.getFieldInfo( "primaryTemplateUrl", fi_primaryTemplateUrl )       &&
                 drset_nodeInfo.getFieldInfo( "secondaryTemplateUrl", fi_secondaryTemplateUrl )   &&
                 drset_nodeInfo.getFieldInfo( "primaryPlaceholderDefinitionUrl", fi_primaryPlaceholderDefinitionUrl )   &&
                 drset_nodeInfo.getFieldInfo( "secondaryPlaceholderDefinitionUrl", fi_secondaryPlaceholderDefinitionUrl )
               )
            {
                drset_nodeInfo.first();
                while (drset_nodeInfo.isRowPresent())
                {
                    String nodeId = drset_nodeInfo.getStringValue(fi_nodeId.m_index);
                    String primaryUrl = drset_nodeInfo.getStringValue(fi_primaryUrl.m_index);
                    String secondaryUrl = drset_nodeInfo.getStringValue(fi_secondaryUrl.m_index);

                    String primaryTemplateUrl   = drset_nodeInfo.getStringValue(fi_primaryTemplateUrl.m_index);
                    String secondaryTemplateUrl = drset_nodeInfo.getStringValue(fi_secondaryTemplateUrl.m_index);
                    String primaryPlaceholderDefinitionUrl   = drset_nodeInfo.getStringValue(fi_primaryPlaceholderDefinitionUrl.m_index);
                    String secondaryPlaceholderDefinitionUrl = drset_nodeInfo.getStringValue(fi_secondaryPlaceholderDefinitionUrl.m_index);

                    String  url;
                    // Process the primary and secondary Urls and add them to the
                    // layout doc result set if they are not empty.
        
                    for (int i=1; i>=0; i--)
                    {
                        // The loop counts down from 1 to 0, so the primary URL is handled first
                        // and i doubles as the value of the isPrimaryUrl column.
                        url = (i == 1) ? primaryUrl : secondaryUrl;
                        if (url != null && url.length() > 0)
                        {
                            Properties queryParams = new Properties();
                            // The returned base becomes the layout doc name. The Properties object
                            // it fills supplies the data file names from the URL's query
                            // parameters.
                            String masterCopyFileName = SSCommon.parseNodeUrl(url, queryParams);
                            
                            // A base containing "://" is a full external address rather than a
                            // content name, so neither a layout row nor data file rows are added
                            // for it.
                            if (masterCopyFileName != null && (masterCopyFileName.indexOf("://") < 0) )
                            {
                                Vector v_row = drset_urlLayouts.createEmptyRow();
                                if (v_row != null)
                                {
                                    v_row.setElementAt(nodeId, 0);
                                    v_row.setElementAt(masterCopyFileName, 1);
                                    // Converts the loop counter into the string "1" for the
                                    // primary URL or "0" for the secondary URL.
                                    v_row.setElementAt(i+"", 2);
                                    drset_urlLayouts.addRow(v_row);
                                }
                                
                                // Process the query string parameters and put
                                // the values into the data files result set.
                                addQueryParamValuesToReport( nodeId, queryParams, drset_urlDataFiles, (i==1) ? "1" : "0" );
                            }
                        }
                    }
                    
                    // The same map is cleared between the four parses so each attribute
                    // contributes only its own parameter values.
                    Map params = new HashMap();
                    SSCommon.parseNodeUrl(primaryTemplateUrl, params);
                    addQueryParamValuesToReport( nodeId, params, drset_templates, "1" );
                    
                    params.clear();
                    SSCommon.parseNodeUrl(secondaryTemplateUrl, params);
                    addQueryParamValuesToReport( nodeId, params, drset_templates, "0" );

                    params.clear();
                    SSCommon.parseNodeUrl(primaryPlaceholderDefinitionUrl, params);
                    addQueryParamValuesToReport( nodeId, params, drset_placeholderDefinitions, "1" );

                    params.clear();
                    SSCommon.parseNodeUrl(secondaryPlaceholderDefinitionUrl, params);
                    addQueryParamValuesToReport( nodeId, params, drset_placeholderDefinitions, "0" );
                    
                    drset_nodeInfo.next();
                }
            }
        }
    }

    /**
     * Adds one row per non-empty parameter value, in the form (nodeId, value, isPrimaryValue).
     * Parameter names are ignored. For example, values {DF1, ""} with "1" produce the single row
     * (nodeId, DF1, "1").
     */
    public void addQueryParamValuesToReport(
               String       nodeId,
               Map          queryParams,
               DataResultSet report,
               String       isPrimaryValue )
    {
        String val;
        
        // Iteration order follows the map's values view, so for a HashMap or Properties the row
        // order is not the URL's parameter order.
        for ( Iterator iter = queryParams.values().iterator(); iter != null && iter.hasNext(); )
        {
            val = (String)iter.next();
            if (val.length() > 0)
            {
                Vector v_row = report.createEmptyRow();
                if (v_row != null)
                {
                    v_row.setElementAt(nodeId, 0);
                    v_row.setElementAt(val, 1);
                    // A null flag is stored as an empty string, which is how the default
                    // placeholder definition rows get an empty isPrimaryUrl.
                    v_row.setElementAt((isPrimaryValue != null) ? isPrimaryValue : "", 2);
                    report.addRow(v_row);
                }
            }
        }
    }

    /**
     * Returns the latest released documents whose section field equals the composite id built from
     * the site and node ids, copied into a DataResultSet. Returns null when the query finds
     * nothing, and wraps any failure in a ServiceException.
     */
    public ResultSet getObjectsFiledInNode(String siteId, String nodeId)
         throws ServiceException
    {
        DataResultSet copyDrSet = null;
        try
        {
            // The filter value is the composite id rather than the bare node id, so the same node
            // id under another site does not match.
            String filterQuery = SSCommon.createCompositeId(siteId, nodeId);
            DataBinder binder = new DataBinder();
            binder.putLocal("xWebsiteSection", filterQuery);
            ResultSet rs = m_workspace.createResultSet("QssLatestReleasedWebsiteSection", binder);
            
            // first() must succeed before copying, so an empty cursor leaves copyDrSet null and
            // the caller skips the node.
            if ((rs != null) && (rs.isEmpty() == false) && (rs.first()))
            {
                copyDrSet = new DataResultSet();
                // The rows are copied into a DataResultSet so the returned set can be added to a
                // binder and iterated again by later steps.
                copyDrSet.copy(rs);
            }
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
        return copyDrSet;
    }

    /**
     * Creates the LayoutFragments, LayoutAssets and DataFileAssets result sets, then parses each
     * distinct layout named in NodeLayouts once. The sets are created here because the add methods
     * look them up by name; DataFileAssets must exist before generateDataFileAssetReport runs, or
     * its rows are silently dropped.
     */
    protected void generateFragmentInstanceReport(DataBinder binder)
         throws ServiceException
    {
        // Tracks layouts already parsed. A layout used by several nodes or by both URLs of a node
        // is parsed only once.
        Hashtable docs = new Hashtable();
        // A shared placeholder value, since Hashtable rejects null values and only the keys matter
        // here.
        Object dummyObject = new Object();

        // Initialize the result sets.
        DataResultSet drset_fragments = new DataResultSet(REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES);
        DataResultSet drset_layoutAssets = new DataResultSet(REPORT_LAYOUT_REFS_DEFN_FIELD_NAMES);
        DataResultSet drset_dataFileAssets = new DataResultSet(REPORT_DATA_FILE_REFS_DEFN_FIELD_NAMES);
        // The result sets are added before any layout is parsed so addLayoutFragment and
        // addLayoutReference find them; addLayoutReference throws if its set is missing.
        binder.addResultSet( REPORT_LAYOUT_FRAGMENTS_RESULT_SET, drset_fragments );
        binder.addResultSet( REPORT_LAYOUT_REFS_RESULT_SET, drset_layoutAssets );
        binder.addResultSet( REPORT_DATA_FILE_REFS_RESULT_SET, drset_dataFileAssets );
        
        ResultSet drset_nodeLayouts = binder.getResultSet(REPORT_LAYOUTS_RESULT_SET);
        FieldInfo fi_docName = new FieldInfo();

        if (drset_nodeLayouts != null &&
            !drset_nodeLayouts.isEmpty() &&
             drset_nodeLayouts.getFieldInfo(REPORT_DOC_NAME_FIELD, fi_docName) )
        {
            drset_nodeLayouts.first();
            while (drset_nodeLayouts.isRowPresent())
            {
                String layoutDocName = 
                  drset_nodeLayouts.getStringValue(fi_docName.m_index);
                if (layoutDocName != null && layoutDocName.length() > 0)
                {
                   // Upper-casing the key makes the duplicate check case-insensitive: "Layout1"
                   // and "LAYOUT1" are parsed once.
                   String key = layoutDocName.toUpperCase();
                   if (!docs.containsKey(key))
                   {
                      docs.put(key, dummyObject);

                      // Any parse error inside is swallowed, so one unreadable layout does not
                      // stop the others.
                      generateLayoutFragmentReport(binder, layoutDocName);
                   }
                }
                drset_nodeLayouts.next();
            }
        }
      
        return;
    }

    /**
     * Parses one layout file for link-like XML nodes. Fragment instance and element nodes go to
     * LayoutFragments, and every other named node goes to LayoutAssets. A failed lookup or parse
     * produces no error, and rows added before a failure remain.
     */
    protected void generateLayoutFragmentReport(DataBinder binder, String layoutDocName)
         throws ServiceException
    {
        // Obtain the layout file path.
        String layoutFilePath = null;

        try
        {
            DataBinder docInfo = new DataBinder();
            // The file path is read from the doc info local "layoutFilePath"; a DataException
            // leaves the path null and the layout contributes nothing.
            if (SSCommon.getDocInfo(layoutDocName, m_service, docInfo, false, "layoutFilePath"))
            {
                layoutFilePath= docInfo.getLocal("layoutFilePath");
            }
        }
        catch( DataException dex )
        {
        }

        // The catch below also swallows the "Invalid Parameter." ServiceException from the add
        // methods, so a missing result set ends this layout's parse silently.
        try
        {
            if ((layoutFilePath != null) && (layoutFilePath.length() > 0))
            {
                SSWebsiteObjectContainer wobjContainer = new SSWebsiteObjectContainer();
          
                // Add the links list.
                File f = new File(layoutFilePath);
                String rootFolder = f.getParent();
                // The reader is opened from the parent folder and file name split out of the full
                // path, and it is closed in the finally block even when parsing throws.
                BufferedReader reader = FileUtils.openDataReader(rootFolder, f.getName());
                try
                {
                    wobjContainer.parseForLinks(reader, layoutFilePath);
                }
                finally
                {
                    reader.close();
                }
      
                // m_xmlNodes holds the nodes collected by parseForLinks, in the order that call
                // produced them.
                for (int i=0; i<wobjContainer.m_xmlNodes.size(); i++)
                {
                    PropertiesTreeNode node = (PropertiesTreeNode)wobjContainer.m_xmlNodes.get(i);
      
                    if (node != null && node.m_name != null)
                    {
                        // Tag names are compared ignoring case, so fragment markers are recognized
                        // in any letter case.
                        if (0 == node.m_name.compareToIgnoreCase(SSWebsiteObjectContainer.SS_TAG_FRAGMENTINSTANCE) ||
                            0 == node.m_name.compareToIgnoreCase(SSWebsiteObjectContainer.SS_TAG_ELEMENT) )
                        {
                            addLayoutFragment(binder, layoutDocName, node.m_properties);
                        }
                        else
                        {
                            // Every non-fragment node is offered as a reference, but
                            // addLayoutReference keeps only tags listed in m_HTMLReferringTags.
                            addLayoutReference(binder, layoutDocName, node);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
        }
        
        return;
    }

    /**
     * Looks up which attribute carries the reference for this tag in m_HTMLReferringTags, and adds
     * a (layout, tag, value) row if that attribute is present and non-empty. For a tag mapped to
     * attribute A with A="img/x.gif", the row is (layout, tag, "img/x.gif").
     */
    protected void addLayoutReference(DataBinder binder, String layoutDocName, PropertiesTreeNode node)
        throws ServiceException
    {
        String valAttr = null;
        Object o;
        // The lookup uses node.m_name exactly as parsed; a tag that is absent from the map, or
        // mapped to a non-String value, adds nothing.
        if ( (o = SSWebsiteObjectContainer.m_HTMLReferringTags.get(node.m_name)) != null &&
             o instanceof String)
        {
            valAttr = (String)o;
            valAttr = node.m_properties.getProperty(valAttr);
        }
        
        if (valAttr != null && valAttr.length() > 0)
        {
            DataResultSet rs = (DataResultSet)binder.getResultSet(REPORT_LAYOUT_REFS_RESULT_SET);
            if (rs == null)
            {
                // Raised only when LayoutAssets was never created, which happens when this is
                // called without generateFragmentInstanceReport(binder) running first.
                throw new ServiceException("Invalid Parameter.");
            }
            Vector row = rs.createEmptyRow();
            row.setElementAt(layoutDocName, 0);
            row.setElementAt(node.m_name, 1);
            row.setElementAt(valAttr, 2);
            rs.addRow(row);
        }
    }

    /**
     * Records one fragment use, but only when the node has both a fragmentid and a library that
     * starts with the "server:" prefix. Libraries named any other way are skipped without a row.
     */
    protected void addLayoutFragment(DataBinder binder, String layoutDocName, Properties prop)
        throws ServiceException
    {
        DataResultSet rs = (DataResultSet)binder.getResultSet(REPORT_LAYOUT_FRAGMENTS_RESULT_SET);
        if (rs == null)
        {
            throw new ServiceException("Invalid Parameter.");
        }
      
        // The attribute names are lowercase; the lookup is a plain Properties get, so any case
        // folding must already have been done by the parser.
        String fragId = prop.getProperty("fragmentid");
        String fragLib = prop.getProperty("library");
        if (fragId != null && fragId.length() > 0 &&
            fragLib != null && fragLib.length() > 0)
        {
            // Case-insensitive prefix test: "Server:LIB1" and "server:LIB1" both give index 0.
            int prefixIndex = fragLib.toLowerCase().indexOf(FRAGMENTS_LIBRARY_PREFIX);
            if ( prefixIndex == 0 && prefixIndex+1 < fragLib.length())
            {
                // Strips the prefix, so "server:LIB1" yields "LIB1". The bare prefix "server:"
                // yields an empty name, which the next check discards.
                String fragLibDocName = fragLib.substring( prefixIndex + FRAGMENTS_LIBRARY_PREFIX.length() );
                if (fragLibDocName != null && fragLibDocName.length() > 0)
                {
                    Vector row = rs.createEmptyRow();
                    row.setElementAt(layoutDocName, 0);
                    row.setElementAt(fragLibDocName, 1);
                    row.setElementAt(fragId, 2);
                    rs.addRow(row);
                }
            }
        }
    }

    /**
     * Lists the files inside each distinct fragment used on the site by reading the fragment
     * library archives. FragmentAssets is added before the early returns, so the set exists even
     * when there are no fragments.
     */
    protected void generateFragmentAssetReport(DataBinder binder, boolean removeAsps)
    {
        binder.addResultSet( REPORT_FRAGMENT_ASSETS_RESULT_SET, 
          new DataResultSet(REPORT_FRAGMENT_ASSETS_DEFN_FIELD_NAMES) );

        Hashtable docs = new Hashtable();
        Object dummyObject = new Object();

        ResultSet drset_fragmentInstances = binder.getResultSet( REPORT_LAYOUT_FRAGMENTS_RESULT_SET );
        // Needs LayoutFragments from generateFragmentInstanceReport(binder); without rows there
        // the asset report stays empty.
        if (drset_fragmentInstances == null || drset_fragmentInstances.isEmpty())
        {
            // report is empty
            return;
        }
            
        FieldInfo fi_libraryName = new FieldInfo();
        FieldInfo fi_fragmentId  = new FieldInfo();
        // Looks the columns up by position in the definition array, so renaming a column there
        // keeps this lookup in step.
        if ( !drset_fragmentInstances.getFieldInfo(REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES[1], fi_libraryName) ||
             !drset_fragmentInstances.getFieldInfo(REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES[2], fi_fragmentId ) )
        {
            return;
        }

        drset_fragmentInstances.first();
        while(drset_fragmentInstances.isRowPresent())
        {
            String fragmentLibraryDocName = 
              drset_fragmentInstances.getStringValue(fi_libraryName.m_index);
            String fragmentId = drset_fragmentInstances.getStringValue(fi_fragmentId.m_index);
            if (fragmentLibraryDocName != null && fragmentLibraryDocName.length() > 0 &&
                fragmentId != null && fragmentId.length() > 0)
            {
                // Library and fragment id are joined with "|" and upper-cased, so each
                // library/fragment pair is expanded once regardless of how many layouts use it or
                // how they spell its case.
                String key = fragmentLibraryDocName.toUpperCase() + "|" + fragmentId.toUpperCase();
                if (!docs.containsKey(key))
                {
                    docs.put(key, dummyObject);

                    generateFragmentInstanceReport(binder, 
                      fragmentLibraryDocName, fragmentId, removeAsps);
                }
            }
            drset_fragmentInstances.next();
        }
        
        return;
    }

    /**
     * Adds a FragmentAssets row for every file entry in the library archive whose path starts with
     * the fragment id folder. With removeAsps, server script files are left out. A failed lookup,
     * read or parse ends this fragment's listing silently.
     */
    protected void generateFragmentInstanceReport(
          DataBinder binder, String fragmentLibraryDocName, String fragmentId, boolean removeAsps)
    {
        if (fragmentLibraryDocName == null || fragmentLibraryDocName.length() <= 0 ||
            fragmentId == null || fragmentId.length() <= 0)
        {
            return;
        }
        
        // Obtain the fragment library zip file path (from fragmentLibFilePath).
        String fragmentLibFilePath = null;
        try
        {
            DataBinder docInfo = new DataBinder();
            // Unlike the layout and data file lookups, this call passes true for its fourth
            // argument.
            if (SSCommon.getDocInfo(fragmentLibraryDocName, m_service, docInfo, true, "fragmentLibFilePath"))
            {
                fragmentLibFilePath = docInfo.getLocal("fragmentLibFilePath");
            }

            if (fragmentLibFilePath != null && fragmentLibFilePath.length() > 0)
            {
                // Both separators are accepted because archive entry names may use either; for
                // fragment "Frag1" the prefixes are "frag1/" and "frag1\\".
                String compareFragmentId1 = fragmentId.toLowerCase() + "/";
                String compareFragmentId2 = fragmentId.toLowerCase() + "\\";
                // The whole archive's entry list is read on each call, once per distinct fragment.
                Enumeration entries = ZipFunctions.readZipFile( fragmentLibFilePath ).elements();
                ZipEntry entry;
                String entryName;
                while ( entries != null && entries.hasMoreElements() )
                {
                    entry = (ZipEntry)entries.nextElement();
                    entryName = entry.getName();
                    if ( entryName != null && !entry.isDirectory() )
                    {
                        entryName = entryName.toLowerCase();
                        // Matches only entries that begin with the folder prefix:
                        // "frag1/img/a.gif" matches, but "lib/frag1/a.gif" and "frag10/a.gif" do
                        // not.
                        if ( 0 == entryName.indexOf(compareFragmentId1) ||
                             0 == entryName.indexOf(compareFragmentId2))
                        // this entry is in the fragment directory
                        {
                            // should we skip this file because it is script related?
                            boolean processFile = true;
                            if ( removeAsps )
                            {
                                // Extensions are compared against the lowercased entry name, so
                                // "PAGE.ASP" is filtered as well as "page.asp".
                                for ( int i=0; i < FILTERED_SCRIPT_EXTENSIONS.length; i++ )
                                {
                                    if ( entryName.endsWith(FILTERED_SCRIPT_EXTENSIONS[i]) )
                                    {
                                        // skip this file
                                        processFile = false;
                                        break;
                                    }
                                }
                            }
                            
                            if ( processFile )
                            {
                                // add it to the result set
                                DataResultSet rs = (DataResultSet)binder.getResultSet(REPORT_FRAGMENT_ASSETS_RESULT_SET);
                                if (rs != null)
                                {
                                    Vector row = rs.createEmptyRow();
                                    // The row keeps the entry name in its original case, not the
                                    // lowercased copy used for matching.
                                    row.setElementAt(entry.getName(), 0);
                                    row.setElementAt(fragmentLibraryDocName, 1);
                                    row.setElementAt(fragmentId, 2);
                                    rs.addRow(row);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( DataException dex )
        {
            // error
        }
        catch( IOException ioex )
        {
            // error
        }
        catch( ServiceException sex )
        {
            // error
        }
    }

    /**
     * Collects each distinct "Data File" document, first from the per-node document sets and then
     * from UrlDataFiles, and parses each one once for references. One table spans both passes, so
     * a data file found in both places is parsed once.
     */
    protected void generateDataFileAssetReport(DataBinder binder)
         throws ServiceException
    {
        FieldInfo fi_wobjType = new FieldInfo();
        String dDocName = null;
        String xWebsiteObjectType = null;
        FieldInfo fi_docName = new FieldInfo();

        Hashtable docs = new Hashtable();
        Object dummyObject = new Object();
          
        // Requires generateNodeDocsReport to have run; the field looked up here is resultSetName,
        // and each of its values names a per-node document set in the binder.
        ResultSet drset_nodeDocsRS = binder.getResultSet(REPORT_NODE_DOCS_RESULT_SET );
        if (drset_nodeDocsRS != null && drset_nodeDocsRS.getFieldInfo( REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES[1], fi_docName ) )
        {
            SSCommon.getWebsiteObjectTypeName();
            ResultSet drset_nodeDocuments;
            
            drset_nodeDocsRS.first();
            while(drset_nodeDocsRS.isRowPresent())
            {
                // The value is a result set name, not a document; a name with no matching set in
                // the binder is skipped.
                drset_nodeDocuments = binder.getResultSet( drset_nodeDocsRS.getStringValue(fi_docName.m_index) );
                FieldInfo fi_wobjectType = new FieldInfo();
                
                // A per-node set without the website object type column is skipped entirely.
                if (drset_nodeDocuments != null && drset_nodeDocuments.getFieldInfo(SSCommon.getWebsiteObjectTypeName(),fi_wobjectType))
                {
                    drset_nodeDocuments.first();
                    while(drset_nodeDocuments.isRowPresent())
                    {
                        xWebsiteObjectType = drset_nodeDocuments.getStringValue(fi_wobjectType.m_index);
                        // The type match is exact and case-sensitive.
                        if ( xWebsiteObjectType != null && xWebsiteObjectType.equals("Data File") )
                        {
                            // Reads dDocName from the current row by name, since only the type
                            // column's index was looked up.
                            dDocName = ResultSetUtils.getValue(drset_nodeDocuments, "dDocName");
                            if (dDocName != null && dDocName.length() > 0)
                            {
                                String key = dDocName.toUpperCase();
                                if (!docs.containsKey(key))
                                {
                                    docs.put(key, dummyObject);
                                    generateDataFileRefsReport(binder, dDocName);
                                }
                            }
                        }
                        
                        drset_nodeDocuments.next();
                    }
                }
                  
                drset_nodeDocsRS.next();
            }
        } /* end for each node self report */
      
        // also process the standard data files
        ResultSet drset_urlDataFiles = binder.getResultSet(REPORT_DATA_FILES_RESULT_SET );
        // A fresh FieldInfo is used so the index from the previous result set is not reused for a
        // set with a different layout.
        fi_docName = new FieldInfo();
        if ( drset_urlDataFiles != null &&
             drset_urlDataFiles.getFieldInfo( "dDocName", fi_docName ) )
        {
            drset_urlDataFiles.first();
            while(drset_urlDataFiles.isRowPresent())
            {
                dDocName = drset_urlDataFiles.getStringValue(fi_docName.m_index);

                try
                {
                    // see if row is a data file
                    DataBinder docInfo = new DataBinder();
                    // UrlDataFiles holds every query value from node URLs, not only data files, so
                    // each name's type is checked through its doc info before it is parsed.
                    if (SSCommon.getDocInfo( dDocName, m_service, docInfo, true, null ))
                    {
                        // The type and the canonical content name come from the DOC_INFO result
                        // set filled by the lookup above.
                        ResultSet rsDocInfo = docInfo.getResultSet("DOC_INFO");
                        if (rsDocInfo != null)
                        {
                            xWebsiteObjectType = 
                               ResultSetUtils.getValue(rsDocInfo, SSCommon.getWebsiteObjectTypeName() );
                            if ( xWebsiteObjectType != null && xWebsiteObjectType.equals("Data File") )
                            {
                                String docName = 
                                  ResultSetUtils.getValue(rsDocInfo, "dDocName");
                                if (docName != null && docName.length() > 0)
                                {
                                    String key = docName.toUpperCase();
                                    if (!docs.containsKey(key))
                                    {
                                        docs.put(key, dummyObject);
                                        generateDataFileRefsReport(binder, docName);
                                    }
                                }
                            }
                        }
                    }
                }
                catch ( Exception ex )
                {
                    // oh well, don't add to the list
                }

                drset_urlDataFiles.next();
            }
        }
    }

    /**
     * Parses one data file for referring tags and adds a DataFileAssets row for each one. Unlike
     * layouts, no nodes are split out as fragments. A failed lookup or parse adds nothing and
     * raises nothing.
     */
    protected void generateDataFileRefsReport(DataBinder binder, String dataFileDocName)
    {
        // Obtain the data file file path.
        String dataFileFilePath = null;
        try 
        {
            DataBinder docInfo = new DataBinder();
            // The path comes from the doc info local "dataFileFilePath"; a DataException leaves it
            // null, so the file is skipped.
            if (SSCommon.getDocInfo(dataFileDocName, m_service, docInfo, false, "dataFileFilePath"))
            {
                dataFileFilePath = docInfo.getLocal("dataFileFilePath");
            }
        }
        catch( DataException dex )
        {
        }
      
        // The reader opened below is closed in the finally block even when parsing throws, and any
        // exception ends this file's scan.
        if (dataFileFilePath != null && dataFileFilePath.length() > 0)
        {
            try
            {
                SSWebsiteObjectContainer wobjContainer = new SSWebsiteObjectContainer();
        
                // Add the links list.
                File f = new File(dataFileFilePath);
                String rootFolder = f.getParent();
                BufferedReader reader = FileUtils.openDataReader(rootFolder, f.getName());
                try
                {
                    wobjContainer.parseForLinks(reader, dataFileFilePath);
                }
                finally
                {
                    reader.close();
                }
      
                for (int i=0; i<wobjContainer.m_xmlNodes.size( ); i++)
                {
                    PropertiesTreeNode node = (PropertiesTreeNode)wobjContainer.m_xmlNodes.get(i);
        
                    if (node != null && node.m_name != null)
                    {
                        // Every named node is passed on; addDataFileReference decides whether the
                        // tag carries a reference.
                        addDataFileReference(binder, dataFileDocName, node);
                    }
                }
            }
            catch( Exception ex )
            {
            }
        }
    }

    /**
     * Same tag-to-attribute lookup as addLayoutReference, but a missing DataFileAssets set is
     * ignored rather than raising an error.
     */
    protected void addDataFileReference(DataBinder binder, String dataFileDocName, PropertiesTreeNode node)
    {
        String valAttr = null;
        Object o;
        // Only tags present in m_HTMLReferringTags with a String attribute name are considered.
        if ( (o = SSWebsiteObjectContainer.m_HTMLReferringTags.get(node.m_name)) != null &&
             o instanceof String)
        {
            valAttr = (String)o;
            valAttr = node.m_properties.getProperty(valAttr);
        }
        
        if (valAttr != null && valAttr.length() > 0)
        {
            DataResultSet rs = (DataResultSet)binder.getResultSet(REPORT_DATA_FILE_REFS_RESULT_SET);
            if (rs != null)
            {
                Vector row = rs.createEmptyRow();
                row.setElementAt(dataFileDocName, 0);
                row.setElementAt(node.m_name, 1);
                row.setElementAt(valAttr, 2);
                rs.addRow(row);
            }
        }
    }

    /**
     * Adds DeclaredAssets and fills it with the assets each hierarchy node declares. The set is
     * added even when the hierarchy is missing or empty, in which case it has no rows.
     */
    protected void generateDeclaredSiteAssetsReport(DataBinder binder)  
         throws ServiceException
    {
        String siteId = binder.getLocal("siteId");
        DataResultSet drset_declaredPages = new DataResultSet(REPORT_DECLARED_ASSETS_FIELD_DEFN);
        if (drset_declaredPages != null)
        {
            binder.addResultSet( REPORT_DECLARED_ASSETS_RESULT_SET, drset_declaredPages );
      
            ResultSet drset_hierarchy = binder.getResultSet( REPORT_SITE_HIERARCHY_RESULT_SET );
            FieldInfo fi_nodeId = new FieldInfo();
            
            if (drset_hierarchy != null &&
                !drset_hierarchy.isEmpty() &&
                 drset_hierarchy.getFieldInfo( REPORT_NODE_ID_FIELD, fi_nodeId ))
            {
                // Passes the column index, not the FieldInfo, so the overload can read node ids
                // from any result set that has them.
                generateDeclaredSiteAssetsReport(siteId, drset_hierarchy, fi_nodeId.m_index, drset_declaredPages);
            }
        }
    }

    /**
     * Iterates every row of drset, reads the node id at the given index, and expands that node's
     * declared pages. A "Doc" entry becomes one row. A "Query" entry becomes one row per search
     * hit. Entries of any other type are ignored.
     */
    protected void generateDeclaredSiteAssetsReport(
              String siteId, 
              ResultSet drset,
              int index,
              DataResultSet drset_declaredPages
        ) 
        throws ServiceException
    {
        FieldInfo fi_type = new FieldInfo();
        FieldInfo fi_content = new FieldInfo();
        FieldInfo fi_nodeId = new FieldInfo();

        drset.first();
        while( drset.isRowPresent() )
        {
            // get assets declared on this node
            String nodeId = drset.getStringValue( index );
            // The node is resolved through the "siteInfo" cached object, so this must run while
            // the caller holds the reserved site info.
            ResultSet rsAssets = getNodeDeclaredPages( SSHierarchyServiceHandler.getNode( (SSHierarchyServiceHandler.SiteInfo)m_service.getCachedObject("siteInfo"), nodeId ));
            if ( rsAssets != null && !rsAssets.isEmpty() && 
              rsAssets.first() &&
              rsAssets.getFieldInfo(SSHierarchyServiceHandler.SS_SITE_ASSETS_FIELD_NAMES[0], fi_type) &&
              rsAssets.getFieldInfo(SSHierarchyServiceHandler.SS_SITE_ASSETS_FIELD_NAMES[1], fi_content) &&
              rsAssets.getFieldInfo(SSHierarchyServiceHandler.SS_SITE_ASSETS_FIELD_NAMES[2], fi_nodeId) )
            {
                // process each asset
                rsAssets.first();
                while( rsAssets.isRowPresent() )
                {
                    // add content to the result set
                    String type = rsAssets.getStringValue(fi_type.m_index);
                    String content = rsAssets.getStringValue(fi_content.m_index);
                    String targetNodeId = rsAssets.getStringValue(fi_nodeId.m_index);
                    // Type names are compared ignoring case, so "doc" and "DOC" both select the
                    // single-document path.
                    if ( 0 == type.compareToIgnoreCase( "Doc" ) )
                    {
                        addDocToSiteAssetsReport( drset_declaredPages, nodeId, content, targetNodeId );
                    }
                    else if ( 0 == type.compareToIgnoreCase( "Query" ) )
                    {
                        addDirToSiteAssetsReport( drset_declaredPages, nodeId, content, targetNodeId );
                    }
                    rsAssets.next();
                }
            }
            drset.next();
        }
    }

    /**
     * Adds one (source node, content name, target node) row when the source is present and the
     * content name is non-empty. A null target leaves the third column at its empty default.
     */
    protected void addDocToSiteAssetsReport(
            DataResultSet drset_declaredPages, 
            String sourceNodeId, 
            String declaration, 
            String targetNodeId)
    {
        if ( drset_declaredPages != null &&
             sourceNodeId != null &&
             declaration != null &&
             declaration.length() > 0 )
        {
                Vector v_row = drset_declaredPages.createEmptyRow();
                if (v_row != null)
                {
                    v_row.setElementAt(sourceNodeId, 0);
                    v_row.setElementAt(declaration, 1);
                    // Without a target node, updateDeclaredAssetsReport later adds no
                    // ssTargetNodeId parameter for this row.
                    if ( targetNodeId != null )
                    {
                        v_row.setElementAt(targetNodeId, 2);
                    }
                    drset_declaredPages.addRow(v_row);
                }
        }
    }

    /**
     * Runs the declaration as a search query and adds each hit's dDocName with the same source and
     * target nodes. A failed search adds no rows and raises no error.
     */
    protected void addDirToSiteAssetsReport(
            DataResultSet drset_declaredPages, 
            String sourceNodeId, 
            String declaration, 
            String targetNodeId)
    {
        // compute the query that will produce the addressed assets
        // and add each found doc to the result set
        try
        {
            DataBinder binder = new DataBinder();
            
            // The search runs as a nested service call on a private binder, so its locals and
            // results do not mix with the report binder.
            binder.putLocal( "IdcService", "GET_SEARCH_RESULTS" );
            binder.putLocal( "QueryText", declaration );
            // Hits beyond the first 10000 are not included.
            binder.putLocal( "ResultCount", "10000" );
            SSCommon.executeService(binder, m_service.getWorkspace(), m_service.getUserData());
            ResultSet rsSearchResults = binder.getResultSet("SearchResults");
            FieldInfo fi_docname = new FieldInfo();
            if (rsSearchResults != null && !rsSearchResults.isEmpty() &&
                rsSearchResults.getFieldInfo( "dDocName", fi_docname ) )
            {
                rsSearchResults.first();
                while (rsSearchResults.isRowPresent())
                {
                    // add this doc to the result collection
                    addDocToSiteAssetsReport( drset_declaredPages, sourceNodeId, rsSearchResults.getStringValue(fi_docname.m_index), targetNodeId );
                    
                    rsSearchResults.next();
                }
            }
            
        }
        catch ( ServiceException sex )
        {
        }
        
        return;
    }

    /**
     * Builds the full publish report as UTF-8 XML into the request binder. It runs every report
     * step in dependency order, with contributor-only subtrees excluded, and ends with the publish
     * URLs and site asset lists.
     */
    public void getSitePublishReport()  
         throws ServiceException, DataException
    {
        // Reserves the site info of the current site. The finally block releases it even if a step
        // throws.
        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo( false);
        try 
        {
            // Store the reserved site info in a cached object so that
            // 'SSHierarchyServiceHandler.getNode()' can use the data
            // available in this cached object.
            m_service.setCachedObject("siteInfo", siteInfo);

            Node rootNode = getHierarchyRootNode(siteInfo);
            verifyNodeSecurity(rootNode, 1);

            DataBinder binder = m_binder;
              
            // add the site id
            binder.putLocal("siteId", siteInfo.m_siteId);

            // The response is sent as UTF-8 text/xml.
            binder.m_javaEncoding = "UTF8";
            binder.setContentType( "text/xml" );

            // add the site type
            boolean isAsp = false;
            String siteType;
            if ((siteType = getNodePropertyAllowMissing(rootNode, 
                                        "siteType")) != null)
            {
                binder.putLocal("siteType", siteType);
                // The ASP flag switches URL prefixes to the ASP path in the URL reports, and makes
                // the fragment asset listing leave out server script files.
                if ( 0 == siteType.compareToIgnoreCase( "asp" ) )
                {
                    isAsp = true;
                }
            }

          
            // add ref data to the binder
            binder.putLocal( "FragmentAssetPrefix", SSCommon.getHttpRelativeFragmentsRoot( 
                                       null ));
                      
            // add the default http site address
            String httpSiteAddress = getDefaultHttpSiteAddress(siteInfo.m_siteId);
            // The site address is added only when the site has one, so templates must allow for a
            // missing HttpSiteAddress.
            if (httpSiteAddress != null)
            {
                binder.putLocal("HttpSiteAddress", httpSiteAddress);
            }

            // Generate the site view report
            generateSiteHierarchyReport(binder, rootNode, true);

            // Get Node Info
            generateNodeInfoReport(binder);

            // Get Node Layouts and data files
            generateUrlLayoutsAndDataFilesReport(binder);

            // Generate list of fragment definitions in the pages on the site.
            generateFragmentInstanceReport(binder);

            // Generate list of resources in each fragment instance on the site.
            generateFragmentAssetReport(binder, true);

            // Must run before generateDataFileAssetReport, which finds the per-node document sets
            // through the index this step adds.
            generateNodeDocsReport(binder);
            // Relies on DataFileAssets having been created by generateFragmentInstanceReport
            // above; otherwise its references are dropped.
            generateDataFileAssetReport(binder);

            generateDeclaredSiteAssetsReport(binder);
            getCustomNodePropertiesReport(binder);

            // Compile Publish Report
            generateNodeUrlReport(binder, isAsp);
            // Adds PublishReport with one entry per node that has a primary URL, paired with that
            // node's primary layout name.
            compileFinalReport(binder, isAsp);

            // Runs after generateDeclaredSiteAssetsReport because it appends the url column to the
            // DeclaredAssets set that step built.
            updateDeclaredAssetsReport(binder, isAsp);

            // Reads the site id from the cached site info, so it must run before the finally block
            // releases it.
            generateSiteAssetReports(binder);
        }
        finally
        {
            // Releases the reservation; the cached object still refers to the released site info
            // afterwards.
            releaseSiteInfo( siteInfo,  false );
            m_service.setCachedObject("siteInfo", siteInfo);
        }
    }

    /**
     * Stores the node page URL prefix as NodeUrlPrefix and adds PublishInfo, which holds the
     * friendly URL of each node that has a primary URL.
     */
    protected void generateNodeUrlReport(DataBinder binder, boolean isAsp)
         throws ServiceException
    {
        String siteId = binder.getLocal("siteId");
        // Prefix for dynamic node pages, for example "<cgi
        // url>?IdcService=SS_GET_PAGE&siteId=s1&nodeId=" for site s1; a node id is appended to
        // form a full link.
        String nodeUrlPrefix =
            DirectoryLocator.getCgiWebUrl(false) +
            "?IdcService=SS_GET_PAGE&siteId="
            + siteId
            + "&nodeId=";
        
        // ASP sites use the ASP handler path with siteId and nodeId parameters instead of the
        // service URL.
        if ( isAsp )
        {
            nodeUrlPrefix = 
                SSCommon.getHttpAspPath() + 
                "?siteId=" + siteId + "&nodeId=";
        }
         
        binder.putLocal("NodeUrlPrefix", nodeUrlPrefix);
        
        DataResultSet drset_publishReport = new DataResultSet(REPORT_PUBLISH_DEFN_FIELD_NAMES);
        binder.addResultSet( REPORT_PUBLISH_RESULT_SET, drset_publishReport );

        // Compute the node primary link.
        ResultSet drset_nodeInfo = binder.getResultSet(REPORT_NODE_INFO_RESULT_SET);
        FieldInfo fi_nodeId     = new FieldInfo();
        FieldInfo fi_primaryUrl = new FieldInfo();
          
        // Needs NodeInfo with both nodeId and primaryUrl columns; otherwise PublishInfo stays
        // empty.
        if (drset_nodeInfo != null &&
            !drset_nodeInfo.isEmpty() &&
             drset_nodeInfo.getFieldInfo(REPORT_NODE_ID_FIELD, fi_nodeId) &&
             drset_nodeInfo.getFieldInfo("primaryUrl", fi_primaryUrl) )
        {
            String nodeId;
            String primaryUrl;
            String nodeFriendlyUrl;
            
            drset_nodeInfo.first();
            while (drset_nodeInfo.isRowPresent())
            {
                nodeId     = drset_nodeInfo.getStringValue(fi_nodeId.m_index);
                primaryUrl = drset_nodeInfo.getStringValue(fi_primaryUrl.m_index);

                if (nodeId != null && nodeId.length() > 0 &&
                    primaryUrl != null && primaryUrl.length() > 0)
                {
                    // construct the dynamic url
                    new StringBuffer().append(nodeUrlPrefix).append(nodeId);

                    // query the friendly node url
                    nodeFriendlyUrl = getFriendlyUrl( siteId, nodeId, false );
                    // Nodes without a friendly URL get no PublishInfo row.
                    if (nodeFriendlyUrl != null && nodeFriendlyUrl.length() > 0)
                    {
                        Vector v_row = drset_publishReport.createEmptyRow();
                        v_row.setElementAt(nodeId, 0);
                        v_row.setElementAt(nodeFriendlyUrl, 1);
                        drset_publishReport.addRow(v_row);
                    }
                }

                drset_nodeInfo.next();
            }
        }
    }

    /**
     * Appends a url column to DeclaredAssets and fills it for each row with either the friendly
     * link or a page URL built from the content name and the source, site and target ids. Nothing
     * changes unless the set exists as a DataResultSet with all three columns.
     */
    protected void updateDeclaredAssetsReport(DataBinder binder, boolean isAsp)
         throws ServiceException, DataException
    {
        String siteId = binder.getLocal("siteId");
        // Base page URL for a declared document; for ASP sites the ASP path is used instead.
        String urlPrefix = 
            DirectoryLocator.getCgiWebUrl(false)
          + "?IdcService=SS_GET_PAGE&ssDocName=";
        
        if ( isAsp )
        {
            urlPrefix = SSCommon.getHttpAspPath() 
                      + "?ssDocName=";
        }
         
        // iterate over DeclaredAssets result set, computing the static doc page url
        // and adding it to result set
        FieldInfo fi_sourceNodeId = new FieldInfo();
        FieldInfo fi_contentIdentifier  = new FieldInfo();
        FieldInfo fi_targetNodeId = new FieldInfo();

        ResultSet rs = binder.getResultSet( REPORT_DECLARED_ASSETS_RESULT_SET );
        // The instanceof test is needed because appendFields and setCurrentValue exist only on
        // DataResultSet.
        if ( rs != null && !rs.isEmpty() && rs instanceof DataResultSet &&
             rs.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[0], fi_sourceNodeId ) &&
             rs.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[1], fi_contentIdentifier ) &&
             rs.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[2], fi_targetNodeId ) )
        {
            // The new column's index is set on fi by appendFields, and fi.m_index is used when
            // writing each row's URL.
            final DataResultSet drset = (DataResultSet)rs;
            Vector v = new Vector();
            FieldInfo fi = new FieldInfo();
            fi.m_name = REPORT_DECLARED_ASSETS_URL;
            v.add(fi);
            // Existing rows get the new column too; each row is then overwritten with its own URL.
            drset.appendFields(v);
            
            drset.first();
            while(drset.isRowPresent())
            {
                String sourceNodeId         = drset.getStringValue( fi_sourceNodeId.m_index );
                String contentIdentifier    = drset.getStringValue( fi_contentIdentifier.m_index );
                String targetNodeId         = drset.getStringValue( fi_targetNodeId.m_index );

                String url = "";
            	// For content "DOC1", source "10", site "s1" and target "20", the built URL is
            	// prefix + "DOC1&ssSourceNodeId=10&ssSourceSiteId=s1&ssTargetNodeId=20".
            	if ( contentIdentifier != null &&
                     contentIdentifier.length() > 0 )
                {
                    // copy the asp prefix for the declared asset
                    url = urlPrefix;

                    // append the content identifier to the URL
                    url = url + contentIdentifier;
                }

                // append the source node id to the URL
                if ( sourceNodeId != null && 
                     sourceNodeId.length() > 0 )
                {
                    // Each id parameter is added only when its value is non-empty, so a row
                    // without a target node gets no ssTargetNodeId.
                    url = url + "&ssSourceNodeId=" + sourceNodeId;
                }

                // append the source site id to the URL
                if ( siteId != null && 
                     siteId.length() > 0 )
                {
                    url = url + "&ssSourceSiteId=" + siteId;
                }

                // append the target node id to the URL
                if ( targetNodeId != null && 
                     targetNodeId.length() > 0 )
                {
                    url = url + "&ssTargetNodeId=" + targetNodeId;
                }

                // A non-empty friendly URL replaces the built URL entirely; the built URL is kept
                // only as the fallback.
                String frUrl = computeFriendlyUrlForDocName( contentIdentifier, siteId, sourceNodeId, targetNodeId );
                if ( frUrl != null && 
                     frUrl.length() != 0 )
                {
                    url = frUrl;
                }
                
                // add the url to the result set
                drset.setCurrentValue( fi.m_index, url );

                // next row
                drset.next();
            }
        }

        return;
    }

    /**
     * Computes the friendly link for a document as seen from a source site and node. It
     * temporarily puts those ids into the service binder's locals and restores the saved locals
     * afterwards.
     */
    protected String computeFriendlyUrlForDocName(
                String   dDocName, 
                String   sourceSiteId, 
                String   sourceNodeId, 
                String   targetNodeId )
    {
        Object errObj = null;
        String friendlyUrl = null;
        DataBinder dataBind = m_service.getBinder();
        // A clone is saved because the locals are overwritten below; setting the clone back
        // restores the earlier values and drops anything the link call added.
        Properties oldLocalProperties = (Properties)dataBind.getLocalData().clone();
        try
        {
            dataBind.putLocal("siteId", sourceSiteId);
            dataBind.putLocal("nodeId", sourceNodeId);
            dataBind.putLocal("ssSourceSiteId", sourceSiteId);
            dataBind.putLocal("ssSourceNodeId", sourceNodeId);
            
            // The link code reads the site and node context from the service binder, which is why
            // the locals are set first.
            friendlyUrl = SSLinkFunctions.computeLinkUrl(
                        m_service, dDocName, targetNodeId, null, true );
        } 
        finally
        {
            // Restored in finally so an exception from the link call does not leave this request's
            // locals pointing at the asset's source node.
            dataBind.setLocalData(oldLocalProperties);
        }
        return friendlyUrl;
    }

    /**
     * Returns the layout doc name for a node's primary or secondary URL from NodeLayouts, or null
     * when no row matches or the lookup fails.
     */
    String getLayoutDocName(
        DataBinder  binder, 
        String      nodeId, 
        boolean     isPrimary )
    {
        String layoutDocName = null;
        
        try
        {
            ResultSet drset_layouts = binder.getResultSet( REPORT_LAYOUTS_RESULT_SET );
            if ( drset_layouts != null && !drset_layouts.isEmpty() )
            {
                // Each returned row is read as column 0 = doc name and column 1 = primary flag.
                String[][] layoutTable = ResultSetUtils.createFilteredStringTable(
                    drset_layouts, REPORT_LAYOUTS_DEFN_FIELD_NAMES, nodeId);
      
                for (int i=0; layoutTable != null && i < layoutTable.length; i++)
                {
                    layoutDocName = layoutTable[i][0];
                    // A flag that cannot be read as a boolean counts as false, so that row is
                    // treated as the secondary URL.
                    boolean isRowPrimary = StringUtils.convertToBool( layoutTable[i][1], false );
                    
                    // The first row whose flag matches the requested kind wins. For a node with
                    // rows (L1, "1") and (L2, "0"), isPrimary true returns L1 and false returns
                    // L2.
                    if ( (isPrimary && isRowPrimary) ||
                         (!isPrimary && !isRowPrimary) ) 
                    {
                        // this is the entry we are seeking
                        return layoutDocName;
                    }
                }
            }
        }
        catch (DataException dex)
        {
        }
        
        return null;
    }

    /**
     * Adds PublishReport and fills it with page URL entries, then fragment asset entries.
     */
    protected void compileFinalReport(DataBinder binder, boolean isAsp)  
         throws ServiceException, DataException
    {
        DataResultSet drset_report = new DataResultSet(REPORT_PUBLISH_REPORT_DEFN_FIELD_NAMES);
        binder.addResultSet( REPORT_PUBLISH_REPORT_RESULT_SET, drset_report );

        // Requires NodeInfo and NodeLayouts, since each entry pairs a node page URL with the
        // node's primary layout name.
        appendPrimaryPageUrlsToPublishReport( binder, drset_report, isAsp );
        appendFragmentAssetUrlsToPublishReport( binder, drset_report );
    }

    /**
     * Fills the given table with nodeId to namePath for every hierarchy row that has both values
     * non-empty. A repeated node id keeps the last path seen.
     */
    protected void populateNodeIdToFolderHashtable(DataBinder binder, Hashtable nodeId2Folder)
    {
        ResultSet drset_hierarchy = binder.getResultSet( REPORT_SITE_HIERARCHY_RESULT_SET );
        FieldInfo fi_nodeId = new FieldInfo();
        FieldInfo fi_namePath = new FieldInfo();
        
        if ( drset_hierarchy != null &&
             !drset_hierarchy.isEmpty() &&
             drset_hierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fi_nodeId) &&
             drset_hierarchy.getFieldInfo(REPORT_NODE_NAME_PATH_FIELD, fi_namePath) )
        {
            String nodeId, namePath;
            drset_hierarchy.first();
            while (drset_hierarchy.isRowPresent())
            {
                nodeId   = drset_hierarchy.getStringValue(fi_nodeId.m_index);
                namePath = drset_hierarchy.getStringValue(fi_namePath.m_index);

                if (nodeId != null && nodeId.length() > 0 &&
                    namePath != null && namePath.length() > 0)
                {
                    // namePath is the slash-joined folder path built by
                    // SiteReportHierarchyCallback.getNodeNamePath.
                    nodeId2Folder.put(nodeId, namePath);
                }

                drset_hierarchy.next();
            }
        }
    }

    /**
     * Adds one PublishReport entry per node with a non-empty primary URL. The URL is the node page
     * URL, and the second column holds the node's primary layout name.
     */
    protected void appendPrimaryPageUrlsToPublishReport( DataBinder binder, DataResultSet drset_report, boolean isAsp )
         throws ServiceException
    {
        // get the url prefix for primary page urls from local data  
        // and query the layout url for the node
        String urlPrefix = 
              DirectoryLocator.getCgiWebUrl(false)
            + "?IdcService=SS_GET_PAGE&nodeId=";
        
        // ASP sites use the ASP handler path with only a nodeId parameter; no site id is included
        // in these URLs.
        if ( isAsp )
        {
            urlPrefix = SSCommon.getHttpAspPath()
                      + "?nodeId=";
        }
          
        // iterate over node info, computing the static doc page url
        // and adding it to result set
        ResultSet rs = binder.getResultSet( REPORT_NODE_INFO_RESULT_SET );
        FieldInfo fi_nodeId       = new FieldInfo();
        FieldInfo fi_primaryUrl   = new FieldInfo();
        // Column names here are literal strings; they must match REPORT_NODE_INFO_DEFN_FIELD_NAMES
        // for any entries to be added.
        if ( rs != null && !rs.isEmpty() &&
             rs.getFieldInfo( "nodeId", fi_nodeId ) &&
             rs.getFieldInfo( "primaryUrl", fi_primaryUrl ) )
        {
            rs.first();
            while(rs.isRowPresent())
            {
                String nodeId       = rs.getStringValue( fi_nodeId.m_index );
                String primaryUrl   = rs.getStringValue( fi_primaryUrl.m_index );

                if ( nodeId != null &&
                     nodeId.length() > 0 &&
                     primaryUrl != null && 
                     primaryUrl.length() > 0 ) 
                {
                    // For node 12 the URL is prefix + "12". If no primary layout is found, the
                    // second column is left empty.
                    addEntryToPublishReport( 
                      drset_report, urlPrefix + nodeId, getLayoutDocName( binder, nodeId, true ));
                }

                rs.next();
            }
        }
    }

    protected void appendFragmentAssetUrlsToPublishReport( DataBinder binder, DataResultSet drset_report )
    {
        return;
    }

    /**
     * Creates a row with the URL in column 0 and, when given, the layout name in column 1 (the
     * outputFolder column); other columns keep empty defaults.
     */
    protected void addEntryToPublishReport(
            DataResultSet drset_report, 
            String        url, 
            String        layoutDocName)
    {
        // create a new node
        Vector vrow = drset_report.createEmptyRow();
        
        // set the http values
        vrow.setElementAt( url, 0 );
        if ( layoutDocName != null )
        {
            vrow.setElementAt( layoutDocName, 1 );
        }
        
        drset_report.addRow( vrow );
    }

    /**
     * Adds ManagedUrlCustomNodeProperties with one (property name, value, node id) row for each
     * node value of each custom property whose type is managedurl. The set is added only when at
     * least one value is found, and a ServiceException is printed rather than thrown.
     */
    protected void getCustomNodePropertiesReport( final DataBinder binder )
    {
        try 
        {
            SSHierarchyServiceHandler.SiteInfo  siteInfo = (SSHierarchyServiceHandler.SiteInfo)m_service.getCachedObject( "siteInfo" );
            if ( siteInfo != null )
            {
                // Reads the site's custom property definitions. Without the "siteInfo" cached
                // object, the method does nothing.
                ResultSet rs = getCustomNodePropertyDefs( siteInfo, false );
                FieldInfo   nameInfo = new FieldInfo(),
                            typeInfo = new FieldInfo();
                if (    rs != null &&
                        !rs.isEmpty() &&
                        rs.first() &&     
                        rs.getFieldInfo( "name", nameInfo ) &&
                        rs.getFieldInfo( "type", typeInfo )    )
                {
                    // The anonymous callback below fills this set, so it and the property list are
                    // final for capture.
                    final DataResultSet drsetManagedUrls = new DataResultSet( new String[] { "name", "value", "nodeId" } );
                    final Vector vManagedUrlProps = new Vector();
                    final String siteId = siteInfo.m_siteId;
                    
                    String type, name;
                    // build filter result set
                    for ( rs.first(); rs.isRowPresent(); rs.next() )
                    {
                        name = rs.getStringValue(nameInfo.m_index);
                        type = rs.getStringValue(typeInfo.m_index);
                        // Type matching ignores case; definitions of other types are not reported.
                        if ( type.equalsIgnoreCase("managedurl") )
                        {
                            vManagedUrlProps.addElement(name);
                        }
                    }
                    
                    // iterate over all nodes getting properties with type, Url....
                    if ( vManagedUrlProps.size() > 0 )
                    {
                        // The callback reads each node's id and queries every collected property
                        // for it. The level and finish hooks do nothing.
                        SSHierarchyServiceHandler.HierarchyWalkerCallback callback =
                            new SSHierarchyServiceHandler.HierarchyWalkerCallback()
                            {
                                public int
                                    callback(
                                        Node      node,
                                        String    nodeName,
                                        int       level,
                                        int       flags
                                    )
                                    throws ServiceException
                                {
                                    if ( node != null )
                                    {
                                        // Nodes without a nodeId attribute are skipped.
                                        String val, nodeId = getNodePropertyAllowMissing( node, "nodeId" );
                                        if ( nodeId != null )
                                        {
                                            for ( int i=0; i < vManagedUrlProps.size(); i++ )
                                            {
                                                String propName = (String)vManagedUrlProps.elementAt(i);
                                                // Each property costs one lookup per node, so the
                                                // work is the number of nodes times the number of
                                                // managed URL properties.
                                                if ( (val = getNodeProperty( siteId, nodeId, propName, false)) != null )
                                                {
                                                    Vector v_row = drsetManagedUrls.createEmptyRow();
                                                    v_row.setElementAt(propName, 0);
                                                    v_row.setElementAt(val, 1);
                                                    v_row.setElementAt(nodeId, 2);
                                                    drsetManagedUrls.addRow(v_row);
                                                }
                                            }
                                        }
                                    } 
                                
                                    // Always returns 0, so this walk skips no subtrees,
                                    // contributor-only ones included.
                                    return 0;
                                }          
                                    
                                public int finishLevel(int level) throws ServiceException
                                {
                                    return 0;
                                }       
                                
                                public void finish()
                                {
                                }                                
                            };
                            
                        // Walks from the root of the cached site, independent of the hierarchy
                        // report's contributor-only filtering.
                        StandardHierarchyWalker walker = new StandardHierarchyWalker(callback, true);
                        walker.walk(getHierarchyRootNode( siteInfo ));
                    }
                    
                    // When no node has a value, the result set is not added at all, rather than
                    // added empty.
                    if ( drsetManagedUrls.getNumRows() > 0 )
                    {
                        // add result set
                        binder.addResultSet( "ManagedUrlCustomNodeProperties", drsetManagedUrls );
                    }
                }
            }                
        }
        catch ( ServiceException sex )
        {
            sex.printStackTrace();
        }
        
        return;
    }

    /**
     * Adds SiteAssets, which maps content names to URLs for each asset type listed in the site's
     * PublishAssetTypes property. For each listed type, every asset category whose type matches is
     * searched with that category's query text. Results from all searches merge into one
     * collection, and ServiceException is printed rather than thrown.
     */
    protected void generateSiteAssetReports(final DataBinder binder)
    {
        try
        {
          SSHierarchyServiceHandler.SiteInfo  siteInfo = (SSHierarchyServiceHandler.SiteInfo)m_service.getCachedObject( "siteInfo" );
          
          // get list of asset categories
          ResultSet categories = getSiteAssetCategories(siteInfo.m_siteId, false);
          FieldInfo typeInfo = new FieldInfo();
          FieldInfo queryInfo = new FieldInfo();
          // Categories must have both type and querytext columns; otherwise no search runs and
          // SiteAssets is not added.
          if (    categories != null &&
              !categories.isEmpty() &&
              categories.first() &&     
              categories.getFieldInfo( "type", typeInfo ) &&
              categories.getFieldInfo( "querytext", queryInfo ) )
          {
            // get the pay load (assets to publish)
            String assetTypeStr = getSiteProperty( siteInfo.m_siteId, "PublishAssetTypes" );
            // With no PublishAssetTypes property, only the Image type is searched.
            if ( assetTypeStr == null )
            {
                assetTypeStr = "Image";
            }
              
            // search for assets by iterating the categories
            Properties assetCollection = new Properties();
            String category, name, queryStr;
            
            // The property is split on commas, so "Image,Video" searches both types, each against
            // its matching categories.
            Vector assetTypes = StringUtils.parseArrayEx( assetTypeStr, ',', ',', true );
            for ( int i=0; i < assetTypes.size(); i++ )
            {
                name = (String)assetTypes.elementAt(i);
                Vector queryIndices = new Vector();
                for ( categories.first(); categories.isRowPresent(); categories.next() )
                {
                    category = categories.getStringValue(typeInfo.m_index);
                    queryStr = categories.getStringValue(queryInfo.m_index);
                    // A type listed more than once, or matched by several categories, runs several
                    // searches into the same collection.
                    if ( category.equalsIgnoreCase(name) )
                    {
                        queryForSiteAssets(name, queryStr, assetCollection);
                    }
                }
            }
            
            // The collection is keyed by content name, so an asset found by several queries
            // appears once, with the URL from the last search that set it.
            if (assetCollection.size() > 0)
            {
                // add result set
                DataResultSet drset = new DataResultSet( REPORT_SITE_ASSETS_FIELD_DEFN );
                binder.addResultSet( REPORT_SITE_ASSETS_RESULT_SET, drset );
                // Rows follow the Properties key enumeration, which has no defined order.
                Enumeration enumer = assetCollection.keys();
                while (enumer.hasMoreElements())
                {
                    String dDocName = (String)enumer.nextElement();
                    String url = (String)assetCollection.get(dDocName);
                    Vector v_row = drset.createEmptyRow();
                    v_row.setElementAt(dDocName, 0);
                    v_row.setElementAt(url, 1);
                    drset.addRow(v_row);
                }
            }
          }
        }
        catch ( ServiceException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs a site-scoped search for one asset type and query, and adds each hit's URL to the
     * collection under its dDocName. Any exception is printed and leaves the collection as it was.
     */
    protected void queryForSiteAssets(String type, String query, Properties collection )
    {
        try
        {
            // The site id is taken from the request binder rather than passed in, so the request
            // must carry siteId.
            String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
            DataBinder binder = new DataBinder();
            binder.putLocal("IdcService", "SS_GET_SEARCH_RESULTS");
            binder.putLocal("QueryText", query);
            binder.putLocal("ssWebsiteObjectType", type);
            // Limits the search to the current site's scope; friendly URL computation is turned
            // off for these results.
            binder.putLocal("ssLimitScope", "1");
            binder.putLocal("ResultCount", "10000");
            binder.putLocal( "computeFriendlyUrls", "0" );
            binder.putLocal( "siteId", siteId );
            
            SSCommon.executeService(binder, m_service.getWorkspace(), m_service.getUserData());
            // Results are read only when the nested service reports success; a failed search adds
            // nothing.
            if (SSCommon.commandSucceeded(binder))
            {
                ResultSet rsSearchResults = binder.getResultSet("SearchResults");
                FieldInfo fi_dDocName = new FieldInfo();
                FieldInfo fi_URL = new FieldInfo();
                if (rsSearchResults != null && !rsSearchResults.isEmpty() &&
                  rsSearchResults.first() &&
                  rsSearchResults.getFieldInfo( "dDocName", fi_dDocName ) &&
                  rsSearchResults.getFieldInfo( "URL", fi_URL ) )
                {
                  for ( rsSearchResults.first(); rsSearchResults.isRowPresent(); rsSearchResults.next() )
                  {
                      // A later hit for the same dDocName replaces the earlier URL.
                      collection.setProperty(
                              rsSearchResults.getStringValue(fi_dDocName.m_index), 
                              rsSearchResults.getStringValue(fi_URL.m_index ) );
                  }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Reports where the document described by the request's DOC_INFO is used. It lists the sites
     * named in its websites field in SiteUsage, and the nodes whose primary or secondary URL
     * refers to it in NodeUsage. Each result set is added only when it has rows.
     */
    public void getDocumentWebsiteUsage( )
         throws ServiceException
    {
        // set up data result sets
        DataResultSet drset_sites = new DataResultSet( new String[] { "siteId" } );
        DataResultSet drset_nodes = new DataResultSet( new String[] { "siteId",
                                                                      "nodeId",
                                                                      "isPrimary" } );
        // get the doc name and website from the doc info result set
        ResultSet drset_docInfo = m_binder.getResultSet("DOC_INFO");
        // Without DOC_INFO, both result sets stay empty and neither is added.
        if ( drset_docInfo != null && !drset_docInfo.isEmpty() && drset_docInfo.first() )
        {
            String docName = ResultSetUtils.getValue(drset_docInfo, "dDocName");
            String websiteList = ResultSetUtils.getValue(drset_docInfo, SSCommon.getWebsitesName());
            String websiteObjectType = ResultSetUtils.getValue(drset_docInfo, SSCommon.getWebsiteObjectTypeName());

            // get the sites that are on the website field
            Vector sites = SSCommon.parseWebsitesFieldValue( websiteList );
            String site;
            // Sites are processed in the order the websites field lists them; empty entries are
            // skipped.
            for ( int i=0; i<sites.size(); i++ )
            {
                // process each site
                site = (String)sites.elementAt(i);
                // Every listed site is added to SiteUsage, even one that no longer exists or that
                // the user cannot read; only the node scan skips such sites.
                if ( site != null && site.length() > 0 )
                {
                    // add site to site result set
                    Vector v_row = drset_sites.createEmptyRow();
                    v_row.setElementAt(site, 0);
                    drset_sites.addRow(v_row);
                    
                    // populate node result set
                    // scan each site 
                    findDocumentUsageInSiteUrls(site, docName, drset_nodes);
                }
            }
        }
        
        // add result sets to binder
        if ( !drset_sites.isEmpty() )
        {
            m_binder.addResultSet("SiteUsage", drset_sites);
        }
        
        // Absence of NodeUsage means no node URL refers to the document.
        if ( !drset_nodes.isEmpty() )
        {
            m_binder.addResultSet("NodeUsage", drset_nodes);
        }

        return;
    }

    /**
     * Adds a NodeUsage row for each node URL in the site that refers to docName, either as the
     * URL's base or as any query value, compared ignoring case. Missing sites and sites whose root
     * the user cannot read add nothing.
     */
    protected void findDocumentUsageInSiteUrls(
            String siteIdToCheck, 
            final String docName,
            DataResultSet drset_nodes )
         throws ServiceException
    {
        // Checked before reserving, so a stale site id in the websites field does not reach the
        // reserve call.
        if ( !siteExists(siteIdToCheck) )
        {
            return;
        }
        
        // get locked site info
        SSHierarchyServiceHandler.SiteInfo  siteInfo = reserveSiteInfo( siteIdToCheck, false);
        // The reservation is released in finally, including when the user lacks read access and no
        // walk happens.
        try
        {
            Node node = getHierarchyRootNode(siteInfo);
            // Access is checked on the root only; once it passes, every node is scanned.
            if ( userHasNodeReadAccess(node) )
            {
                // walk the hierarchy looking at node urls
                final DataResultSet inDrsetNodeUsage = drset_nodes;
                final String inDocName = docName;
                final String inSiteId = siteInfo.m_siteId;
                StandardHierarchyWalker walker = new StandardHierarchyWalker(
                                             new HierarchyWalkerCallback()
                                             {
                                                 // One Properties object is reused for every URL and
                                                 // cleared before each parse.
                                                 Properties m_queryParams = new Properties();
                                          
                                                 public int
                                                 callback(
                                                     Node      node,
                                                     String    nodeName,
                                                     int       level,
                                                     int       flags
                                                     )
                                                     throws ServiceException
                                                 {
                                                     String nodeId = 
                                                         getNodePropertyAllowMissing(node, 
                                                             "nodeId");
                                                     if (nodeId != null && nodeId.length() > 0)
                                                     {
                                                         // check the primary and secondary urls
                                                         String value;
                                                         // Index 0 is the primary URL and index 1 the
                                                         // secondary, which is why j==0 becomes "1" in the
                                                         // isPrimary column.
                                                         String[] urlAttrs = new String[] { "primaryUrl", "secondaryUrl" };
                                                         String parsedValue;
                                                         for ( int j=0; j<urlAttrs.length; j++ )
                                                         {
                                                            if ((value = getNodePropertyAllowMissing(node, urlAttrs[j])) != null)
                                                            {
                                                                boolean match = false;
                                                                
                                                                // parse the url
                                                                m_queryParams.clear();
                                                                // For a URL whose base is "LAYOUT1" with a query
                                                                // value "DF1", both LAYOUT1 and DF1 count as used by
                                                                // this node.
                                                                parsedValue = SSCommon.parseNodeUrl( value, m_queryParams );
                                                                if ( parsedValue != null && 
                                                                     parsedValue.equalsIgnoreCase(inDocName) )
                                                                {
                                                                    match = true;
                                                                }
                                                                else
                                                                {
                                                                    // search query params for this doc
                                                                    for ( Enumeration enumer = m_queryParams.elements(); enumer.hasMoreElements(); )
                                                                    {
                                                                        // Reuses the value variable; this is harmless
                                                                        // because the next attribute's value is fetched
                                                                        // again at the top of the loop.
                                                                        value = (String)enumer.nextElement();
                                                                        if ( value != null &&
                                                                             value.equalsIgnoreCase(inDocName) )
                                                                        {
                                                                            match = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                    
                                                                if ( match )
                                                                {
                                                                    // add entry
                                                                    Vector v_row = inDrsetNodeUsage.createEmptyRow();
                                                                    v_row.setElementAt(inSiteId, 0);
                                                                    v_row.setElementAt(nodeId, 1);
                                                                    // A node that uses the document in both URLs gets
                                                                    // two rows, one with "1" and one with "0".
                                                                    v_row.setElementAt((j==0)?"1":"0", 2);
                                                                    inDrsetNodeUsage.addRow(v_row);
                                                                }
                                                            }
                                                         }
                                                     }
                                                     return 0;
                                                 }
                                                 public int
                                                 finishLevel(int level) throws ServiceException
                                                 {
                                                     return 0;
                                                 }
                                                 public void
                                                 finish()
                                                 {
                                                 }
                                             }, true);
                walker.walk( node );
            }
        }
        finally
        {
            // release site
            releaseSiteInfo( siteInfo, false );
        }

        return;
    }

    /**
     * Adds a Manifest row for each site, naming the copied NodeLayouts and UrlDataFiles result
     * sets for that site. Each site's reports are built in a separate binder and then moved into
     * the request binder under indexed names.
     */
    public void getLinkManagementReport() 
         throws ServiceException
    {
        // Construct a report with a row for each site that is a result set 
        //    id, that points to a result set containing layout pages,
        //	   a result set id pointing to data files used on a site.
        
        // {siteId, layoutResultSet, dataFileResultSet }
        String defn[] = { "siteId", "layoutResultSet", "dataFileResultSet"};
        // The layout and data file columns stay empty for a site whose sets are empty.
        DataResultSet report = new DataResultSet( defn );
        m_binder.addResultSet( "Manifest", report );
        
        // enumerate sites
        Vector allSiteIds = SSHierarchyServiceHandler.getAllSiteIds();
        Vector v_row;
        // If the site id list is null, the manifest is added with no rows.
        for ( int i=0; allSiteIds != null && i < allSiteIds.size(); i++ )
        {
            // get the site id
            String siteId = (String)allSiteIds.elementAt(i);
            // A failure for one site is printed and that site's row is left out. Any result sets
            // already added for it stay in the binder.
            try
            {
                // add a row to the output result set
                final DataBinder binder = getLinkManagementReport( siteId );
                ResultSet layouts = binder.getResultSet( REPORT_LAYOUTS_RESULT_SET );
                ResultSet dataFiles = binder.getResultSet( REPORT_DATA_FILES_RESULT_SET );
                
                v_row = report.createEmptyRow();
                v_row.setElementAt(siteId, 0);
                // Names are indexed by loop position: the first site's layouts become
                // "NodeLayouts_0".
                if ( layouts != null && !layouts.isEmpty() )
                {
                    // add the layouts
                    String storageName = "NodeLayouts_"+i;
                    m_binder.addResultSet( storageName, layouts );
                    v_row.setElementAt(storageName, 1);
                }
                
                
                if ( dataFiles != null && !dataFiles.isEmpty() )
                {
                    // add the datafiles
                    String storageName = "UrlDataFiles_"+i;
                    m_binder.addResultSet( storageName, dataFiles );
                    v_row.setElementAt(storageName, 2);
                }
                
                // add the row to the report
                report.addRow( v_row );
            }
            catch ( Exception ex )
            {
                // The printed exception is the only trace of the failure; the loop moves on to the
                // next site.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the hierarchy, node info and layout/data file reports for one site into a new binder
     * and returns it. The site info is reserved for the build and released afterwards.
     */
    public DataBinder getLinkManagementReport( String siteId ) 
         throws ServiceException
    {
        // A fresh binder keeps each site's result sets, which share fixed names, from overwriting
        // one another.
        DataBinder binder = new DataBinder();
        
        // get locked site info
        SSHierarchyServiceHandler.SiteInfo  siteInfo = reserveSiteInfo( siteId, false);
        try
        {
            // Store the reserved site info in a cached object so that
            // 'SSHierarchyServiceHandler.getNode()' can use the data
            // available in this cached object.
            m_service.setCachedObject("siteInfo", siteInfo);

            Node node = getHierarchyRootNode(siteInfo);
              
            // Generate the site view report
            generateSiteHierarchyReport(binder, node, false);

            // Get Node Info
            generateNodeInfoReport(binder);

            // Get Node Layouts and data files
            generateUrlLayoutsAndDataFilesReport(binder);
        }
        finally
        {
            // purge the server cached object
            m_service.setCachedObject("siteInfo", "");
            
            // release site
            releaseSiteInfo( siteInfo, false );
        }
        
        return binder;
    }

    /**
     * Compared against lowercased zip entry names in generateFragmentInstanceReport, so entries
     * must be listed in lowercase.
     */
    final static String FILTERED_SCRIPT_EXTENSIONS[] = 
    {
        ".asp",
        ".jsp"
    };

    /**
     * Builds SiteHierarchy during a hierarchy walk. For each node it adds a row with the node id,
     * its depth and a slash-joined folder path built from the names of its ancestors, and it adds
     * the result set to the binder when the walk finishes.
     */
    public class SiteReportHierarchyCallback
        implements SSHierarchyServiceHandler.HierarchyWalkerCallback
    {
        /**
         * The site identifier.
         */
        public String       m_siteId = null;

        /**
         * The results binder.
         */
        public DataBinder   m_dataBinder = null;

        /**
         * The site view result set object.
         */
        public DataResultSet m_drset = 
          new DataResultSet(REPORT_HIERARCHY_DEFN_FIELD_NAMES);

        /**
         * ProperyInfo fields that correspond to the column definition.
         */
        public FieldInfo    m_levelFieldInfo = new FieldInfo();
        /**
         * Each index is set once in the constructor from the column definitions and then used to
         * place values in every row.
         */
        public FieldInfo    m_nodeIdFieldInfo = new FieldInfo();
        public FieldInfo    m_nodeNamePathFieldInfo = new FieldInfo();

        /**
         * Stack that is a collection of node ancestor id's.
         */
        public Vector m_vNodePath = new Vector();

        /**
         * Stack that is a collection of node ancestor labels
         */
        public Vector m_vNodeNamesPath = new Vector();

        /**
         * Configuration Parmeter
         */
        private boolean m_bAllowFullPublishDirSpec =
            SharedObjects.getEnvValueAsBoolean("AllowFullPublishDirSpec", false);

        /**
         * Ignore sub-trees that have been flagged to not publish
         */
        private boolean m_respectContribOnlyFlags = false;
        /**
         * One Boolean per callback call, telling finishLevel whether that node skipped its path
         * pushes, so the two path stacks stay aligned with the walk.
         */
        private Vector m_contribOnlyFlags = new Vector();
      
        /**
         * Site view report constructor.
         */
        public SiteReportHierarchyCallback(
            DataBinder dataBinder,
            boolean    respectContribOnlyFlag)
        {
            // The indexes are resolved here, once, so callback can fill rows by position without
            // looking up names for every node.
            m_dataBinder = dataBinder;
            m_respectContribOnlyFlags = respectContribOnlyFlag;
            m_drset.getFieldInfo(REPORT_NODE_LEVEL_FIELD, m_levelFieldInfo);
            m_drset.getFieldInfo(REPORT_NODE_ID_FIELD,    m_nodeIdFieldInfo);
            m_drset.getFieldInfo(REPORT_NODE_NAME_PATH_FIELD, m_nodeNamePathFieldInfo);
        }

        /**
         * Records one node. It returns 1 early for a contributor-only node when the flags are
         * respected; in that case the node is flagged but its id and name are not pushed.
         * Otherwise it pushes the node's id and directory name and adds a row whose path includes
         * every ancestor still on the stack.
         */
        public int
        callback(
            Node        node,
            String      nodeName,
            int         level,
            int         flags
            )
            throws ServiceException
        {
            int status = 0;

            // A missing or unreadable contributorOnly attribute counts as false.
            String isContribOnly = getNodePropertyAllowMissing( node, "contributorOnly" );
            boolean isCO = StringUtils.convertToBool(isContribOnly, false );
            m_contribOnlyFlags.add(new Boolean(isCO));
            // The flag is pushed before this return, so finishLevel pops it and, seeing a skipped
            // node, leaves the path stacks untouched.
            if ( isCO && m_respectContribOnlyFlags ) 
            {
                // return immediately, ignoring this node's sub-nodes
                return 1;
            }
            
            // Get the node id.  Node id's are mandatory.
            String nodeId = getNodePropertyMustExist(node, "nodeId");

            // Add our layer's contributions to the stack.
            m_vNodePath.add(nodeId);
                
            // Get the urlDirName or label - they're mandatory as well.
            // we aren't going to freak out if it is missing since 
            // the label isn't used in file system references anyway.
            // current only the root of the site or 
            // the sub-trees that will be used to create publication tags
            // in a web site.
            //
            String urlDirName =
              getNodePropertyAllowMissing(node, 
                    "urlDirName");
            // The directory name falls back first to the label and then to the node id; the root
            // alone gets an empty name.
            if (urlDirName == null || urlDirName.length() == 0)
            {
                // An empty root name keeps top-level paths relative, so a child named "products"
                // gets the path "products" and not "/products".
                if ( level == 0 )
                {
                    // The root of the site should not have a name.
                    urlDirName = "";
                }
                else
                {
                    // temporarily use the label field if the url dir name doesn't exist
                    // this shouldn't hurt since it isn't used in physical mapping, only
                    // assumes the name is either empty or has content after this release
                    urlDirName = getNodePropertyAllowMissing(node, "label");
                    // For node 42 with neither urlDirName nor label, the path segment becomes
                    // "42".
                    if (urlDirName == null || urlDirName.length() == 0)
                    {
                        // Default the name to the id.
                        urlDirName = nodeId;
                    }
                }
            }

            // Add the urlDir or label name to the stack.
            m_vNodeNamesPath.add(urlDirName);

            // Get the node path string.
            String nodeName_Path = getNodeNamePath();

            // Add a new row to the result set.
            Vector v_row = m_drset.createEmptyRow();
            // The row's level is the depth passed in by the walker, stored as a string, for
            // example "2" for a grandchild of the root.
            if (v_row != null)
            {
                // Set the level, node id, and node path fields.
                v_row.setElementAt(nodeId, m_nodeIdFieldInfo.m_index);
                v_row.setElementAt(level + "", m_levelFieldInfo.m_index);
                v_row.setElementAt(nodeName_Path, m_nodeNamePathFieldInfo.m_index);
            
                // Add the row to the result set.
                m_drset.addRow(v_row);
            }
            
            return status;
        }

        /**
         * Undoes one callback call. It pops that call's contributor flag and, unless the node was
         * skipped, pops its entries from both path stacks. Pops happen only for non-empty stacks,
         * so an extra call does nothing.
         */
        public int
        finishLevel(int level) throws ServiceException
        {
            if ( m_contribOnlyFlags.size() > 0 )
            {
                boolean isCO = ((Boolean)m_contribOnlyFlags.remove(
                                      m_contribOnlyFlags.size() - 1)).booleanValue();
                // A skipped node never pushed onto the path stacks, so popping here would remove
                // its parent's entries and corrupt every later path.
                if ( !(isCO && m_respectContribOnlyFlags) )
                {
                    // Pop the vector
                    if (m_vNodePath.size() > 0)
                    {
                        m_vNodePath.remove(m_vNodePath.size() - 1);
                    }
                    if (m_vNodeNamesPath.size() > 0)
                    {
                        m_vNodeNamesPath.remove(m_vNodeNamesPath.size() - 1);
                    }
                }
            }
            
            return 0;
        }

        /**
         * Without a binder the collected rows are discarded; with one, SiteHierarchy becomes
         * visible to the later report steps.
         */
        public void
        finish()
        {
            // Add the result set to the data binder.
            if (m_dataBinder != null)
            {
                m_dataBinder.addResultSet(
                    REPORT_SITE_HIERARCHY_RESULT_SET, m_drset);
            }
        }

        /**
         * Construction of a site relative node path.
         */
        String
        getNodeNamePath()
        {
            // Joins the name stack with single slashes and skips empty names. For ["", "a", "b"]
            // the result is "a/b".
            String nodeNamePath = "";

            // A slash is added only when the path so far is non-empty and does not already end in
            // one, so empty names do not produce doubled slashes.
            for (int i = 0; i < m_vNodeNamesPath.size(); i++)
            {
                if (nodeNamePath.length() > 0 &&
                    nodeNamePath.charAt(nodeNamePath.length() - 1) != '/')
                {
                    nodeNamePath += '/';
                }

                String urlDirName = (String)m_vNodeNamesPath.elementAt(i);
                // When AllowFullPublishDirSpec is on, a name starting with "/" resets the path:
                // ["", "a", "/shop", "b"] gives "shop/b" instead of "a/shop/b".
                if (urlDirName != null && urlDirName.length() > 0)
                {
                    // Handle absolute html directory path modification
                    if ( m_bAllowFullPublishDirSpec &&
                         urlDirName.charAt(0) == '/') 
                    {
                        // wipe out path to this point
                        nodeNamePath = "";
                        // get rid of leading '/' from node
                        urlDirName = urlDirName.substring(1);
                    }
                    
                    nodeNamePath += urlDirName;
                }
            }

            // Returns an empty string for the root, since its only name is empty.
            return nodeNamePath;
        }    
    }


}
