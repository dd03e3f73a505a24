package jalvivex;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ReportProgress;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.ArchiveService;
import intradoc.server.archive.ArchiverMonitor;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * This class implements a site studio archiving (site migration) 
 * interface to the WCM ArchiveService.
 *
 */
public class SSMigrationServiceHandler extends SSWCMServiceHandler
{
	//	for importArchive service:
	//	- verify that the required parameters are present
	public void verifyAddImportArchiveParams() throws ServiceException
	{
		SSCommon.getRequiredLocal(m_binder, "IDC_Name");
		SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
		if ( m_service instanceof ArchiveService )
		{
		}
	}

	// For export service:
	//  - verify that the required parameters are present
	//  - if a site id is given, verify that the site info can be reserved
	public void verifyAddExportArchiveParams() throws ServiceException
	{
		// names are required
		SSCommon.getRequiredLocal(m_binder, "IDC_Name");
		SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
		// archive data fields are optional
		
		// get site info from site id param, allowing errors to
		// occur at this point
		String siteId = m_binder.getLocal("siteId");
		if ( ( siteId != null ) && ( siteId.length() > 0 ) )
		{
			// The reservation is released at once; it only surfaces an invalid site id now rather
			// than during export.
			SiteInfo siteInfo = reserveSiteInfo(siteId, false);
			releaseSiteInfo(siteInfo, false);
		}

		// get parameters -- currently this service does not permit addition
		// of extra user archive data params
		if ( m_service instanceof ArchiveService )
		{
			ArchiveService as = (ArchiveService)m_service;
			int numParams = m_currentAction.getNumParams();
		}
	}

	// for addArchive:
	//  - verify that archive name is valid
	public void verifyArchiveName() throws ServiceException
	{
		String name = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

		String msg = null;
		// Result 0 means the name is accepted, -1 means it is empty, -2 means it has spaces, and
		// anything else means illegal characters.
		switch ( Validation.checkUrlFileSegment(name) )
		{
		case 0:
			break;   // everything's bien!
		case -1:
			msg = LocaleResources.getString("apSpecifyArchiveName",m_service);
			break;
		case -2:
			msg = LocaleResources.getString("apSpacesInArchiveName",m_service);
			break;
		default:
			msg = LocaleResources.getString("apIllegalCharsInArchiveName",m_service);
			break;
		}
		if ( msg != null )
		{
			throw new ServiceException(msg);
		}
	}
	
	//  - build query string from default resource include 
	//    + get site info from site id
	public void buildSiteExportQuery() throws ServiceException
	{
		// bail if no site ID is listed
		String siteId = m_binder.getLocal("siteId");
		if ( ( siteId == null ) || ( siteId.length() <= 0 ) )
		{
			// Without a site id, no export query is built, and EditItems is removed so no edit
			// fields show.
			m_binder.removeLocal("EditItems");
			return;
		}

		// get DOCName for site
		String docName = null;
		// The site is reserved only long enough to copy its dDocName. The release in finally runs
		// even if the copy fails.
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			docName = siteInfo.m_dDocName;
			// projectDocName is set before the export query include is evaluated.
			m_binder.putLocal("projectDocName",docName);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		
		// run resource include query
		SSCommon.getResourceInclude("ss_archive_export_query",m_service);

		// double % escape characters
		String query = SSCommon.getRequiredLocal(m_binder, "ssQueryStr");
		// The escaped form is kept in its own key, and the raw text stays in ssQueryStr. It is put
		// before the wrapper include is evaluated.
		query = StringUtils.addEscapeChars(query, ' ', '%');
		m_binder.putLocal("ssQueryEscStr", query);

		// build full query string wrapper
		SSCommon.getResourceInclude("ss_full_archive_export_query",m_service);

		// assign map value
		query = SSCommon.getRequiredLocal(m_binder, "ssFullQueryStr");
		m_binder.putLocal("aExportQuery",query);
	}

	// For export archive service:
	//  - set transfer archive (target collection, target archive), and transfer
	//    end user 
	public void setExportArchiveTransferDestination() throws ServiceException
	{
		// remove edit items param
		m_binder.removeLocal("EditItems");
		
		// bail if either param is missing
		String collection = m_binder.getLocal("aTargetCollectionName");
		String archive = m_binder.getLocal("aTargetArchiveName");
		if ( (collection == null) || (collection.length() <= 0 ) 
			  || (archive == null) || ( archive.length() <= 0) )
		{
			return;
		}

		// show edit items in UI when parameters have been assigned
		m_binder.putLocal("EditItems", "aTargetArchive,aTransferOwner");
		
		// save user name
		String user = SSCommon.getRequiredLocal(m_binder,"IDC_Name");
		m_binder.putLocal("aTransferOwner",user);
		
		// write full name of destination (collection/archive)
		String archiveName = collection + "/" + archive;
		m_binder.putLocal("aTargetArchive",archiveName);
	}

	//  For addArchive service:
	//  - find the archive data from the ArchiveData result set,
	//    using the proposed aArchiveName as key
	//  - map the action parameters found in this data onto the local values
	public void mapArchiveDataParams() throws ServiceException, DataException, IOException
	{
		String archiveName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");
		ResultSet rset = m_binder.getResultSet("ArchiveData");
		if ( rset != null )
		{
			String archiveData = ResultSetUtils.findValue(rset,"aArchiveName",archiveName,"aArchiveData");
			
			// create a temporary binder, receive the data into it, then assign
			// any parameters that we recognize from this binder back to our
			// target binder 
			DataBinder tmpDataBinder = new DataBinder();
			// The stored archive data is parsed as a serialized binder, so its local values become
			// readable by name.
			tmpDataBinder.receive(new BufferedReader(new StringReader(archiveData)));
			
			int numParams = m_currentAction.getNumParams();
			// Only parameters named by the current action are copied. A name absent from the
			// stored data leaves the request's value unchanged.
			for ( int i = 0; i < numParams; ++i )
			{
				String paramName = m_currentAction.getParamAt(i);
				String value = tmpDataBinder.getLocal(paramName);
				if ( value != null )
				{
					m_binder.putLocal(paramName,value);
				}
			}
		}
	}

	//  For retrieveArchives service:
	//  - for each archive data row, turn the stored archive data into a 
	//    row of a merged result set
	public void buildArchiveDataResultSet() throws ServiceException, DataException, IOException
	{
		DataResultSet drset;
		ResultSet rset = m_binder.getResultSet("ArchiveData");
		if ( ( rset == null ) || rset.isEmpty() )
		{
			return;
		}

		// verify that required parameters are present, and map these to
		// temporary row items
		int archiveDataIndex;
		int descIndex;
		int nameIndex = ResultSetUtils.getIndexMustExist(rset,"aArchiveName");
		descIndex = ResultSetUtils.getIndexMustExist(rset,"aArchiveDescription");
		archiveDataIndex = ResultSetUtils.getIndexMustExist(rset,"aArchiveData");

		// walk through the result set, getting parameters from each row.
		// Turn the binder that we build for each row back 
		// into a result set row that we may then merge into our return result
		// set.
		drset = new DataResultSet(new String[] { "aArchiveName" });
		
		for ( rset.first(); rset.isRowPresent(); rset.next() )
		{
			String archiveName = rset.getStringValue(nameIndex);
			String description = rset.getStringValue(descIndex);
			String archiveData = rset.getStringValue(archiveDataIndex);
			DataBinder tmpDataBinder = new DataBinder();

			//	create a temporary binder, receive the data into it  
			tmpDataBinder.receive(new BufferedReader(new StringReader(archiveData)));
			
			//	add archive name and description to the local values
			tmpDataBinder.putLocal("aArchiveName",archiveName);
			tmpDataBinder.putLocal("aArchiveDescription",description);

			//	now create returned result set from the local values
			DataResultSet returnedDataResultSet = 
				ResultSetUtils.createResultSetFromProperties(tmpDataBinder.getLocalData());

			//	Merge the fields and the single row of the new result set
			//	into the accumulated result set
			drset.mergeFields(returnedDataResultSet);
			drset.merge(null,returnedDataResultSet,false);
		}

		// get name for final result set
		// default name "ssArchiveData"
		String siteArchivesName = "ssArchiveData";
		
		// if one or more parameters are listed, use the first one
		// as the result set name
		if ( m_currentAction.getNumParams() >= 1 )
		{
			// The first action parameter, if non-empty, names the result set; otherwise
			// ssArchiveData is used. commitArchiveProject reads ssArchiveData.
			String temp = m_currentAction.getParamAt(0);
			if ( ( temp != null ) && ( temp.length() != 0 ) )
			{
				siteArchivesName = temp;
			}
		}

		// all done -- add the result set
		m_binder.addResultSet(siteArchivesName,drset);
	}
	
	//  - sort result set named by the first parameter on the keys given
	//    by the remaining parameters
	public void ssSortResultSet()
	{
		try
		{
			int numArgs = m_currentAction.getNumParams();
			if ( numArgs >= 2 )
			{
				// get specified result set name
				String rsetName = m_currentAction.getParamAt(0);
				DataResultSet drset = null;
				if ( rsetName != null )
				{
					ResultSet rset = m_binder.getResultSet(rsetName);
					if ( rset instanceof DataResultSet )
					{
						drset = (DataResultSet)rset;
					}
				}
				
				// get sort key parameters, skipping fields not in the result set
				if ( drset != null )
				{
					FieldInfo fi = new FieldInfo();
					Vector v = new Vector();
					// Sort keys that are not fields of the result set are silently dropped. With
					// none left, the set is not sorted.
					for ( int i = 1; i < numArgs; ++i )
					{
						String sortField = m_currentAction.getParamAt(i);
						if ( drset.getFieldInfo(sortField,fi) == true )
						{
							v.addElement(sortField);
						}
					} 
					if ( v.size() > 0 )
					{
						String[] sortFields = new String[v.size()];
						for ( int i = 0; i < v.size(); ++i )
						{
							sortFields[i] = (String)v.elementAt(i);
						}

						// sort on these fields
						ResultSetUtils.sortResultSet(drset,sortFields);
					}
				}
			}
		}
		catch ( DataException se )
		{
			// Data errors are printed, not thrown, so the service continues unsorted.
			se.printStackTrace();
		}
	}
	
	//  - for each parameter pair (p1,p2) in the parameter list, set the local value of
	//    p2 to the current local value of p1, if that value is present
	public void ssMapLocalValues()
	{
		try
		{
			int numArgs = m_currentAction.getNumParams();
			// Parameters are read in pairs. For example, a,b,c copies a to b and ignores the
			// trailing c. A source with no local value leaves the target unchanged.
			for ( int i = 0; i+1 < numArgs; i += 2)
			{
				String sourceName = m_currentAction.getParamAt(i);
				String toName = m_currentAction.getParamAt(i+1);
				if ( ( sourceName != null ) && ( toName != null ) )
				{
					// propagate value
					String value = m_binder.getLocal(sourceName);
					if ( value != null )
					{
						m_binder.putLocal(toName,value);
					}
				}
			}  // end for
		} // end try 
		catch ( DataException se )
		{
			se.printStackTrace();
		}
	}
	
	//  - parameters: result set name, field name, name of the local value to match
	//  - finds the row in the result set whose field matches the local value
	//  - if value not found in result set, throw error
	//  - if the optional fourth parameter is true, reduce the result set to
	//    the found row
	public void ssFindResultSetRow() throws DataException
	{
		int numArgs = m_currentAction.getNumParams();
		if ( numArgs >= 3 )
		{
			ResultSet rset = null;
			// get specified result set name
			String setName = m_currentAction.getParamAt(0);
			String fieldName = m_currentAction.getParamAt(1);
			String valueName = m_currentAction.getParamAt(2);
			
			// bail if any parameter is missing
			if ( ( setName != null ) && ( fieldName != null ) && ( valueName != null ) )
			{
				// get result set
				rset = m_binder.getResultSet(setName);
				
				// get field key value
				String value = m_binder.getLocal(valueName);
				FieldInfo fieldInfo = new FieldInfo();
			
				if ( ( value != null ) && ( rset != null ) && rset.isEmpty() == false 
					  && rset.getFieldInfo(fieldName,fieldInfo) == true )
				{
					// loop until row found with matching value
					boolean found = false;
					// The loop stops on the first match and leaves the cursor there. The row
					// trimming below depends on that position.
					for ( rset.first(); rset.isRowPresent(); rset.next() )
					{
						String fieldValue = rset.getStringValue(fieldInfo.m_index);
						if ( fieldValue.equals(value) == true )
						{
							found = true;
							break;
						}
					}
					
					// if not found, throw data exception
					if ( found == false )
					{
						throw new DataException(LocaleUtils.encodeMessage(
							"csResultSetRowNotFound",null,fieldName,value));
					}
				}
			}
			
			if ( numArgs >= 4 )
			{
				DataResultSet drset;
				if ( rset != null && rset instanceof DataResultSet == true )
				{
					// Anything other than a true fourth parameter leaves the result set unchanged.
					boolean moveToFirstRowResult = StringUtils.convertToBool(
						m_currentAction.getParamAt(3),false);
					if ( moveToFirstRowResult == true )
					{
						// remove all rows in table before the current row
						drset = (DataResultSet)rset;
						// For example, with 5 rows and a match at index 2, row 0 is deleted twice.
						// Then index 1 is deleted until one row remains, leaving only the matched
						// row, now as row 0.
						int rowToDelete = drset.getCurrentRow();
						
						for ( int i = 0; i < rowToDelete; ++i )
						{
							drset.deleteRow(0);
						}
						// remove all rows after it
						while ( drset.getNumRows() > 1 )
						{
							drset.deleteRow(1);
						}
						
						// reset row
						drset.setCurrentRow(0);
					}
				}
				
			}
		}
	}
	
	//	For retrieveProjectArchives
	//  - Find site associated with the specified archive (currently stored as a dynamic value)
	//  - if successful, commit all changes for site
	public void commitArchiveProject()
	{
		String archiveName = m_binder.getLocal("aArchiveName");
		try
		{
			ResultSet rset = m_binder.getResultSet("ssArchiveData");
			if ( rset != null && rset.isEmpty() == false 
					  && archiveName != null && archiveName.length() > 0 )
			{
				// get site for this archive -- if one exists
				String siteId = ResultSetUtils.findValue(rset, 
					"aArchiveName",archiveName,"ssArchiveSiteId");	
				
				// bail if not found
				if ( siteId == null || siteId.length() <= 0 )
				{
					// no cause for concern
					return;
				}
				commitSiteProjectForArchiving(siteId);
			}
		}
		catch ( Exception ex )
		{
			// failure is logged but not thrown
			SystemUtils.trace("jalvivex",
				"Failed to commit project associated with archive '" 
				+ ( (archiveName != null) ? archiveName : "(null)") 
				+ "'.  " + ex.getMessage());
		}
	}

	//	For findSiteExport
	//  - commit all changes for the site given by siteId
	public void commitSiteProjectForArchiving() throws ServiceException
	{
		// A missing siteId throws here, outside the try block, so it reaches the caller. Failures
		// of the commit itself are only traced.
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		try
		{
			commitSiteProjectForArchiving(siteId);
		}
		catch ( Exception ex )
		{
			// failure is logged but not thrown
			if ( siteId == null )
			{
				siteId = "(null)";
			}

			SystemUtils.trace("jalvivex",
				"Failed to commit siteId '" + siteId 
				+ "' for archive operation.  " + ex.getMessage());
		}
	}
	
	
	//	For commitArchiveProject and commitSiteProjectForArchiving
	//  - Find site associated siteId specified by caller.
	//  WARNING: Multiple services call this function.  Signature should be kept constant.
	//	@param siteId The id of the site to commit to an archive.
	protected void commitSiteProjectForArchiving(String siteId) throws ServiceException, InterruptedException
	{
		SiteInfo siteInfo = null;
		String docName;
		
		// get document name for site
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			docName = siteInfo.m_dDocName;
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		
		// The site's docName is read while the reservation is held, and the reservation is
		// released before committing.
		commitSiteChanges(siteId);

		// wait until data has been "released" (to be made visible to archiver) before returning.
		//	- check documents for a non-null release date
 		//	- if still not released, block for specific set time
		if(docName != null)
		{
			int WAIT_FOR_PROJECT_RELEASE_TIME;
			int SLEEP_FOR_PROJECT_RELEASE_TIME ;
			
			//	Wait and sleep times are configured in seconds
			WAIT_FOR_PROJECT_RELEASE_TIME = SharedObjects.getEnvironmentInt("SSProjectReleaseWaitTime", 30) * 1000;
			SLEEP_FOR_PROJECT_RELEASE_TIME = SharedObjects.getEnvironmentInt("SSProjectReleaseSleepTime", 3) * 1000;
			
			long lStartTime,lEndTime;
			lStartTime = lEndTime = System.currentTimeMillis();
			
			//	Block until a non-empty release date is set or the wait time has elapsed
			while( (lEndTime-lStartTime) < WAIT_FOR_PROJECT_RELEASE_TIME )
			{
				// Each pass checks first and then sleeps, so an already released project returns
				// at once. The last sleep can end slightly after the wait limit.
				if(checkReleaseDateValidity(docName))
				{ //-- Data has been released
					return;
				}
				else
				{
					Thread.currentThread();
					Thread.sleep(SLEEP_FOR_PROJECT_RELEASE_TIME);
				}
				lEndTime = System.currentTimeMillis();
			}
		}
	}
	
	protected boolean checkReleaseDateValidity(String projectDocName)
	{
		boolean bValid = false;
		try
		{
			Workspace ws = m_service.getWorkspace();
			if (ws != null && projectDocName != null)
			{
				ResultSet rs = null;
				DataBinder binder = new DataBinder();
				binder.putLocal("dDocName",projectDocName);

				// get dID
				rs = ws.createResultSet("QlatestIDByName", binder);
				// Two lookups are made: QlatestIDByName maps dDocName to the latest dID, then
				// QdocID reads that revision's dReleaseDate. A missing row or empty dID counts as
				// not released.
				if (rs != null && rs.isEmpty() == false && rs.first() == true)
				{
					String dID = ResultSetUtils.getValue(rs, "dID");
					if (dID != null && dID.length() != 0)
					{
						binder.putLocal("dID", dID);
					}
					else
					{
						return false;
						
					}
				}
				else
				{
					return false;
				}
				// now use dID to get dReleaseDate
				rs = ws.createResultSet("QdocID",binder);
				if (rs != null && rs.isEmpty() == false && rs.first() == true)
				{
					String releaseDate = ResultSetUtils.getValue(rs,"dReleaseDate");
					// A release date must be longer than one character to count as set.
					if (releaseDate != null && releaseDate.length() > 1)
					{
						bValid = true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any query failure is printed and treated as "not released", so the caller keeps
			// waiting until its time limit.
			ex.printStackTrace();
		}
			
		return bValid;
	}
	//	For retrieveProjectArchives and findSiteExport
	//  - wrap an archiver monitor report progress callback that translates the
	//    progress to set environment values based on percent complete,
	//    which provides the framework with a basic mechanism for
	//    displaying results
	public void setArchiveReportProgressCallback()
	{
		// The callback is registered with ArchiverMonitor. Progress is published through shared
		// environment values that the framework reads back, not through this request's binder.
		ArchiverMonitor.setReportProgressCallback(
			new ReportProgress() 
			{
				public void reportProgress(int phase, String msg, float current, float total)
				{
					float percentComplete = 0.0f;
					// phase codes as reported by the archiver monitor
					switch ( phase )
					{
					// Phase -1 forces 0 and phase 2 forces 100. Phase 1 needs only a positive
					// total, and phase 0 also needs progress above zero. Any other phase reports
					// 0.
					case -1:
						percentComplete = 0.0f;
						break;
					case 2:
						percentComplete = 100.0f;
						break;
					case 1:
						if ( total > 0 )
						{
							// For example, current 45 of total 180 gives 45*100/180 = 25.0.
							percentComplete = ((current * 100) / total);
						}
						break;
					case 0:
						if ( total > 0 && current > 0 )
						{
							percentComplete = ((current * 100) / total);
						}
						break;
					}
					
					// cap percentage within limits -- so that errant
					// counts cannot go over say, 100%, due to re-count while
					// writing result set
					if ( percentComplete < 0.0f )
					{
						percentComplete = 0.0f;
					}
					else if ( percentComplete > 100.0f )
					{
						percentComplete = 100.0f;
					}
					
					// get value an env value -- round to nearest int
					int temp = Math.round(percentComplete);
					
					// The message is stored as an empty string when null, so readers always find a
					// value.
					SharedObjects.putEnvironmentValue(
						"ssArchiverPercentage",""+temp);
					SharedObjects.putEnvironmentValue(
						"ssArchiverMessage",
						(( msg != null ) ? msg : "" ));
				}
			});
	}
			
	// Post process subroutine for processing checkin of site studio projects
	void doProjectFileCheckinSwitch(DataBinder binder, String projectDocName)
	{
		try
		{
			// if associations or environment properties are to be preserved,
			// merge the current site project with the checked in project file
			// and check in the merged file instead.  Also back up the temporary
			// project file as alternate file, if present.
			String status = binder.getLocal("ssIsAutoCheckin");
			// Automatic checkins keep the uploaded file unchanged; no merge and no backup are
			// done.
			if ( StringUtils.convertToBool(status,false) == true )
			{
				// bail -- automatic checkin
				return;
			}

			// get document name and primary file name
			String docName = binder.getLocal("dDocName");
			String primaryFileName = binder.getLocal("primaryFile");
			String primaryFileNameWithPath = binder.getLocal("primaryFile:path");
			// Without an explicit path, the merge reads the primary file by its plain name.
			if ( primaryFileNameWithPath == null || primaryFileNameWithPath.length() == 0 )
			{
				// if not found, just use primary file 
				primaryFileNameWithPath = primaryFileName;
			}
			String alternateFileName = binder.getLocal("alternateFile");
			String alternateFileNameWithPath = binder.getLocal("alternateFile:path");
			
			// update file name, with new location 
			String newPrimaryFileName = null;
			String newPrimaryFileNameWithPath = null;
			String newAlternateFileName = null;
			String newAlternateFileNameWithPath = null;
			
			try
			{
				// Lock order is the site info map first, then the projects directory. The finally
				// blocks release them in reverse order, even on exceptions.
				reserveSiteInfoMap(true);
				try
				{
					reserveProjectsDirectory();

					// get checkin settings
					boolean preserveExistingAssociations = StringUtils.convertToBool(
						binder.getLocal("ssPreserveAssociationsDuringCheckin"),false);
					// Placeholder and template merging follow the user's association setting;
					// there is no separate request option for them.
					boolean mergeProjectPlaceholderUrlsWithExistingProjectPlaceholders = preserveExistingAssociations;
					boolean mergeProjectTemplateUrlsWithExistingProjectTemplates = preserveExistingAssociations;

					boolean preserveExistingEnvironmentProperties = StringUtils.convertToBool(
						binder.getLocal("ssPreserveEnvironmentPropertiesDuringCheckin"),false);
					
					//	When true the corresponding user preservation options are forced to true
					boolean preserveAssociations =
						SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveAssociationsDuringCheckin",false);
					boolean preservePlaceholderAssociations =
						SharedObjects.getEnvValueAsBoolean("SSAlwaysPreservePlaceholderAssociationsDuringCheckin",false);
					boolean preserveTemplateAssociations =
						SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveTemplateAssociationsDuringCheckin",false);
					boolean preserveEnvironmentProperties =
						SharedObjects.getEnvValueAsBoolean("SSAlwaysPreserveEnvironmentPropertiesDuringCheckin",false);
					
					// Only these four flags start a merge. The placeholder and template Always
					// flags only widen a merge that one of them has already started.
					if ( preserveExistingAssociations || preserveExistingEnvironmentProperties || preserveAssociations ||
						 preserveEnvironmentProperties )
					{
						// enable merge on update
						String newMergedProjectPath = DataBinder.getTemporaryDirectory()
							+ DataBinder.getNextFileCounter() + ".xml";

						// ensure that the temp file is cleaned up
						binder.addTempFile(newMergedProjectPath);
						
						if (mergeProjectChanges(
								docName, primaryFileNameWithPath, 
								newMergedProjectPath,
								( preserveExistingAssociations || preserveAssociations ),
								( mergeProjectPlaceholderUrlsWithExistingProjectPlaceholders || preservePlaceholderAssociations ),
								( mergeProjectTemplateUrlsWithExistingProjectTemplates || preserveTemplateAssociations ),
								( preserveExistingEnvironmentProperties || preserveEnvironmentProperties )))
						{
							// check in the merged project instead of the original file
							newPrimaryFileName = "merged_project.xml";
							newPrimaryFileNameWithPath = newMergedProjectPath;
						}
					}
					
					// back up the temporary project file (if it and its change time file exist)
					// and check it in as alternate file
					String FTILTempHdaFileName = SSHierarchyServiceHandler.getTempProjectFilePath(projectDocName);
					String FTILTempHdaChangeTimeFileName = SSHierarchyServiceHandler.getTempProjectInitialChangeTimeFilePath(projectDocName);
					// checkFile returns 0 when the file exists. A backup is made only when both
					// the temp project file and its change-time file exist.
					if ( 0 != FileUtils.checkFile(FTILTempHdaFileName,true,false) || 
						0 != FileUtils.checkFile(FTILTempHdaChangeTimeFileName,true,false) )
					{
						// no backup when the temp project files are missing
						newAlternateFileName = null; 
					}
					else
					{
						// else backup this file
						String testNewFileName = DataBinder.getTemporaryDirectory()
							+ DataBinder.getNextFileCounter() + ".bak";

						// ensure that temp file is associated with this request
						binder.addTempFile(testNewFileName);

						// copy the temp project file to the backup file
						try
						{
							FileUtils.copyFile(new File(FTILTempHdaFileName),
								new File(testNewFileName),true);
							// The alternate path is assigned only after a successful copy. A copy
							// failure is dumped and the request's alternate file values stay as
							// they were.
							newAlternateFileNameWithPath = testNewFileName;
						}
						catch (Exception ex)
						{
							SystemUtils.dumpException("jalvivex",ex);
						}
					}

					// set file names and first file path
					if ( newPrimaryFileNameWithPath != null && newPrimaryFileNameWithPath.length() > 0 )
					{
						if ( newPrimaryFileName == null )
						{
							// When no explicit name was chosen, as for the .bak backup, the stored
							// file name is taken from the last segment of the path.
							newPrimaryFileName = FileUtils.getName(newPrimaryFileNameWithPath);
						}
						binder.putLocal("primaryFile",newPrimaryFileName);
						binder.putLocal("dOriginalName",newPrimaryFileName);
						binder.putLocal("primaryFile:path",newPrimaryFileNameWithPath);
					}
					
					// set second file path
					if ( newAlternateFileNameWithPath != null && newAlternateFileNameWithPath.length() > 0 )
					{
						if ( newAlternateFileName == null )
						{
							newAlternateFileName = FileUtils.getName(newAlternateFileNameWithPath);
						}
						binder.putLocal("alternateFile",newAlternateFileName);
						binder.putLocal("alternateFile:path",newAlternateFileNameWithPath);
					}
				}
				finally
				{
					releaseProjectsDirectory();
				}
			}
			finally
			{
				//	Release the site info map when finished
				releaseSiteInfoMap(true);
			}
		}
		catch ( Exception ex )
		{
			// don't halt update process if configuration update fails
			ex.printStackTrace();
		}
	}

	//	For doProjectFileCheckinSwitch
	//  - merge project data on line with project data on disk (by saving to the specified FTILHdaFileNameToMergeTo)
	protected boolean mergeProjectChanges(
		String projectDocName, String FTILHdaFileNameWithPath, String FTILHdaFileNameToMergeTo,
		boolean mergeProjectUrlsWithExistingProjectUrls, boolean mergeProjectPlaceholders,
		boolean mergeProjectTemplates, boolean preserveEnvironmentProperties) throws ServiceException
	{
		boolean bDOMChanged = false;
		
		// get site for project -- if project is not a site, skip
		SiteInfo siteInfoFTIL = getSiteInfoForDocName(projectDocName);
		if ( siteInfoFTIL != null )
		{
			String siteId = siteInfoFTIL.m_siteId;

			// load doc tree for file on disk
			org.w3c.dom.Document newProjectDOM = null;
			try
			{
				// A load failure is printed, not rethrown.
				newProjectDOM = loadProjectDomFromFile(projectDocName,FTILHdaFileNameWithPath);
			}
			catch ( ServiceException se )
			{
				se.printStackTrace();
			}

			// make sure that the dom for this site is loaded
			siteInfoFTIL = reserveSiteInfo(siteId,true);
			try
			{
				// clone the pristine original project DOM
				org.w3c.dom.Document currentProjectDOM =
					(org.w3c.dom.Document)siteInfoFTIL.m_projectDom.cloneNode(true);

				// walk through new project DOM, comparing nodeID values to
				// corresponding nodes of the site.  Then ensure that
				// merged configuration values are carried through as needed
				bDOMChanged = mergeProjectChanges(
					siteInfoFTIL,currentProjectDOM,newProjectDOM,
					mergeProjectUrlsWithExistingProjectUrls,
					mergeProjectPlaceholders,
					mergeProjectTemplates,
					preserveEnvironmentProperties);
				
				// replace FTIL file with merged tree iff DOM changed
				if ( bDOMChanged == true )
				{
					// The merged file is written only when the DOM changed. The caller switches
					// the primary file only on a true result, so on false the original upload is
					// checked in.
					SSHierarchyServiceHandler.saveDomToFile(newProjectDOM,FTILHdaFileNameToMergeTo);
				}
			}
			finally
			{
				releaseSiteInfo(siteInfoFTIL,true);
			}
		}
		return bDOMChanged;
	}
	
	//	For mergeProjectChanges
	//  - merge site data into the new project DOM; returns true if the new project DOM changed
	protected boolean mergeProjectChanges(
		SiteInfo siteInfoFTIL,
		org.w3c.dom.Document currentProjectDom,
		org.w3c.dom.Document newProjectDom,
		boolean mergeProjectUrlsWithExistingProjectUrls, boolean mergeProjectPlaceholders,
		boolean mergeProjectTemplates, boolean preserveEnvironmentProperties) throws ServiceException
	{
		boolean bDOMChanged = false;
		Node nProjectRootNode = null;
		
		// get project root
		Node nNewProjectRootNode = 
			getFirstChildElementWithName(newProjectDom,"project");
		if ( nNewProjectRootNode != null )
		{
			// find first section node under project node
			Node nSectionNode = 
				getFirstChildElementWithName(nNewProjectRootNode,"section");
			
			// set publish offerId of new project from the current site property 
			String oldPublishOfferId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(nNewProjectRootNode,"publishOfferId");
			String currentPublishOfferId = getSiteProperty(siteInfoFTIL.m_siteId,"publishOfferId",false);
			setNodeProperty(siteInfoFTIL,nNewProjectRootNode,"publishOfferId", currentPublishOfferId);
			// publishOfferId is always overwritten with the site's current value. A change is
			// flagged only when old and new differ, and two nulls count as equal.
			if ( ( ((oldPublishOfferId == null) && (currentPublishOfferId == null)) 
				|| ( (oldPublishOfferId != null) && (currentPublishOfferId != null) 
					&& oldPublishOfferId.equals(currentPublishOfferId) ) ) == false )
			{
				bDOMChanged = true;
			}

			// if user preferences indicate that the environment values are to be
			// preserved.....
			if ( preserveEnvironmentProperties == true )
			{
				// get a hashtable of all environment properties from the
				// new project (returns an empty table if none )
				Hashtable envPropsFromNewProject = getEnvironmentPropertyNames(nNewProjectRootNode);
				if ( envPropsFromNewProject != null && envPropsFromNewProject.size() > 0 )
				{
					EnvironmentPropertiesHierarchyCallback callback = 
						new EnvironmentPropertiesHierarchyCallback(siteInfoFTIL,envPropsFromNewProject);
					
					// apply to project root, then recurse from section node
					callback.callback(nNewProjectRootNode,"",0,0);
					StandardHierarchyWalker hWalker = 
						new StandardHierarchyWalker(callback,false);
					hWalker.walk(nSectionNode);
					bDOMChanged = bDOMChanged || callback.m_bDOMChanged;
				}
				
				// get the environment properties of the current site project
				Hashtable envPropsFromCurrentProjectOnDisk = new Hashtable();
				// The on-disk property set is read from the site's current project root. It stays
				// empty when that root is not found.
				Node nOldProjectRootNode = getProjectRootNode(siteInfoFTIL);
				if ( nOldProjectRootNode != null )
				{
					envPropsFromCurrentProjectOnDisk = getEnvironmentPropertyNames(nOldProjectRootNode);
				}
				
				// replace the environment property list of the new project with
				// the current one if they differ
				boolean bEnvNodeChanged = preserveExistingEnvironmentProperties(
					nNewProjectRootNode,
					envPropsFromCurrentProjectOnDisk,
					envPropsFromNewProject);
				
				bDOMChanged = bDOMChanged || bEnvNodeChanged;
			}
			
			// if user indicates that user selection preferences are to be preserved ... 
			if ( (mergeProjectUrlsWithExistingProjectUrls == true) ||
				(mergeProjectPlaceholders == true) || (mergeProjectTemplates == true) )
			{
				// find first section under project node
				Node nFolderNode = getFirstChildSection(nNewProjectRootNode);
				if ( nFolderNode != null )
				{
					// get user region associations of the site
					// primaryUrl,secondaryUrl,
					// primaryPlaceholderDefinitionUrl,secondaryPlaceholderDefinitionUrl,
					// primaryTemplateUrl,secondaryTemplateUrl
					Hashtable primaryUrlChanges = ( mergeProjectUrlsWithExistingProjectUrls == true ) ?
						siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("primaryUrl") : null; 
					Hashtable secondaryUrlChanges = ( mergeProjectUrlsWithExistingProjectUrls == true ) ?
						siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("secondaryUrl") : null;
					Hashtable primaryPlaceholderChanges = ( mergeProjectPlaceholders == true ) ? 
						siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("primaryPlaceholderDefinitionUrl") : null; 
					Hashtable secondaryPlaceholderChanges = ( mergeProjectPlaceholders == true ) ? 
						siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("secondaryPlaceholderDefinitionUrl") : null;
					Hashtable primaryTemplateChanges = ( mergeProjectTemplates == true ) ? 
							siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("primaryTemplateUrl") : null; 
					Hashtable secondaryTemplateChanges = ( mergeProjectTemplates == true ) ? 
							siteInfoFTIL.m_regionAssociationInfo.getRegionAssociations("secondaryTemplateUrl") : null;

					// for each node id with associations, merge the
					// values into the corresponding url of the new project
					ProjectMergeHierarchyCallback callback = 
						new ProjectMergeHierarchyCallback(siteInfoFTIL,primaryUrlChanges,secondaryUrlChanges,
							primaryPlaceholderChanges,secondaryPlaceholderChanges,
							primaryTemplateChanges,secondaryTemplateChanges);
					
					// recurse from section info 
					StandardHierarchyWalker hWalker = new StandardHierarchyWalker(callback,false);
					hWalker.walk(nFolderNode);
					bDOMChanged = bDOMChanged || callback.m_bDOMChanged;
				}
			}
		}
		return bDOMChanged;
	}

	//  - set the local value named by the first parameter to the
	//    remaining parameters, delimited by commas
	//  - if variable name parameter is null, skip operation
	public void setLocalCommaSeparatedValue() throws DataException
	{
		int numArgs = m_currentAction.getNumParams();
		if ( numArgs >= 1 )
		{
			String newValue = "";
			boolean bNotFirst = false;
			
			String valueName = m_currentAction.getParamAt(0);
			// Null parameters are skipped without adding a comma. For example, parameters X,a,b,c
			// set X to "a,b,c", and X alone sets X to an empty string.
			for ( int i = 1; i < numArgs; ++i )
			{
				String sourceName = m_currentAction.getParamAt(i);
				if ( sourceName != null )
				{
					// update delimited list
					if ( bNotFirst == true )
					{
						newValue += ",";
					}
					newValue += sourceName;
					bNotFirst = true;
				}
			} 
			if ( valueName != null )
			{
				m_binder.putLocal(valueName,newValue);
			}
		}
	}

	// For collection description service
	//  - set migration collection name gotten from SSMigrationCollectionName 
	//    environment property.
	//  - If SSMigrationCollectionName is not specified, the value of IDC_Name is used
	public void setMigrationCollectionName()
	{
		String migrationCollectionName = getMigrationCollectionNameEx();		
		// This overwrites the request's IDC_Name, so later steps use the migration collection
		// name.
		m_binder.putLocal("IDC_Name",migrationCollectionName);
	}

	public static String getMigrationCollectionNameEx()
	{
		String wcmName = SharedObjects.getEnvironmentValue("IDC_Name");
		String migrationName = SharedObjects.getEnvironmentValue("SSMigrationCollectionName");
		// Only an unset value falls back to IDC_Name; an empty setting is returned as is.
		if ( migrationName == null )
		{
			migrationName = wcmName;
		}
		return migrationName;
	}
	
	/**
	 * Get set of environment properties 
	 * @param nHierarchyNode the node whose environmentProperties child is read
	 * @return A hashtable of the legal environment property names listed for the given node
	 * (empty if none)
	 */
	public Hashtable getEnvironmentPropertyNames(Node nHierarchyNode)
	{
		Hashtable retval = new Hashtable();
		
		if ( nHierarchyNode != null )
		{
			// make sure that this node is valid
			Node envPropsNode = getFirstChildElementWithName(nHierarchyNode,"environmentProperties");
			if ( envPropsNode != null )
			{
				// extract property name and add to table if valid
				DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);
				populateResultSetFromChildElements(drset,envPropsNode);

				for ( drset.first(); drset.isRowPresent(); drset.next() )
				{
					String propertyName = drset.getStringValue(0);
					// Only non-empty names that SSCustomProperties accepts are kept. Each name is
					// both key and value, so the table works as a set.
					if ( propertyName.length() > 0 )
					{
						boolean bValidName = SSCustomProperties.isLegalEnvironmentProperty(propertyName);
					
						// add as a key to the table, for id mapping
						if ( bValidName )
						{
							retval.put(propertyName,propertyName);
						}
					}
				}
			}
		}
		return retval;
	}
		
	/**
	 * Preserve existing environment properties
	 * @param nProjectRootNode, the node being modified
	 * @param htEnvPropsFromCurrentProjectOnDisk the set of environment property names that are present 
	 *        in the current project
	 * @param htEnvPropsFromNewProject the set of environment property names that are present 
	 *        in the new project
	 * @return true if the environment property list of the node was replaced
	 */
	public boolean preserveExistingEnvironmentProperties(Node nProjectRootNode, Hashtable htEnvPropsFromCurrentProjectOnDisk, 
		Hashtable htEnvPropsFromNewProject)
	{
		boolean bChanged = false;
		
		// build a result set of the environment property names of the current project
		DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);
		Vector v;
		// Equal size plus "every current name is in the new table" means the two sets are
		// identical. For example, current {x,y} and new {x,z} have equal sizes, but y is missing,
		// so the list is replaced.
		boolean bIdenticalEnvPropsPresent = ( htEnvPropsFromCurrentProjectOnDisk.size() 
			== htEnvPropsFromNewProject.size() ); // shortcut comparison
		for ( Enumeration en = htEnvPropsFromCurrentProjectOnDisk.keys(); en.hasMoreElements(); )
		{
			String envPropertyName = (String)en.nextElement();
			if ( htEnvPropsFromNewProject.containsKey(envPropertyName) == false )
			{
				bIdenticalEnvPropsPresent = false;
			}
			// A row is added for every current name, whether or not it matched. The replacement
			// list is therefore exactly the on-disk set, and names only in the new project are
			// dropped.
			v = drset.createEmptyRow();
			v.setElementAt(envPropertyName,0);
			drset.addRow(v);  
		}
		
		if ( bIdenticalEnvPropsPresent == false )
		{
			try
			{
				// If validation or population throws, the exception is dumped and false is
				// returned, so the caller does not count this step as a change.
				validateEnvironmentPropsResultSet(drset);
				populateElementFromResultSet(nProjectRootNode,drset,"environmentProperties","environmentProperty");
				bChanged = true;
			}
			catch ( Exception ex )
			{
				SystemUtils.dumpException(null,ex);
			}
		}
	
		return bChanged;
	}
	
	/**
	 * Remove from the node each attribute that is named in htEnvProperties,
	 * unless it is a required property.
	 * 
	 * @param nRegionNode the Node that owns the attributes being modified
	 * @param htEnvProperties, a table of property names to remove
	 * @return true if any attribute was removed
	 */
	public boolean removeNamedEnvironmentProperties(Node nRegionNode, Hashtable htEnvProperties)
	{
		boolean bNodeChanged = false;
		if ( nRegionNode instanceof Element )
		{
			// for each key in htEnvProperties, remove it
			Element e = (Element)nRegionNode;
			Hashtable currentAttributesTable = getNodeAttributesAsProperties(e); 
			if ( currentAttributesTable != null )
			{
				for ( Enumeration en = currentAttributesTable.keys(); en.hasMoreElements(); )
				{
					String key = (String)en.nextElement();
					if ( htEnvProperties.containsKey(key) == true && SSCustomProperties.isRequiredProperty(key) == false )
					{
						e.removeAttribute(key);
						bNodeChanged = true;  
					}
				}
			}
		}
		return bNodeChanged;
	}

		
	/**
	 * Hierarchy callback that restores the environment property values of the
	 * current site onto the nodes of a new project.
	 */
	class EnvironmentPropertiesHierarchyCallback implements HierarchyWalkerCallback
	{
		boolean m_bDOMChanged = false;
		SiteInfo m_siteInfo = null;
		
		// environmentProperties present in the new project
		public Hashtable m_htEnvironmentPropsFromNewProject = new Hashtable();

		public EnvironmentPropertiesHierarchyCallback(
			SiteInfo siteInfoFTIL, Hashtable htEnvironmentPropsFromNewProject)
		{
			this.m_siteInfo = siteInfoFTIL;
			// A null table keeps the empty default, so callback does nothing beyond returning 0.
			if ( htEnvironmentPropsFromNewProject != null )
			{
				this.m_htEnvironmentPropsFromNewProject = htEnvironmentPropsFromNewProject;
			}
		}

		/**
		 * Strip the named environment properties from the node, then restore
		 * the values present on the corresponding node of the current site.
		 * @param nHierarchyNode the node being evaluated
		 * @param regionName the name of the region associated with the node
		 * @return 0
		 */
		public int callback(Node nHierarchyNode, 
							String regionName, int fileIndex, int level) throws ServiceException
		{
			// Step one strips every property named in the new project's list, except required
			// ones, which are never removed. Step two writes back only values the old node
			// actually has. A stripped property that is absent on the old node therefore stays
			// removed.
			if ( removeNamedEnvironmentProperties(nHierarchyNode,m_htEnvironmentPropsFromNewProject) == true )
			{
				m_bDOMChanged = true;
			}
			
			// ...then restore missing environment property values values
			if ( m_htEnvironmentPropsFromNewProject != null && m_htEnvironmentPropsFromNewProject.size() > 0 )
			{
				// Extract the node for this value from the site DOM database, if it exists.
				// If not extracted, no update can occur.  
				Node nOldNode = null;
				String nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing(nHierarchyNode,"nodeId");
				if ( nodeId != null )
				{
					// The match to the site's node is made by nodeId through the site's map. The
					// project root has no nodeId, so it is matched by its element name instead.
					nOldNode = (Node)m_siteInfo.m_htNodeIdToNode.get(nodeId);
				}
				else if ( nHierarchyNode.getNodeName().equals("project") == true )
				{
					nOldNode = getProjectRootNode(m_siteInfo);
				}
				
				if ( nOldNode != null )
				{
					// For each property in property map:
					// if current value of element is null or the property is required,
					// extract the corresponding value from old node 
					// and set this value on the node
					for ( Enumeration en = m_htEnvironmentPropsFromNewProject.keys(); en.hasMoreElements(); )
					{
						// extract property value from old node -- no failure if not present
						String propName = (String)en.nextElement();
						String oldPropValue = 
							SSHierarchyServiceHandler.getNodePropertyAllowMissing(nOldNode,propName);
						
						if ( oldPropValue != null  )
						{
							// if nodeProperty already exists, then leave it as is
							String newPropValue = 
								SSHierarchyServiceHandler.getNodePropertyAllowMissing(nHierarchyNode,propName);
							// A required property is overwritten with the old site value even when
							// the new node already carries one. Any other property is only filled
							// in when it is missing.
							if ( (newPropValue == null) || SSCustomProperties.isRequiredProperty(propName) )
							{
								setNodeProperty(m_siteInfo,nHierarchyNode,propName, oldPropValue);
								m_bDOMChanged = true;
							}
						}
					}
				}
			}
			return 0;
		}
		
		public int finishLevel(int level) throws ServiceException
		{
			return 0;
		}
		
		public void finish()
		{
		}
	}

	/**
	 * ProjectMergeHierarchyCallback.  <p> Merges the region associations of
	 * the current site into the nodes of a new project.
	 * 
	 */
	public class ProjectMergeHierarchyCallback implements HierarchyWalkerCallback
	{
		protected SSHierarchyServiceHandler.SiteInfo m_siteInfo = null;
		public String m_srcSiteId = null;  // id of src site -- unused
		public Hashtable m_htPrimaryAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public Hashtable m_htSecondaryAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public Hashtable m_htPrimaryPlaceholderAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public Hashtable m_htSecondaryPlaceholderAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public Hashtable m_htPrimaryTemplateAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public Hashtable m_htSecondaryTemplateAssoc = null;  // table key = nodeId, value = table of url parameter changes
		public boolean m_bDOMChanged = false;
		
		ProjectMergeHierarchyCallback(
			SiteInfo siteInfoFTIL,
			Hashtable htPrimaryAssociationChanges,
			Hashtable htSecondaryAssociationChanges,
			Hashtable htPrimaryPlaceholderChanges,
			Hashtable htSecondaryPlaceholderChanges,
			Hashtable htPrimaryTemplateChanges,
			Hashtable htSecondaryTemplateChanges)
		{
			this.m_siteInfo = siteInfoFTIL;
			this.m_srcSiteId = siteInfoFTIL.m_siteId;
			this.m_htPrimaryAssoc = htPrimaryAssociationChanges;
			this.m_htSecondaryAssoc = htSecondaryAssociationChanges;
			this.m_htPrimaryPlaceholderAssoc = htPrimaryPlaceholderChanges;
			this.m_htSecondaryPlaceholderAssoc = htSecondaryPlaceholderChanges;
			this.m_htPrimaryTemplateAssoc = htPrimaryTemplateChanges;
			this.m_htSecondaryTemplateAssoc = htSecondaryTemplateChanges;

			// create blank stubs for tables not passed in 
			if ( this.m_htPrimaryAssoc == null )
			{
				this.m_htPrimaryAssoc = new Hashtable();
			}
			if ( this.m_htSecondaryAssoc == null )
			{
				this.m_htSecondaryAssoc = new Hashtable();
			}
			if ( this.m_htPrimaryPlaceholderAssoc == null )
			{
				this.m_htPrimaryPlaceholderAssoc = new Hashtable();
			}
			if ( this.m_htSecondaryPlaceholderAssoc == null )
			{
				this.m_htSecondaryPlaceholderAssoc = new Hashtable();
			}
			if ( this.m_htPrimaryTemplateAssoc == null )
			{
				this.m_htPrimaryTemplateAssoc = new Hashtable();
			}
			if ( this.m_htSecondaryTemplateAssoc == null )
			{
				this.m_htSecondaryTemplateAssoc = new Hashtable();
			}
		}
		
		public int callback(Node n,String regionName, int fileIndex, int level) throws ServiceException
		{
			// get id -- if failed, ignore
			String id = SSHierarchyServiceHandler.getNodePropertyAllowMissing(n,"nodeId");
			if ( id != null )
			{
				// merge all listed association values into the corresponding urls
				mergeAssociations(id,n,m_htPrimaryAssoc,"primaryUrl");
				mergeAssociations(id,n,m_htSecondaryAssoc,"secondaryUrl");
				mergeAssociations(id,n,m_htPrimaryPlaceholderAssoc,"primaryPlaceholderDefinitionUrl");
				mergeAssociations(id,n,m_htSecondaryPlaceholderAssoc,"secondaryPlaceholderDefinitionUrl");
				mergeAssociations(id,n,m_htPrimaryTemplateAssoc,"primaryTemplateUrl");
				mergeAssociations(id,n,m_htSecondaryTemplateAssoc,"secondaryTemplateUrl");
			}
			return 0;
		}
		
		public int finishLevel(int level) throws ServiceException
		{
			return 0;
		}
		
		public void finish()
		{
		}
		
		protected void mergeAssociations(String id, Node nn, Hashtable htChanges, String nodeName) throws ServiceException
		{
			// A node whose id has no entry in the change table is not touched.
			Hashtable htAssociationMap = (Hashtable)htChanges.get(id);
			if ( htAssociationMap != null )
			{
				// get current value, merge the changes into it, and save the value if changed
				String currentAttributesToken = SSHierarchyServiceHandler.getNodePropertyAllowMissing(nn,nodeName);
				// Only primaryUrl and secondaryUrl are reassembled with default substitution for
				// identical values. Placeholder and template URLs are reassembled without it.
				String newAttributesToken = mergeUserChangesIntoUrl(currentAttributesToken,htAssociationMap,(nodeName.equals("primaryUrl") || nodeName.equals("secondaryUrl") )); 
				if ( newAttributesToken != null  )
				{
					setNodeProperty(m_siteInfo,nn,nodeName,newAttributesToken);
					m_bDOMChanged = true;
				}
			}
		}

		/**
		 * Merge user changes into region attributes token
		 * @param attributesToken original attributes string
		 * @param htMergedAttributes map of new parameter values
		 * @param bSubstituteDefaultForIdenticalValue passed on to SSCommon.assembleNodeUrl
		 * @return the reassembled URL token, or null if nothing changed
		 */
		public String mergeUserChangesIntoUrl(String attributesToken, Hashtable htMergedAttributes, boolean bSubstituteDefaultForIdenticalValue)
		{
			String newAttributesToken = null;
			// proceed only if map has a non-zero length 
			if ( null != htMergedAttributes && htMergedAttributes.size() > 0 )
			{
				boolean bChanged = false;
				Properties props = new Properties();
				String baseUrl = SSCommon.parseNodeUrl(attributesToken,props);
				// Merge rule: a key already in the URL is replaced only when the change table
				// holds a different, non-null value for it. A key only in the change table is
				// added, and a key only in the URL is kept. For example, a=1,b=2 merged with
				// a=1,c=3 gives a=1,b=2,c=3, and bChanged becomes true only because of c.
				for ( Enumeration en = props.keys(); en.hasMoreElements(); )
				{
					// compare to value from changes -- if different, replace it
					String key = (String)en.nextElement();
					String oldValue = props.getProperty(key);
					String newValue = (String)htMergedAttributes.get(key);
					boolean bValuesAreIdentical = false;
					if ( ( newValue != null ) && ( oldValue != null ) && (newValue.equals(oldValue) == true) )
					{
						bValuesAreIdentical = true;
					}
					if ( newValue != null && bValuesAreIdentical == false )
					{
						props.setProperty(key,newValue);
						bChanged = true;
					}
				}
				// add changes for parameters not yet present
				for ( Enumeration en = htMergedAttributes.keys(); en.hasMoreElements(); )
				{
					String key = (String)en.nextElement();
					String newValue = (String)htMergedAttributes.get(key);
					if ( props.containsKey(key) == false )
					{
						props.setProperty(key,newValue);
						bChanged = true;
					}
				}

				// if changed, assigned value
				if ( bChanged == true )
				{
					// A token is built only when something changed. Otherwise null is returned,
					// and mergeAssociations then leaves the node alone and does not set
					// m_bDOMChanged.
					newAttributesToken = SSCommon.assembleNodeUrl(baseUrl,props,bSubstituteDefaultForIdenticalValue);  
					
				}
			}
			return newAttributesToken;
		}
	}	
}
