package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SSDomLoader
{ 
	// schema names for project and region definition files

	// schema for Site Studio Project files
	public static final String SS_PROJECT_FILE_URL    = "http://www.stellent.com/jalvivex/ss_project_schema.xsd";
	public static final String SS_PROJECT_FILE_SCHEMA = "ss_project_schema.xsd";

	// schema for Site Studio Data files
	public static final String SS_DATA_FILE_URL    = "http://www.stellent.com/wcm-data/ns/8.0.0";
	public static final String SS_DATA_FILE_SCHEMA = "ss_data_file.xsd";

    // schema for Site Studio Element Definition files
    public static final String SS_ELEMENT_DEFINITION_URL    = "http://www.oracle.com/jalvivex/ss_element_definition.xsd";
    public static final String SS_ELEMENT_DEFINITION_FILE = "ss_element_definition.xsd";

	// schema for Site Studio Placeholder Definition files
	public static final String SS_PLACEHOLDER_DEFINITION_URL  = "http://www.oracle.com/jalvivex/ss_placeholder_definition.xsd";
    public static final String SS_PLACEHOLDER_DEFINITION_FILE = "ss_placeholder_definition.xsd";

	// schema for Site Studio Conversions Definition files
	public static final String SS_CONVERSIONS_DEFINITION_URL  = "http://www.oracle.com/jalvivex/ss_conversions_definition.xsd";
    public static final String SS_CONVERSIONS_DEFINITION_FILE = "ss_conversions_definition.xsd";


	// If either env option is set to true (the default), the DOM is built
	// with deferred node expansion turned off.
    public static boolean   m_bDisableDeferNodeExpansion = SharedObjects.getEnvValueAsBoolean("SSDisableDeferredNodeExpansion", true) ||
                                                               SharedObjects.getEnvValueAsBoolean("SSDisableProjectDeferredNodeExpansion", true);


    // The SS_SCHEMA_RESOLVER array defines how schema resolution works in Site Studio.
	// The first item defines the schema namespace.  The second defines the file name for that
	// namespace and the third item defines what kind of website object it represents.  
	public static String[][] SS_SCHEMA_RESOLVER = 
    {
        { SS_PROJECT_FILE_URL,                SS_PROJECT_FILE_SCHEMA,                "Project"                },
        { SS_DATA_FILE_URL,                   SS_DATA_FILE_SCHEMA,                   "Data File"              },  
        { SS_ELEMENT_DEFINITION_URL,          SS_ELEMENT_DEFINITION_FILE,            "Element Definition"     },
        { SS_ELEMENT_DEFINITION_URL,          SS_ELEMENT_DEFINITION_FILE,            "Region Definition"      },
        { SS_PLACEHOLDER_DEFINITION_URL,      SS_PLACEHOLDER_DEFINITION_FILE,        "Placeholder Definition" },
        { SS_CONVERSIONS_DEFINITION_URL,      SS_CONVERSIONS_DEFINITION_FILE,        "Conversions Definition" }
    };


    /**
     * Parse the provided string into a dom.
     */
    public static Document loadDomFromString(String name, String xmlString, String websiteObjectType)
        throws ServiceException
    {
        StringReader reader = new StringReader(xmlString);
        InputSource  is = new InputSource(reader);

        return loadDom(name, is, websiteObjectType);
    }


    public static Document loadDomFromFile(Service contextService, String name, String xmlFileName, String websiteObjectType)
        throws ServiceException
    {
        // The path becomes a URL so it can be handed to the parser as a systemId string. loadDom
        // treats any String input that way.
        String xmlUrl = SSCommon.pathToUrl(xmlFileName);

        return loadDom(name, xmlUrl, websiteObjectType);
    }

	// Use the Validating Parser to load the XML file.
	// inputObject can be String or InputSource
	public static Document loadDom(String xmlName, Object inputObject, String websiteObjectType) throws ServiceException
	{
        Throwable        throwable    = null; 
        boolean          bTryXerces   = false; 
		Document         xmlDocument  = null;

        String           requiredSchemaURL = getSchemaFromObjectType(websiteObjectType);
        if(requiredSchemaURL == null)
        {
			String message = LocaleUtils.encodeMessage("csUnsupportedValidatingParseObject", null, websiteObjectType);
			throw new ServiceException(message);
        }

        boolean bIsProject = ((websiteObjectType != null) && websiteObjectType.equalsIgnoreCase("Project"));
        boolean bIsDataFile = ((websiteObjectType != null) && websiteObjectType.equalsIgnoreCase("Data File"));
        // Project files use ProjectLoader for the stripped schema and the nodeId checks after the
        // parse. Every other type uses the plain loader.
        SchemaLoader schemaHandler = (bIsProject) ? new ProjectLoader(xmlName) : new SchemaLoader(xmlName, requiredSchemaURL, websiteObjectType);

        // get validating status
        boolean bValidatingStatus = getValidateOption(websiteObjectType);

		try
		{
			final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			docBuilderFactory.setNamespaceAware(true);

			// refuse DOCTYPE declarations so that no external entities are loaded
			try
			{
				// If the parser does not support this feature, the failure is only logged and
				// parsing continues with DOCTYPE declarations allowed.
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(Exception e)
			{
				SystemUtils.dumpException("jalvivex-parser", e);
			}

			if (bValidatingStatus)
			{
				docBuilderFactory.setValidating(true);
				docBuilderFactory.setIgnoringElementContentWhitespace(true);

				final String schemaLanguage = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
				final String schemaSource = "http://java.sun.com/xml/jaxp/properties/schemaSource";
				docBuilderFactory.setAttribute(schemaLanguage,
					"http://www.w3.org/2001/XMLSchema");

				if (bIsDataFile)
				{
					// The schema source is the data file namespace URL, which is the value
					// resolveEntity compares against. That lets the resolver supply the local
					// ss_data_file.xsd.
					docBuilderFactory.setAttribute(schemaSource, "http://www.stellent.com/wcm-data/ns/8.0.0");
				}
			}

			// turn off deferred DOM node expansion if configured to do so
			if (m_bDisableDeferNodeExpansion)
			{
				try
				{
					docBuilderFactory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
				}
				catch(Exception e)
				{
             		SystemUtils.dumpException("jalvivex-parser", e);
				}
			}

			final DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			// One handler serves as both resolver and error handler, so the schema-resolution flag
			// and error reporting stay tied to this load.
			builder.setEntityResolver(schemaHandler);
			builder.setErrorHandler(schemaHandler);

			if (inputObject instanceof InputSource)
			{
				xmlDocument = builder.parse((InputSource)inputObject);
			}
			else if (inputObject instanceof String)
			{
				xmlDocument = builder.parse((String)inputObject);
			}
			else
			{
				String message = LocaleUtils.encodeMessage("csUnknownParseInputSource", null);
				throw new ServiceException(message);
			}
		}
		catch (IllegalArgumentException iae)
		{
			// the JAXP parser does not support schema validation - fall back to Xerces
            System.out.println("Validating JAXP parser not found for schema - trying Xerces...");
			// The JAXP factory rejected the schema attributes, so the same options are applied
			// reflectively to a Xerces DOMParser. Any other failure is kept in throwable and
			// reported below instead.
			bTryXerces = true;
		}
		catch (Throwable e)
		{
            throwable = e; 
		}

        // if document not built try using Xerces directly
        if(bTryXerces)
        {
            xmlDocument = null;
            try
            {   
                SSClassHelper classHelper = new SSClassHelper();
                // Xerces is reached by reflection, so this code path has no compile-time
                // dependency on it. Every option must be set before parse is invoked.
                classHelper.init("org.apache.xerces.parsers.DOMParser");

                // refuse DOCTYPE declarations so that no external entities are loaded
                try
                {
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://apache.org/xml/features/disallow-doctype-decl", new Boolean(true) });
                }
                catch(Exception e)
                {
                    SystemUtils.dumpException("jalvivex-parser", e);
                }

                if(bValidatingStatus) 
                {    
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://xml.org/sax/features/validation", new Boolean(true) });
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://xml.org/sax/features/namespaces", new Boolean(true) });
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://apache.org/xml/features/validation/schema", new Boolean(true) });
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://apache.org/xml/features/dom/include-ignorable-whitespace", new Boolean(false) });
                    classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://apache.org/xml/features/validation/schema-full-checking", new Boolean(true) });
                    
                    if (bIsDataFile)
                        classHelper.invoke("setProperty", new Class[] {Class.forName("java.lang.String"), Class.forName("java.lang.Object")}, new Object[] {"http://apache.org/xml/properties/schema/external-schemaLocation", "http://www.stellent.com/wcm-data/ns/8.0.0 ss_data_file.xsd" });
                }
                	
				// turn off deferred DOM node expansion if configured to do so
				if (m_bDisableDeferNodeExpansion)
				{
					try
					{
						classHelper.invoke("setFeature", new Class[] {Class.forName("java.lang.String"), Boolean.TYPE}, new Object[] {"http://apache.org/xml/features/dom/defer-node-expansion", new Boolean(false) });
					}
					catch(Exception e)
					{
						SystemUtils.dumpException("jalvivex-parser", e);
					}
				}
                	
                classHelper.invoke("setEntityResolver", schemaHandler);
                classHelper.invoke("setErrorHandler", schemaHandler);
                if (inputObject instanceof InputSource)
                {
                    classHelper.invoke("parse", (InputSource)inputObject);
                }
                else if (inputObject instanceof String)
                {
                    classHelper.invoke("parse", (String)inputObject);
                }
                else
                {
		            String message = LocaleUtils.encodeMessage("csUnknownParseInputSource", null);
                    throw new ServiceException(message);
                }

                // The DOM is available only after parse has returned. A parse error has already
                // thrown from the error handler.
                xmlDocument = (Document)classHelper.invoke("getDocument");
            }
            catch(Exception e)
            {
                throwable = e; 
            }
        }

        // If schema loader was not loaded by the parser - it is not the correct schema/namespace
        // for the intended file - raise an exception
        //
        if(bValidatingStatus && (xmlDocument != null) && (schemaHandler.m_bResolvedSchemaLocation == false))
        {
            // The parse succeeded but resolveEntity never saw the schema URL for this object type.
            // The document therefore was not checked against the expected schema, so it is
            // rejected as detached from it.
            xmlDocument = null;
			String message = LocaleUtils.encodeMessage("csWebsiteObjectDetachedFromSchema", null, websiteObjectType);
            throwable = new ServiceException(message);
        }

        // perform schema specific finish handling
        //
        try
        {
            // finish runs even when the document is null. ProjectLoader ignores a null document,
            // and any exception it throws also discards the document.
            schemaHandler.finish(xmlDocument);
        }
    	catch(Exception e)
    	{
    		throwable   = e; 
            xmlDocument = null; 
    	}

        // cleanup runs before the failure report so the temporary project schema is removed on
        // both the success and failure paths.
        schemaHandler.cleanup();

        // if the parser fails to resolve the schema, the document will be null
        if(xmlDocument == null)
        {
            // A null document with no recorded throwable still gets reported, using the generic
            // load error message.
            reportXmlLoadFailure(xmlName, websiteObjectType, throwable);
        }

		return (xmlDocument);
	}

    static void reportXmlLoadFailure(String xmlName, String websiteObjectType, Throwable throwable) throws ServiceException
    {
        String message = null;

        if(throwable != null)
        {
            // If this exception was SAX parser throwing back the exception, then we'll do
            // a more robust error message.
            message = throwable.getMessage();
            // For a SAX parse error, the plain message is replaced by one that carries the object
            // type, line and column.
            if (throwable instanceof SAXParseException)
            {
                SAXParseException e = (SAXParseException)throwable;
                message = LocaleUtils.encodeMessage("csWebsiteObjectSaxParseException", null, new Object[]{
                    "" + websiteObjectType, "" + e.getLineNumber(),"" + e.getColumnNumber(), e.getMessage()});
            }
            throwable.printStackTrace();
        }

        if((xmlName == null) || (xmlName.length() == 0))
        {
            message = LocaleUtils.encodeMessage("csWebsiteObjectLoadError2", message, websiteObjectType);
        }
        else
        {
            message = LocaleUtils.encodeMessage("csWebsiteObjectLoadError", message, websiteObjectType, xmlName);
        }

        if ((throwable == null) || (throwable instanceof Exception))
        {
            // A null throwable takes this branch as well. A Throwable that is not an Exception
            // skips logging here but is still wrapped below.
            SystemUtils.error((Exception)throwable, message);
        }
            
        // This method never returns normally; every path ends in this ServiceException.
        throw new ServiceException(message, throwable);
    }

    public static boolean getValidateOption(String websiteObjectType)
    {
        boolean bValidateOption = false;

        if(websiteObjectType != null)
        {
            for(int i=0; i<SS_SCHEMA_RESOLVER.length; i++)
            {
                String objectType = SS_SCHEMA_RESOLVER[i][2];
                if(websiteObjectType.equalsIgnoreCase(objectType))
                {
                    // The env name comes from the table's type name. For example, "Data File"
                    // gives "JalviVexValidateData Files", which becomes
                    // "JalviVexValidateDataFiles" once whitespace is removed. It defaults to
                    // true, and a type not in the table is never validated.
                    String validateItem = "JalviVexValidate" + objectType + "s";
                    validateItem = StringUtils.removeWhitespace(validateItem);
                    bValidateOption = SharedObjects.getEnvValueAsBoolean(validateItem, true);
                    break;
                }
            }
        }

        return(bValidateOption);
    }

    public static String getSchemaFromObjectType(String websiteObjectType)
    {
        String schemaString = null;

        for(int i=0; i<SS_SCHEMA_RESOLVER.length; i++)
        {
            String schemaPath = SS_SCHEMA_RESOLVER[i][0];
            String objectType = SS_SCHEMA_RESOLVER[i][2];

            // websiteObjectType must not be null here, since equalsIgnoreCase is called on it.
            // Matching ignores case, and the first row wins, so "Element Definition" and "Region
            // Definition" share one schema.
            if(websiteObjectType.equalsIgnoreCase(objectType))
            {
                schemaString = schemaPath;
                break;
            }            
        }

        return(schemaString);
    }

    static class ProjectLoader extends SchemaLoader
    {
        /**
         * This is read once per ProjectLoader. Turning it off keeps the xsd:key constraints in the
         * schema and skips the manual check.
         */
        public boolean m_bManuallyValidateNodeIdUniqueness = SharedObjects.getEnvValueAsBoolean("SSManuallyValidateNodeIdUniqueness", true);
        protected String              m_alternateSchemaPath = null;

        ProjectLoader(String xmlDocName)
        {
            super(xmlDocName, SS_PROJECT_FILE_URL, "Project");
        }

        public void finish(Document xmlDocument) throws Exception
        {
            if(xmlDocument != null)
            {
                if(m_bManuallyValidateNodeIdUniqueness)
                {
                    validateNodeIdUniqueness(xmlDocument);
                }

                ProjectLoader.removeDomWhitespace(xmlDocument);
            }
        }

        public void cleanup()
        {
            super.cleanup();

            // delete file if one was created - we do this here so that the content of the file is
            // available during the parse of the document.
            if((m_alternateSchemaPath != null) && (m_alternateSchemaPath.length() != 0))
            {
                // The copy must outlive the parse, because the parser reads it during parse.
                // loadDom calls cleanup after finish, whether or not the parse succeeded.
                FileUtils.deleteFile(m_alternateSchemaPath);
            }
        }

        /**
         * Uses input URL to decide which local schema file to return.
         * If one is to be provided, it first parses it and creates another
         * file minus the key statements that might prevent the 
         * project file from being parsed.
         */
        public String getMappedSchemaFilePath(String schemaUrl)
        {
            String mappedSchemaFilePath = super.getMappedSchemaFilePath(schemaUrl);

            if(m_bManuallyValidateNodeIdUniqueness)
            {
                if((m_alternateSchemaPath == null) || (m_alternateSchemaPath.length() == 0))
                {
                    // Only one stripped copy is made per loader, and later resolutions reuse it.
                    // If the copy could not be written, the path stays null and another attempt is
                    // made on the next call.
                    m_alternateSchemaPath = getAlternateProjectSchema(mappedSchemaFilePath);
                }
            }

            if((m_alternateSchemaPath != null) && (m_alternateSchemaPath.length() != 0))
            {
                // When manual nodeId checking is on, the parser reads the copy without xsd:key
                // constraints. Uniqueness is then enforced by validateNodeIdUniqueness instead of
                // by the schema.
                mappedSchemaFilePath = m_alternateSchemaPath;
            }

            return(mappedSchemaFilePath);
        }

        /**
         * @see getMappedSchemaFilePath.
         */
        public String getAlternateProjectSchema(String realSchemaFilePath)
        {
            String alternateSchemaPath = null;

            // construct path to optional alternate schema file
            String path = DataBinder.getTemporaryDirectory();
            String name = DataBinder.getNextFileCounter() + ".xsd";
            String alternateFilePath = FileUtils.directorySlashes(path) + name;

            // read the input schema and strip out its key sections
            boolean bSuccess = false;

            InputStream is = null;
            OutputStream os = null;

            try
            {
                File file = new File(realSchemaFilePath);
                if (file.exists())
                {
                    int length = (int) (new File(realSchemaFilePath)).length();
                    byte bytes[] = new byte[length];

                    is = new FileInputStream(file);
                    is.read(bytes);

                    // removeElement returns null when no xsd:key was found. No file is written in
                    // that case, and the real schema is used.
                    byte[] outBytes = removeElement(bytes, "xsd:key");
                    if(outBytes != null)
                    {
                        os = new FileOutputStream(alternateFilePath);
                        os.write(outBytes);
                        bSuccess = true;
                    }
                }
            }
            catch(Exception e)
            {
                SystemUtils.dumpException(null, e);
            }
            finally
            {
                if(is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch(Exception e)
                    {
                        SystemUtils.dumpException(null, e);
                    }
                }
            
                if(os != null)
                {
                    try
                    {
                        os.close();

                        if(bSuccess)
                        {
                            // The path is returned only if the write finished and the stream
                            // closed without error. Otherwise the partial temp file is deleted
                            // below.
                            alternateSchemaPath = alternateFilePath;
                        }
                    }
                    catch(Exception e)
                    {
                        SystemUtils.dumpException(null, e);
                    }
                }
            }

            if(alternateSchemaPath == null)
            {
                FileUtils.deleteFile(alternateFilePath);
            }

            return(alternateSchemaPath);
        }

        protected byte[] removeElement(byte[] schemaBytes, String elementToRemove)
        {
            byte[] newBytes = null;

            try
            {
                String schemaBuffer  = new String(schemaBytes, "UTF8");
                String startElement  = "<" + elementToRemove;
                String endElement    = "</" + elementToRemove + ">";
                int startKeyOffset   = schemaBuffer.indexOf(startElement);
                int endKeyOffset     = schemaBuffer.indexOf(endElement);
                // Each pass cuts from the first start tag through the first end tag. The loop
                // stops when either tag is gone or the next end tag comes before the next start
                // tag.
                while((-1 != startKeyOffset) && (-1 != endKeyOffset) && (endKeyOffset > startKeyOffset))
                {
                    String cutBuffer      = schemaBuffer.substring(endKeyOffset + endElement.length());
                    String preBuffer      = schemaBuffer.substring(0, startKeyOffset);

                    schemaBuffer    = preBuffer + cutBuffer;
                    // newBytes is set only once at least one element has been cut, so a schema
                    // without the element yields null. For example, "a<xsd:key n='k'>x</xsd:key>b"
                    // becomes "ab".
                    newBytes        = schemaBuffer.getBytes("UTF8");

                    startKeyOffset  = schemaBuffer.indexOf(startElement);
                    endKeyOffset    = schemaBuffer.indexOf(endElement);
                }
            }
            catch(Exception e)
            {
                SystemUtils.dumpException(null, e);
            }

            return(newBytes);
        }

        public void validateNodeIdUniqueness(Document doc) throws ServiceException
        {
            // find name of node elements to be processed
            NodeList nlNode = doc.getElementsByTagName("section");

            // check if somehow we have no section nodes
            if ((nlNode == null) || (nlNode.getLength() == 0))
            {
                // A project with no section elements is rejected outright, not treated as having
                // nothing to check.
                String message = LocaleUtils.encodeMessage("csProjectHasNoSections", null);
                throw new ServiceException(message);
            }

            // size the table to the number of nodes
            int nNodeCount = nlNode.getLength();

            // init hash table for nodeId uniqueness testing
            Hashtable nodeIdKeyedTable = new Hashtable(nNodeCount);

            // process all the nodes; the table returns any node previously stored under the same key
            Node node = null;
            for (int i =0 ; i < nNodeCount; i++)
            {
                // obtain needed child node
                node = (Node)nlNode.item(i);

                // process the node only if it is valid
                if(node != null)
                {
                    // get the node's nodeId
                    String nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(node, "nodeId");
        
                    // the schema should assure its presence, but check here as well
                    if(nodeId == null)
                    {
                        // This check also keeps a null key out of Hashtable.put, which does not
                        // accept null keys.
                        String message = LocaleUtils.encodeMessage("csRequiredPropertyMissing", null, "nodeId");
                        throw new ServiceException(message);
                    }

                    // put node in table with nodeId as key
                    Object existingNode = nodeIdKeyedTable.put(nodeId, node);

                    // an existing value with the same key means a duplicate nodeId
                    if(existingNode != null)
                    {
                        String message = LocaleUtils.encodeMessage("csDuplicateNodeIds", null, nodeId);
                        throw new ServiceException(message);
                    }
                }
            }

            // destroy the temporary keyed lookup table
            nodeIdKeyedTable.clear(); 
            nodeIdKeyedTable = null;
        }

        /**
         * Removes all text nodes from input DOM tree (toparse).
         * @param toparse Top of the dom tree to recursively process.
         */
        public static void removeDomWhitespace(Node toparse)
        {
            // This removes every text node, not just whitespace-only ones. The caller passes the
            // Document, which is never a text node, so a parent exists for every removed node.
            if (toparse.getNodeType() == Node.TEXT_NODE)
            {
                Node parent = toparse.getParentNode();
                parent.removeChild(toparse);
            }
            else
            {
                Node n2 = toparse.getFirstChild();
                while (n2 != null)
                {
                    // The next sibling must be read before recursing, because removing the child
                    // detaches it. After that, its getNextSibling would no longer lead to the rest
                    // of the list.
                    Node next = n2.getNextSibling();

                    removeDomWhitespace(n2);

                    n2 = next;
                }
            }
        }
    }


    /**
     * Default Schema Loader
     */
    static class SchemaLoader extends DefaultHandler
    {
        public boolean   m_bResolvedSchemaLocation = false; 

        protected String m_xmlDocName;
        protected String m_requiredSchema;
        protected String m_websiteObjectType;

        SchemaLoader(String xmlDocName, String requiredSchema, String websiteObjectType)
        {
            m_xmlDocName       = xmlDocName;
            m_requiredSchema   = requiredSchema;
            m_websiteObjectType= websiteObjectType;
        }

        /**
         * Perform steps needed after parse is complete.
         */
        public void finish(Document xmlDocument) throws Exception{};

        /**
         * Perform steps needed after methods are complete.
         */
        public void cleanup(){};

        // fatal error handling default is to throw the error to attempt to halt processing
		public void fatalError(SAXParseException e) throws SAXException
        {
            // A fatal error is thrown on unlogged. reportXmlLoadFailure formats and logs it
            // afterward.
            throw e;
		}

        // error handling default is to log the error and throw the error to attempt to halt processing
		public void error(SAXParseException e) throws SAXException
        {
            String message = LocaleUtils.encodeMessage("csWebsiteObjectSaxParseError", null, new Object[]{
                "" + m_websiteObjectType, "" + e.getLineNumber(),"" + e.getColumnNumber(), e.getMessage()});

            SystemUtils.error(e, message);
            // A validation error is logged with its position and then rethrown, which stops the
            // parse. A schema violation therefore fails the load instead of being skipped.
            throw e;
		}

        // warning handling default is to log the warning but continue processing
		public void warning(SAXParseException e) throws SAXException
        {
            String message = LocaleUtils.encodeMessage("csWebsiteObjectSaxParseWarning", null, new Object[]{
                "" + m_websiteObjectType, "" + e.getLineNumber(),"" + e.getColumnNumber(), e.getMessage()});

            // A warning is logged without being thrown, so parsing continues.
            SystemUtils.warning(e, message);
		}

        
        /**
         * Uses input URL to decide which local schema file to return
         */
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException
        {
            InputSource  inputSource = null;

            // See if the systemId is for the schema we are trying to load, if so return
            // a new input source tied to the schema found in the resolver table
            if((systemId != null) && (m_requiredSchema != null) && systemId.equals(m_requiredSchema))
            {
                // This flag is set only on an exact, case-sensitive match of the systemId, before
                // any path mapping. loadDom uses it afterward to reject documents that never asked
                // for this schema.
                m_bResolvedSchemaLocation = true;

                // map URL to file path
                String realSchemaFilePath = getMappedSchemaFilePath(m_requiredSchema);
                
                if(realSchemaFilePath != null)
                {
                    // convert path to URL for proper handling by parser
                    String realSchemaFileUrl = SSCommon.pathToUrl(realSchemaFilePath);

                    // create InputSource with schema's URL - the parser will interpret 
                    // this to get the actual schema if it needs the schema
                    inputSource = new InputSource(realSchemaFileUrl);
                }
            }

            // A null return lets the parser resolve any other entity in its default way. The same
            // happens when the required schema has no entry in SS_SCHEMA_RESOLVER.
            return(inputSource);
        }

        /**
         * Convert the input URL (schemaUrl) into the associated file path
         * on the local file system and return it.
         */
        public String getMappedSchemaFilePath(String schemaUrl)
        {
            String schemaFileName = null;

            for(int i=0; i<SS_SCHEMA_RESOLVER.length; i++)
            {
                String schemaPath = SS_SCHEMA_RESOLVER[i][0];
                String schemaFile = SS_SCHEMA_RESOLVER[i][1];

                if(schemaPath.equalsIgnoreCase(schemaUrl))
                {
                    schemaFileName = schemaFile;
                    break;
                }
            }

            String realSchemaFilePath = null;

            if(schemaFileName != null)
            {
                // getComponentSchemaDir is expected to end with a separator, since the file name
                // is appended directly. An unknown URL maps to null.
                realSchemaFilePath = SSCommon.getComponentSchemaDir() + schemaFileName;
            }

            return(realSchemaFilePath);
        }
    }
}
