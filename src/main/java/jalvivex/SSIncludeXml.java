/*
 * Loads a content item's XML data file into a DOM and keeps it in a timed temporary resource
 * cache, along with per-path caches of serialized text and match counts. It answers path queries
 * through a small hand-written XPath subset. prepareXPath maps paths between the wcm:root layout
 * and the older layout, parseXpath and parseExpr turn a path into steps, and findNodes walks those
 * steps. Results are serialized and passed through plugin filters. Writes in setElementData
 * convert an old-format tree to the wcm layout in place, replace element or list content, write
 * the whole DOM to a file and evict the cache entry. init must run first, because every other
 * instance method reads m_cacheEntry and most of them lock on its DOM.
 */
package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceCacheInfo;
import intradoc.resource.ResourceCacheState;
import intradoc.server.Service;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class SSIncludeXml {
	/**
	 * Prefix for temporary-cache keys. loadXml joins it with the data file path, while
	 * freeCachedDom joins it with the dDocName.
	 */
	private static final String SS_DOM_CACHE_ID    = "SSxmlDOM:";

	/**
	 * Entry found or loaded by init. Its DOM is the lock object for every read and write of the
	 * tree, because loadXml can return the same entry from the temporary cache to other instances.
	 */
	private SSXPathCacheEntry m_cacheEntry         = null;
	private Service           m_service            = null;
	/**
	 * Key under which loadXml looked up or stored the entry; it is set only for .xml data files.
	 * setElementData removes this key after writing, so the next load reads the file again.
	 */
	private String            m_cacheKey           = null;

	protected String          m_dDocName           = null;
	protected DataBinder      m_binder             = null;

	public static final String XPATH_SEP                      = "/";
	public static final String XPATH_NODE                     = "node()";
	public static final String XPATH_TEXT                     = "text()";
	/**
	 * Matches the first element child. Applied to the Document, it selects the document element
	 * whatever its name, which is how paths for pre-8 files are rooted.
	 */
	public static final String XPATH_MATCH_FIRST_ELEMENT      = "*[1]";
	
	/**
	 * Names of the 8.0 layout: a wcm:root holding wcm:element nodes named by a name attribute, and
	 * wcm:list nodes holding wcm:row nodes, whose cells are wcm:element nodes named by column.
	 */
	public static final String DATA_FILE_NS                   = "wcm:";
	public static final String DATA_FILE_ROOT                 = DATA_FILE_NS + "root";
	public static final String DATA_FILE_ROW                  = DATA_FILE_NS + "row";
	public static final String DATA_FILE_ELEMENT              = DATA_FILE_NS + "element";
	public static final String DATA_FILE_LIST                 = DATA_FILE_NS + "list";
	/**
	 * Namespace declaration attribute and value that upgradeDataFile writes onto the new root
	 * element.
	 */
	public static final String DATA_FILE_NS_DECL              = "xmlns:wcm"; 
	public static final String DATA_FILE_NS_REF               = "http://www.stellent.com/wcm-data/ns/8.0.0";

	/**
	 * Values of SSXPathCacheEntry.m_dataFileVersion. isOldDataFile compares against the pre-8
	 * value.
	 */
	public static final int    SS_DATA_FILE_FORMAT_PRE_8      = 0;
	public static final int    SS_DATA_FILE_FORMAT_8          = 1;

	protected static String[] m_UrlFixupExceptions     = null;

	static {
		// SSUrlFixupExceptions is split on '|'. Each entry is lowercased so that
		// isImageLinkException can match case-insensitively by lowercasing the URL as well.
		Vector exceptions = StringUtils.parseArray(SharedObjects.getEnvironmentValue("SSUrlFixupExceptions"), '|', '^');
		m_UrlFixupExceptions = new String[exceptions.size()];
		for (int i = 0; i < exceptions.size(); i++) {
			String exception = (String)exceptions.elementAt(i);
			m_UrlFixupExceptions[i] = exception.toLowerCase();
		}
	}

	/**
	 * When true, loadXml asks the parser to build the full node tree at parse time instead of
	 * deferring node expansion.
	 */
	public static boolean      m_disableDeferredNodeExpansion = SharedObjects.getEnvValueAsBoolean("SSDisableDeferredNodeExpansion", true);

	/**
	 * Floor for the size that computeCacheSize reports. Any estimate below it is raised to this
	 * value.
	 */
	public static long         m_cacheSizeLowerBound          = SharedObjects.getEnvironmentInt("SSDomCacheLowerBound", 6000);      //      6KB
	public static double       m_cacheSizeMultiplier          = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDomCacheMultiplier"), 0.10f);   //      10%
	/**
	 * Per-node, per-character and per-string costs used by the DOM walker in computeCacheSize.
	 * They apply only when SSDomCacheUseDOM is on.
	 */
	public static int          m_cacheNodeMultiplier          = SharedObjects.getEnvironmentInt("SSDomCacheNodeMultiplier", 12);
	public static int          m_cacheStringMultiplier        = SharedObjects.getEnvironmentInt("SSDomCacheStringMultiplier", 2);   //      (2 is the size of char on 
	//       a 32-bit machine.  Ignoring UTF)
	public static int          m_cacheStringOverhead          = SharedObjects.getEnvironmentInt("SSDomCacheStringOverhead", 24);    
	/**
	 * Selects which estimate computeCacheSize uses. When both flags are true, the DOM estimate is
	 * computed second and overwrites the file-based one.
	 */
	public static boolean      m_bComputeCacheSizeUsingFile   = SharedObjects.getEnvValueAsBoolean("SSDomCacheUseFileSize", true);
	public static boolean      m_bComputeCacheSizeUsingDOM    = SharedObjects.getEnvValueAsBoolean("SSDomCacheUseDOM", false);

	/**
	 * Parallel arrays of ascending file-size thresholds and their factors. computeCacheSize uses
	 * the factor of the first threshold that the file size is below.
	 */
	public static long[]       m_fileSizeIncrements           = new long[0];
	public static double[]     m_fileSizeFudgeFactors         = new double[0];

	/**
	 * Factor used when the file size is not below any threshold, or when no thresholds are
	 * configured.
	 */
	public static double       m_fileSizeDefaultFudgeFactor   = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDomCacheDefaultFileSizeFactor"), 2.0f);

	static {
		// SSDomCacheFileSizeFactors is a comma list of threshold,factor pairs. For example,
		// "10000,3,100000,2" gives thresholds {10000,100000} and factors {3,2}. An odd trailing
		// item is dropped by the integer division. An unparsable threshold becomes 0 and an
		// unparsable factor becomes 1.
		String sizeFactors = SharedObjects.getEnvironmentValue("SSDomCacheFileSizeFactors");
		try {
			Vector factors = StringUtils.parseArray(sizeFactors, ',', '^');
			long[] incrementArray = new long[factors.size()/2];
			double[] factorArray =   new double[factors.size()/2];
			for (int i = 0; i < factors.size()/2; i++) {
				String thisIncrement = (String)factors.elementAt(2*i);
				String thisfactor = (String)factors.elementAt(2*i+1);
				incrementArray[i] = NumberUtils.parseLong(thisIncrement, 0L);
				factorArray[i] = NumberUtils.parseDouble(thisfactor, 1);
			}
			m_fileSizeIncrements = incrementArray;
			m_fileSizeFudgeFactors = factorArray;
		} catch (Exception e) {
			SystemUtils.dumpException(null, e);
		}
	}

	/**
	 * Step kinds that parseExpr assigns and findChildNodes switches on. UNKNOWN reaches the
	 * default branch of findChildNodes and throws.
	 */
	public static final int    XPATH_EXPR_UNKNOWN             = 0;
	public static final int    XPATH_EXPR_ELEMENT             = 1;          // matches child elements by name, optionally by position

	public static final int    XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE 
	= 2;          // matches node with matching element name and context attribute

	public static final int    XPATH_EXPR_ATTRIBUTE           = 3;          // matches named attribute

	public static final int    XPATH_EXPR_ALL_CHILDREN        = 4;          // matches all child nodes, elements and text

	public static final int    XPATH_EXPR_ALL_ELEMENT_CHILDREN = 5;         // matches all child Element nodes only

	public static final int    XPATH_EXPR_ALL_TEXT_CHILDREN   = 6;          // matches all child text nodes

	public static final int    XPATH_EXPR_ALL_COMMENT_CHILDREN
	= 7;          // matches all child comment nodes

	public static final int    XPATH_EXPR_ALL_PI_CHILDREN     = 8;          // matches all child processing-instruction nodes

	public static final int    XPATH_EXPR_ALL_ATTRIBUTES      = 9;          // matches all attributes for the current node

	public static final int    XPATH_EXPR_ELEMENT_NAME        = 10;          // matches element name of current node

	public static final int    XPATH_EXPR_ELEMENT_LOCAL_NAME
	= 11;          // matches element local-name of current node


//
// XPathExpr
//
class XPathExpr {
	/**
	 * One of the XPATH_EXPR_* kinds.
	 */
	int     m_type;
	/**
	 * 1-based position among the matching siblings for name[n] steps, or -1 to keep every match.
	 */
	int     m_elementNum;
	String  m_elementName;
	String  m_attributeOrValueName;
	/**
	 * Predicate value after dequote has stripped the quotes; findChildNodes compares it exactly.
	 */
	String  m_value;

	XPathExpr() {
		m_type = XPATH_EXPR_UNKNOWN;
		m_elementNum = -1;   // defaults to no numeric specifier, return all matching nodes
		m_elementName = null;
		m_attributeOrValueName = null;
		m_value = null;
	}
}
	
	/**
	 * Cached unit for one data file: the DOM plus caches keyed by path string. m_textCache maps a
	 * path to its serialized text and m_countCache maps a path to its match count.
	 * m_dataFileVersion starts as pre-8, and loadXml or setElementData raise it.
	 */
	public static class SSXPathCacheEntry {
		public Document   m_dom;
		public Properties m_textCache;
		public Hashtable  m_countCache;
		public Hashtable  m_nodeCache;
		public int        m_dataFileVersion;

		public SSXPathCacheEntry() {
			m_dom = null;
			m_textCache = new Properties();
			m_countCache = new Hashtable();
			m_nodeCache = new Hashtable();
			m_dataFileVersion = SS_DATA_FILE_FORMAT_PRE_8; 
		}
	}

	/**
	 * Stores the request context, then loads or reuses the entry for dDocName. loadXml returns
	 * null for data files that are not .xml, and that case ends in the same ServiceException as a
	 * failed parse.
	 */
	void init(Service service, DataBinder binder, String dDocName) throws ServiceException {
		m_service = service;
		m_binder = binder;
		m_dDocName = dDocName;

		m_cacheEntry = loadXml(dDocName, service, binder);

		if (m_cacheEntry == null || m_cacheEntry.m_dom == null) {
			throw new ServiceException(LocaleUtils.encodeMessage("csFailedIncXmlLoadFile", null, dDocName));
		}
	}

	/**
	 * On a cache miss, prepares the path in data-set form (list paths without a row index) and
	 * counts the matches while holding the DOM lock. For example, the row-less path from
	 * getListColumnXPath matches one wcm:element per row, so the count equals the number of rows
	 * that hold that column. If an exception occurs before counting, -1 is returned.
	 */
	protected int getNodeCount(String xPath) {
		int ret = -1;
		try {
			Integer count = (Integer)m_cacheEntry.m_countCache.get(xPath);
			if (count != null) {
				ret = count.intValue();
			} else {

				synchronized (m_cacheEntry.m_dom) {
					xPath = prepareXPath(xPath, true);
					ret = getMatchingNodes(m_cacheEntry.m_dom, xPath).size();
					// The setting is read on every call, so caching can be switched off without
					// reloading the entry.
					if (!SharedObjects.getEnvValueAsBoolean("SSDisableIncludeXmlCache", false)) {
						m_cacheEntry.m_countCache.put(xPath, new Integer(ret));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The optional filter receives the count as a string and may replace it. A value that is
		// missing or non-numeric after the filter becomes 0.
		if (SharedObjects.getEnvValueAsBoolean("SSUseGetNodeCountFilter", false)) {
			try {
				m_binder.putLocal("ssXmlNodeCount", "" + ret);
				// After a cache hit this is the caller's path. After a miss it is the prepared,
				// possibly mapped, path.
				m_binder.putLocal("ssXmlXpath"    , xPath);
				m_binder.putLocal("ssXmlDocName"  , m_dDocName);
				PluginFilters.filter("ssAfterGetNodeCount", m_service.getWorkspace(), m_binder, m_service);

				ret = NumberUtils.parseInteger(m_binder.getLocal("ssXmlNodeCount"), 0);
			} catch (Exception e) {
				SystemUtils.trace("jalvivex", "Caught exception from ssAfterIncludeXml filter: " + e.getMessage());
			}
		}

		return ret;
	}

	protected String getXml(String xPath) {
		return getXmlEx(xPath, false);
	}

	/**
	 * Looks up the text cache. On a miss, it prepares the path, collects the matching nodes and
	 * serializes them under the DOM lock, using the legacy serializer for pre-8 files. The text
	 * and the match count are cached under the prepared path. The ssAfterIncludeXml filter then
	 * always runs, and its ssXml value is returned; ret can be null if an exception came first.
	 */
	protected String getXmlEx(String xPath, boolean forContributor) {
		String ret = null;
		try {
			ret = m_cacheEntry.m_textCache.getProperty(xPath);
			if (ret == null) {
				synchronized (m_cacheEntry.m_dom) {
					xPath = prepareXPath(xPath, false);

					Vector nodeList = getMatchingNodes(m_cacheEntry.m_dom, xPath);

					if (nodeList != null) {
						StringBuffer outBuf = new StringBuffer();
						// The serializer is chosen by the file's format, so old files keep their
						// configured html/xml/xhtml output method.
						if (isOldDataFile()) {
							extractLegacyXmlData(nodeList, outBuf);
						} else {
							extractXmlData(nodeList, outBuf);
						}

						ret = new String(outBuf);

						if (!SharedObjects.getEnvValueAsBoolean("SSDisableIncludeXmlCache", false)) {
							m_cacheEntry.m_textCache.setProperty(xPath, ret);
							m_cacheEntry.m_countCache.put(xPath, new Integer(nodeList.size()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tells the filter whether the caller is filling contributor data. The flag is removed in
		// finally so it does not stay in the binder after this call.
		m_binder.putLocal("dataForContributor", "" + forContributor);

		try {
			m_binder.putLocal("ssXml"       , ret);
			m_binder.putLocal("ssXmlXpath"  , xPath);
			m_binder.putLocal("ssXmlDocName", m_dDocName);

			PluginFilters.filter("ssAfterIncludeXml", m_service.getWorkspace(), m_binder, m_service);

			ret = m_binder.getLocal("ssXml");
		} catch (Exception e) {
			SystemUtils.trace("jalvivex", "Caught exception from ssAfterIncludeXml filter: " + e.getMessage());
		} finally {
			m_binder.removeLocal("dataForContributor");
		}

		return ret;
	}

	/**
	 * For each comma-separated name: if the binder already holds a result set of that name, the
	 * set's columns decide which list cells are read. Row count comes from the first column, and
	 * each cell is read with a 1-based row index. For example, fields {title,url} with 3 rows make
	 * 6 getXmlEx calls. Other names become binder locals. Every value passes through
	 * resolveImageLinkTokens.
	 */
	protected void getElementData(DataBinder binder, String names) throws ServiceException, DataException {
		Vector elementList = StringUtils.parseArray(names, ',', '\\');
		if (elementList.size() == 0) {
			return;
		}

		// Holds the DOM lock across the whole fill. getNodeCount and getXmlEx lock the same object
		// again, which Java monitors allow because they are reentrant.
		synchronized(m_cacheEntry.m_dom) {
			for (int i = 0; i < elementList.size(); i++) {
				String elementName = (String)elementList.elementAt(i);
				DataResultSet rset = (DataResultSet)binder.getResultSet(elementName);
				if (rset != null) {
					int fieldCount = rset.getNumFields();
					// A result set with no columns gives no column to count rows by, so it is
					// skipped.
					if (fieldCount == 0) {
						SystemUtils.trace("jalvivex", "getElementData: no column names specified for element list '" + elementName + "'");
						continue;
					}
					String listName = getListXPath(elementName);
					// Row index 0 leaves out the wcm:row position, so the count covers the first
					// column in every row.
					String listColumnName = getListColumnXPath(listName, 0, rset.getFieldName(0), false);
					int     nRows = getNodeCount(listColumnName);
					for (int j = 0; j < nRows; j++) {
						Vector rowData = new Vector(fieldCount);
						for (int k = 0; k < fieldCount; k++) {
							String colName = rset.getFieldName(k);
							// Rows in the path are 1-based, hence j+1.
							String xPath = getListColumnXPath(listName, j+1, colName, true);
							String value = getXmlEx(xPath, true);
							value = resolveImageLinkTokens(value);
							rowData.add(k, value);
						}
						rset.addRow(rowData);
					}
				} else {
					// A name with no result set is read as a single element. Its text becomes a
					// local value named after the element.
					String value = getXmlEx(getElementXPath(elementName), true);
					value = resolveImageLinkTokens(value);
					binder.putLocal(elementName, value);
				}
			}
		}
	}

	/**
	 * Finds every element name in the file and publishes the names as elementNames. For each list,
	 * and for each name in reservedResultSets, it adds an empty result set whose columns come from
	 * getListColumns. It then delegates to the name-based overload, which fills those sets with
	 * rows and the other names with locals.
	 */
	protected void getElementData(DataBinder binder, Vector reservedResultSets) throws ServiceException, DataException {
		Vector elementList = getElementNames(null);
		if (elementList == null || elementList.size() == 0) {
			return;
		}

		// Joins with the same separator and escape character that the other overload splits on, so
		// the names round-trip.
		String names = StringUtils.createString(elementList, ',', '\\');
		binder.putLocal("elementNames", names);

		for (int i = 0; i < elementList.size(); i++) {
			String elementName = (String)elementList.elementAt(i);
			// reservedResultSets lets a caller force list treatment for names that isElementAList
			// does not report as lists.
			if (isElementAList(elementName) || (reservedResultSets != null && reservedResultSets.contains(elementName))) {
				Vector columnNames = getListColumns(elementName);
				// With no columns found, no result set is added, so the name is read as a single
				// element instead.
				if (columnNames != null) {
					String[] fieldList = new String[columnNames.size()];
					for (int j = 0; j < columnNames.size(); j++) {
						fieldList[j] = (String)columnNames.elementAt(j);
					}
					DataResultSet rset = new DataResultSet(fieldList);
					binder.addResultSet(elementName, rset);
				}
			}
		}

		getElementData(binder, names);
	}

	/**
	 * Each row of rset gives element, value and isList. Pre-8 trees are first rebuilt in the wcm
	 * layout, so all writes use that layout. List rows replace the named wcm:list with rows from
	 * the binder result set named by value. Other rows replace the element's children with one
	 * text node. The whole DOM is then written to outputPath and the cache key is evicted.
	 */
	protected void setElementData(ResultSet rset, DataBinder binder, String outputPath) throws ServiceException {
		synchronized (m_cacheEntry.m_dom) {

			if (upgradeDataFile()) {
				// Marked here because upgradeDataFile itself leaves the version field unchanged.
				m_cacheEntry.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;
			}

			for (rset.first(); rset.isRowPresent(); rset.next()) {
				String elementName  = ResultSetUtils.getValue(rset, "element");
				String elementValue = ResultSetUtils.getValue(rset, "value");
				String inputIsList= ResultSetUtils.getValue(rset, "isList");

				ResultSet drset = null;
				// A list row is used only when isList is true and the binder holds a result set
				// named by value. Otherwise value is stored as plain element text.
				if (StringUtils.convertToBool(inputIsList, false)) {
					drset = binder.getResultSet(elementValue);
				}

				if (drset != null) {
					// A result set with no columns leaves the existing list untouched.
					if (drset.getNumFields() == 0) {
						continue;
					}

					boolean success = false;
					String listName = getListXPath(elementName);

					// Removes every wcm:list with this name. Walking the parent's children
					// confirms the node is still attached to that parent, because removeChild on a
					// node that is not a child throws a DOM exception.
					Vector nodeList = getMatchingNodes(m_cacheEntry.m_dom, listName);
					if (nodeList != null && nodeList.size() > 0) {
						for (int i = 0; i < nodeList.size(); i++) {
							Node nodeToDelete = (Node)nodeList.elementAt(i);
							Node thisParent = nodeToDelete.getParentNode();
							if (thisParent == null) {
								continue;
							}

							Node thisNode = thisParent.getFirstChild();
							while (thisNode != null && thisNode != nodeToDelete) {
								thisNode = thisNode.getNextSibling();
							}

							if (thisNode != null) {
								thisParent.removeChild(thisNode);
								success = true;
							}
						}
					}

					//
					// now insert the new element values
					//
					success = insertNewListElementData(m_cacheEntry.m_dom, listName, elementName, drset);
				} else {
					boolean success = false;
					// The path ends in node(), so the matches are the children of the wcm:element,
					// and thisParent ends up as that element.
					String elementPath = getElementXPath(elementName);
					Vector nodeList = getMatchingNodes(m_cacheEntry.m_dom, elementPath);

					// Links are turned into tokens before being stored, and getElementData turns
					// them back with resolveImageLinkTokens.
					String newValue = generateImageLinkTokens(elementValue);
					
					// No children were found, either because the element is missing or because it
					// is empty. insertNewElementData finds or creates wcm:root and
					// wcm:element[@name], ignoring the node() step, and appends the text.
					if (nodeList == null || nodeList.size() == 0) {
						success = insertNewElementData(m_cacheEntry.m_dom, elementPath, newValue);
						continue;
					}

					Node thisNode = null;
					Node thisParent = null;

					for (int i = 0; i < nodeList.size(); i++) {
						Node nodeToDelete = (Node)nodeList.elementAt(i);
						thisParent = nodeToDelete.getParentNode();
						if (thisParent == null) {
							continue;
						}

						thisNode = thisParent.getFirstChild();
						while (thisNode != null && thisNode != nodeToDelete) {
							thisNode = thisNode.getNextSibling();
						}

						if (thisNode != null) {
							thisParent.removeChild(thisNode);
							success = true;
						}
					}

					// The parent of the last match receives the single new text node, so the old
					// children are replaced rather than added to.
					if (thisParent != null) {
						Document owner = thisParent.getOwnerDocument();
						Node newElement = owner.createTextNode(newValue);
						if (newElement != null) {
							thisParent.appendChild(newElement);
							success = true;
						}
					}
				}
			}

			FileOutputStream fos = null;

			try {
				// The entire DOM is written, not only the rows that changed. The stream is closed
				// in finally.
				fos = new FileOutputStream(outputPath);

				// The UTF8 signature header goes into the stream before any XML is written.
				FileUtils.writeFileEncodingSignatureHeader("UTF8", fos);

				Transformer transformer = TransformerFactory.newInstance().newTransformer();

				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				try {
					// Indent-amount property for the transformer. A transformer that does not know
					// it throws IllegalArgumentException, and the output then keeps the default
					// indentation.
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				} catch (IllegalArgumentException iae) {
					//							OK, no indent amount then.
				}

				transformer.transform(new DOMSource(m_cacheEntry.m_dom), new StreamResult(fos));

			} catch (Exception e) {
				SystemUtils.dumpException(null, e);
				throw new ServiceException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						SystemUtils.dumpException(null, e);
					}
				}

				// Eviction runs even when the write fails, so the next loadXml rereads the file
				// instead of reusing the modified in-memory tree.
				if (m_cacheKey != null) {
					ResourceCacheState.removeTemporaryCache(m_cacheKey);
				}
			}
		}
	}

	protected String getElementXPath(String elementName) {
		StringBuffer buf = new StringBuffer();
		buf.append(DATA_FILE_ROOT).append(XPATH_SEP).append(DATA_FILE_ELEMENT).append("[@name=\"").append(elementName.trim()).append("\"]").append(XPATH_SEP).append(XPATH_NODE);
		String ret = buf.toString();
		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "element='" + elementName + "' xPath='" + ret + "'");
		}
		return ret;
	}

	protected String getListColumnXPath(String listName, int row, String column, boolean appendNode) {
		StringBuffer buf = new StringBuffer();
		buf.append(listName).append(XPATH_SEP).append(DATA_FILE_ROW);
		if (row > 0) {
			buf.append("[").append(row).append("]");
		}
		buf.append(XPATH_SEP).append(DATA_FILE_ELEMENT).append("[@name=\"").append(column).append("\"]");
		if (appendNode) {
			buf.append(XPATH_SEP).append(XPATH_NODE);
		}
		String ret = buf.toString();
		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "list column xPath: row='" + row + "' column='" + column + "' xPath='" + ret + "'");
		}
		return ret;
	}

	protected String getListXPath(String listName) {
		StringBuffer buf = new StringBuffer();
		buf.append(DATA_FILE_ROOT).append(XPATH_SEP).append(DATA_FILE_LIST).append("[@name=\"").append(listName).append("\"]");
		String ret = buf.toString();
		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "list xPath: elementName='" + listName + "' xPath='" + ret + "'");
		}
		return ret;
	}

	/**
	 * Runs PreGenerateImageLinkTokens, which may rewrite the value or return non-zero to skip the
	 * regex pass. Then, for each row of SSUrlFixupExpressions, it repeatedly matches
	 * findExpression and replaces the whole match with prefix + group + suffix, except for matches
	 * that contain an exception string. PostGenerateImageLinkTokens runs last. The binder key is
	 * removed in finally.
	 */
	protected String generateImageLinkTokens(String path) {
		String     newVal     = path;
		String dataKey = "GenerateImageLinkTokensData";
		try {
			boolean bUseDocNamesForTokens = SharedObjects.getEnvValueAsBoolean("SSWeblayoutUrlUsesDocNames", false);
			int abort = 0;
			if (newVal != null) {
				// A null input skips both filters and the regex pass, and null is returned.
				m_binder.putLocal(dataKey, newVal);
				abort = PluginFilters.filter (
								"PreGenerateImageLinkTokens",
								m_service.getWorkspace(), m_binder, m_service );
				newVal=m_binder.getLocal(dataKey);
			}
			if (newVal!=null && newVal.length() > 0 && abort == 0) {
				Perl5Util   perlUtil   = new Perl5Util();
				try {        
					boolean     bModified = false;

					StringBuffer  outBuf = new StringBuffer(newVal);
					String buf = outBuf.toString();
					// Absolute position in outBuf at which buf, the text still to be scanned,
					// starts. Match offsets are relative to buf.
					int offset = 0;

					ResultSet rs = SharedObjects.getTable("SSUrlFixupExpressions");
					for (rs.first(); !rs.isEmpty() && rs.isRowPresent(); rs.next()) {
						String findExpr = rs.getStringValueByName("findExpression");
						String prefix   = rs.getStringValueByName("replacementPrefix");
						String suffix   = rs.getStringValueByName("replacementSuffix");
						int group       = NumberUtils.parseInteger(rs.getStringValueByName("findGroup"), 0);
						boolean bDocNamesOnly = StringUtils.convertToBool(rs.getStringValueByName("canUseDocNameOnly"), false);

						// Example with match "X", group 0, prefix "[" and suffix "]" on "a X b X":
						// the first match at 2..3 becomes "[X]", so offset = 0+2+3 = 5 and buf = "
						// b X". The next match at 3..4 is replaced at 8..9. Scanning resumes after
						// inserted text, so a replacement is never matched again.
						while (perlUtil.match(findExpr, buf)) {
							int wholeMatch = 0;
							int srcFrom = perlUtil.beginOffset(wholeMatch);
							int srcTo = perlUtil.endOffset(wholeMatch);

							String src = perlUtil.group(group);
							String whole = perlUtil.group(wholeMatch);
							// With SSWeblayoutUrlUsesDocNames on and canUseDocNameOnly set on the
							// row, the captured path is reduced to its bare file name.
							if (bUseDocNamesForTokens && bDocNamesOnly) {
								src = docNameFromWeblayoutPath(src);
							}

							String replacement = prefix + src + suffix;

							if (isImageLinkException(whole)) {
								replacement = null;
							}

							if (replacement != null) {
								bModified = true;
								outBuf.replace(srcFrom+offset, srcTo+offset, replacement);
								int  replacementLength = replacement.length(); 
								offset += srcFrom+replacementLength;
							} else {
								// A skipped match advances past its end, so the same match is not
								// found again.
								offset += srcTo;
							}
							// continue matching after the part already handled
							buf = outBuf.toString().substring(offset);
						}
						// Resets so that each expression scans the whole output of the previous
						// one.
						offset = 0;
						buf = outBuf.toString();
					}

					// newVal takes the result only after the whole pass completes. An exception
					// inside the pass leaves newVal as the pre-filter value and drops any partial
					// replacements.
					if (bModified) {
						newVal = outBuf.toString();
						if (SystemUtils.m_verbose) {
							SystemUtils.trace("jalvivex"
								, "generateImageLinkTokens before: " + path);
							SystemUtils.trace("jalvivex"
								, "generateImageLinkTokens after:  " + newVal);
						}
					}
				} catch (MalformedPerl5PatternException e) {
					SystemUtils.error ( e, e.getMessage() );
					e.printStackTrace ( );
				} catch (Exception e) {
					e.printStackTrace ( );
				}
			}
			if( newVal!= null)
			{
				m_binder.putLocal(dataKey, newVal);
				PluginFilters.filter (
								"PostGenerateImageLinkTokens",
								m_service.getWorkspace(), m_binder, m_service );
				newVal=m_binder.getLocal(dataKey);
			}
		} catch (Exception e) {
			SystemUtils.dumpException(null, e);
		} finally {
			m_binder.removeLocal(dataKey);
		}
		return ( newVal );
	}

	/**
	 * Keeps the text after the last '/' and cuts at the last '.'. For example, "a/b/logo.v2.gif"
	 * gives "logo.v2". Without a '/' the whole string is used, and without a '.' nothing is cut.
	 */
	protected static String docNameFromWeblayoutPath(String src) {
		int dotIx;
		src = src.substring(src.lastIndexOf("/")+1);
		dotIx = src.lastIndexOf(".");
		if (dotIx >= 0) {
			src = src.substring(0, dotIx);
		}

		return src;
	}

	/**
	 * Returns true if any configured exception occurs anywhere in the URL, compared
	 * case-insensitively.
	 */
	protected boolean isImageLinkException(String url) {
		boolean returnValue = false;
		int nExceptions = (m_UrlFixupExceptions != null) ? m_UrlFixupExceptions.length : 0;
		if (nExceptions != 0) {
			String searchUrl = url.toLowerCase();
			for (int i = 0; i < nExceptions; i++) {
				if (searchUrl.indexOf(m_UrlFixupExceptions[i]) >= 0) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Passes only the tokens wcmUrl, ssWeblayoutUrl and HttpRelativeWebRoot to
	 * SSDataFileUtils.evaluateTokens. Null or empty input is returned unchanged.
	 */
	protected String resolveImageLinkTokens(String path) throws ServiceException {
		String newVal = path;

		if (path != null && path.length() > 0) {
			Vector tokensToEvaluate = new Vector();

			tokensToEvaluate.addElement("wcmUrl"             );
			tokensToEvaluate.addElement("ssWeblayoutUrl"     );
			tokensToEvaluate.addElement("HttpRelativeWebRoot");

			newVal = SSDataFileUtils.evaluateTokens(m_service, path, tokensToEvaluate);

			if (SystemUtils.m_verbose) {
				SystemUtils.trace("jalvivex", "resolveImageLinkTokens before: " + path);
				SystemUtils.trace("jalvivex", "resolveImageLinkTokens after:  " + newVal);
			}
		}
		return ( newVal );
	}

	/**
	 * Throws if called before init has set m_cacheEntry.
	 */
	protected boolean isOldDataFile() throws ServiceException {
		if (m_cacheEntry == null) {
			throw new ServiceException("SSIncludeXml not initialised before call to isOldDataFile.");
		}
		return (m_cacheEntry.m_dataFileVersion == SS_DATA_FILE_FORMAT_PRE_8);
	}
	
	/**
	 * Text and CDATA nodes are appended as their raw values, without escaping. Other nodes are
	 * serialized as XML without a declaration or indentation. One transformer is created on the
	 * first non-text node and reused for the rest of the call.
	 */
	protected void extractXmlData(Vector nodeList, StringBuffer outBuf) {
		Transformer tx                        = null;
		TransformerFactory txfactory          = null;

		boolean first = true;
		int i;

		for (i = 0; i < nodeList.size(); i++) {
			Node node = (Node)nodeList.elementAt(i);
			if (isTextNode(node)) {
				outBuf.append(node.getNodeValue());
			} else {
				if (tx == null) {
					try {
						txfactory = TransformerFactory.newInstance ();
						tx = txfactory.newTransformer();

						tx.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						tx.setOutputProperty(OutputKeys.INDENT, "no");
					} catch (TransformerConfigurationException txce) {
						txce.printStackTrace();
					}
					tx.setOutputProperty(OutputKeys.METHOD, "xml");
				}
				StringWriter nodeWriter = new StringWriter();
				try {
					tx.transform(new DOMSource(node), new StreamResult(nodeWriter));
				} catch (TransformerException txe) {
					txe.printStackTrace();
				}
				outBuf.append(nodeWriter.toString());
			}
		}
	}
	
	/**
	 * Same as extractXmlData, except that indentation comes from SSIncludeXmlTransformIndent and
	 * the output method from SSIncludeXmlTransformFormat. That method is lowercased and limited to
	 * html, xml or xhtml, so "XML" is accepted and "text" falls back to html.
	 */
	protected void extractLegacyXmlData(Vector nodeList, StringBuffer outBuf) {
		Transformer tx                        = null;
		TransformerFactory txfactory          = null;

		boolean first = true;
		int i;

		for (i = 0; i < nodeList.size(); i++) {
			Node node = (Node)nodeList.elementAt(i);
			if (isTextNode(node)) {
				outBuf.append(node.getNodeValue());
			} else {
				if (tx == null) {
					try {
						txfactory = TransformerFactory.newInstance ();
						tx = txfactory.newTransformer();

						tx.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					} catch (TransformerConfigurationException txce) {
						txce.printStackTrace();
					}
					tx.setOutputProperty(OutputKeys.INDENT
									, SharedObjects.getEnvValueAsBoolean("SSIncludeXmlTransformIndent", false)
													? "yes" : "no");

					String format = SharedObjects.getEnvironmentValue("SSIncludeXmlTransformFormat");

					if (format == null || format.length() == 0) {
						format = "html";
					}

					format = format.toLowerCase();
					if (!format.equals("html")
						&& !format.equals("xml")
						&& !format.equals("xhtml")) {
						format = "html";
					}

					tx.setOutputProperty(OutputKeys.METHOD,format);
				}
				StringWriter nodeWriter = new StringWriter();
				try {
					tx.transform(new DOMSource(node), new StreamResult(nodeWriter));
				} catch (TransformerException txe) {
					txe.printStackTrace();
				}
				outBuf.append(nodeWriter.toString());
			}
		}
	}

	protected String prepareXPath(String xPath, boolean useDataSet) throws DataException, ServiceException {

		// Only a path whose form differs from the file's format gets mapped.
		boolean isNewDataFile = !isOldDataFile();

		boolean isNewXPath = xPath.indexOf(DATA_FILE_ROOT) == 0;

		if (isNewXPath && !isNewDataFile) {
			if (SystemUtils.m_verbose) {
				SystemUtils.trace("jalvivex", "prepareXPath: 8.0 xpath, pre-8.0 data file - mapping required.");
			}
			// A false isOldXPath means a wcm:root path is rewritten into the old form.
			xPath = prepareXPath(xPath, false, useDataSet);
		} else if (!isNewXPath && isNewDataFile) {
			if (SystemUtils.m_verbose) {
				SystemUtils.trace("jalvivex", "prepareXPath: pre-8.0 xpath, 8.0 data file - mapping required.");
			}
			xPath = prepareXPath(xPath, true, useDataSet);
		} else if (isNewXPath && isNewDataFile) {
			if (SystemUtils.m_verbose) {
				SystemUtils.trace("jalvivex", "prepareXPath: xpath and data file both in 8.0 format - no mapping required.");
			}
		} else if (!isNewXPath && !isNewDataFile) {
			if (SystemUtils.m_verbose) {
				SystemUtils.trace("jalvivex", "prepareXPath: xpath and data file both in pre-8.0 format - no mapping required.");
			}
		}
		
		return xPath;
	}

	/**
	 * When isOldXPath is true, a pre-8.0 path is rewritten into wcm:root form. When it is
	 * false, a wcm:root path is rewritten into pre-8.0 form, rooted at the first element. Either
	 * way the result then goes through the ssAfterPrepareXPath filter, which may replace it.
	 */
	protected String prepareXPath(String xPath, boolean isOldXPath, boolean useDataSet) throws DataException {
		String origXPath = xPath;

		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "prepareXPath: input = '" + xPath + "'");
		}

		// Segments are split on '/'. Segment 0 is the root name and is not used when mapping old
		// paths.
		Vector xPathElements = StringUtils.parseArray(xPath, '/', '\\');

		if (xPathElements.size() == 0)
			throw new DataException("Invalid xPath passed to convertXPath in SSIncludeXml!");

		if (isOldXPath) {
			// An old path with three segments has the form root/name/last. In data-set form,
			// root/links/url becomes
			// wcm:root/wcm:list[@name='links']/wcm:row/wcm:element[@name='url'], with no row
			// index. Otherwise, a last segment of node() or text() maps to
			// wcm:root/wcm:element[@name='name']/node(), and any other path passes unchanged.
			if (xPathElements.size() == 3) {
				if (useDataSet) {
					StringBuffer buf = new StringBuffer();
					
					buf.append(DATA_FILE_ROOT).append(XPATH_SEP).append(DATA_FILE_LIST)
							.append("[@name='").append((String)xPathElements.elementAt(1)).append("']")
							.append(XPATH_SEP).append(DATA_FILE_ROW)
							.append(XPATH_SEP).append(DATA_FILE_ELEMENT)
							.append("[@name='").append((String)xPathElements.elementAt(2)).append("']");
					
					xPath = buf.toString();
				} else {
					String item = (String)xPathElements.elementAt(2);
					if (item.equalsIgnoreCase(XPATH_NODE) || item.equalsIgnoreCase(XPATH_TEXT)) {
						StringBuffer buf = new StringBuffer();
						
						buf.append(DATA_FILE_ROOT).append(XPATH_SEP).append(DATA_FILE_ELEMENT)
								.append("[@name='").append((String)xPathElements.elementAt(1)).append("']")
								.append(XPATH_SEP).append(XPATH_NODE);
					
						xPath = buf.toString();
					}
				}
			} else if (xPathElements.size() == 4) {
				String rowItem = (String)xPathElements.elementAt(2);

				int bracketPos = rowItem.indexOf('[');
				if (bracketPos > 0) {
					int lastBracketPos = 0;
					String item = rowItem.substring(0, bracketPos);
					int rownum = Integer.parseInt(rowItem.substring(bracketPos+1, rowItem.length()-1).trim());
					
					StringBuffer buf = new StringBuffer();
					
					buf.append(DATA_FILE_ROOT).append(XPATH_SEP).append(DATA_FILE_LIST)
							.append("[@name='").append((String)xPathElements.elementAt(1)).append("']")
							.append(XPATH_SEP).append(DATA_FILE_ROW).append("[").append(rownum).append("]")
							.append(XPATH_SEP).append(DATA_FILE_ELEMENT).append("[@name='").append(item).append("']")
							.append(XPATH_SEP).append(XPATH_NODE);
					
					xPath = buf.toString();
				}
			}
		} else {
			// Only an empty document element name is rejected here. The mapped path always starts
			// at *[1], whatever the root's name.
			String rootElement = null;
			if (m_cacheEntry != null) {
				rootElement = m_cacheEntry.m_dom.getDocumentElement().getNodeName();
			}
			
			if (rootElement == null || rootElement.length() == 0) {
				throw new DataException("prepareXPath: Data file contains no root element!");
			}

			String predicate = null;

			xPath = XPATH_MATCH_FIRST_ELEMENT;

			String listName = (String)xPathElements.elementAt(1);
			// wcm:root/wcm:element[@name='title']/node() becomes *[1]/title/node(), or *[1]/title
			// in data-set form.
			if (listName.indexOf(DATA_FILE_ELEMENT) == 0) {

				String elementName = getAttributeValue(listName, "name");
				xPath = xPath + XPATH_SEP + elementName;

				if (!useDataSet) {
					xPath = xPath + XPATH_SEP + XPATH_NODE;
				}
			} else if (listName.indexOf(DATA_FILE_LIST) == 0) {
				String listNameAttr = getAttributeValue(listName, "name");
				xPath = xPath + XPATH_SEP + listNameAttr;

				String rowName = (String)xPathElements.elementAt(2);
				if (rowName.indexOf(DATA_FILE_ROW) != 0) {
					throw new DataException("prepareXPath: new listContents xPath does not contain " + DATA_FILE_ROW + " at segment 4!");
				}

				int bracketPos = rowName.indexOf('[');
				String rowPos = null;
				// The row position is required only when reading a single cell. The counting form
				// can have a bare wcm:row.
				if (bracketPos <= 0 && !useDataSet) {
					throw new DataException("prepareXPath: new listContents xPath " + DATA_FILE_ROW + " bad format!");
				} else if (!useDataSet) {
					rowPos = rowName.substring(bracketPos+1, rowName.length()-1).trim();
				}

				String colName = (String)xPathElements.elementAt(3);
				if (colName.indexOf(DATA_FILE_ELEMENT) != 0) {
					throw new DataException("prepareXPath: new listContents xPath does not contain " + DATA_FILE_ELEMENT + " at segment 5!");
				}

				String colNameAttr = getAttributeValue(colName, "name");
				xPath = xPath + XPATH_SEP + colNameAttr;

				if (!useDataSet) {
					xPath = xPath + "[" + rowPos + "]" + XPATH_SEP + XPATH_NODE;
				}
			}
		}

		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "prepareXPath: output (before filter plugin) = '" + xPath + "'");
		}

		// The filter sees both the original path and the mapped path in the service binder, not in
		// m_binder. If the filter throws, xPath keeps the mapped value and the two keys are not
		// removed.
		try {
			m_service.getBinder().putLocal("ssOriginalXPath", origXPath);
			m_service.getBinder().putLocal("ssModifiedXPath", xPath);

			PluginFilters.filter("ssAfterPrepareXPath", m_service.getWorkspace(), m_service.getBinder(), m_service);

			xPath = m_service.getBinder().getLocal("ssModifiedXPath");

			m_service.getBinder().removeLocal("ssOriginalXPath");
			m_service.getBinder().removeLocal("ssModifiedXPath");
		} catch (Exception e) {
			SystemUtils.trace("jalvivex", "Caught exception from ssAfterPrepareXPath filter: " + e.getMessage());
		}

		if (SystemUtils.m_verbose) {
			SystemUtils.trace("jalvivex", "prepareXPath: output (after filter plugin) = '" + xPath + "'");
		}
		
		return xPath;
	}

	protected String getAttributeValue(String attrPredicate, String attrName) {
		String ret = null;

		try {
			XPathExpr node = parseExpr(attrPredicate);
			if (node != null) {
				if (node.m_attributeOrValueName.equalsIgnoreCase(attrName)) {
					ret = node.m_value;
				}
			}	
		} catch (SSXPathException xpe) {
			xpe.printStackTrace();
		} catch (ServiceException se) {
			se.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns false when the file is already 8.0 format. The new root replaces the root of m_dom
	 * only after it is fully built, so m_dom stays the same object, and m_dataFileVersion is left
	 * as it was.
	 */
	protected boolean upgradeDataFile() throws ServiceException {

		// For an 8.0 tree there is nothing to convert, and the DOM is left untouched.
		if (!isOldDataFile()) {
			return false;
		}

		boolean retVal = true;

		try {
			// The new tree is built in a separate document, so the current DOM stays unchanged
			// until the final swap.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder        builder = factory.newDocumentBuilder();
			Document newDom = builder.newDocument();

			Node newNode = newDom.createElement(SSIncludeXml.DATA_FILE_ROOT);

			Element newNodeEl = (Element)newNode;
			newNodeEl.setAttribute(SSIncludeXml.DATA_FILE_NS_DECL, SSIncludeXml.DATA_FILE_NS_REF);
			newDom.appendChild(newNode);

			// Paths into the old tree are built from the old root's actual name, not from *[1].
			String rootName = m_cacheEntry.m_dom.getDocumentElement().getNodeName();

			StringBuffer buf = new StringBuffer();
			buf.append(rootName).append(SSIncludeXml.XPATH_SEP).append(SSIncludeXml.XPATH_NODE);
			String xPath = buf.toString();

			Vector nodeList = getMatchingNodes(m_cacheEntry.m_dom, xPath);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.size(); i++) {
					Node aNode = (Node)nodeList.elementAt(i);
					if (aNode.getNodeType() == Node.ELEMENT_NODE) {

						// getLocalName needs a namespace-aware parse, which loadXml turns on.
						String nodeName = aNode.getLocalName();

						// A result set in the service binder with the child's name marks that
						// child as a list and gives its columns. Children without one become
						// wcm:element nodes.
						ResultSet rset = m_service.getBinder().getResultSet(nodeName);

						if (rset != null) {
							Node aListNode = newDom.createElement(SSIncludeXml.DATA_FILE_LIST);
							Element aListElement = (Element)aListNode;

							aListElement.setAttribute("name", nodeName);

							newNode.appendChild(aListNode);

							// Rows are counted by how many matches the first column has. A missing
							// first column name leaves an empty wcm:list.
							String colName1 = rset.getFieldName(0);
							if (colName1 == null || colName1.length() == 0) {
								continue;
							}

							buf = new StringBuffer();
							buf.append(rootName).append(SSIncludeXml.XPATH_SEP).append(nodeName).append(SSIncludeXml.XPATH_SEP).append(colName1).append(SSIncludeXml.XPATH_SEP).append(SSIncludeXml.XPATH_NODE);
							xPath = buf.toString();
							Vector valuesNodeList = getMatchingNodes(m_cacheEntry.m_dom, xPath);

							for (int irow = 0; irow < valuesNodeList.size(); irow++) {
								Node aRowNode = newDom.createElement(SSIncludeXml.DATA_FILE_ROW);
								aListNode.appendChild(aRowNode);

								for (int icol = 0; icol < rset.getNumFields(); icol++) {

									String colName = rset.getFieldName(icol);

									Node aColNode = newDom.createElement(SSIncludeXml.DATA_FILE_ELEMENT);
									Element aColElement = (Element)aColNode;
									aColElement.setAttribute("name", colName);
									aRowNode.appendChild(aColNode);

									buf = new StringBuffer();
									// Old cell path with a 1-based row, for example
									// site/links/url[2]/node().
									buf.append(rootName).append(SSIncludeXml.XPATH_SEP).append(nodeName).append(SSIncludeXml.XPATH_SEP).append(colName).append("[").append(irow+1).append("]").append(SSIncludeXml.XPATH_SEP).append(SSIncludeXml.XPATH_NODE);
									xPath = buf.toString();

									Vector colValueList = getMatchingNodes(m_cacheEntry.m_dom, xPath);

									StringBuffer outBuf = new StringBuffer();

									// Uses the legacy serializer, so the stored text equals what
									// getXmlEx returned for this cell while the file was pre-8.
									extractLegacyXmlData(colValueList, outBuf);

									String aValue = new String(outBuf);

									Text aText = aColNode.getOwnerDocument().createTextNode(aValue);

									aColNode.appendChild(aText);
								}
							}
						} else {  // regular element node                            
							// Not a list: the whole serialized content of the child becomes the
							// text of one wcm:element.
							buf = new StringBuffer();

							buf.append(rootName).append(SSIncludeXml.XPATH_SEP).append(nodeName).append(SSIncludeXml.XPATH_SEP).append(SSIncludeXml.XPATH_NODE);
							xPath = buf.toString();
							Vector nodeVector = getMatchingNodes(m_cacheEntry.m_dom, xPath);

							StringBuffer outBuf = new StringBuffer();

							extractLegacyXmlData(nodeVector, outBuf);

							String aValue = new String(outBuf);

							Node aElementNode = newDom.createElement(SSIncludeXml.DATA_FILE_ELEMENT);
							Element aElementElement = (Element)aElementNode;
							aElementElement.setAttribute("name", nodeName);

							newNode.appendChild(aElementNode);

							Text aText = aElementNode.getOwnerDocument().createTextNode(aValue);

							aElementNode.appendChild(aText);
						}
					}
				}
			}

			// Swaps the document element in place, so m_dom stays the same object, the lock object
			// for other threads, while it now holds the wcm:root tree.
			Document oldDom = m_cacheEntry.m_dom;
			oldDom.removeChild(oldDom.getDocumentElement());
			oldDom.appendChild(oldDom.importNode(newNode, true));

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	protected boolean insertNewElementData(Document aNewDom, String elementPath, String value) throws ServiceException {
		boolean success = false;

		Vector steps = new Vector();
		parseXpath(elementPath, steps);

		Node elementNode = aNewDom;

		for (int i = 0; i < steps.size(); i++) {
			XPathExpr node = (XPathExpr)steps.elementAt(i);
			if (!(node.m_type == XPATH_EXPR_ELEMENT || node.m_type == XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE)) {
				continue;
			}

			elementNode = findOrCreateChildNode(elementNode, node);
		}

		if (elementNode != null && elementNode != aNewDom) {
			Document owner = elementNode.getOwnerDocument();
			Node textNode = owner.createTextNode(value);
			if (textNode != null) {
				elementNode.appendChild(textNode);
				success = true;
			}
		}

		return success;
	}

	/**
	 * Walks or creates the element steps of listPath, then appends one wcm:row per result row.
	 * Each cell becomes a wcm:element named by its column, with text from generateImageLinkTokens.
	 * Returns true even when no element step was found. A null drset throws only when the list
	 * node exists.
	 */
	protected boolean insertNewListElementData(Document aNewDom, String listPath, String listName, ResultSet drset) throws ServiceException {
		boolean success = true;

		Vector steps = new Vector();
		parseXpath(listPath, steps);

		Node elementNode = aNewDom;

		for (int i = 0; i < steps.size(); i++) {
			XPathExpr node = (XPathExpr)steps.elementAt(i);
			if (!(node.m_type == XPATH_EXPR_ELEMENT || node.m_type == XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE)) {
				continue;
			}

			elementNode = findOrCreateChildNode(elementNode, node);
		}

		if (elementNode != null && elementNode != aNewDom) {
			if (drset == null) {
				throw new ServiceException("No result set for list " + listName + " in ssSetElementData");
			}

			int nColumns = drset.getNumFields();

			// Rows are appended after any existing children. setElementData removes the old list
			// first, so the list here is new.
			for (drset.first(); drset.isRowPresent(); drset.next()) {
				Node rowNode = aNewDom.createElement(SSIncludeXml.DATA_FILE_ROW);

				elementNode.appendChild(rowNode);

				for (int i = 0; i < nColumns; i++) {
					String columnName = drset.getFieldName(i);

					Node columnNode = aNewDom.createElement(SSIncludeXml.DATA_FILE_ELEMENT);
					Element aColumnElement = (Element)columnNode;
					aColumnElement.setAttribute("name", columnName);
					rowNode.appendChild(columnNode);

					String value = generateImageLinkTokens(drset.getStringValue(i));
					Text textNode = columnNode.getOwnerDocument().createTextNode(value);
					columnNode.appendChild(textNode);
				}
			}
		}

		return success;
	}

	/**
	 * Returns the first child matching the step. Otherwise it creates the element, with the
	 * attribute for a predicate step, appends it as the last child and returns it. A positional
	 * index is not honoured when creating. Other step kinds and parse errors return the parent
	 * unchanged.
	 */
	protected Node findOrCreateChildNode(Node parentNode, XPathExpr child) {
		Node ret = parentNode;

		try {
			Vector childList = findChildNodes(ret, child);

			if (childList.size() == 0) {
				Element element = null;
				switch (child.m_type) {
					case  XPATH_EXPR_ELEMENT:
										ret = ret.appendChild(ret.getOwnerDocument().createElement(child.m_elementName));
										break;
					case  XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE:
										element = ret.getOwnerDocument().createElement(child.m_elementName);
										element.setAttribute(child.m_attributeOrValueName, child.m_value);
										ret.appendChild(element);
										ret = element;
										break;
							default:
										break;
				}
			} else {
				ret = (Node)childList.elementAt(0);
			}
		} catch (SSXPathException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Only text and CDATA nodes count as text. Attribute nodes do not, which is why paths that
	 * read attribute values add a text() step.
	 */
	private boolean isTextNode(Node testNode) {
		boolean ret = false;

		if (testNode != null) {
			switch (testNode.getNodeType()) {
				case Node.CDATA_SECTION_NODE:
					ret = true;
					break;
				case Node.TEXT_NODE:
					ret = true;
					break;
				case Node.ATTRIBUTE_NODE:
				case Node.COMMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_TYPE_NODE:
				case Node.ELEMENT_NODE:
				case Node.ENTITY_NODE:
				case Node.ENTITY_REFERENCE_NODE:
				case Node.NOTATION_NODE:
				case Node.PROCESSING_INSTRUCTION_NODE:
				default:
					ret = false;
					break;
			}
		}

		return ret;
	}

	/**
	 * The key is built from dDocName, and only an SSXPathCacheEntry stored under that key is
	 * dropped. The resource reference is cleared before the entry is removed.
	 */
	public static void freeCachedDom(String dDocName) {
		String cacheKey = SS_DOM_CACHE_ID + dDocName;
		ResourceCacheInfo cacheInfoTest = ResourceCacheState.getTemporaryCache(cacheKey, (new Date()).getTime());
		if (cacheInfoTest != null && cacheInfoTest.m_resourceObj instanceof SSIncludeXml.SSXPathCacheEntry) {
			SystemUtils.trace("jalvivex-include", "freeCachedDom: Clearing cached DOM.  cacheId=" + cacheKey);
			cacheInfoTest.m_resourceObj = null;
			ResourceCacheState.removeTemporaryCache(cacheKey);
		}
	}

	/**
	 * A FileNotFoundException on the first try means the per-request name-to-file map or the
	 * cached result sets may name a stale file. Both are cleared and the load is retried once with
	 * retry set. The retry also suppresses a second access event. A second miss is wrapped in
	 * ServiceException.
	 */
	private SSXPathCacheEntry loadXml(String dDocName, Service service, DataBinder binder) throws ServiceException {

		try {
			return loadXml(dDocName, service, binder, false);
		} catch (FileNotFoundException ioe) {
			SystemUtils.trace("jalvivex-include", "loadXml: Captured FileNotFoundException.  dDocName=" + dDocName + ", fnfe=" + ioe.getMessage());
//
// need to clear everything in case the dID has changed for this
// dDocName, meaning that the map is no longer valid
//
			service.setCachedObject("JalviVexDocNameToInputFileMap", new Properties());
			SSCommon.clearCachedResultSets(service);
			try {
				return loadXml(dDocName, service, binder, true);
			} catch (FileNotFoundException fnfe) {
				SystemUtils.trace("jalvivex-include", "loadXml: Captured FileNotFoundException again.  dDocName=" + dDocName + ", fnfe=" + ioe.getMessage());
				throw new ServiceException(fnfe);
			}
		}
	}

	/**
	 * Resolves the file path, either from the map held on the service or from doc info after an
	 * access check and a preview-copy check. Returns null for files that are not .xml. Otherwise
	 * it raises an access event if conditions allow, then returns the cached entry for the path,
	 * or parses the file and caches a new entry.
	 */
	private SSXPathCacheEntry loadXml(String dDocName, Service service, DataBinder binder, boolean retry) throws FileNotFoundException, ServiceException {

		String dataFile = "";
		ResultSet wobj = null;
		boolean bUserAllowed = false;
		SSXPathCacheEntry ret = null;
//
// Maintain a per-request lookup map from dDocName to dataFile.
//
		try {
			// The map is stored on the service object, so it lasts only as long as that service.
			Properties docNameToInputFileMap = (Properties)service.getCachedObject("JalviVexDocNameToInputFileMap");

			if (docNameToInputFileMap == null) {
				docNameToInputFileMap = new Properties();
				service.setCachedObject("JalviVexDocNameToInputFileMap", docNameToInputFileMap);
			}

			// A mapped path skips doc info and the access check. bUserAllowed then stays false and
			// wobj null, so no access event is raised.
			String cachedPath = docNameToInputFileMap.getProperty(dDocName);
			if (cachedPath != null && cachedPath.length() != 0) {
				dataFile = cachedPath;
				if (SystemUtils.m_verbose) {
					SystemUtils.trace("jalvivex-include", "loadXml: Using cached input file.  dDocName=" + dDocName + ", dataFile=" + dataFile);
				}
			} else {
				if (!SSCommon.getDocInfo(dDocName, service, binder, false, "dataFile")) {
					throw new ServiceException(LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName));
				}

				wobj = binder.getResultSet("DOC_INFO");
				if (wobj == null || !wobj.first()) {
					throw new ServiceException(LocaleUtils.encodeMessage("csFailedToGetDocInfo", null, dDocName));
				}
	
				try {
					bUserAllowed = service.checkAccess(binder, wobj, 1);
				} catch (ServiceException e) {
					throw new ServiceException(LocaleUtils.encodeMessage("csFailedToVerifySecurity", null, dDocName));
				} catch (DataException e) {
					throw new ServiceException(LocaleUtils.encodeMessage("csFailedToVerifySecurity", null, dDocName));
				}
		
				if (!bUserAllowed) {
					throw new ServiceException(
					LocaleUtils.encodeMessage("csUserNoAccess", null, dDocName));
				}
	
				dataFile = binder.getLocal("dataFile");
				String previewId = binder.getLocal("previewId");
				// A previewId other than empty or "0" switches to the preview copy, but only if
				// that file exists.
				if (previewId != null && previewId.length() > 0 && ! previewId.equals("0")) {
					String previewPath = SSCommon.getPreviewFolder(previewId, dataFile, false);
					String previewFileName = previewPath + SSCommon.getPreviewFileName(dataFile);

					File previewFile = new File(previewFileName);
					if (previewFile.exists()) {
						dataFile = previewFileName;
					}
				}
				
				if (dataFile != null) {
					docNameToInputFileMap.setProperty(dDocName, dataFile);
				}

				SystemUtils.trace("jalvivex-include", "loadXml: Computed file path.  dDocName=" + dDocName
						+ ", dID=" + wobj.getStringValueByName("dID")
						+ ", dLatestID=" + binder.getLocal("ssLatestID")
						+ ", previewId=" + previewId
						+ ", SSContributor=" + binder.getLocal("SSContributor")
						+ ", dataFile=" + dataFile);
			}
		} catch (DataException de) {
			// A DataException is only printed. If dataFile is still empty, the next check reports
			// it as not found.
			System.out.println(de.getMessage());
		}

		if (dataFile.equals("")) {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csFailedToLocateWebViewable", null, dDocName));
		}

		// Non-.xml files return null, which init turns into a load failure.
		if (FileUtils.getExtension(dataFile).equalsIgnoreCase("xml")) {

			//
			// Content Tracker Access Event
			//  
			String websiteObjectType     = null;
			if ( wobj != null ) {
				websiteObjectType = ResultSetUtils.getValue ( wobj, SSCommon.getWebsiteObjectTypeName());
			}
			if (websiteObjectType == null) {
				websiteObjectType = "";
			}
			// An event is raised only when the access check ran in this call, on the first
			// attempt, with SSTrackContentAccess enabled (default true) and the object type
			// allowed by trackThisObjectType.
			if (bUserAllowed && !retry && SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true) && trackThisObjectType(websiteObjectType)) {
				try {
					binder.putLocal ( "targetWebsiteObjectType" , websiteObjectType );
					binder.putLocal ( "targetContentId"         , dDocName          );
					String dID = ResultSetUtils.getValue(wobj, "dID");
					binder.putLocal ( "targetdID", dID);

					if (SystemUtils.isActiveTrace("jalvivex-tracker")) {
						String msg = "(SS/CT) Web Content Access: ";
						msg += "targetContentId='" + dDocName + "' ";
						msg += "targetdID='" + dID + "' ";
						msg += "targetSiteId='" + binder.getLocal("targetSiteId") + "' ";
						msg += "targetNodeId='" + binder.getLocal("targetNodeId") + "' ";
						msg += "targetIsSecondary='" + binder.getLocal("targetIsSecondary") + "' ";
						msg += "targetWebsiteObjectType='" + websiteObjectType + "' ";
						String contribMode = binder.getLocal("SSContributor") == null
							? "false" : binder.getLocal("SSContributor");
						msg += "SSContributor='" + contribMode +"' ";
						msg += "targetPage='" + binder.getLocal("targetPage") + "' ";
						msg += "siteRelativeUrl='" + binder.getLocal("siteRelativeUrl") + "' ";
						SystemUtils.trace("jalvivex-tracker", msg);
					}
//
// Ensure that a new sequence key is generated for the dID being accessed
//
					binder.removeLocal("SctEventSequenceKey");
					PluginFilters.filter("SSSiteContentAccess", m_service.getWorkspace(), binder, m_service );
				} catch (DataException de) {
					System.out.println(de.getMessage());
				}
			}

			// Keyed by file path, so a different file for the same item, such as a preview copy,
			// gets its own entry.
			m_cacheKey = SS_DOM_CACHE_ID + dataFile;

			long currentTime = (new Date()).getTime();

			ResourceCacheInfo cacheInfo = ResourceCacheState.getTemporaryCache(m_cacheKey, currentTime);
			if (cacheInfo != null) {
				// An entry of another type under this key leaves ret null, which init reports as a
				// load failure.
				if (cacheInfo.m_resourceObj instanceof SSXPathCacheEntry) {
					ret = (SSXPathCacheEntry)cacheInfo.m_resourceObj;
					SystemUtils.trace("jalvivex-include", "loadXml: Using cache entry.  dDocName=" + dDocName + ", cacheId=" + m_cacheKey);
				}
			} else {
				try {

					SystemUtils.trace("jalvivex-include", "loadXml: Loading from disk.  dDocName=" + dDocName + ", dataFile=" + dataFile);

					Document dom = null;
					InputSource input = new InputSource(new FileInputStream(dataFile));
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

					// Namespace awareness gives nodes a local name, which local-name() steps and
					// upgradeDataFile rely on.
					factory.setNamespaceAware(true);

					// do not resolve external entities or DTDs from data files
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					} catch (Exception e) {
						SystemUtils.dumpException("jalvivex-parser", e);
					}

					if (m_disableDeferredNodeExpansion) {
						try {
							factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
						} catch (Exception e) {
							SystemUtils.dumpException("jalvivex-parser", e);
						}
					}

					// Any Throwable from the parser leaves dom null, so no entry is cached and
					// null is returned.
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						dom = builder.parse(input);
					} catch (Throwable prex) {
						System.out.println("JalviVex problem parsing an XML file.  " +
								"Please ensure that your server has a valid XML parser available.");
						System.out.println(prex.getMessage());
						prex.printStackTrace();
					}

					if (dom != null) {
						File file = new File(dataFile);
						long lastModTime = file.lastModified();
						// The size is estimated before caching, and the file's modification time
						// is recorded as m_lastLoaded.
						long cacheSize = computeCacheSize(dom, file);
						file = null;

						ret = new SSXPathCacheEntry();
						ret.m_dom = dom;

						cacheInfo = null;
						cacheInfo = new ResourceCacheInfo(m_cacheKey, "DataRecord", dataFile);
						cacheInfo.m_lastLoaded = lastModTime;
						cacheInfo.m_size = cacheSize;
						cacheInfo.m_resourceObj = ret;
						// The entry is cached before version detection. The version is then set on
						// the same cached object.
						ResourceCacheState.addTimedTemporaryCache(m_cacheKey, cacheInfo, currentTime);


						// "8.0.1" has major 8 and is marked 8.0. "7.5" or a non-numeric major
						// stays pre-8. A root without a version attribute counts as 8.0 only if it
						// is named wcm:root.
						String version = dom.getDocumentElement().getAttribute("version");

						if (version != null && version.length() > 0) {
							Vector  verVector = StringUtils.parseArray(version, '.', '\\');
							if (verVector.size() > 0) {
								String major = (String)verVector.elementAt(0);
								try {
									int versionNum = Integer.parseInt(major);
									if (versionNum >= 8) {
										ret.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;
									}
								} catch (NumberFormatException nfe) {
									//  Not a number, so treat as old version for now
								}
							}
						} else if (dom.getDocumentElement().getNodeName().equals(SSIncludeXml.DATA_FILE_ROOT)) {
							ret.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;
							if (SystemUtils.m_verbose) {
								SystemUtils.trace("jalvivex", "Data file has no version attribute on root node. Root node is '" + SSIncludeXml.DATA_FILE_ROOT + "' so assuming 8.0+ data file format.");
							}
						}
					}

				} catch (FileNotFoundException ioe) {
					SystemUtils.trace("jalvivex-include", "loadXml: Handled FileNotFoundException.  dDocName=" + dDocName + ", dataFile=" + dataFile + ", fnfe=" + ioe.getMessage() + ":" + retry);
					SystemUtils.trace("jalvivex", "Handled missing file attempting to load XML DOM: " + ioe.getMessage());
					SystemUtils.dumpException(null, ioe);
					// On the first try, a missing file whose name contains '~' is rethrown so the
					// wrapper can clear the maps and retry. Every other case becomes a
					// ServiceException.
					if (retry || (dataFile == null) || FileUtils.getName(dataFile).indexOf('~') < 0) {
						String rawMessage = LocaleUtils.encodeMessage("csFailedToParseXmlDataFile", ioe.getMessage(), dDocName);
						String errMsg = LocaleResources.localizeMessage(rawMessage,service);
						System.out.println(errMsg);

						throw new ServiceException(LocaleUtils.encodeMessage("csFailedIncXmlLoadFile", null, dDocName));
					} else {
						throw ioe;
					}
				} catch (Exception ioe) {
					String rawMessage = LocaleUtils.encodeMessage("csFailedToParseXmlDataFile", ioe.getMessage(), dDocName);
					String errMsg = LocaleResources.localizeMessage(rawMessage,service);
					System.out.println(errMsg);
					throw new ServiceException(LocaleUtils.encodeMessage("csFailedIncXmlLoadFile", null, dDocName));
				}
			}
		}

		return ret;
	}

	/**
	 * Every type other than fragment is tracked. Fragments are tracked only when
	 * SSTrackFragmentAccess is true.
	 */
	private boolean trackThisObjectType(String websiteObjectType) {
		boolean bTrack = true;
		//special case for ignoring fragments
		if ( websiteObjectType.equalsIgnoreCase("fragment") ) {
			bTrack = SharedObjects.getEnvValueAsBoolean("SSTrackFragmentAccess", false); 
		}
		return bTrack;
	}

	/**
	 * For example, with thresholds {10000,100000} and factors {3,2}: a 50000-byte file gives
	 * 50000*2 = 100000, times 0.10 = 10000, which is kept. A 1000-byte file gives 3000, times 0.10
	 * = 300, which is raised to the 6000 floor.
	 */
	public static long computeCacheSize(Document dom, File file) {
		long size = 0;
		long domSize = 0;
		long fileSize = 0;

		if (m_bComputeCacheSizeUsingFile) {
			try {
				fileSize = file.length();
				size = (long)((double)fileSize * m_fileSizeDefaultFudgeFactor);
				for (int i = 0; i < m_fileSizeIncrements.length; i++) {
					if (fileSize < m_fileSizeIncrements[i]) {
						size = (long)((double)fileSize * m_fileSizeFudgeFactors[i]);
						break;
					}
				}
			} catch (Exception e) {
				SystemUtils.dumpException(null, e);
			}
		}

		if (m_bComputeCacheSizeUsingDOM) {
			try {

				// Recursive estimate: each node costs a fixed amount, plus overhead and characters
				// times the multiplier for its name and for its value, plus its attributes and
				// children. With the defaults, a text node "hello" costs 12 + (24+5*2) + (24+5*2)
				// = 80, since its name is "#text".
				class DomSizeWalker {
					int     m_nodeObjectSize = m_cacheNodeMultiplier;
					int     m_stringMultiplier = m_cacheStringMultiplier;
					int     m_stringOverhead = m_cacheStringOverhead;

					public long getNodeSize(Node node) {
						long subtreeSize = 0;

						subtreeSize += m_nodeObjectSize;

						String nodeName = node.getNodeName();
						if (nodeName != null) {
							subtreeSize += m_stringOverhead + (nodeName.length() * m_stringMultiplier);
						}

						String nodeVal = node.getNodeValue();
						if (nodeVal != null) {
							subtreeSize += m_stringOverhead + (nodeVal.length() * m_stringMultiplier);
						}

						NamedNodeMap attrs = node.getAttributes();
						for (int i=0; attrs != null && i < attrs.getLength(); i++) {
							Node attr = attrs.item(i);
							subtreeSize += getNodeSize(attr);
						}

						Node child = node.getFirstChild();
						while (child != null) {
							subtreeSize += getNodeSize(child);
							child = child.getNextSibling();
						}
						return subtreeSize;
					}
				}

				DomSizeWalker walker = new DomSizeWalker();

				domSize = walker.getNodeSize(dom);
				size = domSize;
			} catch (Exception e) {
				SystemUtils.dumpException(null, e);
			}
		}

		// The multiplier applies to whichever estimate was computed last, and the floor is applied
		// afterwards.
		size = (long)((double)size * m_cacheSizeMultiplier);

		if ( size < m_cacheSizeLowerBound ) {
			size = m_cacheSizeLowerBound;
		}

		if (SystemUtils.isActiveTrace("jalvivex-domcache")) {
			SystemUtils.trace("jalvivex-domcache", "File=" + file.getName() + ", CacheSize=" + size + ", DomSize=" + domSize + ", FileSize=" + fileSize);
		}

		return size;
	}

	/**
	 * Only pre-8 files have a region name: the local name of the document element, read through a
	 * local-name() step. 8.0 files return null.
	 */
	protected String getRegionName() throws ServiceException, DataException {
		String xPath = null;
		String regionName = null;

		if (isOldDataFile()) {
			xPath = XPATH_MATCH_FIRST_ELEMENT + XPATH_SEP + "local-name()";

			synchronized (m_cacheEntry.m_dom) {
				Vector nodeVector = getMatchingNodes(m_cacheEntry.m_dom, xPath);

				if (nodeVector.size() > 0) {
					Node node = (Node)nodeVector.elementAt(0);
					if (node != null && isTextNode(node)) {
						regionName = node.getNodeValue();
					}
				}
			}
		}
		return regionName;
	}

	/**
	 * In 8.0 files, returns the name attribute of every child of wcm:root, for both elements and
	 * lists. In old files it returns the local names of the document element's children, or of the
	 * children at parentPath when given. Returns null when nothing matches.
	 */
	protected Vector getElementNames(String parentPath) throws ServiceException, DataException {
		Vector elementNames = null;

		String xPath = DATA_FILE_ROOT + XPATH_SEP + "*" + XPATH_SEP + "@name" + XPATH_SEP + "text()"; 

		if (isOldDataFile()) {
			xPath = XPATH_MATCH_FIRST_ELEMENT + XPATH_SEP + "*" + XPATH_SEP + "local-name()";
			if (parentPath != null) {
				StringBuffer buf = new StringBuffer();
				buf.append(parentPath).append(XPATH_SEP).append("*/local-name()");
				xPath = buf.toString();
			}
		}

		synchronized (m_cacheEntry.m_dom) {

			Vector nodeVector = getMatchingNodes(m_cacheEntry.m_dom, xPath);

			int thisSize = nodeVector.size();

			for (int i = 0; i < thisSize; i++) {
				String elementName = null;
				Node node = (Node)nodeVector.elementAt(i);
				if (node != null && isTextNode(node)) {
					elementName = node.getNodeValue();
					if (elementNames == null) {
						elementNames = new Vector();
					}
					elementNames.add(elementName);
				}
			}
		}

		return elementNames;
	}

	/**
	 * Finds the wcm:root child whose name attribute equals the argument and reads its qualified
	 * name through a name() step. The result is true when that name contains wcm:list. For a tree
	 * whose root is not named wcm:root, nothing matches and the result is false.
	 */
	protected boolean isElementAList(String xPath) throws ServiceException {
		boolean returnValue = false;
		String listPath = DATA_FILE_ROOT + XPATH_SEP + DATA_FILE_LIST + "[@name]" + XPATH_SEP + "@name" + XPATH_SEP + "local-name()";

		xPath = DATA_FILE_ROOT + XPATH_SEP + "*" + "[@name=\"" + xPath + "\"]" + XPATH_SEP + "name()";

		if (isOldDataFile()) {
		}

		synchronized (m_cacheEntry.m_dom) {
			Vector nodeVector = getMatchingNodes(m_cacheEntry.m_dom, xPath);

			if (nodeVector.size() > 0) {
				Node node = (Node)nodeVector.elementAt(0);
				if (node != null && isTextNode(node) && node.getNodeValue().indexOf(DATA_FILE_LIST) >= 0) {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Collects column names across all rows of the named list, without duplicates and in
	 * first-seen order, with the Properties object used as a seen-set. Old files use the local
	 * names of the list element's children. Returns null when there are none.
	 */
	protected Vector getListColumns(String xPath) throws ServiceException {

		Vector columnNames = null;
		String listPath = xPath;

		xPath = DATA_FILE_ROOT + XPATH_SEP + DATA_FILE_LIST + "[@name=" + "\"" + xPath + "\"]" + XPATH_SEP + DATA_FILE_ROW + XPATH_SEP + DATA_FILE_ELEMENT + XPATH_SEP + "@name" + XPATH_SEP + "text()";

		if (isOldDataFile()) {
			xPath = XPATH_MATCH_FIRST_ELEMENT + XPATH_SEP + listPath + XPATH_SEP + "*/local-name()";
		}

		synchronized (m_cacheEntry.m_dom) {
			Vector nodeVector = getMatchingNodes(m_cacheEntry.m_dom, xPath);

			int thisSize = nodeVector.size();
			if (thisSize > 0) {

				Properties addedColumns = new Properties();

				for (int i = 0; i < thisSize; i++) {
					String columnName = null;
					Node node = (Node)nodeVector.elementAt(i);
					if (node != null && isTextNode(node)) {
						columnName = node.getNodeValue();

						if (!addedColumns.containsKey(columnName)) {
							addedColumns.setProperty(columnName, "");
							if (columnNames == null) {
								columnNames = new Vector();
							}
							columnNames.add(columnName);
						}
					}
				}
			}
		}

		return columnNames;
	}

	/**
	 * Always returns a Vector, which is empty when parsing or walking fails. Parse errors are
	 * printed as localized messages.
	 */
	Vector getMatchingNodes(Node dom, String xPath) throws ServiceException {
		Vector nodeVector = new Vector();

		try {
			Vector xPathElements = new Vector();

			parseXpath(xPath, xPathElements);

			findNodes(dom, xPathElements, 0, nodeVector);

		} catch (SSXPathException e) {
			String sysErrMsg = LocaleUtils.encodeMessage("csFailedToHandleXpath", e.getMessage(), xPath);
			String errMsg = LocaleResources.localizeMessage(sysErrMsg, null);

			System.out.println(errMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeVector;
	}

	/**
	 * Splits at every '/', including inside quoted predicate values. A leading, doubled or
	 * trailing '/' produces an empty segment, and parseExpr or the final else throws. For example,
	 * both "a//b" and "a/" fail.
	 */
	protected void parseXpath(String xPath, Vector steps) throws ServiceException, SSXPathException {
		int firstPos = 0;
		int nextPos = -1;

		while ((nextPos = xPath.indexOf(XPATH_SEP.charAt(0), firstPos)) != -1) {
			XPathExpr expr = parseExpr(xPath.substring(firstPos, nextPos));
			if (expr == null) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedXpathParse", null, xPath));
			}
			steps.addElement(expr);
			firstPos = nextPos+1;
		}

		if (firstPos < xPath.length()) {
			XPathExpr expr = parseExpr(xPath.substring(firstPos, xPath.length()));
			if (expr == null) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedXpathParse", null, xPath));
			}
			steps.addElement(expr);
		} else {
			throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedXpathParse", null, xPath));
		}
	}

	protected XPathExpr parseExpr(String pathExpr) throws ServiceException, SSXPathException {
		XPathExpr expr = new XPathExpr();

		if (pathExpr == null || pathExpr.length() == 0) {
			throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedInvalidXpathExpression", null, pathExpr));
		}

		int openBrackPos = pathExpr.indexOf('[');
		if (openBrackPos != -1) {
			if (openBrackPos == 0) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedUnknownXpathSyntax", null, pathExpr));
			}

			int closeBrackPos = pathExpr.lastIndexOf(']');

			if (-1 == closeBrackPos) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedXpathExprParse", null, pathExpr));
			} else if (closeBrackPos != pathExpr.length()-1) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedUnknownXpathSyntax", null, pathExpr));
			}

			expr.m_elementName = pathExpr.substring(0, openBrackPos);

			if (!expr.m_elementName.equals("*")) {
				checkXmlName(expr.m_elementName);
			}

			String stmt = pathExpr.substring(openBrackPos+1, closeBrackPos);
			if (stmt.length() == 0) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedUnknownXpathSyntax", null, pathExpr));
			}

			// The split is at the first '=', so [@name='a=b'] gives attribute name and value a=b
			// after dequote.
			int equalsPos = stmt.indexOf('=', 0);
			if (stmt.charAt(0) == '@') {
				if (-1 == equalsPos) {
					throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedUnknownXpathSyntax", null, pathExpr));
				} else {
					expr.m_type = XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE;
					expr.m_attributeOrValueName = stmt.substring(1, equalsPos);
					checkXmlName(expr.m_attributeOrValueName);
					expr.m_value = dequote(stmt.substring(equalsPos+1));
				}
			} else if (-1 != equalsPos) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedUnknownXpathSyntax", null, pathExpr));
			} else {
				expr.m_type = XPATH_EXPR_ELEMENT;
				expr.m_elementNum = Integer.parseInt(stmt);
			}
		} else {
			if (pathExpr.charAt(0) == '@') {
				String attribute = pathExpr.substring(1);
				if (attribute.equals("*")) {
					expr.m_type = XPATH_EXPR_ALL_ATTRIBUTES;
				} else {
					expr.m_type = XPATH_EXPR_ATTRIBUTE;
					expr.m_attributeOrValueName = attribute;
					checkXmlName(expr.m_attributeOrValueName);
				}
			} else if (pathExpr.equals("node()")) {
				expr.m_type = XPATH_EXPR_ALL_CHILDREN;
			} else if (pathExpr.equals("*")) {
				expr.m_type = XPATH_EXPR_ALL_ELEMENT_CHILDREN;
			} else if (pathExpr.equals("text()")) {
				expr.m_type = XPATH_EXPR_ALL_TEXT_CHILDREN;
			} else if (pathExpr.equals("comment()")) {
				expr.m_type = XPATH_EXPR_ALL_COMMENT_CHILDREN;
			} else if (pathExpr.equals("processing-instruction()")) {
				expr.m_type = XPATH_EXPR_ALL_PI_CHILDREN;
			} else if (pathExpr.equals("name()")) {
				expr.m_type = XPATH_EXPR_ELEMENT_NAME;
			} else if (pathExpr.equals("local-name()")) {
				expr.m_type = XPATH_EXPR_ELEMENT_LOCAL_NAME;
			} else {
				expr.m_type = XPATH_EXPR_ELEMENT;
				expr.m_elementName = pathExpr;
				expr.m_elementNum = -1;
				checkXmlName(expr.m_elementName);
			}
		}
		return expr;
	}

	/**
	 * Letters always pass. Any character in the list below is rejected, including the single
	 * quote. Digits, ':', '-', '_' and '.' pass, which is what lets names like wcm:element
	 * through. An empty name is rejected.
	 */
	void checkXmlName(String name) throws SSXPathException {
		String illegalChars = ","
				+ "@"
				+ "!"
				+ "$"
				+ "%"
				+ "|"
				+ "^"
				+ "="
				+ "+"
				+ "*"
				+ "/"
				+ "\\"
				+ "["
				+ "]"
				+ "("
				+ ")"
				+ "<"
				+ ">"
				+ "?"
				+ "&"
				+ "#"
				+ " "
				+ "\t"
				+ "\r"
				+ "\n"
				+ "\""
				+ "''" ;

		int strLen = name.length();

		if (strLen == 0) {
			throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedBadXmlName", null));
		} else {
			int i;
			for (i = 0; i < strLen; i++) {
				char aChar = name.charAt(i);
				if ((aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z')) {
					continue;
				}
				else if (illegalChars.indexOf(aChar) >= 0) {
					throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedIllegalXmlName", null, name));
				}
			}
		}
	}


	/**
	 * Trims the text and requires matching outer quotes. The same quote character may not appear
	 * inside. For example, "a'b" in double quotes is accepted as a'b, while 'a'b' is rejected.
	 */
	public String dequote(String quotedStr) throws SSXPathException {
		String ret = quotedStr;
		ret = ret.trim();
		if ((ret.startsWith("'") && ret.endsWith("'")) ||
		(ret.startsWith("\"") && ret.endsWith("\""))) {
			char quoteChar = ret.charAt(0);
			ret = ret.substring(1, ret.length()-1);
			if (ret.indexOf(quoteChar) >= 0) {
				throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedMismatchedQuotes", null, quotedStr));
			}
		} else {
			throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedMismatchedQuotes", null, quotedStr));
		}
		return ret;
	}

	/**
	 * Depth-first walk: each step is applied to every node the previous step matched. Nodes
	 * matched by the last step are appended in document order within each branch.
	 */
	void findNodes(Node curNode, Vector pathSteps, int curPos, Vector nodeVector) throws SSXPathException {
		Node node = null;
		Vector nodes = null;

		if (curPos < pathSteps.size()) {
			XPathExpr aStep = (XPathExpr)pathSteps.elementAt(curPos);
			nodes = findChildNodes(curNode, aStep);

			if (nodes != null) {
				if (curPos + 1 < pathSteps.size()) {
					for (int i = 0; i < nodes.size(); i++) {
						node = (Node)nodes.elementAt(i);
						findNodes(node, pathSteps, curPos+1, nodeVector);
					}
				} else {
					for (int i = 0; i < nodes.size(); i++) {
						node = (Node)nodes.elementAt(i);
						nodeVector.addElement(node);
					}
				}
			}
		}
	}

	/**
	 * Returns the children, attributes or synthesized nodes of parentNode that the step selects.
	 * The result is never null.
	 */
	Vector findChildNodes(Node parentNode, XPathExpr expr) throws SSXPathException {
		Vector retVec = new Vector();
		Node aNode = null;
		Node tempNode = null;
		NodeList nodeList = null;
		NamedNodeMap nodeMap = null;
		String nodeName = null;
		int elemNum = 0;

		switch (expr.m_type) {
			case XPATH_EXPR_ELEMENT:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);

						nodeName = aNode.getNodeName();
						// A "*" element step matches only Element children, while a named step
						// matches any child with that node name.
						if (nodeName != null && (nodeName.equals(expr.m_elementName) || (aNode instanceof Element && expr.m_elementName.equals("*")))) {
							tempNode = aNode;
						} else {
							tempNode = null;
						}
						if (tempNode != null) {
							elemNum++;
							// With a position, matches are counted from 1 and the loop stops at
							// the requested one. For example, item[2] among a, item, b, item
							// returns the last child.
							if (expr.m_elementNum == -1) {
								retVec.addElement(tempNode);
							} else {
								if (elemNum == expr.m_elementNum) {
									retVec.addElement(tempNode);
									break;
								}
							}
						}
					}
					break;

			case XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						nodeName = aNode.getNodeName();
						if (nodeName != null && (nodeName.equals(expr.m_elementName) || expr.m_elementName.equals("*"))) {
							if (aNode instanceof Element) {
								Element aElement = (Element)aNode;
								// getAttribute returns an empty string for a missing attribute, so
								// a predicate with value '' also matches elements that lack the
								// attribute.
								String attrVal = aElement.getAttribute(expr.m_attributeOrValueName);
								if (attrVal != null && attrVal.equals(expr.m_value)) {
									retVec.addElement(aNode);
								}
							}
						}
					}
					break;

			case XPATH_EXPR_ATTRIBUTE:
					nodeMap = parentNode.getAttributes();
					if (nodeMap != null && nodeMap.getLength() > 0) {
						aNode = nodeMap.getNamedItem(expr.m_attributeOrValueName);
						if (aNode != null) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_CHILDREN:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						if (aNode != null) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_ELEMENT_CHILDREN:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						if (aNode instanceof Element) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_TEXT_CHILDREN:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						if (isTextNode(aNode)) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_COMMENT_CHILDREN:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						if (aNode.getNodeType() == Node.COMMENT_NODE) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_PI_CHILDREN:
					nodeList = parentNode.getChildNodes();
					for (int i=0; nodeList != null && i < nodeList.getLength(); i++) {
						aNode = nodeList.item(i);
						if (aNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ALL_ATTRIBUTES:
					nodeMap = parentNode.getAttributes();
					for (int i=0; nodeMap != null && i < nodeMap.getLength(); i++) {
						aNode = nodeMap.item(i);
						if (aNode != null) {
							retVec.addElement(aNode);
						}
					}
					break;

			case XPATH_EXPR_ELEMENT_NAME:
					nodeName = parentNode.getNodeName();
					// Synthesizes a text node holding the name. The node belongs to the owner
					// document but is not attached to the tree, so isTextNode accepts it and
					// callers read its value.
					tempNode = parentNode.getOwnerDocument().createTextNode(nodeName);
					retVec.addElement(tempNode);
					break;

			case XPATH_EXPR_ELEMENT_LOCAL_NAME:
					nodeName = parentNode.getLocalName();
					tempNode = parentNode.getOwnerDocument().createTextNode(nodeName);
					retVec.addElement(tempNode);
					break;

			default:
					throw new SSXPathException(this, LocaleUtils.encodeMessage("csFailedInvalidXpathExpression", null, expr));
		}
		return retVec;
	}

	/**
	 * ServiceException raised for path syntax errors. It keeps a reference to the instance that
	 * raised it.
	 */
	static class SSXPathException extends ServiceException {

		private final SSIncludeXml includeXml;

		SSXPathException(SSIncludeXml aSSIncludeXml, String exceptionMessage) {
			super(exceptionMessage);

			includeXml = aSSIncludeXml;
		} 
	}
}
