/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared.schema;

/** Schema (option list / view) helper of the server; the stand-in has no schema views. */
public class SchemaHelper
{
	public void init()
	{
	}
}
