/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server.schema;

/** Server-side schema utilities (no members are used). */
public class SchemaUtils
{
}
