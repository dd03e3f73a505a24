package jalvivex;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.ServiceHandler;
import intradoc.shared.SharedObjects;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Puts the friendly URL and the HTTP site address for a document or a node into the binder.
	 */
	public void getFriendlyUrl() throws ServiceException
	{
		String httpServerAddress = ""; //Not used currently.
		String siteId = m_binder.getLocal("siteId");
		String targetNodeId = m_binder.getLocal("ssTargetNodeId");
		String targetSiteId = m_binder.getLocal("ssTargetSiteId");
		String docName = m_binder.getLocal("ssDocName");
		String friendlyUrl = "";
		String httpSiteAddress = "";

		//Site id must be valid.
		validateSiteId(siteId);
		if (targetSiteId != null && targetSiteId.length() > 0)
		{
			validateSiteId(targetSiteId);
		}

		//A document or a node id must be supplied.
		if ((docName == null || docName.length() == 0) &&
			(targetNodeId == null || targetNodeId.length() == 0))
		{
			throw new ServiceException(-1, "getFriendlyUrl requires a dDocName or a targetNodeId");
		}

		SSServiceHandler serviceHandler = (SSServiceHandler) m_service.getHandler("jalvivex.SSServiceHandler");
		if (serviceHandler == null)
		{
			throw new ServiceException(-1, "Failed to get SSServiceHandler(getFriendlyUrl)");
		}

		if (targetNodeId != null && targetNodeId.length() > 0 &&
			(targetSiteId == null || targetSiteId.length() == 0))
		{
			// Only a node was given, so its site is looked up from the node and echoed back to the
			// caller in ssTargetSiteId.
			targetSiteId = serviceHandler.getUniqueNodeSiteId(targetNodeId, siteId);
			m_binder.putLocal("ssTargetSiteId", targetSiteId);
		}

		if (docName != null && docName.length() > 0)
		{
			String friendlyDocName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, docName);

			//If the doc specified is a page, return the page URL. Otherwise, assume that the
			//supplied dDocName is a file and create a URL from its section URL and friendly name.
			if (new SSPageLocator(m_binder, m_service).getPageByDocName(docName, false))
			{
				// For a page, HttpSiteAddress is returned empty.
				friendlyUrl = m_binder.getLocal("targetPage");
			} else
			{
				// These are the targetSiteId and targetNodeId binder keys, not the ssTarget values
				// from the request.
				targetSiteId = m_binder.getLocal("targetSiteId");
				targetNodeId = m_binder.getLocal("targetNodeId");

				String siteRelativeUrl = getSiteRelativeUrl(
					targetSiteId, targetNodeId, false);
				// Adds a trailing slash so "a/b" plus "doc" gives "a/b/doc". An empty section URL
				// stays empty, leaving just the friendly name.
				if (siteRelativeUrl.length() > 0 &&
					siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/')
				{
					siteRelativeUrl += "/";
				}

				friendlyUrl = siteRelativeUrl + friendlyDocName;

				//Determine httpSiteAddress from the targetSiteId.
				httpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
			}
		}
		else
		{
			//A node was given, so use its publish URL.
			boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
			friendlyUrl = getSiteRelativePublishUrl(targetSiteId, targetNodeId, useSecondary, false);

			httpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
		}

		m_binder.putLocal("ssFriendlyUrl", friendlyUrl);
		m_binder.putLocal("HttpSiteAddress", httpSiteAddress);
	}

	/**
	 * Decodes the full URL in ssFriendlyUrl into a site id and a site relative URL,
	 * resolves it with SSPageLocator and leaves the results in the binder.
	 */
	public void parseFriendlyUrl() throws ServiceException
	{
		String friendlyUrl = m_binder.getLocal("ssFriendlyUrl");

		if (friendlyUrl == null || friendlyUrl.length() == 0)
		{
			throw new ServiceException(-1, "Missing ssFriendlyUrl parameter.");
		}

		//Find the protocol separator.
		int AdditionalProtocolChars = "://".length();
		int protocolEndPosition = friendlyUrl.indexOf("://");
		if (protocolEndPosition < 0)
		{
			throw new ServiceException(-1, "URL has no protocol.");
		}

		if (protocolEndPosition+AdditionalProtocolChars == friendlyUrl.length())
		{
			throw new ServiceException(-1, "URL has no path after protocol.");
		}

		//Find host field that follows protocol and the site relative URL field
		//that follows that.
		String afterProtocol = friendlyUrl.substring(protocolEndPosition+AdditionalProtocolChars);
		String jalviVexUrlWithoutHostIfExists = "";
		String host = "";
		String afterHost = "";
		// For "host/a/b" the slash is at 4, so host is "host" and afterHost is "a/b". A leading
		// slash means an empty host and is rejected.
		int hostSlashPostion = afterProtocol.indexOf("/");
		if (hostSlashPostion == 0)
		{
			throw new ServiceException(-1, "URL has a badly formed path after the protocol.");
		}

		if (hostSlashPostion < 0)
		{
			//The URL has a host but nothing more.
			host = afterProtocol;
			afterHost = "";
			// With no slash, the fallback site relative URL is the whole text after the protocol,
			// host included.
			jalviVexUrlWithoutHostIfExists = afterProtocol;
		} else
		if (hostSlashPostion == afterProtocol.length()-1)
		{
			//The URL has a host followed only by a slash.
			host = afterProtocol.substring(0, hostSlashPostion);
			afterHost = "";
			jalviVexUrlWithoutHostIfExists = afterHost;
		} else
		{
			//The URL is probably fully formed (but the site relative path might not exist).
			host =  afterProtocol.substring(0, hostSlashPostion);
			afterHost = afterProtocol.substring(hostSlashPostion+1);
			jalviVexUrlWithoutHostIfExists = afterHost;
		}

		//Look the host and path up in the URL maps.
		String[] mappedSiteId = new String[1];
		String[] mappedPath = new String[1];
		String siteId = null;
		String siteRelativeUrl;
		// matchDomain returns the site id and mapped path through the one-element arrays.
		if (SSUrlMap.matchDomain(host, afterHost, mappedSiteId, mappedPath))
		{
			siteId = mappedSiteId[0];
			siteRelativeUrl = mappedPath[0];
		} else
		{
			siteRelativeUrl = jalviVexUrlWithoutHostIfExists;
		}

		//Decode friendly URLs even without a URL map: on the server's own address the
		//first folder of the path names the site.
		if (siteId == null)
		{
			String nonMappedHost = SharedObjects.getEnvironmentValue("HttpServerAddress");
			if (nonMappedHost.equalsIgnoreCase(host) == true)
			{
				// On the server's own address the first folder names the site, e.g.
				// "mysite/index.htm" gives folder "mysite" and site relative URL "index.htm". Both
				// "index.htm" and "mysite/" are rejected.
				int HostWithoutPathSlash = siteRelativeUrl.indexOf("/");
				if (HostWithoutPathSlash < 0)
				{
					throw new ServiceException(-1, "URL has no path after domain.");
				} else
				if (HostWithoutPathSlash == 0)
				{
					throw new ServiceException(-1, "URL has a badly formed path after domain.");
				}

				if (HostWithoutPathSlash == siteRelativeUrl.length() -1)
				{
					throw new ServiceException(-1, "URL has no path after friendly folder.");
				}

				String friendlyfolder = siteRelativeUrl.substring(0, HostWithoutPathSlash);
				siteRelativeUrl = siteRelativeUrl.substring(HostWithoutPathSlash+1);
				siteId = SSUrlMap.getSiteIdFromFolder(friendlyfolder);
			}
		}

		if (siteId == null || siteId.length() == 0)
		{
			// decodeLink maps this error code to "notJalviVexUrl", so keep the two in step.
			throw new ServiceException(-340, "Not a Site Studio URL");
		}

		m_binder.putLocal("siteId", siteId);
		m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);

		//Decode the friendly url and return the results in the binder.
		SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);

		//On a redirect, decode the redirect URL once more relative to the root of the
		//site it points to.
		if (pageLocator.decodeFriendlyUrl(false))
		{
			String possibleTargetSiteId = m_binder.getLocal("targetSiteId");
			if (possibleTargetSiteId != null && possibleTargetSiteId.length() > 0 &&
				possibleTargetSiteId.compareToIgnoreCase(siteId) != 0)
			{
				siteId = possibleTargetSiteId;
			}

			String targetSiteRelativeUrl = m_binder.getLocal("RedirectUrl");
			String serverRelativeSiteRoot = getServerRelativeSiteRoot(siteId);

			if (serverRelativeSiteRoot.length() > 0)
			{
				// Strips the site root only when it is a prefix, e.g. root "/site1/" and
				// "/site1/a/b.htm" give "a/b.htm".
				if (targetSiteRelativeUrl.indexOf(serverRelativeSiteRoot) == 0)
				{
					targetSiteRelativeUrl = targetSiteRelativeUrl.substring(serverRelativeSiteRoot.length());
				}

				//Set up for regeneration of desired site relative url.
				m_binder.putLocal("siteId", siteId);
				m_binder.putLocal("siteRelativeUrl", targetSiteRelativeUrl);

				if (pageLocator.decodeFriendlyUrl(false))
				{
					throw new ServiceException(-1, "Unexpected redirect in parseFriendlyUrl!");
				}
			}
		}
	}

	/**
	 * This function takes an link stored in "LINKS" of the binder, parses it using
	 * SSLink, and returns the parsed components as additional columns in the "LINKS"
	 * result set.  This is suitable for batch parsing of multiple LINKS.
	 * The additional columns are: targetDocName, targetNodeId, targetSiteId, targetIsSecondary, linkType, nodeLabel, and errors.
	 * If there is a siteId column, it is used to define the site id -- otherwise, the localTable binder params is used.
	 */
	public void batchDecodeLink() throws ServiceException, DataException
	{
		ResultSet rset = m_binder.getResultSet("LINKS");
		if (!(rset instanceof DataResultSet))
		{
			throw new ServiceException(-1, "ResultSet was not an instance of DataResultSet.");
		}

		DataResultSet linksRset = (DataResultSet)rset;
		// The output columns follow link and siteId in requiredColStrings in the same order, and
		// errors must stay last: the copy loop below takes indexes 2 up to length-2 and errors is
		// addressed as length-1.
		String[] newColStrings = {"targetDocName", "targetNodeId", "targetSiteId", "targetIsSecondary", "linkType", "nodeLabel", "errors"};
		String[] requiredColStrings =   {"link",              "siteId",       "targetDocName", "targetNodeId", "targetSiteId", "targetIsSecondary", "linkType", "nodeLabel", "errors"};

		Vector extraFields = new Vector(newColStrings.length);
		FieldInfo[] newCols = new FieldInfo[newColStrings.length];

		for (int c = 0; c < newColStrings.length; c++)
		{
			FieldInfo colFi = new FieldInfo();
			colFi.m_name = newColStrings[c];
			extraFields.addElement(colFi);
			newCols[c] = colFi;
		}

		linksRset.appendFields(extraFields);
		FieldInfo[] colNames = ResultSetUtils.createInfoList(linksRset, requiredColStrings, true);

		int errorCount = 0;
		for (linksRset.first(); linksRset.isRowPresent(); linksRset.next())
		{
			String link = linksRset.getStringValue(colNames[0].m_index);
			String siteId = linksRset.getStringValue(colNames[1].m_index);
			if (link == null || link.length() == 0)
			{
				addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "noInputLink");
				++errorCount;
			} else
			{
				boolean isSiteError = false;
				// Snapshot of the local data before this row writes link and siteId; the finally
				// block restores it, so one row's input or decodeLink's outputs never carry into
				// the next row.
				Properties copiedBinderLocalData = (Properties) m_binder.getLocalData().clone();

				m_binder.putLocal("link", link);
				if ((siteId != null && siteId.length() > 0))
				{
					try
					{
						validateSiteId(siteId);
						m_binder.putLocal("siteId", siteId);
					}
					catch (ServiceException e)
					{
						addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "invalidInputSiteId");
						isSiteError = true;
					}
				}

				try
				{
					decodeLink();

					// Copies targetDocName through nodeLabel from the binder locals of the same
					// names that decodeLink just wrote.
					for	(int c = 2; c < requiredColStrings.length-1; ++c)
					{
						linksRset.setCurrentValue(colNames[c].m_index, m_binder.getLocal(requiredColStrings[c]));
					}

					String errors = m_binder.getLocal(requiredColStrings[requiredColStrings.length-1]);
					// decodeLink always writes errors, turning null into "", so this is non-null.
					if (errors.length() > 0)
					{
						addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, errors);
						isSiteError = true;
					}
				}
				catch (ServiceException e)
				{
					addErrMsg(linksRset, colNames[requiredColStrings.length-1].m_index, "unknownError");
					++errorCount;
				}
				finally
				{
					m_binder.setLocalData(copiedBinderLocalData);
				}

				if (isSiteError)
				{
					++errorCount;
				}
			}
		}

		// Names are collected first and removed afterwards so the binder's list is not changed
		// while it is being enumerated; the response then carries only LINKS, matched
		// case-insensitively.
		Vector resultSetsToRemove = new Vector();

		Enumeration rsetNames = m_binder.getResultSetList();
		while (rsetNames.hasMoreElements())
		{
			String rsetNm = (String)rsetNames.nextElement();
			if (rsetNm != null && rsetNm.equalsIgnoreCase("LINKS") == false)
			{
				resultSetsToRemove.add(rsetNm);
			}
		}

		for (int r = 0; r < resultSetsToRemove.size(); ++r)
		{
			String rsetName = (String)resultSetsToRemove.elementAt(r);
			if (rsetName != null)
			{
				m_binder.removeResultSet(rsetName);
			}
		}
		m_binder.putLocal("decodeLinkErrorCount", errorCount + "");
	}

	//Append error message to specified column of result set.
	protected void addErrMsg(DataResultSet rset, int colIdx, String errMsg) throws DataException
	{
		// Keeps a comma-separated list in the cell, e.g. "invalidInputSiteId" then "unknownError"
		// gives "invalidInputSiteId,unknownError".
		String existingErrors = rset.getStringValue(colIdx);
		if (existingErrors != null && existingErrors.length() > 0)
		{
			existingErrors += ",";
		}

		rset.setCurrentValue(colIdx, existingErrors + errMsg);
	}

	/**
	 * Reads a link from the "link" binder field, parses it for its base component parts
	 * and puts those parts and any errors found into the binder.
	 */
	 public void decodeLink() throws ServiceException
	{
		String linkElementValue = m_binder.getLocal("link");
		String siteId = m_binder.getLocal("siteId");
		String targetDocName = "";
		String targetNodeId = "";
		String targetSiteId = "";
		String targetIsSecondary = "";
		String linkType = "";
		String errors = "";
		boolean targetIsSection = false;
		boolean isLinkWizard = StringUtils.convertToBool(m_binder.getLocal("isLinkWizard"), false);

		// If the link does not parse as a known link type, it is tried as a full URL, but only
		// when "://" appears after the first character.
		SSLink link = new SSLink(linkElementValue, siteId);
		if (link.parseLink())
		{
			linkType = link.getLinkTypeAsString();
			if (link.m_valid == false)
			{
				errors = link.m_invalidReason;
			}	else
			{
				// Link types share handling by group: 1, 3, 5 and 8 resolve a document id, 2, 4, 6
				// and 9 resolve a section's primary URL, 7 resolves a node path, and 10 takes the
				// id as the document name.
				switch (link.m_linkType)
				{
				case 1:
				case 3:
				case 5:
				case 8:
				{
					if (link.m_siteId != null && link.m_siteId.length() > 0)
					{
						try
						{
							validateSiteId(link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "invalidSiteId";
						}

						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							SiteInfo i = null;
							try
							{
								// The site info is released in finally only if the reserve
								// succeeded. getNode is used only to check that the node exists.
								i = reserveSiteInfo(link.m_siteId, false);
								getNode(i, link.m_nodeId);
							}
							catch (ServiceException e)
							{
								if (errors.length() > 0)
								{
									errors += ",";
								}
								errors += "invalidNodeId";
							}
							finally
							{
								if (i != null)
								{
									releaseSiteInfo(i, false);
								}
							}
						}
					} else
					{
						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							// A node id without a site id cannot be checked, so it is reported as
							// invalid.
							errors = "invalidNodeId";
						}
					}

					try
					{
						targetDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, link.m_docId);
					}
					catch (DataException e)
					{
						//Fall back to the id given in the link.
						targetDocName = link.m_docId;
					}

					// A different name from the lookup means the link held a friendly name, so
					// both forms are kept on the link.
					if (! targetDocName.equalsIgnoreCase(link.m_docId))
					{
						link.m_friendlyDocName = link.m_docId;
						link.m_dDocName = targetDocName;
					}

					String docType = null;
					ResultSet docInfoRset = null;
					try
					{
						boolean isPushGoodDocInfo = false;
						// getDocInfo leaves DOC_INFO in the binder. docType stays null, which is
						// reported as "noDocInfo", when the lookup fails, the set is missing or it
						// has no rows.
						isPushGoodDocInfo = SSCommon.getDocInfo(targetDocName, m_service, m_binder, isPushGoodDocInfo, null);
						if (isPushGoodDocInfo == true)
						{
							docInfoRset = m_binder.getResultSet("DOC_INFO");
							if (docInfoRset != null && docInfoRset.first() == true)
							{
								docType = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsiteObjectTypeName());
							}
						}
					}
					catch (DataException e)
					{
					}

					//The link wizard keeps the node and site given in the link.
					if (isLinkWizard == true)
					{
						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
					}

					if (docType == null)
					{
						if (errors.length() > 0)
						{
							errors += ",";
						}
						errors += "noDocInfo";
					} else
					if (docType.equalsIgnoreCase("Layout File") ||
						docType.equalsIgnoreCase("Page Template"))
					{
						if (link.m_siteId != null && link.m_siteId.length() > 0)
						{
							targetNodeId = link.m_nodeId;
							targetSiteId = link.m_siteId;
						} else
						{
							//Page links can be resolved as to which node *and whether primary* by ID.
							SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);
							boolean isSuccessfulPageGet = false;
							// docInfoRset is non-null here because docType was read from it.
							String siteSectionId = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsiteSectionName());
							String docSiteSectionSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(siteSectionId);
							String docSiteSectionNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(siteSectionId);

							if (docSiteSectionSiteId != null && docSiteSectionSiteId.length() > 0 &&
								docSiteSectionNodeId != null && docSiteSectionNodeId.length() > 0)
							{
								// Search order: the site and node of the document's own section,
								// then the link's site, then every other site the document lists,
								// skipping sites already tried.
								isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, docSiteSectionSiteId, docSiteSectionNodeId);
							}

							if (!isSuccessfulPageGet)
							{
								String websitesFieldValue = ResultSetUtils.getValue(docInfoRset, SSCommon.getWebsitesName());
								Vector websites = SSCommon.parseWebsitesFieldValue(websitesFieldValue);

								if (link.m_siteId != null && link.m_siteId.length() > 0)
								{
									int idx = SSCommon.findWebsitesFieldValue(websites, link.m_siteId);
									if (idx >= 0)
									{
										//We have a valid site, let's try it
										isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, link.m_siteId, "");
									}
								}

								if (!isSuccessfulPageGet)
								{
									//Try the various sites where the page's layout file is allowed.
									for (int s = 0; s < websites.size(); ++s)
									{
										String website = (String)websites.get(s);
										if (docSiteSectionSiteId != null && website.equalsIgnoreCase(docSiteSectionSiteId))
										{
											continue;
										}

										if (link.m_siteId != null && website.equalsIgnoreCase(link.m_siteId))
										{
											continue;
										}

										isSuccessfulPageGet = pageLocator.getPageByLayoutFile(targetDocName, website, "");
										if (isSuccessfulPageGet)
										{
											break;
										}
									}
								}
							}

							if (isSuccessfulPageGet)
							{
								// On success the page locator has left the resolved target in the
								// binder.
								targetNodeId = m_binder.getLocal("targetNodeId");
								targetSiteId = m_binder.getLocal("targetSiteId");
								targetIsSecondary = m_binder.getLocal("targetIsSecondary");
							}
						}
					}
					break;
				}
				case 2:
				case 4:
				case 6:
				case 9:
					if (link.m_siteId != null && link.m_siteId.length() > 0)
					{
						try
						{
							validateSiteId(link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "invalidSiteId";
						}

						if (link.m_nodeId != null && link.m_nodeId.length() > 0)
						{
							try
							{
								targetDocName = getDocNameFromSectionUrl(link, "primaryUrl");
							}
							catch (ServiceException e)
							{
								if (errors.length() > 0)
								{
									errors += ",";
								}
								errors += "invalidNodeId";
							}
						}

						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
					}	else
					{
						// A section link without a site id cannot be resolved.
						errors = "invalidNodeId";
					}
					break;
				case 7:
					try
					{
						validateSiteId(link.m_siteId);
					}
					catch (ServiceException e)
					{
						errors = "invalidSiteId";
					}

					if (link.m_nodePath.length() == 0)
					{
						if (errors.length() > 0)
						{
							errors += ",";
						}
						errors += "invalidPathLink";
					}

					// The node path is resolved only when the site id and path passed their
					// checks.
					if (errors.length() == 0)
					{
						SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service, true);

						try
						{
							link.m_nodeId = pageLocator.nodeIdFromPath(link.m_nodePath, link.m_siteId);
						}
						catch (ServiceException e)
						{
							errors = "cantFindUrlSection";
						}

						if (errors.length() == 0 && link.m_nodeId.length() > 0)
						{
							String nodeSectionPrimaryPageName = getUrlPageName(link.m_siteId, link.m_nodeId, false, false);
							String friendlyDocName = null;
							try
							{
								friendlyDocName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, link.m_docId);
							}
							catch (DataException e)
							{
								//Fall back to the id given in the link.
								friendlyDocName = link.m_docId;
							}

							if (friendlyDocName != null && ! friendlyDocName.equalsIgnoreCase(link.m_docId))
							{
								link.m_friendlyDocName = link.m_docId;
								link.m_dDocName = friendlyDocName;
							} else
							{
								link.m_dDocName = link.m_docId;
							}

							String primaryPresumptiveDocName = getDocNameFromSectionUrl(link, "primaryUrl");
							// A match on the section's primary URL makes this a primary target,
							// and a match on the section's primary page name also marks it as a
							// section link.
							if ((nodeSectionPrimaryPageName != null && nodeSectionPrimaryPageName.equalsIgnoreCase(link.m_docId)) ||
								(primaryPresumptiveDocName != null && primaryPresumptiveDocName.equalsIgnoreCase(link.m_dDocName)))
							{
								if (nodeSectionPrimaryPageName != null && nodeSectionPrimaryPageName.equalsIgnoreCase(link.m_docId))
								{
									targetIsSection =  true;
								}

								targetDocName = primaryPresumptiveDocName;
								targetNodeId = link.m_nodeId;
								targetSiteId = link.m_siteId;
							} else
							{
								// Otherwise the secondary URL is tried. If that also fails, the
								// link is a plain document, which must have a DOC_INFO row.
								String nodeSectionSecondaryPageName = getUrlPageName(link.m_siteId, link.m_nodeId, true, false);
								if (nodeSectionSecondaryPageName != null && nodeSectionSecondaryPageName.equalsIgnoreCase(link.m_dDocName))
								{
									targetDocName = nodeSectionSecondaryPageName;
									targetNodeId = link.m_nodeId;
									targetSiteId = link.m_siteId;
									targetIsSecondary = "1";
								} else
								{
									targetDocName = link.m_dDocName;

									//The link wizard keeps the node and site given in the link.
									if (isLinkWizard == true)
									{
										targetNodeId = link.m_nodeId;
										targetSiteId = link.m_siteId;
									}

									boolean isPushGoodDocInfo = false;

									try
									{
										if (SSCommon.getDocInfo(targetDocName, m_service, m_binder, false, null))
										{
											//docinfo fetched in DOC_INFO rset.
											ResultSet docInfoRset = m_binder.getResultSet("DOC_INFO");
											if (docInfoRset != null && docInfoRset.first() == true)
											{
												isPushGoodDocInfo = true;
											}
										}
									}
									catch (DataException e)
									{
									}

									if (isPushGoodDocInfo == false)
									{
										errors = "noDocInfo";
									}
								}
							}
						}
					}
					break;
				case 10:
					link.m_dDocName = link.m_docId;
					targetDocName = link.m_docId;
					targetIsSection =  false;
					break;
				default:
					break;
				}
			}
		} else
			if (linkElementValue.indexOf("://") > 0)
		{
			//Not a known type, but looks like a URL, so let's try to decode the full friendly URL.
			linkType = "fullUrl";
			m_binder.putLocal("ssFriendlyUrl", linkElementValue);
			try
			{
				// parseFriendlyUrl overwrites siteId, siteRelativeUrl and other locals.
				// batchDecodeLink restores the binder afterwards, but a direct caller sees the
				// changes.
				parseFriendlyUrl();
				targetDocName = m_binder.getLocal("ssDocName");
				if (targetDocName == null)
				{
					targetDocName = "";
				}
				//The link wizard keeps the node and site given in the link.
				if (isLinkWizard == true)
				{
					if (targetNodeId == null || targetNodeId.length() == 0)
					{
						targetNodeId = m_binder.getLocal("ssTargetNodeId");
					}

					if (targetSiteId == null || targetSiteId.length() == 0)
					{
						targetSiteId = m_binder.getLocal("ssTargetSiteId");
					}
				}

				targetIsSection = StringUtils.convertToBool(m_binder.getLocal("targetIsSection"), false);

				// The URL resolved to a node but not to a document, so the page at the node's
				// primary or secondary URL is used, chosen by useSecondary.
				if (targetDocName.length() == 0)
				{
					link.m_nodeId = m_binder.getLocal("ssTargetNodeId");
					link.m_siteId = m_binder.getLocal("ssTargetSiteId");

					if (link.m_nodeId != null && link.m_nodeId.length() > 0 &&
						link.m_siteId != null && link.m_siteId.length() > 0)
					{
						boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
						String sectionUrlPathName = "primaryUrl";
						if (useSecondary == true)
						{
							sectionUrlPathName = "secondaryUrl";
						}

						targetDocName = getDocNameFromSectionUrl(link, sectionUrlPathName);
						targetNodeId = link.m_nodeId;
						targetSiteId = link.m_siteId;
						targetIsSecondary = useSecondary ? "1" : "0";
					}
				}
			}
			catch (ServiceException e)
			{
				// -340 is thrown by parseFriendlyUrl for a URL that has no site id. Any code not
				// mapped here is reported as "badUrlFormat".
				if (e.m_errorCode == -340)
				{
					errors = "notJalviVexUrl";
				} else
				if (e.m_errorCode == -338)
				{
					errors = "cantFindUrlSection";
				} else
				{
					errors = "badUrlFormat";
				}
			}

			//If decoding the friendly url was able to derive the actual site id, use it
			//in preference to any site id given with the link.
			String decodedSiteId = m_binder.getLocal("decodedSiteId");
			// A site id found while decoding replaces any site id taken from the link, even
			// outside the link wizard.
			if (decodedSiteId != null && decodedSiteId.length() > 0)
			{
				targetSiteId = decodedSiteId;
			}
		}

		//Return empty strings rather than null.
		if (targetDocName == null)
		{
			targetDocName = "";
		}

		if (targetNodeId == null)
		{
			targetNodeId = "";
		}

		if (targetSiteId == null)
		{
			targetSiteId = "";
		}

		if (targetIsSecondary == null)
		{
			targetIsSecondary = "";
		}

		if (linkType == null)
		{
			linkType = "";
		}

		if (errors == null)
		{
			errors = "";
		}

		String nodeLabel = null;
		// The node label is looked up only when both the node id and the site id are known.
		if (targetNodeId.length() > 0 && targetSiteId.length() > 0)
		{
			nodeLabel = getNodeProperty(targetSiteId, targetNodeId, "label", false);
		}

		if (nodeLabel == null)
		{
			nodeLabel = "";
		}

		m_binder.putLocal("targetIsSection", targetIsSection ? "1" : "0");
		m_binder.putLocal("nodeLabel", nodeLabel);
		m_binder.putLocal("targetDocName", targetDocName);
		m_binder.putLocal("targetNodeId", targetNodeId);
		m_binder.putLocal("targetSiteId", targetSiteId);
		m_binder.putLocal("targetIsSecondary", targetIsSecondary);
		m_binder.putLocal("linkType", linkType);
		m_binder.putLocal("errors", errors);
	}
}
