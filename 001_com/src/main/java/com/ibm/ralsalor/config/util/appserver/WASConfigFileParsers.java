/*
 * Reads application-server configuration: cell and node names from shell or batch setup scripts,
 * and security, user-registry, authorization, server, cluster and server-index settings from XML
 * parsed with DOM. Each public method parses its one file on its own, walks a fixed path of
 * qualified element names and returns what it found, keeping no state between calls. Read and
 * parse failures are printed and turned into null, false, an empty string or an empty collection.
 * Admin lookup spans three calls: getAuthorizationsFromAdminAuthz_xml fills caller lists,
 * getPrimaryAdmins adds registry admins, and getExplicitGroupsMembers expands groups into user
 * ids.
 */
package com.ibm.ralsalor.config.util.appserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WASConfigFileParsers {
	
    /**
     * Private so no instance can be made; every member is static.
     */
    private WASConfigFileParsers() {}
	
	///////////////////////////////////////////////////////////////////////
	//Methods focusing on parsing relevant files
	///////////////////////////////////////////////////////////////////////

    // Keeps the parser from resolving external entities and external DTDs.
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        // Each feature is set in its own try, so a parser that rejects one feature still gets the
        // others disabled; a rejected feature is skipped without any report.
        for (String feature : disabledFeatures) {
            try {
                dbf.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Scans the whole script and returns the value after the last line starting exactly with
     * WAS_CELL=, so WAS_CELL=cellA gives cellA. Returns null when no line matches or reading
     * fails. The prefix test is case-sensitive and does not skip leading spaces, so an indented or
     * exported assignment is not seen.
     */
    public static String getDefaultCellFromSetupCmdLine_sh(File setupCmdLine_sh) {
        String cell = null;
        try {
            // A single-byte charset is named explicitly, so every byte becomes one character
            // whatever the platform's default charset is.
            String encoding = "windows-1252"; 
            BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(setupCmdLine_sh)), encoding));
            try { 
                String line = null;
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("WAS_CELL=")) {
                        // 9 is the length of WAS_CELL=, so the substring is everything after the
                        // equals sign, kept verbatim including any quotes or trailing spaces.
                        cell = line.substring(9);
                    }
                }
            }
            finally {
                // Closing in finally releases the file even when readLine throws; that exception
                // still reaches the outer catch.
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cell;
    }

    /**
     * Batch-file counterpart of getDefaultCellFromSetupCmdLine_sh: matches lines beginning with
     * SET WAS_CELL= in that exact case, and the last match wins. SET WAS_CELL=cellA yields cellA,
     * while a lower-case set WAS_CELL=cellA is not matched. Null when nothing matches or reading
     * fails.
     */
    public static String getDefaultCellFromSetupCmdLine_bat(File setupCmdLine_bat) {
        String cell = null;
        try {
            String encoding = "windows-1252"; 
            BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(setupCmdLine_bat)), encoding));
            try { 
                String line = null;
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("SET WAS_CELL=")) {
                        // 13 is the length of SET WAS_CELL=, so only the text after the equals
                        // sign is kept.
                        cell = line.substring(13);
                    }
                }
            }
            finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cell;
    }
    
    /**
     * Collects the wim:uid text of each wim:entities element whose xsi:type is wim:PersonAccount,
     * found directly under a wim:Root child of an sdo:datagraph root. Repeated names collapse in
     * the set. Returns an empty set when the root differs or parsing fails.
     */
    public static Set<String> getUserNamesFromFileRegistry_xml(File fileRegistry_xml) {
        HashSet<String> allUserNames = new HashSet<String>();
    	// The factory keeps its default non-namespace-aware setting, so element names are compared
    	// as written with their prefixes; a file binding the same namespace to another prefix will
    	// not match.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// Must run before newDocumentBuilder, since a builder takes the factory's features when it
    	// is created.
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fileRegistry_xml); 
            Element datagraph = doc.getDocumentElement();
            // normalize merges adjacent text nodes; the non-element children that remain are
            // skipped by the instanceof Element checks below.
            datagraph.normalize();
            if ("sdo:datagraph".equals(datagraph.getNodeName())) {
            	NodeList datagraphChildren = datagraph.getChildNodes();
            	int datagraphChildrenCount = datagraphChildren.getLength();
            	for (int i = 0 ; i < datagraphChildrenCount ; ++i) {
            		if (datagraphChildren.item(i) instanceof Element) {
            			Element root = (Element)datagraphChildren.item(i);
            			if ("wim:Root".equals(root.getNodeName())) {
            				NodeList rootChildren = root.getChildNodes();
            				int rootChildrenCount = rootChildren.getLength();
            				for (int j = 0 ; j < rootChildrenCount ; ++j) {
            					if (rootChildren.item(j) instanceof Element) {
									Element entities = (Element)rootChildren.item(j);
					            	// getAttribute returns an empty string for a missing
					            	// attribute, so an entity without xsi:type fails the type test
					            	// rather than throwing.
					            	if ("wim:entities".equals(entities.getNodeName()) && "wim:PersonAccount".equals(entities.getAttribute("xsi:type"))) {
										NodeList entitiesChildren = entities.getChildNodes();
					            		int entitiesChildrenCount = entitiesChildren.getLength();
					            		for (int k = 0 ; k < entitiesChildrenCount ; ++k) {
					    					if (entitiesChildren.item(k) instanceof Element) {
					    						Element uid = (Element)entitiesChildren.item(k);
					    						// Every wim:uid child of the account is added, so an
					    						// account with two uid elements contributes both
					    						// values.
					    						if ("wim:uid".equals(uid.getNodeName())) {
													String name = uid.getTextContent();
					    							if (name != null) {
					    								allUserNames.add(name);
					    							}
					        					}
					    					}
					            		}
					            	}
            					}
            				}
            			}
            		}
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return allUserNames;
    }

    /**
     * Returns TRUE only when the security:Security root has enabled exactly equal to true, FALSE
     * for any other value or a missing attribute, and null when the root differs or the file
     * cannot be parsed, so callers must handle three outcomes before unboxing.
     */
    public static Boolean isAdministratorSecurityEnabledFromSecurity_xml(File security_xml) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(security_xml); 
            Element securityElement = doc.getDocumentElement();
            securityElement.normalize();
            if (!"security:Security".equals(securityElement.getNodeName())) {
            	return null;
            }
            String enabled = securityElement.getAttribute("enabled");
            // The comparison is case-sensitive: enabled="TRUE" gives false.
            return "true".equals(enabled);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same three-way result as isAdministratorSecurityEnabledFromSecurity_xml, read from the
     * root's appEnabled attribute instead.
     */
    public static Boolean isApplicationSecurityEnabledFromSecurity_xml(File security_xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(security_xml); 
            Element securityElement = doc.getDocumentElement();
            securityElement.normalize();
            if (!"security:Security".equals(securityElement.getNodeName())) {
            	return null;
            }
            String enabled = securityElement.getAttribute("appEnabled");
            return "true".equals(enabled);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the root's activeAuthMechanism value, an empty string when the attribute is absent;
     * the same empty string comes back for a wrong root or a parse failure, so callers cannot tell
     * these cases apart.
     */
    public static String getActiveAuthMechanismFromSecurity_xml(File security_xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(security_xml);
            Element root = doc.getDocumentElement();
            root.normalize();
            if (!"security:Security".equals(root.getNodeName())) {
                return "";
            }
            Element securityElement = root;
            return securityElement.getAttribute("activeAuthMechanism");
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adds to allUsers the wim:uid texts of each wim:PersonAccount entity among rootChildren that
     * carries a wim:identifier whose uniqueName equals user. Several accounts with the same
     * identifier each contribute their uid values.
     */
    private static void accumulateUser(NodeList rootChildren, String user, HashSet<String> allUsers) {
		int rootChildrenCount = rootChildren.getLength();
		for (int i = 0 ; i < rootChildrenCount ; ++i) {
			if (rootChildren.item(i) instanceof Element) {
				Element entities = (Element)rootChildren.item(i);
            	if ("wim:entities".equals(entities.getNodeName()) && "wim:PersonAccount".equals(entities.getAttribute("xsi:type"))) {
            		// Two passes over the children: the first decides whether any identifier
            		// matches, the second collects uids, so a uid that precedes its identifier in
            		// document order is still collected.
            		boolean matches = false;
            		NodeList entitiesChildren = entities.getChildNodes();
            		int entitiesChildrenCount = entitiesChildren.getLength();
            		for (int j = 0 ; j < entitiesChildrenCount ; ++j) {
    					if (entitiesChildren.item(j) instanceof Element) {
    						Element entitiesChild = (Element)entitiesChildren.item(j);
    						if ("wim:identifier".equals(entitiesChild.getNodeName()) && user.equals(entitiesChild.getAttribute("uniqueName"))) {
    							matches = true;
    						}
    					}
            		}
            		if (matches) {
                		for (int j = 0 ; j < entitiesChildrenCount ; ++j) {
        					if (entitiesChildren.item(j) instanceof Element) {
        						Element entitiesChild = (Element)entitiesChildren.item(j);
        						if ("wim:uid".equals(entitiesChild.getNodeName())) {
        							String name = entitiesChild.getTextContent();
        							if (name != null) {
        								allUsers.add(name);
        							}
        						}
        					}
                		}
            		}
            	}
			}
		}
    }
    
    /**
     * Adds to allUsers the uid of every user reachable from the named group, following nested
     * groups to any depth. groupsFound and usersFound record each nested group and user already
     * visited, so a membership cycle ends instead of recursing forever, and a user listed in
     * several groups is looked up once.
     */
    private static void accumulateGroupMembers(NodeList rootChildren, String group, boolean looseMatching, HashSet<String> groupsFound, HashSet<String> usersFound, HashSet<String> allUsers) {
		int rootChildrenCount = rootChildren.getLength();
		for (int i = 0 ; i < rootChildrenCount ; ++i) {
			if (rootChildren.item(i) instanceof Element) {
				Element entities = (Element)rootChildren.item(i);
            	if ("wim:entities".equals(entities.getNodeName()) && "wim:Group".equals(entities.getAttribute("xsi:type"))) {
            		boolean matches = false;
            		NodeList entitiesChildren = entities.getChildNodes();
            		int entitiesChildrenCount = entitiesChildren.getLength();
            		for (int j = 0 ; j < entitiesChildrenCount ; ++j) {
    					if (entitiesChildren.item(j) instanceof Element) {
    						Element entitiesChild = (Element)entitiesChildren.item(j);
    						// A group matches on its identifier's uniqueName or, only when
    						// looseMatching is set, on its externalName.
    						if ("wim:identifier".equals(entitiesChild.getNodeName()) && (group.equals(entitiesChild.getAttribute("uniqueName")) || (looseMatching && group.equals(entitiesChild.getAttribute("externalName"))))) {
    							matches = true;
    						}
    					}
            		}
            		if (matches) {
                		for (int j = 0 ; j < entitiesChildrenCount ; ++j) {
        					if (entitiesChildren.item(j) instanceof Element) {
        						Element entitiesChild = (Element)entitiesChildren.item(j);
        						if ("wim:members".equals(entitiesChild.getNodeName())) {
        							Element members = entitiesChild;
            						NodeList membersChildren = members.getChildNodes();
            						int membersChildrenCount = membersChildren.getLength();
            						for (int k = 0 ; k < membersChildrenCount ; ++k) {
            							if (membersChildren.item(k) instanceof Element) {
            								Element membersChild = (Element)membersChildren.item(k);
            								if ("wim:identifier".equals(membersChild.getNodeName())) {
            									String uniqueName = membersChild.getAttribute("uniqueName");
            									if (uniqueName != null && uniqueName.length() > 0) {
            										// A member whose uniqueName starts with lower-case
            										// cn= is treated as a group and anything else as a
            										// user: cn=ops,o=realm recurses as a group, while
            										// uid=alice,o=realm goes to accumulateUser.
            										if (uniqueName.startsWith("cn=")) {
            											// add returns false for a name already recorded,
            											// which stops repeated descent and breaks membership
            											// cycles.
            											if (groupsFound.add(uniqueName)) {
            												// Nested groups recurse over the same rootChildren
            												// with looseMatching false, so they match by
            												// uniqueName only; recursion depth grows with the
            												// nesting depth of groups.
            												accumulateGroupMembers(rootChildren, uniqueName, false, groupsFound, usersFound, allUsers);
            											}
            										}
            										else {
                										// Users are recorded by uniqueName before lookup, so
                										// each distinct member name triggers at most one
                										// scan of rootChildren.
                										if (usersFound.add(uniqueName)) {
                    										accumulateUser(rootChildren, uniqueName, allUsers);
                    									}
            										}
            									}
            								}
            							}
            						}
        						}
        					}
                		}
            		}
            	}
			}
		}
    }
    
    /**
     * Appends to explicitUsers and explicitGroups the names granted the administrator role in an
     * authorization table; the caller supplies mutable lists, which are appended to and never
     * cleared. Returns true when that role's authorization includes a special subject of type
     * rolebasedauthz:PrimaryAdminExt. On a parse failure the exception is printed and whatever was
     * gathered so far stays in the lists.
     */
    public static boolean getAuthorizationsFromAdminAuthz_xml(File admin_authz_xml, List<String> explicitUsers, List<String> explicitGroups) {
    	boolean considerPrimaryAdmins = false;
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(admin_authz_xml); 
            Element rootElement = doc.getDocumentElement();
            rootElement.normalize();
            // The table may be the root itself or the first rolebasedauthz:AuthorizationTableExt
            // child of an xmi:XMI wrapper; rootElement is rebound to it so the code below handles
            // both layouts.
            if ("xmi:XMI".equals(rootElement.getNodeName())) {
            	NodeList rootChildren = rootElement.getChildNodes();
            	int rootChildrenCount = rootChildren.getLength();
            	for (int i = 0 ; i < rootChildrenCount ; ++i) {
            		Node rootChild = rootChildren.item(i);
            		if (rootChild instanceof Element && "rolebasedauthz:AuthorizationTableExt".equals(rootChild.getNodeName())) {
            			rootElement = (Element)rootChild;
            			break;
            		}
            	}
            }
            // When neither layout applies, nothing is added and false is returned.
            if ("rolebasedauthz:AuthorizationTableExt".equals(rootElement.getNodeName())) {
            	String administratorRoleId = null;
            	NodeList rootChildren = rootElement.getChildNodes();
            	int rootChildrenCount = rootChildren.getLength();
            	// A full pass finds the administrator role id before any authorizations are read,
            	// so authorizations listed before their roles element still match. If several
            	// roles are named administrator, the last one with a non-empty xmi:id wins.
            	for (int i = 0 ; i < rootChildrenCount ; ++i) {
            		Node rootChild = rootChildren.item(i);
    				if (rootChild instanceof Element && "roles".equals(rootChild.getNodeName())) {
    					Element roles = (Element)rootChild;
    					String id = roles.getAttribute("xmi:id");
    					String roleName = roles.getAttribute("roleName");
    					if ("administrator".equals(roleName)) {
    						// An absent xmi:id reads as an empty string and is skipped, which
    						// keeps an authorization with an absent role attribute from matching
    						// it.
    						if (id != null && id.length() > 0) {
    							administratorRoleId = id;
    						}
    					}
    				}
            	}
            	if (administratorRoleId != null) {
	            	for (int i = 0 ; i < rootChildrenCount ; ++i) {
	            		Node rootChild = rootChildren.item(i);
	    				if (rootChild instanceof Element && "authorizations".equals(rootChild.getNodeName())) {
	    					Element authorizations = (Element)rootChild;
	    					String role = authorizations.getAttribute("role");
	    					// Every authorizations element referencing the id is processed, so
	    					// grants split across several elements are merged into the same lists.
	    					if (administratorRoleId.equals(role)) {
	    						NodeList authorizationsChildren = authorizations.getChildNodes();
	    						int authorizationsChildrenCount = authorizationsChildren.getLength();
	    						for (int j = 0 ; j < authorizationsChildrenCount ; ++j) {
	    							Node authorizationsChild = authorizationsChildren.item(j);
	    							if (authorizationsChild instanceof Element) {
	    								if ("specialSubjects".equals(authorizationsChild.getNodeName())) {
	    									Element specialSubjects = (Element)authorizationsChild;
	    									if ("rolebasedauthz:PrimaryAdminExt".equals(specialSubjects.getAttribute("xmi:type"))) {
	    										considerPrimaryAdmins = true;
	    									}
	    								}
	    								else if ("users".equals(authorizationsChild.getNodeName())) {
	    									Element users = (Element)authorizationsChild;
	    									String name = users.getAttribute("name");
	    									// Empty names are dropped; duplicates are kept, since
	    									// the lists are appended to as names are found.
	    									if (name != null && name.length() > 0) {
	    										explicitUsers.add(name);
	    									}
	    								}
	    								else if ("groups".equals(authorizationsChild.getNodeName())) {
	    									Element groups = (Element)authorizationsChild;
	    									String name = groups.getAttribute("name");
	    									if (name != null && name.length() > 0) {
	    										explicitGroups.add(name);
	    									}
	    								}
	    							}
	            				}
	    					}
	    				}
	            	}
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return considerPrimaryAdmins;
    }
    
    /**
     * Appends to primaryAdmins the non-empty primaryAdminId of every userRegistries child of a
     * security:Security root, including registries that are not the active one. Nothing is added
     * for another root or a parse failure.
     */
    public static void getPrimaryAdmins(File security_xml, List<String> primaryAdmins) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(security_xml); 
            Element securityElement = doc.getDocumentElement();
            securityElement.normalize();
            if ("security:Security".equals(securityElement.getNodeName())) {
            	NodeList securityChildren = securityElement.getChildNodes();
            	int securityChildrenCount = securityChildren.getLength();
            	for (int i = 0 ; i < securityChildrenCount ; ++i) {
            		Node securityChild = securityChildren.item(i);
    				if (securityChild instanceof Element && "userRegistries".equals(securityChild.getNodeName())) {
    					Element userRegistries = (Element)securityChild;
    					String primaryAdminId = userRegistries.getAttribute("primaryAdminId");
    					if (primaryAdminId != null && primaryAdminId.length() > 0) {
    						primaryAdmins.add(primaryAdminId);
    					}
    				}
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Expands explicitGroups into user ids from a file registry, adding to explicitGroupsUsers the
     * wim:uid of every user reached from each group, nested groups included. Only entries of the
     * form name@defaultWIMFileBasedRealm are expanded; others are ignored.
     */
    public static void getExplicitGroupsMembers(File fileRegistry_xml, List<String> explicitGroups, HashSet<String> explicitGroupsUsers) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fileRegistry_xml); 
            Element datagraph = doc.getDocumentElement();
            datagraph.normalize();
            if ("sdo:datagraph".equals(datagraph.getNodeName())) {
            	NodeList datagraphChildren = datagraph.getChildNodes();
            	int datagraphChildrenCount = datagraphChildren.getLength();
            	for (int i = 0 ; i < datagraphChildrenCount ; ++i) {
            		if (datagraphChildren.item(i) instanceof Element) {
            			Element root = (Element)datagraphChildren.item(i);
            			if ("wim:Root".equals(root.getNodeName())) {
            				NodeList rootChildren = root.getChildNodes();
            				// The visited sets are shared by all explicit groups under one
            				// wim:Root, so a user or nested group reached from two listed groups
            				// is processed once; each wim:Root starts with fresh sets.
            				HashSet<String> groupsFound = new HashSet<String>();
            				HashSet<String> usersFound = new HashSet<String>();
            				for (String explicitGroup : explicitGroups) {
            					// indexOf finds the first @, so for a@b@defaultWIMFileBasedRealm
            					// the realm part is b@defaultWIMFileBasedRealm and the entry is
            					// skipped.
            					int separator = explicitGroup.indexOf('@');
            					if (separator >= 0 && explicitGroup.substring(separator+1).equals("defaultWIMFileBasedRealm")) {
            						// Builds the registry's unique name from the short form, so
            						// admins@defaultWIMFileBasedRealm becomes
            						// cn=admins,o=defaultWIMFileBasedRealm. Loose matching lets
            						// this top-level group also match on externalName.
            						accumulateGroupMembers(rootChildren, "cn=" + explicitGroup.substring(0, separator) + ",o=" + explicitGroup.substring(separator+1), true, groupsFound, usersFound, explicitGroupsUsers);
            					}
            				}
            			}
            		}
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true when the user registry named by the root's activeUserRegistry attribute has
     * xmi:type security:WIMUserRegistry, false when it has another type, and null when no
     * userRegistries element has that xmi:id, the root differs, or parsing fails.
     */
    public static Boolean canAddUsersFromSecurity_xml(File security_xml) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(security_xml); 
            Element securityElement = doc.getDocumentElement();
            securityElement.normalize();
            if ("security:Security".equals(securityElement.getNodeName())) {
            	String activeUserRegistry = securityElement.getAttribute("activeUserRegistry");
            	if (activeUserRegistry != null) {
                	NodeList securityChildren = securityElement.getChildNodes();
                	int securityChildrenCount = securityChildren.getLength();
                	for (int i = 0 ; i < securityChildrenCount ; ++i) {
                		Node securityChild = securityChildren.item(i);
        				if (securityChild instanceof Element && "userRegistries".equals(securityChild.getNodeName())) {
        					Element userRegistries = (Element)securityChild;
        					String id = userRegistries.getAttribute("xmi:id");
        					// Returns at the first registry with a matching id, so later
        					// registries with the same id are not read. An absent
        					// activeUserRegistry reads as empty and matches only a registry whose
        					// xmi:id is also absent or empty.
        					if (activeUserRegistry.equals(id)) {
            					String type = userRegistries.getAttribute("xmi:type");
            					return "security:WIMUserRegistry".equals(type);
        					}
        				}
                	}
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value after the last line starting exactly with WAS_NODE=, so WAS_NODE=node1
     * gives node1; null when no line matches or reading fails.
     */
    public static String getDefaultNodeFromSetupCmdLine_sh(File setupCmdLine_sh) {
        String node = null;
        try {
            String encoding = "windows-1252"; 
            BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(setupCmdLine_sh)), encoding));
            try { 
                String line = null;
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("WAS_NODE=")) {
                        // 9 is the length of WAS_NODE=, so only the text after the equals sign is
                        // kept.
                        node = line.substring(9);
                    }
                }
            }
            finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return node;
    }

    /**
     * Batch counterpart: the last line beginning with SET WAS_NODE= supplies the value, 13 being
     * that prefix's length, so SET WAS_NODE=node1 gives node1. Null when no line matches or
     * reading fails.
     */
    public static String getDefaultNodeFromSetupCmdLine_bat(File setupCmdLine_bat) {
        String node = null;
        try {
            String encoding = "windows-1252"; 
            BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(setupCmdLine_bat)), encoding));
            try { 
                String line = null;
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("SET WAS_NODE=")) {
                        node = line.substring(13);
                    }
                }
            }
            finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return node;
    }

    /**
     * True when any components child of a process:Server root has xmi:type
     * applicationserver:ApplicationServer. False covers a missing component, another root and a
     * parse failure alike.
     */
    public static boolean hasApplicationServerFromServer_xml(File server_xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(server_xml); 
            Element serverElement = doc.getDocumentElement();
            serverElement.normalize();
            if ("process:Server".equals(serverElement.getNodeName())) {
            	NodeList serverChildren = serverElement.getChildNodes();
            	int serverChildrenCount = serverChildren.getLength();
            	for (int i = 0 ; i < serverChildrenCount ; ++i) {
            		Node serverChild = serverChildren.item(i);
    				if (serverChild instanceof Element && "components".equals(serverChild.getNodeName())) {
    					Element componentElement = (Element)serverChild;
    					String type = componentElement.getAttribute("xmi:type");
    					if ("applicationserver:ApplicationServer".equals(type)) {
    						return true;
    					}
    				}
            	}
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one WASUtil.ClusterMember per members child of a topology.cluster:ServerCluster root
     * from its nodeName and memberName attributes. Absent attributes arrive as empty strings and
     * are still added. Repeated pairs collapse only as far as ClusterMember's equals and hashCode
     * allow. Empty set for another root or a parse failure.
     */
    public static Set<WASUtil.ClusterMember> getClusterMembersFromCluster_xml(File cluster_xml) {
    	HashSet<WASUtil.ClusterMember> allServers = new HashSet<WASUtil.ClusterMember>();
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(cluster_xml); 
            Element root = doc.getDocumentElement();
            root.normalize();
            if ("topology.cluster:ServerCluster".equals(root.getNodeName())) {
            	NodeList rootChildren = root.getChildNodes();
            	int rootChildrenCount = rootChildren.getLength();
            	for (int i = 0 ; i < rootChildrenCount ; ++i) {
            		Node rootChild = rootChildren.item(i);
    				if (rootChild instanceof Element && "members".equals(rootChild.getNodeName())) {
    					Element members = (Element)rootChild;
    					String nodeName = members.getAttribute("nodeName");
    					String memberName = members.getAttribute("memberName");
    					if (nodeName != null && memberName != null) {
    						allServers.add(new WASUtil.ClusterMember(nodeName, memberName));
    					}
    				}
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return allServers;
    }
    
    /**
     * Same walk as hasApplicationServerFromServer_xml, looking for a component of xmi:type
     * cellmanager:CellManager; false when absent, for another root, or on failure.
     */
    public static boolean hasCellManagerFromServer_xml(File server_xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(server_xml); 
            Element serverElement = doc.getDocumentElement();
            serverElement.normalize();
            if ("process:Server".equals(serverElement.getNodeName())) {
            	NodeList serverChildren = serverElement.getChildNodes();
            	int serverChildrenCount = serverChildren.getLength();
            	for (int i = 0 ; i < serverChildrenCount ; ++i) {
            		Node serverChild = serverChildren.item(i);
    				if (serverChild instanceof Element && "components".equals(serverChild.getNodeName())) {
    					Element componentElement = (Element)serverChild;
    					String type = componentElement.getAttribute("xmi:type");
    					if ("cellmanager:CellManager".equals(type)) {
    						return true;
    					}
    				}
            	}
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the serverName of the first serverEntries child, in document order, whose serverType
     * is DEPLOYMENT_MANAGER; that name is empty when the attribute is absent. Null when no entry
     * qualifies, the root is not serverindex:ServerIndex, or parsing fails.
     */
    public static String findDeploymentManagerServer(File serverindex_xml) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverindex_xml); 
            Element root = doc.getDocumentElement();
            root.normalize();
            if ("serverindex:ServerIndex".equals(root.getNodeName())) {
            	Element serverIndex = root;
            	NodeList serverIndexChildren = serverIndex.getChildNodes();
            	int serverIndexChildrenCount = serverIndexChildren.getLength();
            	for (int i = 0 ; i < serverIndexChildrenCount ; ++i) {
            		Node serverIndexChild = serverIndexChildren.item(i);
    				if (serverIndexChild instanceof Element && "serverEntries".equals(serverIndexChild.getNodeName())) {
    					Element serverEntries = (Element)serverIndexChild;
    					if ("DEPLOYMENT_MANAGER".equals(serverEntries.getAttribute("serverType"))) {
        					String serverName = serverEntries.getAttribute("serverName");
        					if (serverName != null) {
        						return serverName; 
        					}
    					}
    				}
            	}
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Walks ServerIndex root, then serverEntries with the given serverName, then specialEndpoints
     * whose endPointName equals protocolKey, then its endPoint children, and wraps the first
     * endPoint with a numeric port as an Endpoint tagged with protocol. Null when nothing
     * qualifies or parsing fails. serverName and protocolKey must not be null, since equals is
     * called on them.
     */
    public static Endpoint getEndpointForProtocol(File serverindex_xml, String serverName, String protocolKey, String protocol) {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverindex_xml); 
            Element root = doc.getDocumentElement();
            root.normalize();
            if ("serverindex:ServerIndex".equals(root.getNodeName())) {
            	Element serverIndex = root;
            	// The index-level hostName is the fallback host for endpoints bound to the
            	// wildcard.
            	String defaultHostName = serverIndex.getAttribute("hostName");
            	NodeList serverIndexChildren = serverIndex.getChildNodes();
            	int serverIndexChildrenCount = serverIndexChildren.getLength();
            	for (int i = 0 ; i < serverIndexChildrenCount ; ++i) {
            		Node serverIndexChild = serverIndexChildren.item(i);
    				if (serverIndexChild instanceof Element && "serverEntries".equals(serverIndexChild.getNodeName())) {
    					Element serverEntries = (Element)serverIndexChild;
    					if (serverName.equals(serverEntries.getAttribute("serverName"))) {
	    	            	NodeList serverEntriesChildren = serverEntries.getChildNodes();
	    	            	int serverEntriesChildrenCount = serverEntriesChildren.getLength();
	    	            	for (int j = 0 ; j < serverEntriesChildrenCount ; ++j) {
	    	            		Node serverEntriesChild = serverEntriesChildren.item(j);
	    	    				if (serverEntriesChild instanceof Element && "specialEndpoints".equals(serverEntriesChild.getNodeName())) {
	    	    					Element specialEndpoints = (Element)serverEntriesChild;
	    	    					String endpointName = specialEndpoints.getAttribute("endPointName");
	    	    					if (protocolKey.equals(endpointName)) {
	    	    						NodeList specialEndpointsChildren = specialEndpoints.getChildNodes();
	    	        	            	int specialEndpointsChildrenCount = specialEndpointsChildren.getLength();
	    	        	            	for (int k = 0 ; k < specialEndpointsChildrenCount ; ++k) {
	    	        	            		Node specialEndpointsChild = specialEndpointsChildren.item(k);
	    	        	    				if (specialEndpointsChild instanceof Element && "endPoint".equals(specialEndpointsChild.getNodeName())) {
	    	        	    					Element endpoint = (Element)specialEndpointsChild;
	    	        	    					String hostName = endpoint.getAttribute("host");
	    	        	    					// A wildcard host is replaced with the index
	    	        	    					// hostName: host="*" port="1234" under hostName="h1"
	    	        	    					// gives Endpoint(protocol, "h1", 1234).
	    	        	    					if (hostName == null || hostName.equals("*")) {
	    		            					hostName = defaultHostName;
	    	        	    					}
	    	        	    					if (hostName != null) {
	    	        	    						String portString = endpoint.getAttribute("port");
	    	        		            			if (portString != null) {
	    	        		            				try {
	    	        		            					// A non-numeric port such as "abc" is skipped and
	    	        		            					// the search moves on to the next endPoint instead
	    	        		            					// of ending the lookup.
	    	        		            					int port = Integer.parseInt(portString);
	    	        		            					return new Endpoint(protocol, hostName, port);
	    	        		            				}
	    	        		            				catch (NumberFormatException e) {
	    	        		            				}
	    	        		            			}
	    	        	    					}
	    	        	    				}
	    	        	            	}
	    	    					}
	    	    				}
	    	            	}
    					}
    				}
            	}
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when an applicationserver:ApplicationServer component of a process:Server root has
     * applicationClassLoaderPolicy SINGLE and applicationClassLoadingMode PARENT_FIRST, both
     * matched case-sensitively. A component failing either test does not end the search, so a
     * later ApplicationServer component can still qualify. False otherwise and on parse failure.
     */
    public static boolean isClassLoaderModeAlwaysParentFirst(File server_xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbf);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(server_xml); 
            Element root = doc.getDocumentElement();
            root.normalize();
            if ("process:Server".equals(root.getNodeName())) {
            	Element serverElement = root;
            	NodeList serverChildren = serverElement.getChildNodes();
            	int serverChildrenCount = serverChildren.getLength();
            	for (int i = 0 ; i < serverChildrenCount ; ++i) {
            		Node serverChild = serverChildren.item(i);
    				if (serverChild instanceof Element && "components".equals(serverChild.getNodeName())) {
    					Element component = (Element)serverChild;
    					if ("applicationserver:ApplicationServer".equals(component.getAttribute("xmi:type"))) {
    						String applicationClassLoaderPolicy = component.getAttribute("applicationClassLoaderPolicy");
    						if ("SINGLE".equals(applicationClassLoaderPolicy)) {
        						String applicationClassLoadingMode = component.getAttribute("applicationClassLoadingMode");
        						if ("PARENT_FIRST".equals(applicationClassLoadingMode)) {
        							return true;
        						}
    						}
    					}
    				}
            	}
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
