/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared;

/**
 * Locale strings loader. The stand-in has no createLocaleStringsResultSet, so callers fall
 * back to LocaleResources.m_strings.
 */
public class LocaleLoader
{
}
