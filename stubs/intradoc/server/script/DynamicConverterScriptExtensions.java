/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.script;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import intradoc.common.ExecutionContext;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.server.Service;

/**
 * The server's document converter (a host add-on), plainly: its script functions
 * incDynamicConversion(doc, revisionMethod, renderOption, websiteCode),
 * incInlineDynamicConversion(doc, revisionMethod), incDynamicConversionByRule2(doc, passthrough,
 * revisionMethod) and incDynamicConversion2(doc, revisionMethod) give the text of the document's
 * file (its latest revision for method "latest", else the latest released one). An unknown
 * document fails (the server's "conversion failed").
 */
public class DynamicConverterScriptExtensions extends ScriptExtensionsAdaptor
{
	public DynamicConverterScriptExtensions()
	{
		m_functionTable = new String[] { "incDynamicConversion", "incInlineDynamicConversion", "incDynamicConversionByRule2", "incDynamicConversion2" };
		// Argument index of the revision method of each function.
		m_functionDefinitionTable = new int[][] { { 1 }, { 1 }, { 2 }, { 1 } };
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
			ResultSet info2 = service.getWorkspace().createResultSet("QdocInfo", params);
			if (info2 == null || !info2.first())
			{
				throw new ServiceException("!csDynamicConversionFailed," + docName);
			}
			String path = info2.getStringValueByName("dLocation");
			args[args.length - 1] = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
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
