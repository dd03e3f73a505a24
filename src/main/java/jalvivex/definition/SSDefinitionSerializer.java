/*
 * Builds element and region definition objects from definition XML. It first walks the DOM with
 * one of two walker callbacks, which turn the XML into a JSON tree, and then copies that tree into
 * SSElementDefinition or SSRegionDefinition instances. Current-format documents are loaded by doc
 * name through SSWebsiteObjectCache, using a converter that runs DefinitionDomToJsonCallback.
 * Legacy region XML is parsed straight from a string with LegacyRegionCallback. External element
 * references call loadDefinition again for the referenced doc name. m_definitionLoadStack is
 * instance state shared across that recursion to detect cycles, and both public entry points
 * replace it before a load starts.
 */
package jalvivex.definition;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.server.Service;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import jalvivex.SSCommon;
import jalvivex.SSDOMHierarchyWalker;
import jalvivex.SSDomLoader;
import jalvivex.SSHierarchyServiceHandler;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

public class SSDefinitionSerializer
{
    /**
     * Trace section checked before dumping each parsed JSON definition, indented two spaces, to
     * the system trace.
     */
    public static final String SS_DEFINITION_SERIALIZER_TRACE_SECTION = "jalvivex-definition";
    public boolean m_bResolveExternalElements = true;
    public boolean m_bEvaluateDefinition = false;
    protected Service m_service = null;

    /**
     * Lowercased doc names of the definitions whose load is still in progress, with the innermost
     * on top. A name found here again means a definition refers back to itself.
     */
    protected Stack m_definitionLoadStack = new Stack();

    public SSDefinitionSerializer(Service service)
    {
        m_service = service;
    }

    /**
     * Passes bRegionDefinition true, so the cache converter builds an SSRegionDefinition; that is
     * what makes the cast safe to perform. Nested external elements are loaded with false and
     * become plain SSElementDefinition objects.
     */
    public SSRegionDefinition loadRegionDefinition(String dDocName, boolean bLoadLatestDocRevision) throws ServiceException
    {
        // ensure load stack is clean
        m_definitionLoadStack = new Stack();

        return (SSRegionDefinition) loadDefinition(dDocName, bLoadLatestDocRevision, true);
    }

    /**
     * Parses the given XML text directly through the legacy callback, without a doc name and
     * without the website object cache.
     */
    public SSRegionDefinition loadLegacyRegionDefinition(String strDefinitionXml) throws ServiceException
    {
        // ensure load stack is clean
        m_definitionLoadStack = new Stack();

        return loadLegacyDefinition(strDefinitionXml);
    }

    /**
     * Rejects an empty name, checks for a cycle, pushes the name, loads it through the cache, and
     * pops it. Sub-element references are resolved inside populateDefinitionFromDom, which runs
     * within the converter, so the current name stays on the stack while its children load. For
     * example, if A references B and B references A, the inner load of A finds "a" already on the
     * stack and throws csCyclicalDefinitionLoad. The label passed to the cache depends on whether
     * a region or an element is being loaded.
     */
    protected Object loadDefinition(final String dDocName, final boolean bLoadLatestDocRevision, final boolean bRegionDefinition) throws ServiceException
    {
        try
        {
            if(dDocName == null || dDocName.length() == 0)
            {
                String strMessage = LocaleUtils.encodeMessage("csElementReferenceEmpty", null);
                throw new ServiceException(strMessage);
            }

            // The check has to come before the push; checking afterwards would always find the
            // name just pushed and report a cycle.
            checkDefinitionLoadStack(dDocName);

            // Lowercased, so "DocA" and "doca" count as the same definition for cycle detection,
            // matching the lowercased search in checkDefinitionLoadStack.
            m_definitionLoadStack.push(dDocName.toLowerCase());

            SSElementDefinition definition = (SSElementDefinition) SSWebsiteObjectCache.loadWebsiteObject(m_service,
                dDocName,
                bLoadLatestDocRevision,
                bRegionDefinition ? "Region Definition" : "Element Definition",
                new SSDomToWebsiteObjectConverter() {

                    public Object convertFromDocument(Document document) throws ServiceException
                    {
                        // The converter's result type follows the flag captured from the enclosing
                        // call.
                        SSElementDefinition definition = bRegionDefinition ? new SSRegionDefinition() : new SSElementDefinition(); 
                        populateDefinitionFromDom(dDocName, bLoadLatestDocRevision, definition, document);
                        
                        return definition;
                    }
                });

            m_definitionLoadStack.pop();

            return definition;
        }
        catch(ServiceException e)
        {
            // Dumps the exception and rethrows it unchanged, so callers still get the original
            // ServiceException.
            SystemUtils.dumpException(null, e);
            throw e;
        }
    }

    /**
     * Stack.search returns a 1-based distance from the top, or -1 when the value is absent, so any
     * non-negative result means the name is already being loaded.
     */
    protected void checkDefinitionLoadStack(String dDocName) throws ServiceException
    {
        int stackIndex = m_definitionLoadStack.search(dDocName.toLowerCase());

        if(stackIndex >= 0)
        {
            String sMessage = LocaleUtils.encodeMessage("csCyclicalDefinitionLoad", null, dDocName);
            throw new ServiceException(sMessage);
        }
    }

    /**
     * Picks the same "Region Definition" or "Element Definition" label as loadDefinition for the
     * DOM loader.
     */
    protected Document loadDefinitionDomFromString(String strMetadata, String dDocName, boolean bRegion) throws ServiceException
    {
        return SSDomLoader.loadDomFromString(strMetadata, dDocName, bRegion ? "Region Definition" : "Element Definition");
    }

    /**
     * Starts the walk at the document's first child element, i.e. the root element. The callback
     * collects a JSON tree, which is then copied into the definition. Any failure, including a
     * ServiceException thrown by a nested load, is wrapped in a new ServiceException.
     */
    protected void populateDefinitionFromDom(String strDocName,
                                             boolean bLoadLatestDocRevision,
                                             SSElementDefinition definition,
                                             Document elementDocument) throws ServiceException
    {
        try
        {
            DefinitionDomToJsonCallback callback = new DefinitionDomToJsonCallback();
            SSDOMHierarchyWalker walker = new SSDOMHierarchyWalker(callback);

            Node firstChildElement = SSDOMHierarchyWalker.getFirstChildElement(elementDocument);
            walker.walk(firstChildElement);

            JSONObject jsonDefinition = callback.getJsonDefinition();
            if(SystemUtils.isActiveTrace(SS_DEFINITION_SERIALIZER_TRACE_SECTION))
            {
                SystemUtils.trace(SS_DEFINITION_SERIALIZER_TRACE_SECTION, jsonDefinition.toString(2));
            }

            populateDefinitionFromJsonDefinition(strDocName, bLoadLatestDocRevision, definition, jsonDefinition);
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * A null JSON tree leaves the definition untouched. The "elements" array is removed before
     * setJsonProperties, so sub-elements are never stored as raw properties. Instead, each object
     * entry becomes a child definition in array order, and entries that are not objects are
     * skipped. m_isExternal is true only for definitions loaded by doc name; inline
     * sub-definitions receive null and become non-external.
     */
    protected void populateDefinitionFromJsonDefinition(String strDocName,
                                             boolean bLoadLatestDocRevision,
                                             SSElementDefinition definition,
                                             JSONObject jsonDefinition) throws ServiceException
    {
        try
        {
            if(jsonDefinition != null)
            {
                // extract subelements
                JSONArray jsonSubElements = (JSONArray) jsonDefinition.remove("elements");
                if(jsonSubElements != null)
                {
                    for(int i=0; jsonSubElements != null && i < jsonSubElements.length(); i++)
                    {
                        JSONObject elementRef = jsonSubElements.optJSONObject(i);
                        if(elementRef != null)
                        {
                            addElementToParentDefinition(definition, elementRef, bLoadLatestDocRevision);
                        }
                    }
                }

                definition.m_isExternal = (strDocName != null);
                definition.m_strDocName = strDocName;
                definition.setJsonProperties(jsonDefinition);
            }
        }
        catch(ServiceException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * An external reference is loaded as a separate element definition, with its "location" used
     * as the doc name. An inline one is built recursively from its "elementDefinition" object.
     * After that, every string-valued key of the reference is copied onto the sub-definition. For
     * example, {isExternal:true, name:"hdr", location:"DOC1"} gives m_strName "hdr" and the
     * properties name="hdr" and location="DOC1". isExternal is a Boolean and elementDefinition is
     * an object, so neither is copied.
     */
    protected void addElementToParentDefinition(SSElementDefinition parentDefinition, JSONObject elementRef, boolean bLoadLatestDocRevision) throws ServiceException, JSONException
    {
        SSElementDefinition subDefinition = null;
        if(elementRef.optBoolean("isExternal"))
        {
            String strLocation = elementRef.getString("location");
            subDefinition = (SSElementDefinition) loadDefinition(strLocation, bLoadLatestDocRevision, false);
        }
        else
        {
            JSONObject jsonElementDef = elementRef.getJSONObject("elementDefinition");

            // create new definition and add to parent
            subDefinition = new SSElementDefinition();

            populateDefinitionFromJsonDefinition(null, bLoadLatestDocRevision, subDefinition, jsonElementDef);
        }

        // set element name
        if(subDefinition != null && elementRef.has("name"))
        {
            subDefinition.m_strName = elementRef.getString("name");
        }

        // copy the string properties of the element reference onto the definition
        Iterator keys = elementRef.keys();
        while(keys != null && keys.hasNext())
        {
            String key = (String) keys.next();
            Object oExistingProperty = elementRef.opt(key);
            if((oExistingProperty != null) && (oExistingProperty instanceof String))
            {
                subDefinition.setPropertyValue(key, (String) oExistingProperty);
            }
        }

        parentDefinition.addSubElement(subDefinition);
    }

    /**
     * The legacy callback produces the same JSON shape as the current format: an "elements" array
     * of wrappers, each holding an "elementDefinition". That lets the shared populate path handle
     * both formats. A null doc name and false for the revision flag are passed, because legacy XML
     * is not loaded from a document.
     */
    protected SSRegionDefinition loadLegacyDefinition(String strDefinitionXml) throws ServiceException
    {
        Document elementDocument = null;

        try
        {
            elementDocument = SSCommon.loadXmlFromString(strDefinitionXml);

            LegacyRegionCallback callback = new LegacyRegionCallback();
            SSDOMHierarchyWalker walker = new SSDOMHierarchyWalker(callback);

            Node firstChildElement = SSDOMHierarchyWalker.getFirstChildElement(elementDocument);
            walker.walk(firstChildElement);

            JSONObject jsonDefinitionObject = callback.getRegionJsonObject();

            SSRegionDefinition resultDefinition = new SSRegionDefinition();
            populateDefinitionFromJsonDefinition(null, false, resultDefinition, jsonDefinitionObject);

            return resultDefinition;
        }
        catch(ServiceException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Converts legacy region XML into JSON using two parallel stacks. The DOM stack receives every
     * visited element, so finishLevel knows which element just closed. The JSON stack holds the
     * object that values should be written into: the region at the bottom, then element wrappers
     * and definitions and nested nodes above it. Only those pushes are popped, so the region
     * object stays at the bottom after the walk.
     */
    public class LegacyRegionCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
    {
        Stack m_vJsonObjectStack = new Stack();
        Stack m_vDomElementStack = new Stack();
        /**
         * Both maps are used by addFlags, which looks up a flag name by Integer bit position.
         */
        Map m_htRegionFlagsMap = SSDefinitionFlags.getRegionFlagsMap();
        Map m_htElementFlagsMap = SSDefinitionFlags.getElementFlagsMap();

        /**
         * Name of the wrapper root used to parse element markup held in CDATA. callback ignores it
         * and finishLevel pops nothing for it, so it leaves no trace in the JSON.
         */
        final static String m_strTempElementName = "SSTEMP";
        /**
         * Set by the most recent "classes" element and still in effect for every later "class"
         * item, including those in other elements, until another "classes" element changes it.
         */
        boolean m_bFullCSSSelectors = false;

        /**
         * Dispatches on the tag name. A JSONException is dumped and swallowed, so one bad node
         * does not stop the walk. Every call pushes the node onto the DOM stack, and the pop in
         * finishLevel relies on exactly one finishLevel call for each callback.
         */
        public int callback(Node node, String strPath, int nLevel, int nDepth) throws ServiceException
        {
            Element currentElement = (Element) node;
            m_vDomElementStack.push(node);

            String elementName = currentElement.getNodeName();

            try
            {
                if(elementName.equals("region"))
                {
                    addRegion(currentElement);
                }
                else if(elementName.equals("element"))
                {
                    addElement(currentElement);
                }
                else if(elementName.equals("linktoregioncontent") ||
                          elementName.equals("validate") ||
                          elementName.equals("switchregioncontent") ||
                          elementName.equals("customconfiguration") ||
                          elementName.equals("dynlistaddregioncontent") ||
                          elementName.equals("editorcss"))
                {
                    addNestedNode(currentElement);
                }
                else if(elementName.equals("createnewnativedoctypes"))
                {
                    addCreateNewNativeDocTypes(currentElement);
                }
                else if(elementName.equals("choosemanagedquerytext") ||
                         elementName.equals("insertflashquerytext") ||
                         elementName.equals("insertimagequerytext"))
                {
                    addQueryTextNode(currentElement);
                }
                else if(elementName.equals("parameters") ||
                        elementName.equals("tags") ||
                        elementName.equals("flags") ||
                        elementName.equals(m_strTempElementName))
                {
                    // skip the array element
                }
                else if(elementName.equals("parameter"))
                {
                    // Each "parameter" is collected under "parameters", not under its own tag
                    // name.
                    addItemToArray(currentElement, "parameters", false);
                }
                else if(elementName.equals("configurationurl"))
                {
                    addItemToArray(currentElement, "configurationurls", false);
                }
                else if(elementName.equals("classes"))
                {
                    addClasses(currentElement);
                }
                else if(elementName.equals("class"))
                {
                    addItemToArray(currentElement, "classes", true);
                }
                else if(elementName.equals("tag"))
                {
                    addItemToArray(currentElement, "tags", false);
                }
                else if(elementName.equals("flag"))
                {
                    addFlagViaTag(currentElement);
                }
                else if(elementName.equals("url"))
                {
                    addUrlNode(currentElement);
                }
                else
                {
                    addValue(currentElement);
                }
            }
            catch(JSONException e)
            {
                SystemUtils.dumpException(null, e);
            }

            return 0;
        }

        /**
         * Pops JSON only for tags whose handlers pushed something. Nested nodes pushed one object
         * and "element" pushed two. "region" is deliberately not popped, so its object remains for
         * getRegionJsonObject.
         */
        public int finishLevel(int nLevel) throws ServiceException
        {
            Element currentElement = (Element) m_vDomElementStack.pop();
            String elementName = currentElement.getNodeName();

            if(elementName.equals("validate") ||
               elementName.equals("linktoregioncontent") ||
               elementName.equals("dynlistaddregioncontent") ||
               elementName.equals("customconfiguration") ||
               elementName.equals("switchregioncontent") ||
               elementName.equals("editorcss"))
            {
                // top of stack should be the JSONobject for this node, so pop it; discard
                m_vJsonObjectStack.pop();
            }
            else if(elementName.equals("element"))
            {
                // need to pop two - the element definition and the wrapper
                m_vJsonObjectStack.pop();
                // The second pop removes the wrapper, so the next sibling element is appended to
                // the same parent "elements" array.
                m_vJsonObjectStack.pop();
            }

            return 0;
        }

        public void finish() {}

        /**
         * Valid only after the walk, when the region object should be the only entry left on the
         * stack.
         */
        public JSONObject getRegionJsonObject() throws JSONException
        {
            return (JSONObject) m_vJsonObjectStack.peek();
        }

        /**
         * The region object is pushed first and forms the bottom of the JSON stack. Its "flags"
         * attribute is decoded with the region flag map.
         */
        public void addRegion(Element element) throws ServiceException, JSONException
        {
            JSONObject jsonRegion = new JSONObject();

            m_vJsonObjectStack.push(jsonRegion);

            addAttributes(jsonRegion, element, m_htRegionFlagsMap);

            checkForChildElementsInCDATA(element);
        }

        /**
         * The parent is whatever is on top of the stack, which is the region object or, for
         * CDATA-nested markup, the enclosing element definition. A wrapper holding a fresh
         * "elementDefinition" is appended to the parent's "elements" array, which is created on
         * first use. The wrapper is pushed and then the definition, so attributes and child values
         * land in the definition.
         */
        public void addElement(Element element) throws ServiceException, JSONException
        {
            JSONObject jsonElementWrapper = new JSONObject();
            JSONObject jsonElementDefinition = new JSONObject();
            jsonElementWrapper.put("elementDefinition", jsonElementDefinition);

            JSONObject jsonParentObject = (JSONObject) m_vJsonObjectStack.peek();
            // append to elements subarray
            JSONArray elementsArray = null;
            if(jsonParentObject.has("elements"))
            {
                elementsArray = jsonParentObject.getJSONArray("elements");
            }
            else
            {
                elementsArray = new JSONArray();
                jsonParentObject.putOpt("elements", elementsArray);
            }
            elementsArray.put(jsonElementWrapper);

            // push wrapper onto stack
            m_vJsonObjectStack.push(jsonElementWrapper);
            // push element definition onto stack
            m_vJsonObjectStack.push(jsonElementDefinition);

            addAttributes(jsonElementDefinition, element, m_htElementFlagsMap);

            checkForChildElementsInCDATA(element);
        }

        /**
         * Only direct CDATA children whose trimmed text contains "<element" are parsed. The text
         * is wrapped in a temporary root and walked with this same callback. Its elements
         * therefore attach to the object on top of the JSON stack, which is the element or region
         * just pushed. For example, <element><![CDATA[<element name="a"/>]]></element> makes "a" a
         * sub-element of the outer definition.
         */
        public void checkForChildElementsInCDATA(Element element) throws ServiceException
        {
            // look for element definitions within CDATA section
            Node cdataNode = element.getFirstChild();
            while(cdataNode != null)
            {
                if(cdataNode.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    String cdata = SSCommon.getTextContentFromNode(cdataNode);
                    if(cdata != null)
                    {
                        cdata = cdata.trim();
                        if(cdata.indexOf("<element") >= 0)
                        {
                            // wrap the CDATA text in a temporary root element so it can be parsed and walked
                            String tempOpen = "<"+m_strTempElementName+">";
                            String tempClose = "</"+m_strTempElementName+">";

                            String strCDATADoc =  tempOpen + cdata + tempClose; 
                            Document cdataDocument = SSCommon.loadXmlFromString(strCDATADoc);
                            if(cdataDocument != null)
                            {
                                SSDOMHierarchyWalker walker = new SSDOMHierarchyWalker(this);
                                walker.walk(SSDOMHierarchyWalker.getFirstChildElement(cdataDocument));
                            }
                        }
                    }
                }

                cdataNode = cdataNode.getNextSibling();
            }          
        }

        /**
         * The tag becomes a child object keyed by its name and is pushed, so its children and
         * attributes are written inside it. No flag map is passed, so a "flags" attribute here
         * stays a plain value.
         */
        public void addNestedNode(Element element) throws JSONException
        {
            String elementName = element.getNodeName();

            // create a json object for this element
            JSONObject jsonNested = new JSONObject();
            JSONObject jsonParentObject = (JSONObject) m_vJsonObjectStack.peek();
            jsonParentObject.putOpt(elementName, jsonNested);

            m_vJsonObjectStack.push(jsonNested);

            addAttributes(jsonNested, element, null);
        }

        /**
         * Appends the element's text to an array on the current object, creating the array on
         * first use. For CSS classes a leading dot is added unless full selectors are enabled, so
         * "title" becomes ".title".
         */
        public void addItemToArray(Element element, String arrayId, boolean bCSS) throws JSONException
        {
            JSONObject jsonParentObject = (JSONObject) m_vJsonObjectStack.peek();

            // append to arrayId subarray
            JSONArray jsonArray = null;
            if(jsonParentObject.has(arrayId))
            {
                jsonArray = jsonParentObject.getJSONArray(arrayId);
            }
            else
            {
                jsonArray = new JSONArray();
                jsonParentObject.putOpt(arrayId, jsonArray);
            }

            String paramText = SSCommon.getTextContent(element);

            if(bCSS && !m_bFullCSSSelectors)
            {
                paramText = "." + paramText;
            }

            jsonArray.put(paramText);
        }

        /**
         * Stores an object under the tag name that holds the trimmed text as "querytext", together
         * with the element's attributes. Nothing is pushed, so this object never becomes the
         * target for later values.
         */
        public void addQueryTextNode(Element element) throws JSONException
        {
            String elementName = element.getNodeName();

            JSONObject jsonParent = (JSONObject) m_vJsonObjectStack.peek();
            JSONObject jsonNew = new JSONObject();

            jsonParent.putOpt(elementName, jsonNew);

            // get query text
            String text = SSCommon.getTextContent(element);
            if(text != null)
            {
                jsonNew.putOpt("querytext", text.trim());
            }

            // save attributes, if any
            addAttributes(jsonNew, element, null);
        }


        /**
         * Splits the text on commas, with backslash as the escape character, into a JSON array
         * keyed by the tag name. For example, "a,b" gives ["a","b"].
         */
        public void addCreateNewNativeDocTypes(Element element) throws JSONException
        {
            // get doctype string
            String docTypes = SSCommon.getTextContent(element);
            String elementName = element.getNodeName();

            // set the array on the parent object
            JSONObject jsonParent = (JSONObject) m_vJsonObjectStack.peek();
            
            // create doctypes array
            Vector doctypesVector = StringUtils.parseArray(docTypes, ',', '\\');
            JSONArray docTypesArray = new JSONArray();
            for(int i=0; i < doctypesVector.size(); i++)
            {
                String type = (String) doctypesVector.elementAt(i);
                docTypesArray.put(type);
            }
            
            jsonParent.putOpt(elementName, docTypesArray);
        }

        /**
         * optString returns "" when "type" is absent. Only a "type" of exactly the string "4",
         * already set on the parent from an earlier attribute or value, renames the key to
         * "customformurl"; any other url is stored as "url".
         */
        public void addUrlNode(Element element) throws JSONException
        {
            String elementName = element.getNodeName();

            // get text content
            String urlText = SSCommon.getTextContent(element);

            // get parent json object
            JSONObject jsonParent = (JSONObject) m_vJsonObjectStack.peek();

            // determine if we are a form.
            String type = jsonParent.optString("type");
            if(elementName.equalsIgnoreCase("url") && type.equals("4"))
            {
                elementName = "customformurl";
            }

            jsonParent.putOpt(elementName, urlText);
        }

        /**
         * Only records the selector mode; classes adds no JSON, and its "class" children do the
         * appending.
         */
        public void addClasses(Element element)
        {
            m_bFullCSSSelectors = StringUtils.convertToBool(element.getAttribute("fullselectors"), false);
        }

        /**
         * Text goes under the tag name on the current object. This element's attributes are also
         * merged flat into that same object, so they can overwrite existing keys there.
         */
        public void addValue(Element element) throws JSONException
        {
            String elementName = element.getNodeName();
            // get text content
            String nodeValue = SSCommon.getTextContent(element);

            JSONObject jsonParent = (JSONObject) m_vJsonObjectStack.peek();

            jsonParent.putOpt(elementName, nodeValue);

            addAttributes(jsonParent, element, null);
        }

        /**
         * Does nothing for a null target or an element without attributes. A "flags" attribute is
         * decoded only when a flag map is given. Otherwise each attribute whose value is "true" or
         * "false", in any case, becomes a Boolean, and every other value is stored as a string.
         * For example, visible="TRUE" becomes true, while width="10" stays "10".
         */
        public void addAttributes(JSONObject jsonElement, Element currentElement, Map flagsMap) throws JSONException
        {
            if(jsonElement == null ||
               currentElement == null ||
               !currentElement.hasAttributes())
            {
                // nothing to do
                return;
            }

            String strElementName = currentElement.getNodeName();

            // get node attributes
            NamedNodeMap nodeAttributes = currentElement.getAttributes();
            if(nodeAttributes != null)
            {
                int nAttributes = nodeAttributes.getLength();
                for(int nAttr=0; nAttr<nAttributes; nAttr++)
                {
                    Node attribute = (Node) nodeAttributes.item(nAttr);

                    // name
                    String strAttributeName = attribute.getNodeName();

                    // value
                    String strAttributeValue = SSCommon.getTextContent(attribute);

                    boolean bProcessed = false;

                    // if this is a flags attribute, add boolean object
                    if(strAttributeName.equals("flags"))
                    {
                        bProcessed = addFlags(jsonElement, strAttributeValue, flagsMap);
                    }

                    if(!bProcessed)
                    {
                        // add remaining attributes to json
                        if(strAttributeValue.equalsIgnoreCase("true") ||
                           strAttributeValue.equalsIgnoreCase("false"))
                        {
                            boolean bConvertedToBool = StringUtils.convertToBool(strAttributeValue, false);
                            jsonElement.putOpt(strAttributeName, new Boolean(bConvertedToBool));
                        }
                        else
                        {
                            jsonElement.putOpt(strAttributeName, strAttributeValue);
                        }
                    }
                }
            }
        }

        /**
         * Returns false for a null map, so the caller stores the raw flags string instead.
         * Otherwise any existing "flags" value is replaced. Each character position i is looked up
         * as Integer i in the map and converted with convertToBool, defaulting to false. Positions
         * with no name in the map are skipped, so a string longer than the map simply ignores the
         * extra characters.
         */
        public boolean addFlags(JSONObject jsonElement, String strFlags, Map definitionMap) throws JSONException
        {
            boolean bProcessed = false;

            if(definitionMap != null)
            {
                JSONObject flagObject = new JSONObject();
                jsonElement.put("flags", flagObject);
                bProcessed = true;

                // flags will be represented by a string of bits
                // follow the binary digit to find each flag's name, which is stored in a map, keyed by index
                for(int i=0; i<strFlags.length(); i++)
                {
                    String flagValue = strFlags.substring(i, i+1);
                    boolean bFlagIsSet = StringUtils.convertToBool(flagValue, false);
                    String flagName = (String) definitionMap.get(new Integer(i));
                    if(flagName != null)
                    {
                        flagObject.put(flagName, bFlagIsSet);
                    }
                }
            }

            return bProcessed;
        }

        /**
         * Adds one named flag to the current object's "flags" object, creating it when absent.
         * getAttribute returns "" for a missing attribute, so a flag tag lacking either name or
         * value is ignored.
         */
        public void addFlagViaTag(Element element) throws JSONException
        {
            JSONObject jsonParent = (JSONObject) m_vJsonObjectStack.peek();

            // add to flags object
            JSONObject jsonFlagObject = null;
            if(jsonParent.has("flags"))
            {
                jsonFlagObject = jsonParent.getJSONObject("flags");
            }
            else
            {
                jsonFlagObject = new JSONObject();
                jsonParent.putOpt("flags", jsonFlagObject);
            }

            String flagName = element.getAttribute("name");
            String flagValue = element.getAttribute("value");

            if(flagName != null && flagName.length() != 0 &&
                flagValue != null && flagValue.length() != 0)
            {
                boolean bConvertedFlag = StringUtils.convertToBool(flagValue, false);
                jsonFlagObject.put(flagName, bConvertedFlag);
            }
        }
    }

    /**
     * Converts current-format definition XML into JSON. Every callback pushes exactly one JSON
     * stack entry: a real container, or m_emptyObject for leaf nodes. That is why finishLevel can
     * pop once unconditionally. The root must be regionDefinition or elementDefinition, and any
     * tag not handled in callback aborts the walk with csUnknownDefinitionElementType.
     */
    public class DefinitionDomToJsonCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
    {
        Stack m_jsonStack = new Stack();
        Stack m_domStack = new Stack();

        JSONObject m_jsonDefinition = null;
        /**
         * Placeholder pushed for leaf nodes; nothing reads it, and it exists only to keep the push
         * and pop counts equal.
         */
        Object m_emptyObject = new Object();

        /**
         * Each handler casts the stack top to the type it expects, an object or an array. A
         * misplaced tag therefore fails with a ClassCastException, which the catch wraps in a
         * ServiceException along with every other failure.
         */
        public int callback(Node node, String strPath, int nLevel, int nDepth) throws ServiceException
        {
            try
            {
                Element element = (Element) node;
                
                // push definition dom node on the stack
                m_domStack.push(node);

                String elementName = element.getNodeName();

                if(elementName.equals("regionDefinition"))
                {
                    addRegionDefinition(element);
                }
                else if(elementName.equals("elementDefinition"))
                {
                    addElementDefinition(element);
                }
                else if(elementName.equals("elements"))
                {
                    addElements(element);
                }
                else if(elementName.equals("element"))
                {
                    addElement(element);
                }
                else if(elementName.equals("elementReference"))
                {
                    addElementReference(element);
                }
                else if(elementName.equals("property"))
                {
                    addProperty(element);
                }
                else if(elementName.equals("complexProperty"))
                {
                    addComplexProperty(element);
                }
                else if(elementName.equals("valueList"))
                {
                    addValueList(element);
                }
                else if(elementName.equals("value"))
                {
                    addValue(element);
                }
                else if(elementName.equals("dataProperty"))
                {
                    addDataProperty(element);
                }
                else
                {
                    String strUnknownDefinitionElementType = LocaleUtils.encodeMessage("csUnknownDefinitionElementType", null);
                    throw new ServiceException(strUnknownDefinitionElementType);       
                }

                return 0;
            }
            catch(Exception e)
            {
                throw new ServiceException(e);
            }
        }

        /**
         * Pops one DOM entry and one JSON entry for every node, relying on the
         * one-push-per-callback rule.
         */
        public int finishLevel(int nLevel) throws ServiceException
        {
            m_domStack.pop();
            m_jsonStack.pop();

            return 0;
        }

        public void finish() {}

        public JSONObject getJsonDefinition()
        {
            return m_jsonDefinition;
        }

        /**
         * Expected only at the root; it replaces any earlier result and becomes the bottom of the
         * stack.
         */
        public void addRegionDefinition(Element element) throws JSONException
        {
            m_jsonDefinition = new JSONObject();
            m_jsonStack.push(m_jsonDefinition);
        }

        /**
         * Nested under an "element" entry, this object is stored as "elementDefinition", the key
         * addElementToParentDefinition reads. When the stack is empty it is the root and becomes
         * the result.
         */
        public void addElementDefinition(Element element) throws JSONException
        {
            // get json stack parent object - JSONObject
            JSONObject jsonParent = null;
            if(!m_jsonStack.empty())
            {
                jsonParent = (JSONObject) m_jsonStack.peek();
            }

            // create elementDefinition object
            JSONObject jsonElementDefinition = new JSONObject();

            // add new object to parent
            if(jsonParent != null)
            {
                jsonParent.put("elementDefinition", jsonElementDefinition);
            }
            else
            {
                // top level element definition
                m_jsonDefinition = jsonElementDefinition;
            }

            // push that new object on the stack
            m_jsonStack.push(jsonElementDefinition);
        }

        /**
         * Element and elementReference children append to this array. A second "elements" tag
         * under the same parent replaces the first array.
         */
        public void addElements(Element element) throws JSONException
        {
            // get json stack parent object - JSONObject
            JSONObject jsonParent = (JSONObject) m_jsonStack.peek();

            // create elements array
            String jsonElementsKey = "elements";
            JSONArray jsonElements = new JSONArray();
            jsonParent.putOpt(jsonElementsKey, jsonElements);

            // push elements array onto json object stack
            m_jsonStack.push(jsonElements);
        }

        /**
         * Appends a {name} entry to the enclosing "elements" array. A later elementDefinition
         * child fills in its "elementDefinition" key. An entry without one makes getJSONObject
         * throw when the parent definition is populated.
         */
        public void addElement(Element element) throws JSONException
        {
            // get json stack parent object - should be JSONArray
            JSONArray jsonParent = null;
            if(!m_jsonStack.empty())
            {
                jsonParent = (JSONArray) m_jsonStack.peek();
            }

            // create new element representation
            JSONObject jsonElement = new JSONObject();
            jsonElement.putOpt("name", element.getAttribute("name"));

            jsonParent.put(jsonElement);

            m_jsonStack.push(jsonElement);
        }

        /**
         * Marks the entry as external so the populate step loads "location" as a doc name. A
         * missing attribute yields "" from getAttribute, and loadDefinition then rejects it with
         * csElementReferenceEmpty.
         */
        public void addElementReference(Element element) throws JSONException
        {
            // get json stack parent object - JSONArray for element reference representation
            JSONArray jsonParent = (JSONArray) m_jsonStack.peek();

            // create node in parent of JSONArray type
            JSONObject jsonElementObject = new JSONObject();
            jsonElementObject.put("isExternal", true);
            // get "name" property
            jsonElementObject.putOpt("name", element.getAttribute("name"));
            // get "location" - this will become docName
            jsonElementObject.putOpt("location", element.getAttribute("location"));
            jsonParent.put(jsonElementObject);

            m_jsonStack.push(jsonElementObject);
        }

        /**
         * The object is keyed by the "name" attribute and pushed, so nested properties become its
         * fields.
         */
        public void addComplexProperty(Element element) throws JSONException
        {
            // get json stack parent - JSONObject
            JSONObject jsonParent = (JSONObject) m_jsonStack.peek();

            String elementName = element.getAttribute("name");

            // add complex attribute JSONObject to this section
            JSONObject jsonChild = new JSONObject();
            jsonParent.putOpt(elementName, jsonChild);

            // push that element onto the stack
            m_jsonStack.push(jsonChild);
        }

        /**
         * A value of "true" or "false", in any case, becomes a Boolean; anything else is stored as
         * a string under the "name" attribute.
         */
        public void addProperty(Element element) throws JSONException
        {
            // get json stack parent - is JSONObject
            JSONObject jsonParent = (JSONObject) m_jsonStack.peek();

            String propertyName = element.getAttribute("name");
            String propertyValue = element.getAttribute("value");

            // add property to parent
            if(propertyValue.equalsIgnoreCase("true"))
            {
                jsonParent.put(propertyName, true);
            }
            else if(propertyValue.equalsIgnoreCase("false"))
            {
                jsonParent.put(propertyName, false);
            }
            else
            {
                jsonParent.putOpt(propertyName, propertyValue);
            }
            
            m_jsonStack.push(m_emptyObject);
        }

        /**
         * The array is keyed by the "name" attribute and pushed, so each child "value" appends to
         * it in document order.
         */
        public void addValueList(Element element) throws JSONException
        {
            // get json stack parent - JSONObject
            JSONObject jsonParent = (JSONObject) m_jsonStack.peek();

            // create new node in parent of JSONArray type
            String propertyName = element.getAttribute("name");
            JSONArray jsonArray = new JSONArray();
            jsonParent.putOpt(propertyName, jsonArray);

            // push array onto the stack
            m_jsonStack.push(jsonArray);
        }

        /**
         * Appends the element's text to the enclosing valueList array, then pushes the placeholder
         * so the next finishLevel pops it.
         */
        public void addValue(Element element) throws JSONException
        {
            // get json stack parent - JSONArray
            JSONArray jsonParent = (JSONArray) m_jsonStack.peek();

            // add new item to parent
            String temp = SSCommon.getTextContent(element);
            jsonParent.put(temp);

            // push empty object on top of the stack
            m_jsonStack.push(m_emptyObject);
        }

        /**
         * Missing text is treated as "", and the text is trimmed, so a dataProperty always stores
         * a string.
         */
        public void addDataProperty(Element element) throws JSONException
        {
            // get json stack parent - JSONObject
            JSONObject jsonParent = (JSONObject) m_jsonStack.peek();

            String elementName = element.getAttribute("name");
            String propertyText = SSCommon.getTextContent(element);
            if(propertyText == null)
            {
                propertyText = "";
            }
            
            jsonParent.putOpt(elementName, propertyText.trim());

            m_jsonStack.push(m_emptyObject);
        }
    }
}
