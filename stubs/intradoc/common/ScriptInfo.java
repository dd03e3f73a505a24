/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

/**
 * What the script engine hands a script extension for one function call or variable: the name
 * and the int[] row of the extension's definition table for that name.
 */
public class ScriptInfo
{
	/** The int[] row of m_functionDefinitionTable or m_variableDefinitionTable. */
	public Object m_entry;

	/** The function or variable name. */
	public String m_key;
}
