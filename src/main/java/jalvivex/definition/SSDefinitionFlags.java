/*
 * Static lookup tables for definition flags. Two parallel arrays give each region flag position a
 * name and a one-letter action code; the static block turns them into an index-to-name map and a
 * name-to-code map that holds only flags with a code. A third map gives fixed integer keys to
 * element flag names, with gaps in its numbering. The getters hand out the same map instances, so
 * a change made through one caller is seen by every other.
 */
package jalvivex.definition;

import java.util.HashMap;
import java.util.Map;

public class SSDefinitionFlags
{
	/**
	 * Position matters: index i here pairs with index i of SS_REGION_ACTION_FLAGS and becomes the
	 * Integer key in m_hmRegionFlags.
	 */
	public static String[] SS_REGION_FLAGS = new String[]
	{
		"update",	/* "E" */ // 0
		"preview",	/* "" */ // 1
		"reset",	/* "" */ // 2
		"modifyMetadata",	/* "" */ // 3
		"approve",	/* "P" */ // 4
		"reject",	/* "R" */ // 5
		"docInfo",	/* "I" */ // 6
		"switchDataFile",	/* "S" */ // 7
		"viewUsageReport",	/* "U" */ // 8
		"viewTrackerReport",	/* "T" */ // 9
		"docInfoUpdate",	/* "M" */ // 10
		"switchRegionTemplate",	/* "V" */ // 11
	};

	/**
	 * Must not be longer than SS_REGION_FLAGS, since the static loop reads SS_REGION_FLAGS at
	 * every index of this array; an empty entry means the flag has no action code.
	 */
	public static String[] SS_REGION_ACTION_FLAGS = new String[]
	{
		"E", // 0
		"", // 1
		"", // 2
		"", // 3
		"P", // 4
		"R", // 5
		"I", // 6
		"S", // 7
		"U", // 8
		"T", // 9
		"M", // 10
		"V", // 11
	};

	/**
	 * Integer index to region flag name, for example 4 maps to approve.
	 */
	public static Map m_hmRegionFlags = new HashMap();
	/**
	 * Region flag name to action code; holds the nine flags with non-empty codes, for example
	 * switchDataFile maps to S.
	 */
	public static Map m_hmRegionActionFlags;
	/**
	 * Integer key to element flag name; keys 31 to 35, 39 and 69 have no entry.
	 */
	public static Map m_hmElementFlags;

	/**
	 * Static field initializers above run first in textual order, so both arrays and
	 * m_hmRegionFlags already exist when this block runs.
	 */
	static
	{
		// Example: i = 4 stores key Integer 4 with value approve.
		for (int i = 0; i < SS_REGION_FLAGS.length; i++)
		{
			m_hmRegionFlags.put(new Integer(i), SS_REGION_FLAGS[i]);
		}

		m_hmRegionActionFlags = new HashMap();
		for (int i = 0; i < SS_REGION_ACTION_FLAGS.length; i++)
		{
			// Skips empty codes such as preview at index 1, so getActionFlag returns null for
			// those flags.
			if (SS_REGION_ACTION_FLAGS[i].length() != 0)
			{
				// Keyed by flag name rather than index because getActionFlag looks codes up by
				// name.
				m_hmRegionActionFlags.put(SS_REGION_FLAGS[i], SS_REGION_ACTION_FLAGS[i]);
			}
		}

		// Other specific element definition flags for all elements
		m_hmElementFlags = new HashMap();
		// Keys are explicit numbers rather than array positions, which lets the sequence skip
		// values.
		m_hmElementFlags.put(new Integer(0), "canUndo");
		m_hmElementFlags.put(new Integer(1), "canRedo");
		m_hmElementFlags.put(new Integer(2), "canCut");
		m_hmElementFlags.put(new Integer(3), "canCopy");
		m_hmElementFlags.put(new Integer(4), "canPaste");
		m_hmElementFlags.put(new Integer(5), "canApplyBold");
		m_hmElementFlags.put(new Integer(6), "canApplyItalic");
		m_hmElementFlags.put(new Integer(7), "canUnderline");
		m_hmElementFlags.put(new Integer(8), "canRemoveFormatting");
		m_hmElementFlags.put(new Integer(9), "canApplyOrderedList");
		m_hmElementFlags.put(new Integer(10), "canApplyUnorderedList");
		m_hmElementFlags.put(new Integer(11), "canIndent");
		m_hmElementFlags.put(new Integer(12), "canOutdent");
		m_hmElementFlags.put(new Integer(13), "canLeftJustify");
		m_hmElementFlags.put(new Integer(14), "canCenterJustify");
		m_hmElementFlags.put(new Integer(15), "canRightJustify");
		m_hmElementFlags.put(new Integer(16), "canInsertImage");
		m_hmElementFlags.put(new Integer(17), "canInsertLink");
		m_hmElementFlags.put(new Integer(18), "canRemoveLink");
		m_hmElementFlags.put(new Integer(19), "canInsertHorizontalRule");
		m_hmElementFlags.put(new Integer(20), "canInsertLineBreak");
		m_hmElementFlags.put(new Integer(21), "canInsertNonBreakingSpace");
		m_hmElementFlags.put(new Integer(22), "canAddRow");
		m_hmElementFlags.put(new Integer(23), "canRemoveRow");
		m_hmElementFlags.put(new Integer(24), "canEditRow");
		m_hmElementFlags.put(new Integer(25), "canMoveUp");
		m_hmElementFlags.put(new Integer(26), "canMoveDown");
		m_hmElementFlags.put(new Integer(27), "canChangeFontFace");
		m_hmElementFlags.put(new Integer(28), "canChangeFontSize");
		m_hmElementFlags.put(new Integer(29), "canChangeForegroundColor");
		m_hmElementFlags.put(new Integer(30), "canChangeBackgroundColor");

		// Keys 31 to 35 are never assigned, so get on them returns null.
		m_hmElementFlags.put(new Integer(36), "canShowNextPage");
		m_hmElementFlags.put(new Integer(37), "canShowPrevPage");
		m_hmElementFlags.put(new Integer(38), "canChangeColumns");

		// Key 39 is never assigned.
		m_hmElementFlags.put(new Integer(40), "canRefresh");

		m_hmElementFlags.put(new Integer(41), "canCreateNew");
		m_hmElementFlags.put(new Integer(42), "canExcludeFromList");
		m_hmElementFlags.put(new Integer(43), "canViewDocInfo");
		m_hmElementFlags.put(new Integer(44), "canSpellCheck");
		m_hmElementFlags.put(new Integer(45), "isRequired");
		m_hmElementFlags.put(new Integer(46), "canApplyCssClasses");
		m_hmElementFlags.put(new Integer(47), "canEditTarget");
		m_hmElementFlags.put(new Integer(48), "enableEditorCSSOverride");
		m_hmElementFlags.put(new Integer(49), "canIncludeInList");
		m_hmElementFlags.put(new Integer(50), "enableTableSupport");
		m_hmElementFlags.put(new Integer(51), "canPasteFormattedContent");
		m_hmElementFlags.put(new Integer(52), "enableObjectProperties");
		m_hmElementFlags.put(new Integer(53), "enableValidation");
		m_hmElementFlags.put(new Integer(54), "canShowAccessibilityReport");
		m_hmElementFlags.put(new Integer(55), "canShowSourceMode");
		m_hmElementFlags.put(new Integer(56), "canExpandEditor");
		m_hmElementFlags.put(new Integer(57), "canShowInclusionInList");
		m_hmElementFlags.put(new Integer(58), "canApplyTags");
		m_hmElementFlags.put(new Integer(59), "canSetHeight");
		m_hmElementFlags.put(new Integer(60), "disableEncloseText");
		m_hmElementFlags.put(new Integer(61), "enableCustomConfiguration");
		m_hmElementFlags.put(new Integer(62), "canPrint");

		m_hmElementFlags.put(new Integer(63), "canApplySubscript"); 
		m_hmElementFlags.put(new Integer(64), "canApplySuperscript");
		m_hmElementFlags.put(new Integer(65), "canApplyStrikethrough");
		m_hmElementFlags.put(new Integer(66), "canInsertSymbol");
		m_hmElementFlags.put(new Integer(67), "canInsertBookmark");
		m_hmElementFlags.put(new Integer(68), "canSelectAll");
		// Key 69 is never assigned; 68 is followed directly by 70.
		m_hmElementFlags.put(new Integer(70), "canSearchAndReplace");
		m_hmElementFlags.put(new Integer(71), "canShowHtmlElements");
		m_hmElementFlags.put(new Integer(72), "canFullJustify");
		m_hmElementFlags.put(new Integer(73), "canApplyBlockquote");

		m_hmElementFlags.put(new Integer(74), "enableFormSupport");
		m_hmElementFlags.put(new Integer(75), "canInsertFlash");
	}

	/**
	 * Returns the shared map itself, so edits through it change the table for every caller.
	 */
	public static Map getRegionFlagsMap()
	{
		return m_hmRegionFlags;
	}

	public static Map getRegionActionsFlagMap()
	{
		return m_hmRegionActionFlags;
	}

	/**
	 * Example: approve gives P, preview gives null because its empty code was never stored, and a
	 * null flag returns null without consulting the map.
	 */
	public static String getActionFlag(String flag)
	{
		String action = null;
		if (flag != null)
		{
			action = (String)m_hmRegionActionFlags.get(flag);
		}
		return action;
	}

	/**
	 * Returns the shared element flag map itself, so edits through it affect every caller.
	 */
	public static Map getElementFlagsMap()
	{
		return m_hmElementFlags;
	}

}
