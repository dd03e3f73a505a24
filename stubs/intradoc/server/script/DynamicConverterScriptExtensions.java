/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.script;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import intradoc.common.ExecutionContext;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.Service;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

/**
 * The server's document converter (a host add-on), plainly: its script functions
 * incDynamicConversion(doc, revisionMethod, renderOption, websiteCode),
 * incInlineDynamicConversion(doc, revisionMethod), incDynamicConversionByRule2(doc, passthrough,
 * revisionMethod) and incDynamicConversion2(doc, revisionMethod) give the text of the document's
 * file (its latest revision for method "latest", else the latest released one). An unknown
 * document fails (the server's "conversion failed"). Inside a region (local SS_REGIONID) the
 * link to the document's next page is made as the converter does, through the dcUrlFilter filters
 * (locals dcUrlLinkType, dcUrl). Its rule table DCConversions holds one rule per template.
 */
public class DynamicConverterScriptExtensions extends ScriptExtensionsAdaptor
{
	public DynamicConverterScriptExtensions()
	{
		m_functionTable = new String[] { "incDynamicConversion", "incInlineDynamicConversion", "incDynamicConversionByRule2", "incDynamicConversion2" };
		// Argument index of the revision method of each function.
		m_functionDefinitionTable = new int[][] { { 1 }, { 1 }, { 2 }, { 1 } };
		DataResultSet rules = new DataResultSet(new String[] { "dcRuleName", "dcTemplate", "dcLayout" });
		rules.addRow(new Vector<String>(Arrays.asList("Default", "default_template", "default_layout")));
		SharedObjects.putTable("DCConversions", rules);
	}

	@Override
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException
	{
		int methodIndex = ((int[])info.m_entry)[0];
		if (args.length - 1 <= methodIndex)
		{
			throw new ServiceException("!csScriptEvalNotEnoughArgs," + info.m_key + "," + (methodIndex + 1));
		}
		Service service = ScriptExtensionUtils.getService(cxt);
		String docName = (String)args[0];
		try
		{
			DataBinder params = new DataBinder();
			params.putLocal("dDocName", docName);
			String query = "latest".equalsIgnoreCase((String)args[methodIndex]) ? "QlatestIDByName" : "QlatestReleasedIDByName";
			ResultSet rset = service.getWorkspace().createResultSet(query, params);
			if (rset == null || !rset.first())
			{
				throw new ServiceException("!csDynamicConversionFailed," + docName);
			}
			params.putLocal("dID", rset.getStringValue(0));
			ResultSet docInfo = service.getWorkspace().createResultSet("QdocInfo", params);
			if (docInfo == null || !docInfo.first())
			{
				throw new ServiceException("!csDynamicConversionFailed," + docName);
			}
			String path = docInfo.getStringValueByName("dLocation");
			args[args.length - 1] = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			DataBinder binder = service.getBinder();
			if (binder.getLocal("SS_REGIONID") != null)
			{
				String page = binder.getLocal("dcPageNum");
				int next = (page == null || page.length() == 0 ? 0 : Integer.parseInt(page)) + 1;
				binder.putLocal("dcUrlLinkType", "1001");
				binder.putLocal("dcUrl", docName.toLowerCase() + "-" + next + ".htm");
				PluginFilters.filter("dcUrlFilter", service.getWorkspace(), binder, service);
			}
			return true;
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException("!csDynamicConversionFailed," + docName, e);
		}
	}
}
