/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.archive;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import intradoc.common.*;
import intradoc.data.*;
import intradoc.indexer.*;
import intradoc.jdbc.*;
import intradoc.provider.*;
import intradoc.resource.*;
import intradoc.server.*;
import intradoc.server.proxy.*;
import intradoc.server.schema.*;
import intradoc.server.script.*;
import intradoc.server.utils.*;
import intradoc.shared.*;
import intradoc.shared.schema.*;
import intradoc.shared.workflow.*;
import intradoc.zip.*;

/** The archiver's import of one batch. */
public class ImportState
{
	/** Adds the row's document to docs: its info (non-empty values) and primaryFile:path, its file in the batch folder. */
	public void preprocessDoc(DataResultSet rset, Vector docs, String batchDir)
	{
		Properties doc = new Properties();
		for (int i = 0; i < rset.getNumFields(); i++)
		{
			String value = rset.getStringValue(i);
			if (value != null && value.length() > 0)
			{
				doc.put(rset.getFieldName(i), value);
			}
		}
		String file = doc.getProperty("aVaultFile");
		if (file != null)
		{
			doc.put("primaryFile:path", batchDir + file);
			doc.put("primaryFile", doc.getProperty("dOriginalName", file));
		}
		docs.addElement(doc);
	}
}
