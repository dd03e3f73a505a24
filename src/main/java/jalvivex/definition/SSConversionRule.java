package jalvivex.definition;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;

/**
 * One named conversion. Which of the other fields must be set depends on m_type.
 */
public class SSConversionRule
{
	public SSConversionRule()
	{
	}

	public SSConversionRule(String name, String type, String template,
		String layout, String rule, String command, String key)
		throws ServiceException
	{
		m_name = name;
		m_type = type;
		m_template = template;
		m_layout = layout;
		m_ruleName = rule;
		m_command = command;
		m_key = key;
		// Validates with the name required, so a rule built here always has a non-empty name and a
		// known type. The no-arg constructor validates nothing.
		validate(true);
	}

	/**
	 * Validates a single conversion. Note that if name is not required to be present,
	 * the name validation will always report success.
	 *
	 * @param bRequireName whether an empty name is an error
	 * @throws ServiceException
	 */
	public void validate(boolean bRequireName)
		throws ServiceException
	{
		// Validate name
		if (bRequireName)
		{
			if (m_name == null || m_name.length() == 0)
			{
				String msg = LocaleUtils.encodeMessage("csConversionRuleNameEmpty", null);
				throw new ServiceException(msg);
			}
		}

		boolean bValid = false;

		// Validate type
		if (m_type == null)
		{
			String msg = LocaleUtils.encodeMessage("csConversionRuleUnknownType", null, m_name);
			throw new ServiceException(msg);
		}

		// Validate structure
		if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_SIMPLE)
			|| m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_ENGINE))
		{
			// Simple and engine rules need no other field.
			bValid = true;
		}
		else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_FULL))
		{
			// Full rules need both template and layout to be non-empty.
			bValid = (m_template != null && m_template.length() != 0
				&& m_layout != null && m_layout.length() != 0);
		}
		else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_RULE))
		{
			bValid = (m_ruleName != null && m_ruleName.length() != 0);
		}
		else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_COMMAND))
		{
			bValid = (m_command != null && m_command.length() != 0);
		}
		else
		{
			String msg = LocaleUtils.encodeMessage("csConversionRuleUnknownType", null, m_name);
			throw new ServiceException(msg);
		}

		if (!bValid)
		{
			String msg = LocaleUtils.encodeMessage("csConversionRuleInvalid", null, m_name);
			throw new ServiceException(msg);
		}
	}

	/**
	 * Returns a string containing the conversion command for this conversion. If a
	 * command has been specified, it will be returned; otherwise, a command is built
	 * from the conversion type. For example, if the conversion type is "rule", then
	 * the method will return "ssIncDynamicConversionByRule(SS_DATAFILE, 'ruleName')",
	 * where ruleName is the conversion's rule name.
	 *
	 * @return A string containing the conversion command.
	 *
	 * @throws ServiceException
	 */
	public String getConversionCommand()
		throws ServiceException
	{
		String command = m_command;
		// An explicit command takes precedence whatever the type. An empty command counts as no
		// command.
		if (command == null || command.length() == 0)
		{
			// m_type must not be null here, because this method does not call validate.
			if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_SIMPLE))
			{
				command = "ssIncInlineDynamicConversion(SS_DATAFILE)";
			}
			else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_FULL))
			{
				// Values are placed between single quotes as they are. For example, template "t1"
				// and layout "l1" give ssIncDynamicConversion(SS_DATAFILE, 't1', 'l1').
				command = "ssIncDynamicConversion(SS_DATAFILE, '"
					+ m_template + "', '" + m_layout + "')";
			}
			else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_RULE))
			{
				command = "ssIncDynamicConversionByRule(SS_DATAFILE, '" + m_ruleName + "')";
			}
			else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_ENGINE))
			{
				command = "ssIncDynamicConversionByRulesEngine(SS_DATAFILE)";
			}
			else if (m_type.equals(SSConversionRule.CONVERSION_RULE_TYPE_COMMAND))
			{
				// Reached only when m_command is null or empty, so that same value is returned.
				command = m_command;
			}
			else
			{
				// Any other type fails, and the message carries both name and type.
				String msg = LocaleUtils.encodeMessage("csUnknownConversionType", null, m_name, m_type);
				throw new ServiceException(msg);
			}
		}
		return command;
	}

	/**
	 * Attribute names read from each conversion element by SSConversionsDefinitionSerializer.
	 */
	static final String CONVERSION_ATTRIBUTE_NAME = "name";
	static final String CONVERSION_ATTRIBUTE_TYPE = "type";
	static final String CONVERSION_ATTRIBUTE_TEMPLATE = "template";
	static final String CONVERSION_ATTRIBUTE_LAYOUT = "layout";
	static final String CONVERSION_ATTRIBUTE_RULE = "rule";
	static final String CONVERSION_ATTRIBUTE_COMMAND = "command";
	static final String CONVERSION_ATTRIBUTE_KEY = "key";

	/**
	 * Accepted values of m_type, compared case-sensitively.
	 */
	static final String CONVERSION_RULE_TYPE_SIMPLE = "simple";
	static final String CONVERSION_RULE_TYPE_FULL = "full";
	static final String CONVERSION_RULE_TYPE_RULE = "rule";
	static final String CONVERSION_RULE_TYPE_ENGINE = "engine";
	static final String CONVERSION_RULE_TYPE_COMMAND = "command";

	public String m_name = null;
	public String m_type = null;
	public String m_template = null;
	public String m_layout = null;
	public String m_ruleName = null;
	public String m_command = null;
	public String m_key = null;
}
