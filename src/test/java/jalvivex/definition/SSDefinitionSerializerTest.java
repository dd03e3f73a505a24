/*
 * Tests the definition serializers. It covers legacy region XML, current-format region and element
 * DOMs, placeholder mappings and flags, and conversion rules. Values that come out as lists become
 * JSON array strings, and boolean flags become "1" or "0". An unknown element, or a full
 * conversion without a layout, must end the load with a ServiceException.
 */
package jalvivex.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Vector;

import intradoc.common.ServiceException;
import jalvivex.SSCommon;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSDefinitionSerializerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		jalvivex.StartedServer.start();
	}

	@Test
	public void legacyRegionXmlBecomesRegionDefinitionWithElementsTypesAndFlags() throws Exception
	{
		// The region's flags come from a digit string, of which the test checks update, preview
		// and approve. The Teaser element sits in CDATA yet must still be read as the first
		// element. Body mixes a digit flags string with an explicit canPrint flag, and Form gives
		// a url.
		String xml = "<region name=\"Main\" flags=\"1000100\">"
			+ "<![CDATA[<element name=\"Teaser\" type=\"text\"/>]]>"
			+ "<element name=\"Body\" type=\"WYSIWYG\" flags=\"1010\">"
			+ "<label>Body text</label>"
			+ "<parameters><parameter>p1</parameter><parameter>p2</parameter></parameters>"
			+ "<classes><class>title</class></classes>"
			+ "<flags><flag name=\"canPrint\" value=\"true\"/></flags>"
			+ "</element>"
			+ "<element name=\"Form\" type=\"4\"><url>form.htm</url></element>"
			+ "</region>";

		// The legacy loader takes the raw XML string, not a parsed DOM.
		SSRegionDefinition region = new SSDefinitionSerializer(null).loadLegacyRegionDefinition(xml);

		assertEquals("Main", region.getName());
		Properties regionFlags = region.getComplexPropertySimpleValues("flags");
		assertEquals("1", regionFlags.getProperty("update"));
		assertEquals("0", regionFlags.getProperty("preview"));
		assertEquals("1", regionFlags.getProperty("approve"));

		// Elements keep document order: Teaser, Body, Form.
		Vector elements = region.getSubElements();
		assertEquals(3, elements.size());
		SSElementDefinition teaser = (SSElementDefinition) elements.elementAt(0);
		SSElementDefinition body = (SSElementDefinition) elements.elementAt(1);
		SSElementDefinition form = (SSElementDefinition) elements.elementAt(2);
		assertEquals("Teaser", teaser.getName());
		assertEquals("text", teaser.getType());
		assertEquals("Body", body.getName());
		assertEquals("WYSIWYG", body.getType());
		assertEquals("Body text", body.getPropertyValue("label"));
		// The parameter values are joined into a JSON array string.
		assertEquals("[\"p1\",\"p2\"]", body.getPropertyValue("parameters"));
		// Each class name gets a leading dot: "title" becomes ".title".
		assertEquals("[\".title\"]", body.getPropertyValue("classes"));
		Properties bodyFlags = body.getComplexPropertySimpleValues("flags");
		assertEquals("1", bodyFlags.getProperty("canUndo"));
		assertEquals("0", bodyFlags.getProperty("canRedo"));
		assertEquals("1", bodyFlags.getProperty("canCut"));
		// The explicit canPrint="true" flag comes out as "1", the same form as the digit flags.
		assertEquals("1", bodyFlags.getProperty("canPrint"));
		// A legacy url is stored as customformurl, and no url property is left.
		assertEquals("form.htm", form.getPropertyValue("customformurl"));
		assertNull(form.getPropertyValue("url"));
		// Lookup by name returns the same instance held in the element list.
		assertSame(body, region.getSubElement("Body"));
	}

	@Test
	public void currentFormatDomGoesThroughJsonIntoNamedSubElements() throws Exception
	{
		// Covers the current format: a complexProperty whose "TRUE" and "false" must become "1"
		// and "0", a valueList that must become a JSON array, and a dataProperty whose surrounding
		// spaces must be trimmed.
		String xml = "<regionDefinition>"
			+ "<property name=\"title\" value=\"Main\"/>"
			+ "<complexProperty name=\"flags\"><property name=\"update\" value=\"TRUE\"/>"
			+ "<property name=\"approve\" value=\"false\"/></complexProperty>"
			+ "<elements><element name=\"Body\"><elementDefinition>"
			+ "<property name=\"type\" value=\"WYSIWYG\"/>"
			+ "<valueList name=\"classes\"><value>a</value><value>b</value></valueList>"
			+ "<dataProperty name=\"note\">  hi  </dataProperty>"
			+ "</elementDefinition></element></elements>"
			+ "</regionDefinition>";
		SSRegionDefinition region = new SSRegionDefinition();

		new SSDefinitionSerializer(null).populateDefinitionFromDom("RD_MAIN", false, region, SSCommon.loadXmlFromString(xml));

		assertEquals("Main", region.getPropertyValue("title"));
		assertEquals("1", region.getComplexPropertySimpleValues("flags").getProperty("update"));
		assertEquals("0", region.getComplexPropertySimpleValues("flags").getProperty("approve"));
		// The element's definition is filed under the name of its enclosing element, "Body".
		SSElementDefinition body = region.getSubElement("Body");
		assertEquals("Body", body.getName());
		assertEquals("WYSIWYG", body.getType());
		assertEquals("[\"a\",\"b\"]", body.getPropertyValue("classes"));
		assertEquals("hi", body.getPropertyValue("note"));
	}

	@Test
	public void unknownDefinitionElementAbortsTheLoad() throws Exception
	{
		String xml = "<regionDefinition><bogus/></regionDefinition>";
		try
		{
			// fail runs only if no exception was thrown; a ServiceException is the expected
			// result.
			new SSDefinitionSerializer(null).populateDefinitionFromDom("RD", false, new SSRegionDefinition(), SSCommon.loadXmlFromString(xml));
			fail("an unknown element must abort the load");
		}
		catch (ServiceException expected)
		{
		}
	}

	@Test
	public void placeholderDomMapsTemplatesDefaultFirstAndReadsFlagsGroupOnly() throws Exception
	{
		// The flags group sets approve false and reject true, and a separate top-level approve
		// follows it. RT_B is listed second but marked default.
		String xml = "<placeholderDefinition>"
			+ "<complexProperty name=\"flags\"><property name=\"approve\" value=\"false\"/>"
			+ "<property name=\"reject\" value=\"true\"/></complexProperty>"
			+ "<property name=\"approve\" value=\"true\"/>"
			+ "<mappings><regionDefinition location=\"RD_Main\">"
			+ "<regionTemplate location=\"RT_A\"/><regionTemplate location=\"RT_B\" default=\"true\"/>"
			+ "</regionDefinition></mappings>"
			+ "<subTemplates><subTemplate location=\"ST_1\"/></subTemplates>"
			+ "</placeholderDefinition>";

		SSPlaceholderDefinition def = new SSPlaceholderDefinitionSerializer(null)
			.constructPlaceholderDefinitionFromDom("PD", SSCommon.loadXmlFromString(xml));

		// The region definition key matches in any case, and the default template is returned.
		assertEquals("RT_B", def.getRegionTemplateMapping("rd_main"));
		// The default template is moved to the front of the mapping list.
		assertEquals("[RT_B, RT_A]", def.getRegionTemplateMappings("RD_MAIN").toString());
		assertEquals("[ST_1]", def.getSubTemplates().toString());
		// the top-level approve after the flags group must not land in the group
		assertEquals("R", def.getActions());
	}

	@Test
	public void conversionsDomBuildsRulesAndAnInvalidRuleFailsTheWholeLoad() throws Exception
	{
		SSConversionsDefinitionSerializer serializer = new SSConversionsDefinitionSerializer(null);
		// A simple conversion and a rule conversion need no layout, so this load succeeds.
		SSConversionsDefinition def = serializer.constructConversionsDefinitionFromDom("CD", SSCommon.loadXmlFromString(
			"<conversionsDefinition><conversion name=\"inline\" type=\"simple\"/>"
			+ "<conversion name=\"byRule\" type=\"rule\" rule=\"r1\"/></conversionsDefinition>"));
		assertEquals("ssIncInlineDynamicConversion(SS_DATAFILE)", def.getConversion("inline").getConversionCommand());
		// The rule name goes into the command as a single-quoted argument.
		assertEquals("ssIncDynamicConversionByRule(SS_DATAFILE, 'r1')", def.getConversion("byRule").getConversionCommand());

		try
		{
			// One invalid conversion makes the whole definition load fail.
			serializer.constructConversionsDefinitionFromDom("CD", SSCommon.loadXmlFromString(
				"<conversionsDefinition><conversion name=\"full\" type=\"full\" template=\"t1\"/></conversionsDefinition>"));
			fail("a full conversion without a layout must fail the load");
		}
		catch (ServiceException expected)
		{
		}
	}
}
