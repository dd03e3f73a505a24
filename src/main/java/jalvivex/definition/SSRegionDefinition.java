/*
 * Region definition that adds nothing to SSElementDefinition's JSON properties and sub elements.
 */
package jalvivex.definition;

public class SSRegionDefinition extends SSElementDefinition
{
    public SSRegionDefinition()
    {
    }
}
