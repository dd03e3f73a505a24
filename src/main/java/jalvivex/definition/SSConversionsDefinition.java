/*
 * Holds conversion rules keyed by rule name; a later rule with the same name replaces the earlier
 * one, and a null rule or a null lookup name is ignored.
 */
package jalvivex.definition;

import intradoc.common.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class SSConversionsDefinition
{
	protected Map m_hmConversions = new HashMap();

	public SSConversionsDefinition()
	{
	}

	public void addConversion(SSConversionRule conversion)
		throws ServiceException
	{
		if (conversion != null)
		{
			String mapKey = this.getMapKey(conversion.m_name);
			m_hmConversions.put(mapKey, conversion);
		}
	}

	public SSConversionRule getConversion(String conversionName)
	{
		SSConversionRule conversion = null;

		if (conversionName != null)
		{
			String mapKey = this.getMapKey(conversionName);
			conversion = (SSConversionRule)m_hmConversions.get(mapKey);
		}

		return conversion;
	}

	/**
	 * Used on both insert and lookup, so an override here changes how both add and get key the
	 * map.
	 */
	protected String getMapKey(String name)
	{
		return name;
	}
}
