/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.jdbc;

/**
 * The server's own tables and named queries, as the stand-in database knows them. The tables are
 * created at the first start when missing; the queries take their parameters by name
 * ({@code ?} placeholders, bound in the order of the comma list of names).
 */
class JdbcServerSchema
{
	/** Columns shared by every document-info query: the revision, its metadata and its primary file. */
	static final String DOC_INFO_SELECT = "SELECT Revisions.*, DocMeta.* EXCEPT (dID), Documents.* EXCEPT (dID) "
		+ "FROM Revisions LEFT JOIN DocMeta ON DocMeta.dID = Revisions.dID "
		+ "LEFT JOIN Documents ON Documents.dID = Revisions.dID AND Documents.dIsPrimary <> 0 ";

	/** {table name, column definitions}; created in this order when missing. */
	static final String[][] TABLES =
	{
		{ "Revisions", "dID INTEGER NOT NULL PRIMARY KEY, "
			+ "dDocName VARCHAR_IGNORECASE(100) NOT NULL, "
			+ "dDocType VARCHAR(30) DEFAULT '', "
			+ "dDocTitle VARCHAR(255) DEFAULT '', "
			+ "dDocAuthor VARCHAR(50) DEFAULT '', "
			+ "dRevClassID INTEGER, "
			+ "dRevisionID INTEGER DEFAULT 1, "
			+ "dRevLabel VARCHAR(10) DEFAULT '1', "
			+ "dIsCheckedOut SMALLINT DEFAULT 0, "
			+ "dCheckoutUser VARCHAR(50) DEFAULT '', "
			+ "dSecurityGroup VARCHAR(30) DEFAULT 'Public', "
			+ "dDocAccount VARCHAR(30) DEFAULT '', "
			+ "dCreateDate TIMESTAMP, "
			+ "dInDate TIMESTAMP, "
			+ "dOutDate TIMESTAMP, "
			+ "dReleaseDate TIMESTAMP, "
			+ "dStatus VARCHAR(20) DEFAULT 'RELEASED', "
			+ "dReleaseState VARCHAR(1) DEFAULT 'Y', "
			+ "dWorkflowState VARCHAR(1) DEFAULT '', "
			+ "dProcessingState VARCHAR(1) DEFAULT 'Y', "
			+ "dIndexerState VARCHAR(1) DEFAULT '', "
			+ "dPublishType VARCHAR(1) DEFAULT '', "
			+ "dPublishState VARCHAR(1) DEFAULT '', "
			+ "dFlag1 VARCHAR(1) DEFAULT '', "
			+ "dMessage VARCHAR(255) DEFAULT '', "
			+ "dRevRank INTEGER DEFAULT 0" },
		{ "DocMeta", "dID INTEGER NOT NULL PRIMARY KEY, "
			+ "xComments VARCHAR(255) DEFAULT '', "
			+ "xIdcProfile VARCHAR(50) DEFAULT '', "
			+ "xWebsiteObjectType VARCHAR(50) DEFAULT '', "
			+ "xWebsites VARCHAR(1000) DEFAULT '', "
			+ "xDontShowInListsForWebsites VARCHAR(1000) DEFAULT '', "
			+ "xWebsiteSection VARCHAR(255) DEFAULT '', "
			+ "xRegionDefinition VARCHAR(100) DEFAULT '', "
			+ "xWebsiteID VARCHAR(100) DEFAULT '', "
			+ "xClbraUserList VARCHAR(1000) DEFAULT '', "
			+ "xClbraAliasList VARCHAR(1000) DEFAULT '', "
			+ "xCollectionID VARCHAR(30) DEFAULT ''" },
		{ "Documents", "dDocID INTEGER NOT NULL PRIMARY KEY, "
			+ "dID INTEGER NOT NULL, "
			+ "dIsPrimary SMALLINT DEFAULT 1, "
			+ "dIsWebFormat SMALLINT DEFAULT 0, "
			+ "dFormat VARCHAR(80) DEFAULT '', "
			+ "dExtension VARCHAR(30) DEFAULT '', "
			+ "dWebExtension VARCHAR(30) DEFAULT '', "
			+ "dOriginalName VARCHAR(255) DEFAULT '', "
			+ "dFileSize BIGINT DEFAULT 0, "
			+ "dLocation VARCHAR(255) DEFAULT ''" },
		{ "Config", "dSection VARCHAR(50), dName VARCHAR(100), dVersion VARCHAR(30), dValue VARCHAR(255)" },
		{ "Counters", "dCounterName VARCHAR(50) NOT NULL PRIMARY KEY, dNextIndex INTEGER" },
		{ "SctAccessLog", "SctDateStamp TIMESTAMP, "
			+ "SctSequence BIGINT, "
			+ "SctEntryType VARCHAR(1) DEFAULT '', "
			+ "sc_scs_dID INTEGER, "
			+ "sc_scs_dDocName VARCHAR(100) DEFAULT '', "
			+ "sc_scs_eventType VARCHAR(50) DEFAULT '', "
			+ "comp_username VARCHAR(50) DEFAULT '', "
			+ "comp_validRef VARCHAR(1), "
			+ "extField_1 VARCHAR(255), extField_2 VARCHAR(255), extField_3 VARCHAR(255), "
			+ "extField_4 VARCHAR(255), extField_5 VARCHAR(255), extField_6 VARCHAR(255), "
			+ "extField_7 VARCHAR(255), extField_8 VARCHAR(255), extField_9 VARCHAR(255), "
			+ "extField_10 VARCHAR(255)" },
		{ "DocTypes", "dDocType VARCHAR(30) NOT NULL PRIMARY KEY, dDescription VARCHAR(80) DEFAULT '', "
			+ "dGif VARCHAR(80) DEFAULT ''" },
		{ "SecurityGroups", "dGroupName VARCHAR(30) NOT NULL PRIMARY KEY, dDescription VARCHAR(80) DEFAULT ''" },
		{ "Roles", "dRoleName VARCHAR(30) NOT NULL, dGroupName VARCHAR(30) NOT NULL, dPrivilege INTEGER DEFAULT 0" },
		{ "DocMetaDefinition", "dName VARCHAR(50) NOT NULL PRIMARY KEY, dType VARCHAR(30) DEFAULT 'Text', "
			+ "dCaption VARCHAR(80) DEFAULT '', dIsRequired SMALLINT DEFAULT 0, dIsEnabled SMALLINT DEFAULT 1, "
			+ "dIsSearchable SMALLINT DEFAULT 1, dIsOptionList SMALLINT DEFAULT 0, dDefaultValue VARCHAR(255) DEFAULT '', "
			+ "dOptionListKey VARCHAR(50) DEFAULT '', dOptionListType VARCHAR(30) DEFAULT '', dOrder INTEGER DEFAULT 0" },
		{ "OptionsList", "dKey VARCHAR(50) NOT NULL, dOption VARCHAR(255) NOT NULL, dOrder INTEGER DEFAULT 0" },
		{ "DocFormats", "dFormat VARCHAR(80) NOT NULL PRIMARY KEY, dConversion VARCHAR(30) DEFAULT 'PASSTHRU', "
			+ "dDescription VARCHAR(80) DEFAULT '', dIsEnabled SMALLINT DEFAULT 1" },
	};

	/** {table name, SQL inserts run once, right after the table is created}. */
	static final String[][] TABLE_SEEDS =
	{
		{ "Counters", "INSERT INTO Counters (dCounterName, dNextIndex) VALUES ('RevID', 1), ('DocID', 1)" },
		{ "DocTypes", "INSERT INTO DocTypes (dDocType, dDescription) VALUES ('Document', 'Document')" },
		{ "SecurityGroups", "INSERT INTO SecurityGroups (dGroupName, dDescription) VALUES ('Public', 'Public'), "
			+ "('Secure', 'Secure')" },
		{ "Roles", "INSERT INTO Roles (dRoleName, dGroupName, dPrivilege) VALUES ('admin', 'Public', 15), "
			+ "('admin', 'Secure', 15), ('guest', 'Public', 1)" },
		{ "DocMetaDefinition", "INSERT INTO DocMetaDefinition (dName, dCaption, dOrder) VALUES "
			+ "('xComments', 'Comments', 1), ('xIdcProfile', 'Profile', 2), "
			+ "('xWebsiteObjectType', 'Website Object Type', 3), ('xWebsites', 'Websites', 4), "
			+ "('xDontShowInListsForWebsites', 'Exclude From Lists For Websites', 5), "
			+ "('xWebsiteSection', 'Website Section', 6), ('xRegionDefinition', 'Region Definition', 7), "
			+ "('xWebsiteID', 'Website ID', 8), ('xClbraUserList', 'Collaboration Users', 9), "
			+ "('xClbraAliasList', 'Collaboration Aliases', 10), ('xCollectionID', 'Collection ID', 11)" },
		{ "DocFormats", "INSERT INTO DocFormats (dFormat, dDescription) VALUES "
			+ "('text/xml', 'XML'), ('text/html', 'HTML'), ('text/plain', 'Text')" },
	};

	/** The server's named queries: {name, SQL, comma list of parameter names}. */
	static final String[][] QUERIES =
	{
		{ "QdocInfo", DOC_INFO_SELECT + "WHERE Revisions.dID = ?", "dID int" },
		{ "QdocInfoCurrentIndexed", DOC_INFO_SELECT + "WHERE Revisions.dDocName = ? "
			+ "AND Revisions.dReleaseState IN ('Y', 'U', 'I') AND Revisions.dStatus <> 'DELETED' "
			+ "ORDER BY Revisions.dID DESC FETCH FIRST 1 ROWS ONLY", "dDocName" },
		{ "QlatestIDByName", "SELECT dID FROM Revisions WHERE dDocName = ? AND dStatus <> 'DELETED' "
			+ "ORDER BY dID DESC FETCH FIRST 1 ROWS ONLY", "dDocName" },
		{ "QlatestReleasedIDByName", "SELECT dID FROM Revisions WHERE dDocName = ? "
			+ "AND (dStatus = 'RELEASED' OR dReleaseState IN ('Y', 'U', 'I')) "
			+ "AND dStatus NOT IN ('DELETED', 'EXPIRED') ORDER BY dID DESC FETCH FIRST 1 ROWS ONLY", "dDocName" },
		{ "QdocName", "SELECT * FROM Revisions WHERE dDocName = ? ORDER BY dID DESC", "dDocName" },
		{ "QdocID", "SELECT * FROM Revisions WHERE dID = ?", "dID int" },
		{ "QdocTypes", "SELECT * FROM DocTypes ORDER BY dDocType", "" },
		{ "Qroles", "SELECT * FROM Roles ORDER BY dRoleName, dGroupName", "" },
		{ "QsecurityGroups", "SELECT * FROM SecurityGroups ORDER BY dGroupName", "" },
		{ "DocMetaDefinition", "SELECT * FROM DocMetaDefinition ORDER BY dOrder, dName", "" },
		{ "OptionsList", "SELECT * FROM OptionsList ORDER BY dKey, dOrder", "" },
		{ "DocFormats", "SELECT * FROM DocFormats ORDER BY dFormat", "" },
		{ "IsctAccessLog", "INSERT INTO SctAccessLog (SctDateStamp, sc_scs_dID, sc_scs_dDocName, sc_scs_eventType, comp_username, "
			+ "comp_validRef, extField_1, extField_2, extField_3, extField_4, extField_5, extField_6, extField_7) "
			+ "VALUES (?, ?, ?, ?, ?, 'Y', ?, ?, ?, ?, ?, ?, ?)", "SctDateStamp date, sc_scs_dID int, sc_scs_dDocName, sc_scs_eventType, "
			+ "comp_username, extField_1, extField_2, extField_3, extField_4, extField_5, extField_6, extField_7" },
	};

	/**
	 * Environment keys naming metadata fields that the component reads from DocMeta; when one is
	 * set, its field ("x" + value) is added to DocMeta if missing.
	 */
	static final String[] DOC_META_FIELD_KEYS =
	{
		"SSUrlFieldName", "SSWebsiteIDFieldName", "SSObjectTypeFieldName", "SSWebsitesFieldName",
		"SSDontShowInListsForWebsitesFieldName", "SSWebsiteSectionFieldName", "SSRegionDefinitionFieldName"
	};

	private JdbcServerSchema()
	{
	}
}
