/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/**
 * Base of a script extension: tables of the function and variable names it offers, with one int[]
 * definition row per name, and the two hooks the script engine calls. The engine finds a name in
 * m_functionTable (or m_variableTable) at index i, puts the row m_functionDefinitionTable[i] (or
 * m_variableDefinitionTable[i]) into ScriptInfo.m_entry and calls the hook; a hook that returns
 * false leaves the name to the next extension.
 */
public class ScriptExtensionsAdaptor
{
	public String[] m_functionTable = new String[0];

	public int[][] m_functionDefinitionTable = new int[0][];

	public String[] m_variableTable = new String[0];

	public int[][] m_variableDefinitionTable = new int[0][];

	public ScriptExtensionsAdaptor()
	{
	}

	/**
	 * Evaluates a function. args holds the arguments and one extra last slot where the function
	 * puts its result. Returns true when handled.
	 */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException
	{
		return false;
	}

	/**
	 * Evaluates a variable: into bResult[0] when isBooleanTest, else into sResult[0]. Returns true
	 * when handled.
	 */
	public boolean evaluateValue(ScriptInfo info, boolean[] bResult, String[] sResult, ExecutionContext cxt, boolean isBooleanTest) throws ServiceException
	{
		return false;
	}
}
