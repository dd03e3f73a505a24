/*
 * Adds the script function ssCreateLanguageStringsTable, which builds a table of localized strings
 * for one language id and adds it to the request's binder as LocaleStrings. The constructor
 * registers the function's name and definition row. evaluateFunction checks the argument count
 * against that row, reads the inputs from the argument slots and dispatches on the definition id.
 * The strings come from LocaleLoader.createLocaleStringsResultSet when the class helper finds that
 * method, otherwise from a scan of the loaded string table. No script variables are registered, so
 * evaluateValue handles none.
 */
package jalvivex;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcLocale;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.PageMerger;
import intradoc.server.schema.SchemaUtils;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.LocaleLoader;
import intradoc.shared.schema.SchemaHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SSSchemaScriptExtensions extends ScriptExtensionsAdaptor
{
    /**
     * Created through ComponentClassFactory on the first initSchemaHelper call; later calls
     * re-initialize the existing helper instead.
     */
    protected SchemaHelper m_schemaHelper = null;
    protected SchemaUtils m_schemaUtils = null;
    protected int m_uniqueCounter = 10;

    /**
     * The function table and the definition table are read side by side: index i of each describes
     * one function, and the first value of its definition row is the id that evaluateFunction
     * switches on.
     */
    public SSSchemaScriptExtensions()
    {
        // variable table: name, definition
        m_variableTable = new String[] { };
        m_variableDefinitionTable = new int[][] { };
        // function table: name; definition: id, number of args,
        // first arg type, second arg type, return type
        m_functionTable = new String[]
        {
            "ssCreateLanguageStringsTable",
        };
        // Definition row for ssCreateLanguageStringsTable: id 0 selects case 0, two script
        // arguments are expected, both are read as display strings (type 0), and return type 1 is
        // passed to computeReturnObject.
        m_functionDefinitionTable = new int[][]
        {
            {0, 2, 0, 0, 1},
        };
    }

    public void initSchemaHelper()
        throws ServiceException
    {
        // Only the first call creates the helper and the utilities; each later call re-runs init
        // on the existing helper and creates nothing.
        if (m_schemaHelper != null)
        {
            m_schemaHelper.init();
            return;
        }
        m_schemaHelper = (SchemaHelper)ComponentClassFactory.createClassInstance(
            "SchemaHelper", "intradoc.shared.schema.SchemaHelper", null);

        m_schemaUtils = (SchemaUtils)ComponentClassFactory.createClassInstance(
            "SchemaUtils", "intradoc.server.schema.SchemaUtils", null);
    }

    public boolean evaluateValue(ScriptInfo si, boolean[] isConditional,
                                 String[] errorMsg, ExecutionContext cxt,
                                 boolean pushError)
    {
        DataBinder data = ScriptExtensionUtils.getBinder(cxt);
        if (data == null)
        {
            return false;
        }
        // The switch has only a default branch, so every call returns false, as does a call with
        // no binder.
        int[] entry = (int[])si.m_entry;
        switch (entry[0])
        {
        default:
            return false;
        }
    }

    public boolean evaluateFunction(ScriptInfo si, Object[] args,
                                    ExecutionContext cxt)
        throws ServiceException
    {
        int[] entry = (int[])si.m_entry;
        String fieldName = si.m_key;

        DataBinder data = ScriptExtensionUtils.getBinder(cxt);
        PageMerger pm = ScriptExtensionUtils.getPageMerger(cxt);

        if ((entry == null) || (data == null) || (pm == null))
        {
            return false;
        }

        // The engine passes one slot more than the script's arguments, so a two-argument call has
        // args of length 3, and the result is written to args[2].
        int argsLength = args.length;
        int returnType = entry[4];
        // the last slot of args receives the return value
        int returnIndex = argsLength - 1;

        // sanity check number of args
        int numArgs = entry[1];
        // With 2 declared, any call whose args length is not 3 throws IllegalArgumentException
        // instead of returning false; a negative declared count would skip this check.
        if ((numArgs >= 0) && (numArgs != argsLength-1))
        {
            String msg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
                                                    fieldName, Integer.toString(numArgs) );
            throw new IllegalArgumentException(msg);
        }

        String srcDoc = null;
        String resultSetName = null;
        long startTime = 0;

        initSchemaHelper();

        // get inputs
        if (returnIndex > 0)
        {
            // For ssCreateLanguageStringsTable the first argument is the language id, which is
            // compared with each locale's m_languageId below.
            if (entry[2] == 0) // first arg could be srcDoc
            {
                srcDoc = ScriptUtils.getDisplayString(args[0],cxt);
            }
        }
        if (returnIndex > 1)
        {
            if (entry[3] == 0) // second arg could be resultName
            {
                // Although named resultSetName, case 0 uses this argument as the key prefix
                // filter; the output table is always named LocaleStrings.
                resultSetName = ScriptUtils.getDisplayString(args[1],cxt);
            }
            else if (entry[3] == 1) // second arg could be startTime
            {
                startTime = ScriptUtils.getLongVal(args[1],cxt);
            }
        }


        // perform function
        Object returnObj = null;
        boolean success = false;
        int returnInt = 0;
        double returnDouble = 0;

        switch (entry[0])
        {
        case 0: // entry[0] == 0
            try
            {
                String locale = srcDoc;

                IdcLocale ulocale = null;
                Enumeration locales = LocaleResources.m_locales.keys();

                boolean localeFound = false;
                // If no locale has this language id, the system locale is used.
                while (!localeFound && locales.hasMoreElements())
                {
                    String name = (String)locales.nextElement();
                    ulocale = LocaleResources.getLocale(name);
                    if (locale.equals(ulocale.m_languageId))
                    {
                        localeFound = true;
                    }
                }

                if (!localeFound)
                {
                    ulocale = LocaleResources.getSystemLocale();
                }

                // Try to get strings from the loader
                String functionName = "createLocaleStringsResultSet";
                int iRSMaxDuplicates = 0;
                String filter = resultSetName;
                // Example: the filter "ww|ap" gives the prefixes {"ww", "ap"}, and only string
                // keys whose short name starts with one of them are kept.
                String[] filterArray = StringUtils.convertToArray(
                    StringUtils.parseArrayEx(filter,'|','^',true));
                Integer rsMaxDuplicates = new Integer(iRSMaxDuplicates);

                SSClassHelper lFilterClass = new SSClassHelper();
                lFilterClass.initWithoutInstatiate(LocaleLoader.class.getName());

                Class[] resultClasses = { LocaleResources.getSystemLocale().getClass(),
                    filterArray.getClass(), Integer.TYPE };

                Object[] localeFilterArgs = { ulocale, filterArray,
                    rsMaxDuplicates };
                DataResultSet results = new DataResultSet( new String[] { "lcKey", "lcValue" } );

                // The argument types describe createLocaleStringsResultSet(locale, String[], int),
                // and the Integer holding 0 fills the int parameter in the reflective call; when
                // the helper does not report that method, LocaleResources.m_strings is scanned
                // instead.
                if (lFilterClass.hasMethod(functionName, resultClasses,
                    localeFilterArgs))
                {
                    results = (DataResultSet)lFilterClass.invokeRaw(
                        functionName, resultClasses, localeFilterArgs);
                }
                else
                {
                    Enumeration keys = null;
                    // Keys can only be enumerated when the string table is a Hashtable; otherwise
                    // nothing is scanned and LocaleStrings is added with no rows.
                    if (LocaleResources.m_strings instanceof Hashtable)
                    {
                        keys = ((Hashtable)LocaleResources.m_strings).keys();
                    }

                    Hashtable map = new Hashtable();
                    Hashtable fullKeys = new Hashtable();

                    while ((keys != null) && keys.hasMoreElements())
                    {
                        String keyName = (String)keys.nextElement();
                        // The text before the last dot is the key's condition and the rest is the
                        // short key: "fr.wwTitle" gives condition "fr" and short key "wwTitle",
                        // while a key with no dot, or with its only dot at position 0, keeps the
                        // whole key and has no condition.
                        int pos = keyName.lastIndexOf(".");
                        String condition = null;
                        String shortKey = keyName;
                        if (pos > 0)
                        {
                            condition = keyName.substring(0,pos);
                            shortKey = keyName.substring(pos+1);
                        }
                        boolean match = false;
                        for (int i = 0; i < filterArray.length; ++i)
                        {
                            if (shortKey.startsWith(filterArray[i]) == true)
                            {
                                match = true;
                                break;
                            }
                        }
                        boolean matchCondition = false;
                        if (match == true)
                        {
                            // A conditioned key applies only when the language id starts with its
                            // condition, so condition "fr" matches language id "fr" but not "en".
                            if ((condition == null) ||
                                    (locale.startsWith(condition) == true))
                            {
                                matchCondition = true;
                            }
                        }
                        boolean uniqTest = false;
                        if (matchCondition == true)
                        {
                            Vector testValue = (Vector)map.get(shortKey);
                            if (testValue == null)
                            {
                                uniqTest = true;
                            }
                            else
                            {
                                // For a short key already stored, the entry with the longer full
                                // key wins: "fr.wwTitle" replaces "wwTitle", but "wwTitle" never
                                // replaces "fr.wwTitle"; between equal lengths the key enumerated
                                // first stays.
                                String curCondition = (String)fullKeys.get(shortKey);
                                if (curCondition.length() < keyName.length())
                                {
                                    uniqTest = true;
                                }
                            }
                        }
                        if (uniqTest == true)
                        {
                            // row holds the key with its condition stripped, and its value
                            Vector value = new Vector();
                            value.addElement(shortKey);
                            // The value is looked up by the full key, so each row pairs the short
                            // key with the string for its matching condition.
                            String val = LocaleResources.getStringInternal(keyName);
                            value.addElement(val);
                            map.put(shortKey,value);
                            fullKeys.put(shortKey,keyName);
                        }
                    }

                    // Rows are added in Hashtable enumeration order, so LocaleStrings has no
                    // defined sort order.
                    Enumeration vals = map.elements();
                    while (vals.hasMoreElements() == true)
                    {
                        results.addRow((Vector)vals.nextElement());
                    }
                }

                if (results != null)
                {
                    data.addResultSet("LocaleStrings",results);
                    success = true;
                }
            }
            catch (Exception e)
            {
                success = false;
                // Any exception in the locale search, the reflective call or the scan is traced
                // under schemapagecreation and leaves success false, so the script gets a false
                // result instead of an error.
                SystemUtils.traceDumpException("schemapagecreation","unable to create language strings table for language" +
                    " '" + srcDoc + "'",e);
            }
            // The result goes into the last argument slot, and returning true reports the function
            // as handled even when it failed.
            args[returnIndex] = ScriptExtensionUtils.computeReturnObject(returnType,success,
                returnInt,returnDouble,returnObj);
            return true;
        // Any other definition id is not handled here, which the false return reports.
        default:
            return false;
        }
    }

}
