package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.types.UserParameter;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;

import de.pdark.decentxml.Attribute;
import de.pdark.decentxml.Comment;
import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.Text;
import de.pdark.decentxml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to help configure and reduce Apache Tomcat's tomcat-users file by adding and
 * deleting, respectively, the users and roles needed to use the IBM MobileFirst Ant tasks with
 * Apache Tomcat.
 */
public class TomcatAugmentUsersAndRoles {

    private static final String INDENT = "  ";

    /**
     * Block markers are found by exact comparison of the whole comment text, including the leading
     * and trailing space. Any change makes blocks written earlier unrecognisable, and a second
     * block would then be added beside them.
     */
    private static final String BEGIN_COMMENT =
        " Begin of configuration added by IBM MobileFirst installer. ";
    private static final String END_COMMENT =
        " End of configuration added by IBM MobileFirst installer. ";
    private static final String BEGIN_USERS_COMMENT =
        " Begin of configuration added by IBM MobileFirst installer for admin users. ";
    private static final String END_USERS_COMMENT =
        " End of configuration added by IBM MobileFirst installer for admin users. ";
    private static final String BEGIN_ROLES_COMMENT =
        " Begin of configuration added by IBM MobileFirst installer for security roles. ";
    private static final String END_ROLES_COMMENT =
        " End of configuration added by IBM MobileFirst installer for security roles. ";

    private static final String BEGIN_REALM_COMMENT =
            " Begin of Realm configuration added by IBM MobileFirst installer. ";

    /**
     * One entry per task and context root inside the Realm block. Task deploy and root app give "
     * Configuration added by MobileFirst <deploy> Ant task for context root '/app'. ". The removal
     * code formats the same pattern inline and compares for equality, so the two must stay
     * identical.
     */
    private static final String REALM_ADDED_BY =
            " Configuration added by MobileFirst <{0}> Ant task for context root ''/{1}''. ";
    /**
     * Prefix of REALM_ADDED_BY. It is used with startsWith to recognise entries written for any
     * task or root.
     */
    private static final String REALM_ADDED_BY_TOKEN =
            " Configuration added by MobileFirst";
    private static final String END_REALM_COMMENT =
            " End of Realm configuration added by IBM MobileFirst installer. ";

    private static final String BEGIN_SSO_VALVE_COMMENT =
            " Begin of Valve configuration added by IBM MobileFirst installer. ";

    /**
     * Same text as REALM_ADDED_BY. The Valve block keeps its own list of these entries.
     */
    private static final String SSO_VALVE_ADDED_BY =
            " Configuration added by MobileFirst <{0}> Ant task for context root ''/{1}''. ";
    private static final String SSO_VALVE_ADDED_BY_TOKEN =
            " Configuration added by MobileFirst";
    private static final String END_SSO_VALVE_COMMENT =
            " End of Valve configuration added by IBM MobileFirst installer. ";


    /**
     * MessageFormat turns each '' into one single quote. User admin, task t, root app and roles
     * r1,r2 give "  User 'admin' added by IBM MobileFirst <t> Ant task for context root '/app'
     * with roles 'r1,r2'. ". The '/{2}' and "with roles '{3}'" parts are parsed back, and "added
     * by IBM MobileFirst" identifies user metadata. Changing the wording stops comments already in
     * files from being recognised.
     */
    private static final String USER_ADDED_BY =
        INDENT
            + "User ''{0}'' added by IBM MobileFirst <{1}> Ant task for context root ''/{2}'' with roles ''{3}''. ";
    /**
     * Marks a user that was in the file before the installer first touched it. The scans match
     * "modified by IBM MobileFirst" literally, and so does
     * isUserExistedBeforeRalsalorCustomization.
     */
    private static final String USER_MODIFIED_BY =
            INDENT
                + "User ''{0}'' modified by IBM MobileFirst <{1}> Ant task for context root ''/{2}'' with roles ''{3}''. ";
    /**
     * Role metadata has no roles part; only the '/{2}' context root is read back. Example: role r,
     * task t and root app give "  Role 'r' added by IBM MobileFirst <t> Ant task for context root
     * '/app'. ".
     */
    private static final String ROLE_ADDED_BY =
        INDENT
            + "Role ''{0}'' added by IBM MobileFirst <{1}> Ant task for context root ''/{2}''. ";
    private static final boolean installAllSecurityItems = true;
    /**
     * Set by parseTomcatXMLConfigFile. The public server.xml methods that take no document work on
     * it, so a file must be parsed first.
     */
    private Document _document = null;

    /**
     * Matches a role element whose given attribute equals the value exactly. Weak and full
     * matching are the same.
     */
    static class SecurityRoleMatcher implements DecentXMLHelper.ElementMatcher {
        private String roleNameAttr, roleNameValue;

        public SecurityRoleMatcher(String roleNameAttr, String roleNameValue) {
            this.roleNameAttr = roleNameAttr;
            this.roleNameValue = roleNameValue;
        }

        @Override
        public boolean weakMatch(Element elt) {
            return "role".equals(elt.getName())
                    && elt.getAttribute(roleNameAttr) != null
                    && elt.getAttributeValue(roleNameAttr).equals(roleNameValue);
        }

        @Override
        public boolean fullMatch(Element elt) {
            return weakMatch(elt);
        }
    }

    public static class UserMatcher implements DecentXMLHelper.ElementMatcher {
        private String usernameAttr, usernameValue;
        private String passwordAttr, passwordValue;
        private String rolesAttr, rolesValue;

        public UserMatcher(String usernameAttr, String usernameValue,
                String passwordAttr, String passwordValue, String rolesAttr,
                String rolesValue) {
            this.usernameAttr = usernameAttr;
            this.usernameValue = usernameValue;
            this.passwordAttr = passwordAttr;
            this.passwordValue = passwordValue;
            this.rolesAttr = rolesAttr;
            this.rolesValue = rolesValue;
        }

        @Override
        public boolean weakMatch(Element elt) {
            // Password and roles take part only when their attribute or value is non-null. Passing
            // null for both, as the lookups here do, matches on the user name alone.
            boolean checkPassword = passwordAttr != null || passwordValue != null;
            boolean checkRoles = rolesAttr != null || rolesValue != null;

            boolean match = "user".equals(elt.getName());
            match &= elt.getAttribute(usernameAttr) != null && elt.getAttributeValue(usernameAttr).equals(usernameValue);
            if (checkPassword)
                match &= elt.getAttribute(passwordAttr) != null && elt.getAttributeValue(passwordAttr).equals(passwordValue);
            if (checkRoles)
                match &= elt.getAttribute(rolesAttr) != null && elt.getAttributeValue(rolesAttr).equals(rolesValue);

            return match;
        }

        @Override
        public boolean fullMatch(Element elt) {
            return weakMatch(elt);
        }
    }

    /**
     * Parses the Tomcat XML configuration file i.e tomcat-users.xml and
     * server.xml into a document object model using the DecentXML API.
     *
     * @param filename
     *            - The Tomcat XML config file.
     *
     * @throws IOException
     */
    private void parseTomcatXMLConfigFile(String filename) throws IOException {
        // Use the DecentXML API to parse the xml file into a document object
        // model
        _document = XMLParser.parse(new File(filename));
    }

    /**
     * Configures Apache Tomcat's tomcat-users.xml configuration file by adding
     * the users and roles needed to use the IBM MobileFirst Ant tasks and
     * deploying MobileFirst applications, adapters, analytics applications or
     * App Center applications.
     *
     * @param filename
     *            - The tomcat-users.xml configuration file
     * @param users
     *            - The UserItem node representing <users> from configuration
     *            file
     * @param taskName
     *            - The name of the calling Ant task
     * @param installation_id
     *            - The application context root
     *
     * @throws Exception
     */
    public void augmentTomcatUsersFile(String filename, UserItem users,
            SecurityRoleItem roles, String taskName, String installation_id)
            throws Exception {
        // Parse the config file into a document
        this.parseTomcatXMLConfigFile(filename);

        // Add the the new users and roles
        this.addUsersAndRolesElements(_document, users, roles, taskName, installation_id);

        // Update the config file with the the new users
        DecentXMLHelper.writeXMLFile(_document, new File(filename));
    }

    /**
     * Reduces the Apache Tomcat tomcat-users.xml configuration file by removing
     * the previously added IBM MobileFirst users and roles, IBM MobileFirst and
     * App Center users and roles, and then removing the comment begin and end
     * blocks if no users or roles remain.
     *
     * @param filename
     *            - The tomcat-users.xml configuration file
     * @param users
     *            - The UserItem node representing <users> from configuration
     *            file
     * @param taskName
     *            - The name of the calling Ant task
     * @param installation_id
     *            - The application context root
     *
     * @throws Exception
     */
    public void reduceTomcatUsersFile(String filename, UserItem users,
            String taskName, String installation_id) throws Exception {
        // Parse the config file into a document
        this.parseTomcatXMLConfigFile(filename);

        // Remove the users and roles from Tomcat's tomcat-users.xml file
        this.removeUsersAndRolesElements(_document, users, taskName, installation_id);

        // Update the config file with the the new users
        DecentXMLHelper.writeXMLFile(_document, new File(filename));
    }

    /**
     * Add the configuration nodes needed for IBM MobileFirst in the Apache
     * Tomcat tomcat-users.xml configuration file.
     *
     * @param document
     *            - Document object representation of the XML configuration file
     * @param users
     *            - The UserItem node representing <users> from configuration
     *            file
     * @param securityRoles
     *            - The SecurityRoleItem node representing <securityRoles> from
     *            configuration file
     * @param taskName
     *            - The name of the calling Ant task
     * @param installation_id
     *            - The application context root
     *
     */
    public Document addUsersAndRolesElements(Document document, UserItem users, SecurityRoleItem securityRoles,
            String taskName, String installation_id) {
         // Get the Document tomcat-users element
        Element tomcatusersElement = DecentXMLHelper.ensureElement(document, "tomcat-users", true, 0);

        int beginIndex = -1;
        int beginRolesIndex = -1;
        int endRolesIndex = -1;
        int beginUsersIndex = -1;
        int endUsersIndex = -1;
        int endIndex = -1;

        List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
        int tomcatusersChildrenCount = tomcatusersChildren.size();
        // Each occurrence overwrites the index, so when a marker is repeated the last one wins.
        for (int i=0; i<tomcatusersChildrenCount; i++) {
            Node tomcatusersChild = tomcatusersChildren.get(i);

            if (tomcatusersChild instanceof Comment) {
                if (BEGIN_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    beginIndex = i;
                }
                if (BEGIN_ROLES_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    beginRolesIndex = i;
                }
                if (END_ROLES_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    endRolesIndex = i;
                }
                if (BEGIN_USERS_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    beginUsersIndex = i;
                }
                if (END_USERS_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    endUsersIndex = i;
                }
                if (END_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    endIndex = i;
                }
            }
        }

        Node insertionPoint = null;
        // The end marker is kept as a node rather than an index because every insertion before it
        // shifts indices. nodeIndexOf is called again at each insertion.
        if (beginIndex >= 0 && endIndex > beginIndex) {
            insertionPoint = tomcatusersElement.getNodes().get(endIndex);
        }

        if (insertionPoint == null) {
            tomcatusersElement.addNode(new Text(INDENT));
            tomcatusersElement.addNode(new Comment(BEGIN_COMMENT));
            // When no block exists at all, the roles and users blocks are opened right after this
            // begin marker, roles first, at the end of tomcat-users.
            tomcatusersElement.addNode(new Text(""+"\n"+"\n"+INDENT));
        }

        ArrayList<Node> rolesList = new ArrayList<Node>();
        Node insertionRolesPoint = insertionPoint;
        if (beginRolesIndex >= 0 && endRolesIndex >= 0 && endRolesIndex > beginRolesIndex) {
            insertionRolesPoint = tomcatusersElement.getNodes().get(endRolesIndex);
        }

        if (insertionRolesPoint == null) {
            // open roles block
            tomcatusersElement.addNode(new Comment(BEGIN_ROLES_COMMENT));
            tomcatusersElement.addNode(new Text(""+"\n"+INDENT));
        } else if (insertionRolesPoint != null && endRolesIndex == -1) {
            // open roles block
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Comment(BEGIN_ROLES_COMMENT));
            // The outer block exists but has no roles block. The roles begin marker and its line
            // break go directly before the outer end marker. nodeIndexOf is evaluated again for
            // the second insert, so the two nodes land in call order.
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Text(""+"\n"+INDENT));
        }

        if (users != null) {
            // securityRoles must be non-null whenever users is, because only users is tested.
            for (String role : securityRoles.getRoles()) {
                if (isRoleAlreadyDefined(tomcatusersElement, role)) {
                    // Since this role is already defined, we will add or append comment mark if needed
                    // First, we will get all comments with this role
                    ArrayList<String> roleComments = getMetadataForRole(tomcatusersElement, role);
                    // A role already in the file gets a comment for this root only when none of
                    // its comments names the root, so a repeated run adds nothing.
                    ArrayList<String> definedContextRoots = getContextRootsFromMetadata(roleComments);
                    // Check if the context root has already been added to the list if not then add it
                    if (!definedContextRoots.contains(installation_id)) {
                        String commentToAdd = MessageFormat.format(ROLE_ADDED_BY, role, taskName, installation_id);
                        appendCommentToExistingRole(tomcatusersElement, role, taskName, installation_id, commentToAdd);
                    }
                } else {
                    // Each new role is preceded by its metadata comment, so getMetadataForRole
                    // later finds the comment directly above the role.
                    String commentContents = MessageFormat.format(ROLE_ADDED_BY, role, taskName, installation_id);
                    Comment roleComment = new Comment(commentContents);
                    rolesList.add(roleComment);
                    rolesList.add(new Text("" + "\n" + INDENT));

                    Element roleElement = new Element("role");
                    setAttribute(roleElement, "rolename", role);
                    rolesList.add(roleElement);

                    rolesList.add(new Text("" + "\n" + INDENT));
                }
            }
        }

        if (beginRolesIndex >= 0 && endRolesIndex >= 0 && endRolesIndex > beginRolesIndex) {
            // The role comment rewrites above removed and reinserted nodes, so the roles end
            // marker is looked up again in the current child list.
            List<Node> tomcatusersChildren1 = tomcatusersElement.getNodes();
            int tomcatusersChildrenCount1 = tomcatusersChildren1.size();
            for (int i=0; i<tomcatusersChildrenCount1; i++) {
                Node tomcatusersChild = tomcatusersChildren1.get(i);
    
                if (tomcatusersChild instanceof Comment && END_ROLES_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    endRolesIndex = i;
                }
            }
            insertionRolesPoint = tomcatusersElement.getNodes().get(endRolesIndex);
        }

        if (insertionRolesPoint != null) {
            int insertionIndex = tomcatusersElement.nodeIndexOf(insertionRolesPoint);
            for (int i=0; i<rolesList.size(); i++) {
                // Adding at insertionIndex+i keeps the list order and places every node directly
                // before the roles end marker.
                tomcatusersElement.addNode(insertionIndex+i, rolesList.get(i));
            }
        } else {
            // Without a roles end marker, the roles block was just opened at the end, so appending
            // keeps the nodes inside it.
            for (Node n : rolesList) {
                tomcatusersElement.addNode(n);
            }
        }

        // close roles block
        if (insertionRolesPoint == null) {
            tomcatusersElement.addNode(new Comment(END_ROLES_COMMENT));
            tomcatusersElement.addNode(new Text(""+"\n"+"\n"+INDENT));
        } else if (insertionPoint != null && endRolesIndex == -1) {
            // The outer block existed without a roles block. The new roles block is closed just
            // before the outer end marker, ahead of where the users block goes.
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Comment(END_ROLES_COMMENT));
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Text(""+"\n"+"\n"+INDENT));
        }

        ArrayList<Node> usersList = new ArrayList<Node>();
        Node insertionUsersPoint = insertionPoint;
        if (beginUsersIndex >= 0 && endUsersIndex >= 0 && endUsersIndex > beginUsersIndex) {
            insertionUsersPoint = tomcatusersElement.getNodes().get(endUsersIndex);
        }

        // Same opening rules as for roles. The users block follows the roles block.
        if (insertionUsersPoint == null) {
            tomcatusersElement.addNode(new Comment(BEGIN_USERS_COMMENT));
            tomcatusersElement.addNode(new Text(""+"\n"+INDENT));
        } else if (insertionPoint != null && endUsersIndex == -1) {
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Comment(BEGIN_USERS_COMMENT));
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Text(""+"\n"+INDENT));
        }

        if (users != null) {
            for (String user : users.getUsers()) {
                if (isUserAlreadyDefined(tomcatusersElement, user)) {
                    // Since this user is already defined, we will add or append comment mark if needed
                    // First, we will get all comments with this user
                    ArrayList<String> userComments = getMetadataForUser(tomcatusersElement, user);
                    ArrayList<String> definedContextRoots = getContextRootsFromMetadata(userComments);
                    // Warn in case a user is defined with a different password than
                    // the one associated with them in the IBM MobileFirst Ant task.
                    if(!getPasswordForDefinedUser(tomcatusersElement, user).equals(users.getPassword(user))) {
                        String warningMessage = MessageFormat.format("User {0} is defined in the file tomcat-users.xml but not with the password given in Ant task {1}.", user, taskName);
                        System.err.println("WARNING: "+ warningMessage);
                    }
                    // This root already has a comment for the user. The task's roles are merged
                    // into the roles attribute and into that comment. getRoles(user) is passed as
                    // one array item.
                    if (definedContextRoots.contains(installation_id)) {
                        // Update Tomcat's User with the given role as part of the list of the already defined roles
                        appendRolesForExistingUser(tomcatusersElement, user, new String[]{securityRoles.getRoles(user)});
                        // Find the metadata that contains installation_id and add the new role
                        extendRoleInMetadata(tomcatusersElement, taskName, user, installation_id, securityRoles.getRoles(user));
                    } else {
                        // The user is in the file but has no installer comment, so it existed
                        // before the installer. It gets a "modified" comment for this root, and
                        // the task's role is merged into its roles attribute.
                        if (userComments.isEmpty()) {
                            String commentToAdd = MessageFormat.format(USER_MODIFIED_BY, user, taskName, installation_id, securityRoles.getRoles(user));
                            appendCommentToExistingUser(tomcatusersElement, user, taskName, installation_id, commentToAdd);
                            extendRoleInMetadata(tomcatusersElement, taskName, user, installation_id, securityRoles.getRoles(user));
                            // Update Tomcat's User with the given role as part of the list of the already defined roles
                            extendRoleForExistingUser(tomcatusersElement, user, securityRoles.getRoles(user));
                        } else {
                            String commentToAdd;
                            // The user has comments for other roots only. A "modified" wording on
                            // any of them means the user predates the installer, and the new
                            // comment keeps that wording.
                            if (isUserExistedBeforeRalsalorCustomization(tomcatusersElement, user)) {
                                commentToAdd = MessageFormat.format(USER_MODIFIED_BY, user, taskName, installation_id, securityRoles.getRoles(user));
                            } else {
                                commentToAdd = MessageFormat.format(USER_ADDED_BY, user, taskName, installation_id, securityRoles.getRoles(user));
                            }
                            appendCommentToExistingUser(tomcatusersElement, user, taskName, installation_id, commentToAdd);
                            extendRoleForExistingUser(tomcatusersElement, user, securityRoles.getRoles(user));
                        }
                    }
                } else {
                    UserParameter userToAdd = new UserParameter();
                    userToAdd.setName(user);
                    // A user given without a password is written with an empty password attribute.
                    userToAdd.setPassword( users.getPassword(user) != null? users.getPassword(user): "");
                    userToAdd.setRole(securityRoles.getRoles(user));
                    String commentContents = MessageFormat.format(USER_ADDED_BY, user, taskName, installation_id, userToAdd.getRole());
                    Comment roleComment = new Comment(commentContents);
                    usersList.add(roleComment);
                    usersList.add(new Text(""+"\n"+INDENT));

                    // New users are written with the name attribute. The lookups also accept
                    // username for users already in the file.
                    Element userElement = new Element("user");
                    setAttribute(userElement, "name", userToAdd.getName());
                    setAttribute(userElement, "password", userToAdd.getPassword());
                    setAttribute(userElement, "roles", userToAdd.getRole());
                    usersList.add(userElement);

                    usersList.add(new Text(""+"\n"+INDENT));
                }
            }
        }


        // Same re-lookup as for roles, because the user edits above shift indices.
        if (beginUsersIndex >= 0 && endUsersIndex >= 0 && endUsersIndex > beginUsersIndex) {
            List<Node> tomcatusersChildren1 = tomcatusersElement.getNodes();
            int tomcatusersChildrenCount1 = tomcatusersChildren1.size();
            for (int i=0; i<tomcatusersChildrenCount1; i++) {
                Node tomcatusersChild = tomcatusersChildren1.get(i);

                if (tomcatusersChild instanceof Comment && END_USERS_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                    endUsersIndex = i;
                }
            }
            insertionUsersPoint = tomcatusersElement.getNodes().get(endUsersIndex);
        }

        if (insertionUsersPoint != null) {
            int insertionIndex = tomcatusersElement.nodeIndexOf(insertionUsersPoint);
            // Adding at insertionIndex+i keeps the list order and places every node directly
            // before the users end marker.
            for (int i=0; i<usersList.size(); i++) {
                tomcatusersElement.addNode(insertionIndex+i, usersList.get(i));
            }
        } else {
            for (Node n : usersList) {
                tomcatusersElement.addNode(n);
            }
        }

        // close users block
        if (insertionUsersPoint == null) {
            tomcatusersElement.addNode(new Comment(END_USERS_COMMENT));
            tomcatusersElement.addNode(new Text(""+"\n"+"\n"+INDENT));
        } else if (insertionPoint != null && endUsersIndex == -1) {
            // The outer block existed without a users block. The new users block is closed just
            // before the outer end marker.
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Comment(END_USERS_COMMENT));
            tomcatusersElement.addNode(tomcatusersElement.nodeIndexOf(insertionPoint), new Text(""+"\n"+"\n"+INDENT));
        }

        // end comment
        if (insertionPoint == null) {
            // Closes the outer block opened at the start of this call. An existing outer block's
            // end marker stays where it is.
            tomcatusersElement.addNode(new Comment(END_COMMENT));
            tomcatusersElement.addNode(new Text(""+"\n"+"\n"));
        }
        return document;
    }

    /*
     * This function checks if the user is defined or not
     */
    private static boolean isUserAlreadyDefined(Element tomcatusersElement, String userName) {
        // A user counts as defined when a user element carries the name in either its name or its
        // username attribute.
        Element userCandidate = DecentXMLHelper.ensureElement(tomcatusersElement, new UserMatcher("name", userName, null, null, null, null));
        Element usernameCandidate = DecentXMLHelper.ensureElement(tomcatusersElement, new UserMatcher("username", userName, null, null, null, null));
        return userCandidate != null || usernameCandidate != null;
    }

    /*
     * This function checks if the role is defined or not
     */
    private static boolean isRoleAlreadyDefined(Element tomcatusersElement, String roleToAdd) {
        Element roleCandidate = DecentXMLHelper.ensureElement(tomcatusersElement, new SecurityRoleMatcher("rolename", roleToAdd));
        return roleCandidate != null;
    }

    /*
     * This function sets an attribute for the given name and value
     */
    private static void setAttribute(Element element, String name, String value) {
        element.setAttribute(name, value);
    }

    /*
     * This function returns the index of the node having the userName 
     */
    private static int getIndexOfUserNodeByName(Element tomcatusersElement,
            String userName) {
        int userIndex = -1;
        List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
        int tomcatusersChildrenCount = tomcatusersChildren.size();
        for (int i=0; i<tomcatusersChildrenCount; i++) {
            Node tomcatusersChild = tomcatusersChildren.get(i);

            if (tomcatusersChild instanceof Element) {
                Element userElement = (Element)tomcatusersChild;

                if ("user".equals(userElement.getName())) {
                    // name wins over username when both are present. The first matching direct
                    // child is returned, or -1 when there is none.
                    String nameLabel = userElement.getAttributeValue("name");
                    String existingUserName = nameLabel != null? userElement.getAttributeValue("name"):
                    	userElement.getAttributeValue("username");

                    if (existingUserName != null && existingUserName.equals(userName)) {
                        userIndex = i;
                        return userIndex;
                    }
                }
            }
        }
        return userIndex;
    }

    private static ArrayList<String> getMetadataForUser(Element tomcatusersElement, String userName) {
        ArrayList<String> userMetadata = new ArrayList<String>();

        if (tomcatusersElement != null) {
            int userIndex = -1;

            List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
            userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
            if(userIndex >= 0) {
                // Walks upward from the user, skipping whitespace, and stops at the first node
                // that is neither whitespace nor an installer user comment. The list is therefore
                // nearest-first and holds only the contiguous run directly above the user.
                for (int j=userIndex-1; j>=0; j--) {
                    Node tomcatusersChild = tomcatusersChildren.get(j);
                    if (tomcatusersChild instanceof Text) {
                        continue;
                    } else if (tomcatusersChild instanceof Comment && (((Comment)tomcatusersChild).getText().indexOf("User ") != -1) && ((((Comment)tomcatusersChild).getText().indexOf("added by IBM MobileFirst") != -1) || (((Comment)tomcatusersChild).getText().indexOf("modified by IBM MobileFirst") != -1))){
                        // Precondition: the user metadata are a continuous segment in tomcat-users.xml
                        // (that is we won't have <user role="role"/> between <!--User ''{0}'' added by IBM MobileFirst {1}--> </user>)
                        userMetadata.add(((Comment)tomcatusersChild).getText());
                    } else {
                        return userMetadata;
                    }

                }
            }
        }
        return userMetadata;
    }

    private static ArrayList<String> getMetadataForRole(Element tomcatusersElement, String roleName) {
        ArrayList<String> roleMetadata = new ArrayList<String>();

        if (tomcatusersElement != null) {
            int roleIndex = -1;

            List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
            roleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);
            if (roleIndex >= 0) {
                // Same upward walk as for users, collecting only "Role ... added by IBM
                // MobileFirst" comments, nearest first, and stopping at the first other node.
                for (int j=roleIndex-1; j>=0; j--) {
                    Node tomcatusersChild = tomcatusersChildren.get(j);
                    if (tomcatusersChild instanceof Text) {
                        continue;
                    } else if (tomcatusersChild instanceof Comment && (((Comment)tomcatusersChild).getText().indexOf("Role ") != -1) && (((Comment)tomcatusersChild).getText().indexOf("added by IBM MobileFirst") != -1)){
                        // Precondition: the role metadata are a continuous segment in tomcat-users.xml
                        roleMetadata.add(((Comment)tomcatusersChild).getText());
                    } else {
                        return roleMetadata;
                    }
                }
            }
        }
        return roleMetadata;
    }

    /*
     * This function returns the application context root found in the given metadata comment.
     *
     */
    private static String getContextRootFromMetadata(String comment) {
        String contextRoot = "";

        // The context root is the text between the first '/' and the next single quote. Example: "
        // User 'admin' added by IBM MobileFirst <t> Ant task for context root '/app' with roles
        // 'r1'. " gives "app". User, role and task names are expected to contain no '/', since an
        // earlier slash moves the start. The begin check matters because indexOf with a negative
        // start searches from 0.
        int begin = comment.indexOf("/");
        int end = comment.indexOf("'", begin);
        if (begin != -1 && end != -1 && end >= begin) {
            contextRoot = comment.substring(begin+1, end);
        }

        return contextRoot;
    }

    /*
     * This function returns the list of all application context roots found in the given
     * metadata comments.
     *
     */
    private static ArrayList<String> getContextRootsFromMetadata(ArrayList<String> comments) {
        ArrayList<String> contextRoots = new ArrayList<String>();

        for(String comment: comments) {
            String contextRoot = getContextRootFromMetadata(comment);
            contextRoots.add(contextRoot);
        }

        return contextRoots;
    }

    /*
     * This function returns the index of the node having the roleName 
     */
    private static int getIndexOfRoleNodeByName(Element tomcatusersElement, String roleName) {
        int roleIndex = -1;

        if (tomcatusersElement != null) {
            List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
            int tomcatusersChildrenCount = tomcatusersChildren.size();
            for (int i=0; i<tomcatusersChildrenCount; i++) {
                Node tomcatusersChild = tomcatusersChildren.get(i);
    
                if (tomcatusersChild instanceof Element) {
                    Element roleElement = (Element)tomcatusersChild;
    
                    if ("role".equals(roleElement.getName())) {
                        // The first role element among the direct children whose rolename equals
                        // roleName is returned, or -1 when there is none.
                        String existingRoleName = roleElement.getAttributeValue("rolename");
    
                        if (existingRoleName != null && existingRoleName.equals(roleName)) {
                            roleIndex = i;
                            return roleIndex;
                        }
                    }
                }
            }
        }
        return roleIndex;
    }

    private static void appendCommentToExistingRole(Element tomcatusersElement, String roleName,
            String taskName, String installation_id, String commentToAdd) {
        if (tomcatusersElement != null) {
            int roleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);

            // A role at index 0 has nothing above it, so nothing is rewritten.
            if(roleIndex > 0) {
                ArrayList<String> roleComments = getMetadataForRole(tomcatusersElement, roleName);
                roleComments.add(commentToAdd);
                // The whole comment run above the role is removed with its whitespace and rebuilt,
                // so the role index has to be looked up again.
                removeMetadataForRole(tomcatusersElement, roleName);
                int newRoleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);
                tomcatusersElement.addNode(newRoleIndex, new Text(""+"\n"+INDENT));
                // Same reinsertion as for users. The nearest-first list plus the new comment comes
                // out in the original order, with the new comment on top.
                for (String roleComment : roleComments) {
                    tomcatusersElement.addNode(newRoleIndex, new Comment(roleComment));
                    tomcatusersElement.addNode(newRoleIndex, new Text(""+"\n"+INDENT));
                }
            }
        }
    }

    /*
     * This function append the modified or added by comment of the given user with the associated
     * application context root
     */
    private static void appendCommentToExistingUser(Element tomcatusersElement,
            String userName, String taskName, String installation_id, String commentToAdd) {
        if (tomcatusersElement != null) {
            int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);

            if(userIndex > 0) {
                ArrayList<String> userComments = getMetadataForUser(tomcatusersElement, userName);
                // An identical comment is not added twice.
                if (!userComments.contains(commentToAdd)) {
                    userComments.add(commentToAdd);
                }
                removeMetatdataForUser(tomcatusersElement, userName);
                int newUserIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
                tomcatusersElement.addNode(newUserIndex, new Text(""+"\n"+INDENT));
                // getMetadataForUser returns the comments nearest-first, and every node here is
                // inserted at the same index, which pushes the earlier ones down. The original
                // top-to-bottom order comes back, and the new comment, added last to the list,
                // lands first, furthest above the user. Example: file order A, B, user; list [B,
                // A, new]; result new, A, B, user.
                for (String userComment : userComments) {
                    tomcatusersElement.addNode(newUserIndex, new Comment(userComment));
                    tomcatusersElement.addNode(newUserIndex, new Text(""+"\n"+INDENT));
                }
            }
        }

    }

    private static void removeMetadataForRole(Element tomcatusersElement, String roleName) {
        if (tomcatusersElement == null) {
            return;
        }

        List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
        int roleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);

        if(roleIndex > 0) {
            // Deletes whitespace and role comments upward from the role and stops at the first
            // other node. Removing at j shifts only nodes after j, so the descending index stays
            // valid.
            for (int j=roleIndex-1; j>=0; j--) {
                Node tomcatusersChild = tomcatusersChildren.get(j);
                if (tomcatusersChild instanceof Text) {
                    tomcatusersElement.removeNode(j);
                } else if (tomcatusersChild instanceof Comment && (((Comment)tomcatusersChild).getText().indexOf("Role ") != -1) && (((Comment)tomcatusersChild).getText().indexOf("added by IBM MobileFirst") != -1)){
                    // Precondition: the role metadata are a continuous segment in tomcat-users.xml
                    tomcatusersElement.removeNode(j);
                } else {
                    return;
                }
            }
        }
    }

    private static void removeMetatdataForUser(Element tomcatusersElement, String userName) {
        if (tomcatusersElement == null) {
            return;
        }

        List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);

        if(userIndex > 0) {
            // Deletes whitespace and user comments upward from the user and stops at the first
            // other node. Removing at j shifts only nodes after j, so the descending index stays
            // valid.
            for (int j=userIndex-1; j>=0; j--) {
                Node tomcatusersChild = tomcatusersChildren.get(j);
                if (tomcatusersChild instanceof Text) {
                    tomcatusersElement.removeNode(j);
                } else if (tomcatusersChild instanceof Comment && (((Comment)tomcatusersChild).getText().indexOf("User ") != -1) && ((((Comment)tomcatusersChild).getText().indexOf("added by IBM MobileFirst") != -1) || (((Comment)tomcatusersChild).getText().indexOf("modified by IBM MobileFirst") != -1))){
                    // Precondition: the user metadata are a continuous segment in tomcat-users.xml
                    // (that is we won't have <user role="role"/> between <!--User ''{0}'' added by IBM MobileFirst {1}--> </user>)
                    tomcatusersElement.removeNode(j);
                } else {
                    return;
                }
            }
        }
    }

    private static void removeCommentFromExistingUser(Element tomcatusersElement, String userName, String taskName, String installation_id, String commentToRemove) {
        if (tomcatusersElement == null) {
            return;
        }

        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
        if (userIndex > 0) {
            ArrayList<String> userComments = getMetadataForUser(tomcatusersElement, userName);
            if (userComments.contains(commentToRemove)) {
                userComments.remove(commentToRemove);
            }
            removeMetatdataForUser(tomcatusersElement, userName);
            int newUserIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
            // The line break is inserted before its comment at the same index, so each comment
            // ends up followed by a line break. The nearest-first list is laid back in its
            // original top-to-bottom order.
            for (String userComment : userComments) {
                tomcatusersElement.addNode(newUserIndex, new Text(""+"\n"+INDENT));
                tomcatusersElement.addNode(newUserIndex, new Comment(userComment));
            }
        }
    }

    /**
     * Reduces the Apache Tomcat tomcat-users.xml configuration file by removing
     * all the IBM MobileFirst users and roles created by IBM MobileFirst and
     * App Center.
     *
     * @param document
     *            - Document object representation of the XML configuration file
     * @param users
     *            - The UserItem node representing <users> from configuration
     *            file
     * @param taskName
     *            - The name of the calling Ant task
     * @param installation_id
     *            - The application context root
     *
     */
    public Document removeUsersAndRolesElements(Document document, UserItem users, String taskName, String installation_id) {
        // Get the Document tomcat-users element
        Element tomcatusersElement = DecentXMLHelper.ensureElement(document, "tomcat-users", false, 0);

        if (tomcatusersElement != null) { 

            // users must be non-null here; this loop has no guard.
            for (String user : users.getUsers()) {
                if (isUserAlreadyDefined(tomcatusersElement, user)) {
                    int userIndex = -1;
    
                    userIndex = getIndexOfUserNodeByName(tomcatusersElement, user);
                    if (userIndex >= 0) {
                        ArrayList<String> userComments = getMetadataForUser(tomcatusersElement, user);
                        if (!userComments.isEmpty()) {
                            // Looks upward from the user, past any comments, for the first one
                            // whose context root is installation_id. The search stops at the first
                            // element.
                            int userMetadataIndex = getIndexOfMetadataNodeByContextRootAndUser(tomcatusersElement, user, installation_id);
                            if (userMetadataIndex >= 0) {
                                String[] rolesToRemove = getRolesFromMetadataByIndex(tomcatusersElement, userMetadataIndex);
                                for (String roleToRemove : rolesToRemove) {
                                    // The role is taken from the user only when the comment being
                                    // removed is the one comment mentioning it. Another context
                                    // root whose comment lists the role keeps it. Example: with
                                    // comments /a 'r1,r2' and /b 'r2', removing /a drops r1 from
                                    // the user and keeps r2.
                                    if (getNumberOfRefToRoleInMetadata(userComments, roleToRemove) == 1) {
                                        // This is the only reference to that role in the information metadata, it can be deleted
                                        removeRoleForExistingUser(tomcatusersElement, user, roleToRemove);
                                    }
                                }
                                // Remove the corresponding metadata node and the previous white characters text node
                                removeNodeAndPreviousWhiteSpace(tomcatusersElement, userMetadataIndex);
                                userComments = getMetadataForUser(tomcatusersElement, user);
                                if (userComments.isEmpty()) {
                                	userIndex = getIndexOfUserNodeByName(tomcatusersElement, user);
                                    if (userIndex >= 0) {
                                        Node userElement = tomcatusersElement.getNode(userIndex);
                                        // The user element is removed only once no installer
                                        // comment is left and its roles attribute is empty. That
                                        // empty value is what removeRoleForExistingUser leaves
                                        // after the last role. A user whose roles attribute still
                                        // holds anything stays in the file.
                                        if (userElement instanceof Element && ((Element)userElement).getAttributeValue("roles").equals("")) {
                                            removeDefinedUser(tomcatusersElement, user);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This pass covers every role in the file, not just this user's, and it
                    // repeats for each listed user that exists. A role loses its comment for this
                    // root. It is deleted once no user's roles attribute mentions it and no
                    // comment remains above it.
                    List<Element> definedRoles = tomcatusersElement.getChildren("role");
                    ArrayList<String> roleComments = null;
                    String roleName = "";
                    int roleMetadataIndex = -1;

                    for (Element definedRole : definedRoles) {
                        roleName = definedRole.getAttributeValue("rolename");
                        roleComments = getMetadataForRole(tomcatusersElement, roleName);
                        roleMetadataIndex = getIndexOfMetadataNodeByContextRootAndRole(tomcatusersElement, roleName, installation_id);
                        if (roleMetadataIndex >= 0) {
                            removeNodeAndPreviousWhiteSpace(tomcatusersElement, roleMetadataIndex);
                        }
                        // Check if the role is referenced by one of the users
                        if (!isRoleReferencedByUsers(tomcatusersElement, roleName)) {
                            roleComments = getMetadataForRole(tomcatusersElement, roleName);
                            if (roleComments.isEmpty()) {
                                removeDefinedRole(tomcatusersElement, roleName);
                            }
                        }
                    }
                }
            }
    
            int beginIndex = -1;
            int beginRolesIndex = -1;
            int endRolesIndex = -1;
            int beginUsersIndex = -1;
            int endUsersIndex = -1;
            int endIndex = -1;
    
            List<Node> tomcatusersChildren = tomcatusersElement.getNodes();
            int tomcatusersChildrenCount = tomcatusersChildren.size();
            for (int i=0; i<tomcatusersChildrenCount; i++) {
                Node tomcatusersChild = tomcatusersChildren.get(i);
    
                if (tomcatusersChild instanceof Comment) {
                    if (BEGIN_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        beginIndex = i;
                    }
                    if (BEGIN_ROLES_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        beginRolesIndex = i;
                    }
                    if (END_ROLES_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        endRolesIndex = i;
                    }
                    if (BEGIN_USERS_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        beginUsersIndex = i;
                    }
                    if (END_USERS_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        endUsersIndex = i;
                    }
                    if (END_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        endIndex = i;
                    }
                }
            }
    
            // Now we check if embedded users and roles keys are empty, we remove them as well!
            boolean isEmptyUserAndRoleConfiguration = true;
            // Only the users range is inspected for elements. When it holds none, every node from
            // the roles begin marker through the users end marker is deleted, highest index first,
            // and the roles block goes with it.
            if (beginUsersIndex >= 0 && endUsersIndex >= 0 &&
                beginRolesIndex >= 0 && endRolesIndex >= 0 && endUsersIndex > beginRolesIndex) {
                for(int i=beginUsersIndex; i<=endUsersIndex;i++) {
                    Node tomcatusersChild = tomcatusersChildren.get(i);
                    if (tomcatusersChild instanceof Element) {
                        isEmptyUserAndRoleConfiguration = false;
                        break;
                    }
                }
            }
    
            if (isEmptyUserAndRoleConfiguration) {
                // Remove ALL UsersAndRoles configuration
                if (beginRolesIndex >= 0 && endUsersIndex > beginRolesIndex) {
                    for(int i=endUsersIndex; i>=beginRolesIndex;i--) {
                        tomcatusersElement.removeNode(i);
                    }
                }
            }
    
            // Now we recalculate the various indices
            tomcatusersChildren = tomcatusersElement.getNodes();
            // The indices from the first scan are stale after the range removal above.
            tomcatusersChildrenCount = tomcatusersChildren.size();
    
            for (int i=0; i<tomcatusersChildrenCount; i++) {
                Node tomcatusersChild = tomcatusersChildren.get(i);
    
                if (tomcatusersChild instanceof Comment) {
                    if (BEGIN_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        beginIndex = i;
                    }
                    if (END_COMMENT.equals(((Comment)tomcatusersChild).getText())) {
                        endIndex = i;
                    }
                }
            }
    
            // Now we check if embedded WL Ant tasks configuration is empty, we remove them as well!
            boolean isEmptyRalsalorConfig = true;
            // The outer block is removed, markers included, once no element of any kind remains
            // between its markers. The line break written after the end marker stays.
            if (beginIndex >= 0 && endIndex > beginIndex) {
                for(int i=beginIndex; i<=endIndex;i++) {
                    Node tomcatusersChild = tomcatusersChildren.get(i);
                    if (tomcatusersChild instanceof Element) {
                        isEmptyRalsalorConfig = false;
                        break;
                    }
                }
            }
    
            if (isEmptyRalsalorConfig) {
                // Remove ALL Ralsalor Ant tasks configuration
                if (beginIndex >= 0 && endIndex > beginIndex) {
                    for(int i=endIndex; i>=beginIndex;i--) {
                        tomcatusersElement.removeNode(i);
                    }
                }
            }
        }

        return document;
    }

    /**
     * Reduces the Apache Tomcat tomcat-users.xml configuration file by removing
     * the users and roles whose metadata mention the given Ant task.
     *
     * @param document
     *            - Document object representation of the XML configuration file
     * @param taskName
     *            - The name of the calling Ant task
     * @param installationId
     *            - The application context root
     *
     */
    public void removeAppCenterUsersAndRolesElements(Document document, String taskName, String installationId) throws Exception {
        Element tomcatusersElement = DecentXMLHelper.ensureElement(document, "tomcat-users", false, 0);
        if (tomcatusersElement == null) {
            return;
        }

        SecurityRoleItem rolesToRemove = new SecurityRoleItem(new String[]{});
        UserItem usersToRemove = new UserItem();
    
        // Only users keyed by the name attribute are looked at. A user is selected when one of its
        // comments names <taskName> and has a non-empty roles part.
        List<Element> users = tomcatusersElement.getChildren("user");
        for (Element user : users) {
             String userName = user.getAttributeValue("name");
             String passord = user.getAttributeValue("password");
             ArrayList<String> comments = getMetadataForUser(tomcatusersElement, userName);

             for (String comment : comments) {
                 String roleCandidate = getRoleForTaskNameFromMetadata(comment, taskName);
                 if (!roleCandidate.isEmpty()) {
                     usersToRemove.addUser(userName, passord);
                     rolesToRemove.addUserToRole(userName, roleCandidate);
                 }
             }
        }

        // Removal is still limited to comments for installationId. This task's comments for other
        // roots stay.
        removeUsersAndRolesElements(document, usersToRemove, taskName, installationId);
    }

    /**
     * Configures Apache Tomcat's server.xml configuration file by adding
     * a memory realm for MobileFirst console administrator.
     *
     * @param  filename - The server.xml configuration file
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     *
     * @throws Exception
     */
    public void augmentTomcatServerFileWithRealmInfo(String filename,
            String taskName, String installation_id, File installDir) throws Exception {
        // Parse the config file into a document
        parseTomcatXMLConfigFile(filename);

        // Add a memory Realm
        addRealmElementForRalsalorAdminUsers(taskName, installation_id, installDir);

        // Add SSO valve
        addSingleSignOnValve(taskName, installation_id, installDir);

        // Write the updated config file
        DecentXMLHelper.writeXMLFile(_document, new File(filename));
    }

    /**
     * Reduces the Apache Tomcat server.xml configuration file by removing
     * the comment-related a memory realm for MobileFirst console administrator.
     *
     * @param  filename - The server.xml configuration file
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     *
     * @throws Exception
     */
    public void reduceTomcatServerFileWithRealmInfo(String filename, String taskName, String installation_id) throws Exception {
        // Parse the config file into a document
        parseTomcatXMLConfigFile(filename);

        // Remove our comments block enclosing Ralsalor Realm info
        removeRealmElementsForRalsalorAdmin(taskName, installation_id);

        // Remove SSO valve
        removeSingleSignOnValve(taskName, installation_id);

        // Write the updated config file
        DecentXMLHelper.writeXMLFile(_document, new File(filename));
    }

    /**
     * Add the memory Realm configuration nodes needed for IBM MobileFirst in the
     * Apache Tomcat server.xml configuration file.
     *
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     *
     */
    public void addRealmElementForRalsalorAdminUsers(String taskName, String installation_id, File installDir) {
        String tomcatVersion = TomcatUtil.getTomcatVersion(installDir);

        Element hostElement = null;

        hostElement = TomcatUtil.getHostElement(_document);

        // When the document has no Host, a new one is appended at the document's top level after
        // six spaces of indentation.
        if (hostElement == null) {
            hostElement = new Element("Host");
            _document.getNodes().add(new Text("      "));
            _document.getNodes().add(hostElement);
        }

        int beginIndex = -1;
        int endIndex = -1;
        int realmIndex = -1;

        List<Node> hostChildren = hostElement.getNodes();
        int hostChildrenCount = hostChildren.size();
        for (int i=0; i<hostChildrenCount; i++) {
            Node hostChild = hostChildren.get(i);

            if (hostChild instanceof Comment) {
                if (BEGIN_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                    beginIndex = i;
                }
                if (END_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                    endIndex = i;
                }
            }
            if (hostChild instanceof Element) {
                // Only direct children of the Host are scanned, and realmIndex ends as the last
                // Realm found.
                if ("Realm".equals(((Element)hostChild).getName())) {
                    realmIndex = i;
                }
            }
        }

        if (beginIndex == -1 && endIndex == -1 && realmIndex > 0) {
            // There is one or more Realm entries and no Ant installer metadata , we can skip
            return;
        }

        // The end marker is kept as a node, not an index, because the removals below shift
        // indices. Its position is looked up again just before inserting.
        Node insertionPoint = null;
        ArrayList<Node> comments = new ArrayList<Node>();

        if (beginIndex >= 0 && endIndex > beginIndex) {
            insertionPoint = hostElement.getNodes().get(endIndex);
            
            // Entries are carried over only when the Realm sits between the markers. Otherwise the
            // block is emptied and only this root's entry is written.
            if (beginIndex < realmIndex && realmIndex < endIndex) {
                // there is a Realm node in between, we extract the relevant comments
                // in order to reinstate them following among the same metadata
                for (int i=beginIndex+1; i<realmIndex; i++) {
                    Node hostChild = hostElement.getNode(i);
                    if (hostChild instanceof Comment) {
                        Comment hostChildComment = (Comment)hostChild;
                        // An entry for the current root, whatever its task, is left out because a
                        // fresh one is always appended below. Re-running for the same root
                        // therefore rewrites the block instead of growing it.
                        if (hostChildComment.getText().startsWith(REALM_ADDED_BY_TOKEN) && ! getContextRootFromMetadata(hostChildComment.getText()).equals(installation_id)) {
                            comments.add(hostChildComment);
                        }
                    }
                }
            }
            // Clears everything strictly between the markers, last to first so indices stay valid.
            // The entries kept above were collected first and are reinserted with the fresh
            // content. Example: with entries for /a and /b and a run for b, a is kept and b is
            // written anew, giving a then b with no duplicate.
            for (int i=endIndex-1; i>beginIndex; i--) {
                hostElement.removeNode(i);
            }
        }

        if (insertionPoint == null) {
            hostElement.addNode(new Text(""+"\n"+"        "));
            hostElement.addNode(new Comment(BEGIN_REALM_COMMENT));
        }

        ArrayList<Node> list = new ArrayList<Node>();

        // Block contents in order: a blank line, one entry per task and root, the descriptive
        // comment, the Realm, then a blank line before the end marker.
        list.add(new Text(""+"\n"+"\n"+"        "));
        Comment newComment = new Comment(MessageFormat.format(REALM_ADDED_BY, taskName, installation_id));
        
        comments.add(newComment);

        for (Node comment : comments) {
            list.add(comment);
            list.add(new Text("\n        "));
        }

        StringBuffer realmComment = new StringBuffer();
        // Lines inside the comment are joined with a newline and eight spaces, so the comment text
        // stays aligned with the Host's children when written out.
        realmComment.append(" Declare the user registry.\n").append("        ");
        realmComment.append("   The MemoryRealm recognizes the users defined in conf/tomcat-users.xml.\n").append("        ");
        realmComment.append("   For other choices, see Apache Tomcat's \"Realm Configuration HOW-TO\"\n").append("        ");
        // Only the reference line depends on the version. For a version not starting with 7.0 or
        // 8.0, the comment ends after the generic lines. getTomcatVersion must return a non-null
        // value here.
        if (tomcatVersion.startsWith("7.0")) {
            realmComment.append("   http://tomcat.apache.org/tomcat-7.0-doc/realm-howto.html .").append("        ");
        } else if (tomcatVersion.startsWith("8.0")) {
            realmComment.append("   http://tomcat.apache.org/tomcat-8.0-doc/realm-howto.html .").append("        ");
        }

        list.add(new Comment(realmComment.toString()));
        list.add(new Text("\n        "));

        Element realmElement = new Element("Realm");
        // MemoryRealm is Tomcat's realm that reads users and roles from conf/tomcat-users.xml, the
        // file that augmentTomcatUsersFile edits.
        setAttribute(realmElement, "className", "org.apache.catalina.realm.MemoryRealm");
        list.add(realmElement);
        list.add(new Text("\n\n        "));

        if (insertionPoint != null) {
            int insertionIndex = hostElement.nodeIndexOf(insertionPoint);
            for (int i=0; i<list.size(); i++) {
                hostElement.addNode(insertionIndex+i, list.get(i));
            }
        } else {
            for (Node n : list) {
                hostElement.addNode(n);
            }
        }

        // end comment
        if (insertionPoint == null) {
            // Only a block opened in this call gets an end marker here; an existing block keeps
            // its own.
            hostElement.addNode(new Comment(END_REALM_COMMENT));
            hostElement.addNode(new Text(""+"\n"+"\n"+"      "));
        }
    }

    /**
     * Removes the comment-related a memory realm for MobileFirst console administrator.
     *
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     *
     */
    public void removeRealmElementsForRalsalorAdmin(String taskName, String installation_id) {
        Element hostElement = null;
        hostElement = TomcatUtil.getHostElement(_document);

        if (hostElement != null) {
            ArrayList<Node> comments = new ArrayList<Node>();
            ArrayList<Node> newComments = new ArrayList<Node>();
            int beginIndex = -1;
            int endIndex = -1;
            int realmIndex = -1;
    
            List<Node> hostChildren = hostElement.getNodes();
            int hostChildrenCount = hostChildren.size();
    
            for (int i=0; i<hostChildrenCount; i++) {
                Node hostChild = hostChildren.get(i);
                if (hostChild instanceof Comment) {
                    if (BEGIN_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                        beginIndex = i;
                    }
                    if (END_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                        endIndex = i;
                    }
                }
                if (hostChild instanceof Element) {
                    if ("Realm".equals(((Element)hostChild).getName())) {
                        realmIndex = i;
                    }
                }
            }
    
            // The Realm counts only when it lies between the markers. Otherwise nothing is
            // collected and the block is removed whole further down.
            if (beginIndex < realmIndex && realmIndex < endIndex) {
                // there is a Realm node in between, we extract the relevant comments
                // in order to reinstate them following among the same metadata
                for (int i=beginIndex+1; i<realmIndex; i++) {
                    Node hostChild = hostElement.getNode(i);
                    if (hostChild instanceof Comment) {
                        Comment hostChildComment = (Comment)hostChild;
                        if (hostChildComment.getText().startsWith(REALM_ADDED_BY_TOKEN)) {
                            comments.add(hostChildComment);
                        }
                    }
                }
                // Removes everything from just before the Realm down to the second node after the
                // begin marker, so the whitespace right after the marker stays. The collected
                // entries, minus this task and root's one, are reinserted there. The descriptive
                // Realm comment is not among them.
                for (int i=realmIndex-1; i>beginIndex+1; i--) {
                    hostElement.removeNode(i);
                }
    
                // This must format to exactly what REALM_ADDED_BY produced for this task and root,
                // because only an equal comment is pruned.
                String commentToRemove = MessageFormat.format(" Configuration added by MobileFirst <{0}> Ant task for context root ''/{1}''. ", taskName, installation_id);
    
                for (Node comment : comments) {
                    if (comment instanceof Comment && ((Comment)comment).getText().equals(commentToRemove)) {
                        // we prune this comment from Configuration added by MF .. this task
                    } else {
                        newComments.add(new Text("\n        "));
                        newComments.add(comment);
                    }
                }
    
                int insertionPoint = beginIndex+1;
                // Inserting in reverse at one fixed index leaves newComments in list order, each
                // entry preceded by its line break.
                for (int i=newComments.size()-1; i>=0;i--) {
                    hostElement.addNode(insertionPoint, newComments.get(i));
                }
    
                hostElement.addNode(insertionPoint, new Text(""+"\n"+"        "));
            }

            /* We need to re-scan the indices after the last change */
            List<Node> hostChildren1 = hostElement.getNodes();
            // Marker positions are read again after the reinsertion above; only begin and end are
            // used afterwards.
            int hostChildrenCount1 = hostChildren1.size();

            for (int i=0; i<hostChildrenCount1; i++) {
                Node hostChild = hostChildren1.get(i);
                if (hostChild instanceof Comment) {
                    if (BEGIN_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                        beginIndex = i;
                    }
                    if (END_REALM_COMMENT.equals(((Comment)hostChild).getText())) {
                        endIndex = i;
                    }
                }
                if (hostChild instanceof Element) {
                    if ("Realm".equals(((Element)hostChild).getName())) {
                        realmIndex = i;
                    }
                }
            }
    
            // This is also reached when the Realm was not between the markers, because newComments
            // then stays empty. The whole block, markers and Realm included, is removed from the
            // end downwards so lower indices stay valid.
            if (newComments.isEmpty() && beginIndex >= 0 && endIndex > beginIndex) {
                // there are no surviving comments, we prune all metadata
                for (int i=endIndex; i>=beginIndex; i--) {
                    hostElement.removeNode(i);
                }
            }
        }
    }

    /**
     * Configures Apache Tomcat's server.xml configuration file by adding
     * a SingleSignOn valve.
     *
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     * @param  installDir - The Apache Tomcat installation directory
     */
    public void addSingleSignOnValve(String taskName, String installation_id, File installDir) {
        String tomcatVersion = TomcatUtil.getTomcatVersion(installDir);

        Element hostElement = null;

        hostElement = TomcatUtil.getHostElement(_document);

        // When the document has no Host, a new one is appended at the document's top level after
        // six spaces of indentation.
        if (hostElement == null) {
            hostElement = new Element("Host");
            _document.getNodes().add(new Text("      "));
            _document.getNodes().add(hostElement);
        }

        int beginIndex = -1;
        int endIndex = -1;
        int valveIndex = -1;

        List<Node> hostChildren = hostElement.getNodes();
        int hostChildrenCount = hostChildren.size();
        for (int i=0; i<hostChildrenCount; i++) {
            Node hostChild = hostChildren.get(i);

            if (hostChild instanceof Comment) {
                if (BEGIN_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                    beginIndex = i;
                }
                if (END_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                    endIndex = i;
                }
            }
            if (hostChild instanceof Element) {
                // A SingleSignOn valve is recognised by its className alone, whatever the element
                // name. The last one among the Host's direct children is the one that counts.
                String valveClassName = ((Element)hostChild).getAttributeValue("className");
                if (valveClassName != null && valveClassName.equals("org.apache.catalina.authenticator.SingleSignOn")) {
                    valveIndex = i;
                }
            }
        }

        if (beginIndex == -1 && endIndex == -1 && valveIndex > 0) {
            // There is an existing SSO Valve and no Ant installer metadata , we can skip
            return;
        }

        Node insertionPoint = null;
        ArrayList<Node> comments = new ArrayList<Node>();

        if (beginIndex >= 0 && endIndex > beginIndex) {
            insertionPoint = hostElement.getNodes().get(endIndex);
            
            // Entries are carried over only when the valve sits between the markers. An entry for
            // the current root is left out because a fresh one is appended below.
            if (beginIndex < valveIndex && valveIndex < endIndex) {
                // there is a Valve node in between, keep track of EXISTING comments prefixed by Configuration added by MobileFirst
                for (int i=beginIndex+1; i < valveIndex; i++) {
                    Node hostChild = hostElement.getNode(i);
                    if (hostChild instanceof Comment) {
                        Comment hostChildComment = (Comment)hostChild;
                        if (hostChildComment.getText().startsWith(SSO_VALVE_ADDED_BY_TOKEN) && ! getContextRootFromMetadata(hostChildComment.getText()).equals(installation_id)) {
                            comments.add(hostChildComment);
                        }
                    }
                }
            }
            // Clears everything strictly between the markers, last to first so indices stay valid.
            // The collected entries are reinserted with the fresh content.
            for (int i = endIndex - 1; i > beginIndex; i--) {
                hostElement.removeNode(i);
            }
        }

        if (insertionPoint == null) {
            hostElement.addNode(new Text(""+"\n"+"        "));
            hostElement.addNode(new Comment(BEGIN_SSO_VALVE_COMMENT));
        }

        ArrayList<Node> list = new ArrayList<Node>();

        list.add(new Text(""+"\n"+"\n"+"        "));
        Comment newComment = new Comment(MessageFormat.format(SSO_VALVE_ADDED_BY, taskName, installation_id));

        comments.add(newComment);

        for (Node comment : comments) {
            list.add(comment);
            list.add(new Text("\n        "));
        }

        StringBuffer valveComment = new StringBuffer();
        valveComment.append(" SingleSignOn valve, share authentication between web applications.\n").append("        ");
        if (tomcatVersion.startsWith("7.0")) {
            valveComment.append("    Documentation at: http://tomcat.apache.org/tomcat-7.0-doc/config/valve.html#Single_Sign_On_Valve .").append("        ");
        } else if (tomcatVersion.startsWith("8.0")) {
            valveComment.append("    Documentation at: http://tomcat.apache.org/tomcat-8.0-doc/config/valve.html#Single_Sign_On_Valve .").append("        ");
        }
        
        list.add(new Comment(valveComment.toString()));
        list.add(new Text("\n        "));

        Element valveElement = new Element("Valve");
        setAttribute(valveElement, "className", "org.apache.catalina.authenticator.SingleSignOn");
        list.add(valveElement);
        list.add(new Text("\n\n        "));

        if (insertionPoint != null) {
            int insertionIndex = hostElement.nodeIndexOf(insertionPoint);
            for (int i=0; i<list.size(); i++) {
                hostElement.addNode(insertionIndex+i, list.get(i));
            }
        } else {
            for (Node n : list) {
                hostElement.addNode(n);
            }
        }

        // end comment
        if (insertionPoint == null) {
            hostElement.addNode(new Comment(END_SSO_VALVE_COMMENT));
            hostElement.addNode(new Text(""+"\n"+"\n"+"      "));
        }
    }

    /**
     * Reduces the Apache Tomcat server.xml configuration file by removing
     * the comment-related SingleSignOn valve.
     *
     * @param  taskName - The name of the calling MobileFirst Ant task
     * @param  installation_id - The application context root
     */
    public void removeSingleSignOnValve(String taskName, String installation_id) {
        Element hostElement = null;
        hostElement = TomcatUtil.getHostElement(_document);

        if (hostElement != null) {
            ArrayList<Node> comments = new ArrayList<Node>();
            ArrayList<Node> newComments = new ArrayList<Node>();
            int beginIndex = -1;
            int endIndex = -1;
            int valveIndex = -1;
    
            List<Node> hostChildren = hostElement.getNodes();
            int hostChildrenCount = hostChildren.size();
    
            for (int i=0; i<hostChildrenCount; i++) {
                Node hostChild = hostChildren.get(i);
                if (hostChild instanceof Comment) {
                    if (BEGIN_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                        beginIndex = i;
                    }
                    if (END_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                        endIndex = i;
                    }
                }
                if (hostChild instanceof Element) {
                    String valveClassName = ((Element)hostChild).getAttributeValue("className");
                    if (valveClassName != null && valveClassName.equals("org.apache.catalina.authenticator.SingleSignOn")) {
                        valveIndex = i;
                    }
                }
            }
    
            if (beginIndex < valveIndex && valveIndex < endIndex) {
                // there is a Valve node in between, keep track of EXISTING comments prefixed by Configuration added by MobileFirst
                for (int i=beginIndex+1; i<valveIndex; i++) {
                    Node hostChild = hostElement.getNode(i);
                    if (hostChild instanceof Comment) {
                        Comment hostChildComment = (Comment)hostChild;
                        if (hostChildComment.getText().startsWith(SSO_VALVE_ADDED_BY_TOKEN)) {
                            comments.add(hostChildComment);
                        }
                    }
                }
                // Removes everything from just before the valve down to the second node after the
                // begin marker. Then only the surviving entries are put back after the marker's
                // whitespace.
                for (int i=valveIndex-1; i>beginIndex+1; i--) {
                    hostElement.removeNode(i);
                }
    
                // This must format to exactly what SSO_VALVE_ADDED_BY produced for this task and
                // root, because only an equal comment is pruned.
                String commentToRemove = MessageFormat.format(" Configuration added by MobileFirst <{0}> Ant task for context root ''/{1}''. ", taskName, installation_id);
    
                for (Node comment : comments) {
                    if (comment instanceof Comment && ((Comment)comment).getText().equals(commentToRemove)) {
                        // we prune this comment from Configuration added by MF .. this task
                    } else {
                        newComments.add(new Text("\n        "));
                        newComments.add(comment);
                    }
                }
    
                int insertionPoint = beginIndex+1;
                // Inserting in reverse at one fixed index leaves newComments in list order, each
                // entry preceded by its line break.
                for (int i=newComments.size()-1; i>=0;i--) {
                    hostElement.addNode(insertionPoint, newComments.get(i));
                }
    
                hostElement.addNode(insertionPoint, new Text(""+"\n"+"        "));
            }
            /* We need to re-scan the indices after the last change */
            List<Node> hostChildren1 = hostElement.getNodes();
            int hostChildrenCount1 = hostChildren1.size();

            for (int i=0; i<hostChildrenCount1; i++) {
                Node hostChild = hostChildren1.get(i);
                if (hostChild instanceof Comment) {
                    if (BEGIN_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                        beginIndex = i;
                    }
                    if (END_SSO_VALVE_COMMENT.equals(((Comment)hostChild).getText())) {
                        endIndex = i;
                    }
                }
                if (hostChild instanceof Element) {
                    String valveClassName = ((Element)hostChild).getAttributeValue("className");
                    if (valveClassName != null && valveClassName.equals("org.apache.catalina.authenticator.SingleSignOn")) {
                        valveIndex = i;
                    }
                }
            }

            // Also reached when the valve was not between the markers. The whole block, markers
            // and valve included, is then removed from the end downwards.
            if (newComments.isEmpty() && beginIndex >= 0 && endIndex > beginIndex) {
                // there are no surviving comments, we prune all metadata
                for (int i=endIndex; i>=beginIndex; i--) {
                    hostElement.removeNode(i);
                }
            }
        }
    }

    /*
     * This function appends the roles to the roles already held by the user given by "userName"
     */
    private static void appendRolesForExistingUser(Element tomcatusersElement, String userName, String[] securityRoles) {
        if (tomcatusersElement == null) {
            return;
        }

        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);

        if(userIndex >= 0) {
            Node userElement = tomcatusersElement.getNode(userIndex);
            if (userElement instanceof Element) {
                String userRoles = ((Element)userElement).getAttributeValue("roles");
                if(userRoles != null) {
                    // Update Tomcat User with the given role as part of the list of the already defined roles
                    for (String securityRole: securityRoles) {
                        // Presence is tested on the comma-separated text as a whole. Example: "a"
                        // with {"b","a"} becomes "a,b". A user without a roles attribute is left
                        // unchanged.
                        if (! ("," + userRoles + ",").contains("," + securityRole + ",")) {
                            userRoles = userRoles.concat("," + securityRole);
                        }
                        ((Element)userElement).setAttribute(new Attribute("roles", userRoles));
                    }
                }
            }
        }
    }

    /*
     * This function removes the role from the roles already held by the user given by "userName"
     */
    private static void removeRoleForExistingUser(Element tomcatusersElement, String userName, String roleToRemove) {
        if (tomcatusersElement == null) {
            return;
        }

        String userRoles = null;
        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);

        if(userIndex >= 0) {
            Node userElement = tomcatusersElement.getNode(userIndex);
            if (userElement instanceof Element) {
                userRoles = ((Element)userElement).getAttributeValue("roles");
                if(userRoles != null) {
                    // Rebuild the roles list of the user without the role to remove
                    ArrayList<String> existingRoles = new ArrayList<String>();
                    // Splits, removes the first exact match and rejoins. Example: "a,b,c" minus b
                    // gives "a,c". Removing the only role gives "", the value that lets
                    // removeUsersAndRolesElements delete the user.
                    for (String role : userRoles.split(",")) {
                        existingRoles.add(role);
                    }
                    if(existingRoles.contains(roleToRemove)) {
                        existingRoles.remove(roleToRemove);
                    }
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i<existingRoles.size(); i++) {
                        sb.append(existingRoles.get(i));
                        if (i < existingRoles.size()-1) {
                            sb.append(",");
                        }
                    }
                    userRoles = sb.toString();
                }

                if (userRoles == null) {
                    userRoles = "";
                }

                ((Element)userElement).setAttribute(new Attribute("roles", userRoles));
            }
        }
    }

    /**
     * This function returns the index of the metadata comment of the given role
     * that refers to the given context root
     * @param tomcatusersElement
     * @param roleName
     * @param installation_id
     * @return commentIndex, or -1 if there is none
     */
    private static int getIndexOfMetadataNodeByContextRootAndRole(
            Element tomcatusersElement, String roleName, String installation_id) {
        int commentIndex = -1;

        if (tomcatusersElement != null) {
            int roleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);
            if (roleIndex > 0) {
                List<Node> tomcatusersChildren = tomcatusersElement.getNodes();

                // Stops at the first element above the role. Any comment on the way, marker or
                // not, is tested for the root.
                for (int i=roleIndex-1;i>=0;i--) {
                    Node tomcatusersChild = tomcatusersChildren.get(i);
                    if (tomcatusersChild instanceof Element) {
                        break;
                    } else if (tomcatusersChild instanceof Comment && getContextRootFromMetadata(((Comment)tomcatusersChild).getText()).equals(installation_id)) {
                        commentIndex = i;
                        break;
                    }
                }
            }
        }

        return commentIndex;
    }

    /**
     * This function returns the index of the metadata comment of the given user
     * that refers to the given context root
     * @param tomcatusersElement
     * @param userName
     * @param installation_id
     * @return commentIndex, or -1 if there is none
     */
    private static int getIndexOfMetadataNodeByContextRootAndUser(Element tomcatusersElement, String userName, String installation_id) {
        int commentIndex = -1;

        if (tomcatusersElement != null) {
            int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
            if (userIndex > 0) {
                List<Node> tomcatusersChildren = tomcatusersElement.getNodes();

                for (int i=userIndex-1;i>=0;i--) {
                    Node tomcatusersChild = tomcatusersChildren.get(i);
                    if (tomcatusersChild instanceof Element) {
                        break;
                    } else if (tomcatusersChild instanceof Comment && getContextRootFromMetadata(((Comment)tomcatusersChild).getText()).equals(installation_id)) {
                        commentIndex = i;
                        break;
                    }
                }
            }
        }

        return commentIndex;
    }

    /**
     * This function updates the roles in the metadata of an existing user
     *
     * @param tomcatusersElement
     * @param userName
     * @param taskName
     * @param installation_id
     * @param newRole
     */
    private static void extendRoleInMetadata(Element tomcatusersElement,
            String taskName, String userName, String installation_id, String newRole) {
        if (tomcatusersElement == null) {
            return;
        }

        // We iterate over the existing metadata and modify them as appropriate
        ArrayList<String> userComments = getMetadataForUser(tomcatusersElement, userName);
        for (String userComment : userComments) {
            // Only the comment for this root is rewritten, and it keeps its added or modified
            // wording. Example: roles 'r1' and newRole r2 become 'r1,r2'. The loop runs over a
            // list taken before the file changes.
            if (getContextRootFromMetadata(userComment).equals(installation_id)) {
                String definedRoles = getRolesFromComment(userComment);
                if (! ("," + definedRoles + ",").contains("," + newRole + ",")) {
                    definedRoles = definedRoles.concat(",").concat(newRole);
                }
                removeCommentFromExistingUser(tomcatusersElement, userName, taskName, installation_id, userComment);
                String commentToAdd = "";
                if(userComment.contains("modified by IBM MobileFirst")) {
                    commentToAdd = MessageFormat.format(USER_MODIFIED_BY, userName, taskName, installation_id, definedRoles);
                } else {
                    commentToAdd = MessageFormat.format(USER_ADDED_BY, userName, taskName, installation_id, definedRoles);
                }
                appendCommentToExistingUser(tomcatusersElement, userName, taskName, installation_id, commentToAdd);
            }
        }
    }

    private static String[] getRolesForExistingUser(Element tomcatusersElement, String userName) {
        String[] userRoles = {};
        if (tomcatusersElement == null) {
            return userRoles;
        }
        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);

        if(userIndex >= 0) {
            Node userElement = tomcatusersElement.getNode(userIndex);
            if (userElement instanceof Element) {
                String rolesString = ((Element)userElement).getAttributeValue("roles");
                // The user's roles attribute must be present. "a,b" splits into {"a","b"}.
                userRoles = rolesString.split(",");
            }
        }

        return userRoles;
    }

    /**
     * This function returns the password for an existing user given a username
     *
     * @param tomcatusersElement
     * @param userName
     */
    private static String getPasswordForDefinedUser(Element tomcatusersElement, String userName) {
        // Returns "" when the tomcat-users element or the user is missing.
        if (tomcatusersElement == null) {
            return "";
        }

        String userPassword = "";

        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
        if(userIndex >= 0) {
            Node userElement = tomcatusersElement.getNode(userIndex);
            if (userElement instanceof Element) {
                userPassword= ((Element)userElement).getAttributeValue("password");
            }
        }

        return userPassword;
    }

    /**
     * This function returns the roles mentioned in the metadata comment
     *
     * @param comment
     */
    private static String getRolesFromComment(String comment) {
        String roles = "";
        // The capture is greedy up to the last single quote. Example: "... '/app' with roles
        // 'r1,r2'. " gives "r1,r2". A comment without a roles part gives "".
        Pattern p = Pattern.compile("^.*with roles '(.*)'.*$");
        Matcher m = p.matcher(comment);
        if(m.matches()) {
            roles = m.group(1);
        }

        return roles;
    }

    /**
     * This function returns the roles associated with the current task name mentioned in the metadata comment
     *
     * @param comment
     */
    private static String getRoleForTaskNameFromMetadata(String comment, String taskName) {
        String roles = "";
        // Pattern.quote makes the task name literal, so a '.' in it matches only itself. Example:
        // task t and "  User 'admin' added by IBM MobileFirst <t> Ant task for context root '/app'
        // with roles 'r1'. " give "r1"; any other task gives "".
        Pattern p = Pattern.compile("^.*" + Pattern.quote("<" + taskName + ">") + ".*with roles '(.*)'.*$");
        Matcher m = p.matcher(comment);
        if(m.matches()) {
            roles = m.group(1);
        }

        return roles;
    }

    /**
     * This function removes the node and any whitespace and/or end-of-line that precedes it
     * @param tomcatusersElement parent element holding the node
     * @param nodeIndex index of the targeted node
     */
    private static void removeNodeAndPreviousWhiteSpace(Element tomcatusersElement, int nodeIndex) {
        if (tomcatusersElement == null) {
            return;
        }

        // The node goes first, and the text nodes before it keep their indices. They are then
        // removed upward until the first non-text node. Example: for [element, text, comment] and
        // index 2, the comment and the text go and the element stays.
        tomcatusersElement.removeNode(nodeIndex);

        List<Node> tomcatusersChildren = tomcatusersElement.getNodes();

        if (nodeIndex > 0) {
            for (int j = nodeIndex - 1; j >= 0; j--) {
                Node tomcatusersChild = tomcatusersChildren.get(j);

                if (tomcatusersChild instanceof Text) {
                    tomcatusersElement.removeNode(j);
                } else {
                    return;
                }
            }
        }
    }

    private static int getNumberOfRefToRoleInMetadata(
            ArrayList<String> userComments, String roleName) {
        int numberOfRef = 0;
        for (String userComment: userComments) {
            String roles = getRolesFromComment(userComment);
            // Counts the comments whose comma-separated roles list holds roleName as a whole entry.
            if(("," + roles + ",").contains("," + roleName + ",")) {
                numberOfRef++;
            }
        }
        return numberOfRef;
    }

    private static boolean isRoleReferencedByUsers(Element tomcatusersElement,
            String roleName) {
        boolean isReferenced = false;
        
        if (tomcatusersElement != null && roleName != null) {
            List<Element> users = tomcatusersElement.getChildren("user");
            for (Element user : users) {
                String roles = user.getAttributeValue("roles");
                if (roles != null && ("," + roles + ",").contains("," + roleName + ",")) {
                    isReferenced = true;
                    break;
                }
            }
        }
        return isReferenced;
    }

    private static String[] getRolesFromMetadataByIndex(Element tomcatusersElement, int userMetadataIndex) {
        String[] roles = {};
        // The index must point at a Comment; the metadata lookup only returns comment indices.
        // Example: roles 'r1,r2' give {"r1","r2"}, and no roles part gives an empty array.
        String comment = ((Comment)tomcatusersElement.getNode(userMetadataIndex)).getText();
        Pattern p = Pattern.compile("^.*with roles '(.*)'.*$");
        Matcher m = p.matcher(comment);
        if(m.matches()) {
            String roleString = m.group(1);
            roles = roleString.split(",");
        }

        return roles;
    }

    private static boolean isUserExistedBeforeRalsalorCustomization(Element tomcatusersElement, String userName) {
        boolean userNotAddedByMobileFirst = false;

        if (tomcatusersElement != null && userName != null) {
            ArrayList<String> comments = getMetadataForUser(tomcatusersElement, userName);
            for (String comment: comments) {
                // Any "modified" comment means the user was in the file before the installer first
                // edited it.
                if (comment.contains("modified by IBM MobileFirst")) {
                    userNotAddedByMobileFirst = true;
                    break;
                }
            }
        }

        return userNotAddedByMobileFirst;
    }

    private static void removeDefinedRole(Element tomcatusersElement, String roleName) {
        if (tomcatusersElement == null) {
            return;
        }
        int roleIndex = getIndexOfRoleNodeByName(tomcatusersElement, roleName);
        if (roleIndex >= 0) {
            tomcatusersElement.removeNode(roleIndex);
        }
    }

    private static void removeDefinedUser(Element tomcatusersElement, String userName) {
        if (tomcatusersElement == null) {
            return;
        }
        int userIndex = getIndexOfUserNodeByName(tomcatusersElement, userName);
        if (userIndex >= 0) {
            tomcatusersElement.removeNode(userIndex);
        }
    }

    private static void extendRoleForExistingUser(Element tomcatusersElement, String userName, String newRole) {
        // Takes the existing roles plus newRole if absent. appendRolesForExistingUser then appends
        // only items not already present. Example: "a,b" and c give "a,b,c".
        if (tomcatusersElement == null) {
            return;
        }
        // Update Tomcat User with the given role as part of the list of the already defined roles
        String definedRoles[] = getRolesForExistingUser(tomcatusersElement, userName);
        ArrayList<String> newDefinedRoles = new ArrayList<String>();
        for (String definedRole: definedRoles) {
            newDefinedRoles.add(definedRole);
        }
        if (!newDefinedRoles.contains(newRole)) {
            newDefinedRoles.add(newRole);
        }
        String newRoles[] = new String[newDefinedRoles.size()];
        newRoles  = newDefinedRoles.toArray(newRoles);
        appendRolesForExistingUser(tomcatusersElement, userName, newRoles);
    }
}
