package com.ibm.ralsalor.config.helper.appserver;

import de.pdark.decentxml.Attribute;
import de.pdark.decentxml.Comment;
import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.NodeWithChildren;
import de.pdark.decentxml.Text;
import de.pdark.decentxml.XMLParser;
import de.pdark.decentxml.XMLWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits XML files through decentxml so that untouched text and formatting survive. Each element
 * added for an installation is preceded by a marker comment. That comment starts with commentStart
 * and lists one line per installation id and task, and this list decides when the element may be
 * removed or unmasked.
 */
public class DecentXMLHelper {
	
	/**
	 * Some XML constants
	 */
	public final static String NEWLINE = "\n";
	
	public final static String INDENT = "    ";
	
	public final static String APPCENTER_INSTALL_ID = "applicationcenter";
	public final static String APPCENTER_INSTALL_MODE = "installapplicationcenter";
	
	/**
	 * MessageFormat pattern where {0} is the task, {1} is the id, and each '' yields one quote.
	 * Task "t" and id "app" give eight spaces, the current signature, "<t> ... context root
	 * '/app'] " and a newline. The leading spaces keep the signature past column 0, which the
	 * parser requires.
	 */
	private static final String ADDED_BY_FMT_CURRENT = ("        [Added by IBM MobileFirst Platform Foundation <{0}> Ant task for context root ''/{1}''] " + DecentXMLHelper.NEWLINE);

	/**
	 * Same layout, but the install suffix is quoted with no slash. An empty suffix leaves two
	 * adjacent quotes, and the parser reads that as a WAS-style entry with an empty id.
	 */
	private static final String ADDED_BY_FMT_CURRENT_WAS_STYLE = ("        [Added by IBM MobileFirst Platform Foundation <{0}> Ant task with install suffix ''{1}''] " + DecentXMLHelper.NEWLINE);
	
	/**
	 * These signatures are only searched for when parsing. Lines are always written with the
	 * current formats, so rebuilding a comment rewrites any legacy lines.
	 */
	private static final String ADDED_BY_SIG_LEGACY = "[Added by IBM Ralsalor";
	
	private static final String ADDED_BY_SIG_CURRENT = "[Added by IBM MobileFirst Platform Foundation";
	
	/**
	 * This also starts with the legacy signature, so such lines pass the legacy check and are then
	 * told apart by this longer prefix.
	 */
	private static final String ADDED_BY_IM_FMT_SIG_LEGACY = "[Added by IBM Ralsalor Installation Manager";
	
	/**
	 * Style of one marker line. Equality and hash depend on wasStyle only, so an entry parsed from
	 * a legacy line equals a non-WAS current entry with the same id and task.
	 */
	public static class CommentStyle {
		private boolean wasStyle;
		public boolean isWasStyle() {
			return wasStyle;
		}
		public CommentStyle(boolean legacy, boolean wasStyle) {
			this.wasStyle = wasStyle;
		}
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof CommentStyle)){
				return false;
			} else {
				CommentStyle other = (CommentStyle)obj;
				return wasStyle == other.wasStyle;
			}
		}
		@Override
		public int hashCode() {
			String concat =  Boolean.toString(wasStyle);
			return concat.hashCode();
		}
		@Override
		public String toString() {
			return "WASStyle-" + Boolean.toString(wasStyle);
		}
		
	}
	
	/**
	 * One marker line: installation id, task and style. equals dereferences all three fields, so
	 * none may be null when entries are compared or looked up.
	 */
	public static class IdAndTask {
		private String id;
		private String task;
		private CommentStyle commentStyle;
		
		public IdAndTask(String id,String task, CommentStyle commentStyle){
			this.id = id;
			this.task = task;
			this.commentStyle = commentStyle;
		}
		
		public String getId(){
			return id;
		}
		
		public String getTask(){
			return task;
		}
		
		public CommentStyle getCommentStyle(){
			return commentStyle;
		}
		
		@Override
		public boolean equals(Object obj) {
			if( ! (obj instanceof IdAndTask)){
				return false;
			} else {
				IdAndTask other = (IdAndTask)obj;
				return getId().equals(other.getId()) && this.task.equals(other.task) && this.commentStyle.equals(other.commentStyle);
			}
		}
		
		@Override
		public int hashCode() {
			// Consistent with equals, though joining the strings can collide. Id "ab" with task
			// "c" and id "a" with task "bc" share a hash but are unequal.
			String concat =  getId() + this.task + this.commentStyle.toString();
			return concat.hashCode();
		}
		
	} 
	
	/**
	 * ElementMatcher
	 * Callback interface to tell if a given Element is the expected one 
	 */
	public interface ElementMatcher {
		/**
		 * @param		elt			An Element
		 * @return					True if elt matches expectations
		 */
		public boolean fullMatch(Element elt);
		/**
		 * Used to find the candidate element; fullMatch is applied again when its marker comment
		 * is read. Both matchers here make the two identical.
		 */
		public boolean weakMatch(Element elt);
	}
	
	/**
	 * Tag ElementMatcher
	 * Element matching based on a tag
	 */
	public static class TagElementMatcher implements ElementMatcher {
		private String tag;
		/**
		 * @param		tag		The expected tag
		 */
		public TagElementMatcher(String tag) {
			this.tag = tag;
		}
		
		public boolean fullMatch(Element elt) {
			return weakMatch(elt);
		}

		public boolean weakMatch(Element elt) {
			return tag.equals(elt.getName());
		}
		
	}

	/**
	 * Named ElementMatcher 
	 * Element matching based on a tag and an attribute
	 */
	public static class NamedElementMatcher implements ElementMatcher {
		private String tag;
		private String idAttr;
		private String name;
		
		/**
		 * @param 		tag		The expected tag
		 * @param		idAttr	The expected name attribute
		 * @param 		name	The expected id
		 */
		public NamedElementMatcher(String tag, String idAttr, String name) {
			this.tag = tag;
			this.name = name;
			this.idAttr = idAttr;
		}
		
		public boolean fullMatch(Element elt) {
			return weakMatch(elt);
		}
		
		public boolean weakMatch(Element elt) {
			// name is the receiver, so an element lacking idAttr simply fails to match; name
			// itself must be non-null.
			return tag.equals(elt.getName()) && name.equals(elt.getAttributeValue(idAttr));
		}
		
	}
	
	/**
	 * Inserts a node within a Node with children
	 * @param		parent			The node container
	 * @param		newNode			The node to be appended
	 * @param		indentCount		The amount of indentation
	 * @param		comment			The comment to add before the node
	 * @param		prepareInsert	If the new node is a container itself, should
	 * 								whitespace be added at the end
	 */
	public static void insertNode(NodeWithChildren parent, Node newNode, int indentCount, String comment, boolean prepareInsert) {
		// Inserts, in order: an optional newline, indent and comment; a newline and indent; the
		// node; a bare newline. indentCount 2 gives "\n" plus eight spaces.
		String startLine = NEWLINE;
		int position = 0;		
		/* Comment/Node insertion is easier with Element as a parent */
		if(indentCount <= 1) {
			position = parent.getNodes().size();
		}
		if(indentCount > 0) {
			for(int i = 0; i < indentCount; i++) {
				startLine = startLine + INDENT;
			}
		}
		if(comment != null) {
			parent.addNode(position++, new Text(startLine));
			parent.addNode(position++, new Comment(comment));
		}
		parent.addNode(position++, new Text(startLine));
		parent.addNode(position++, newNode);
		parent.addNode(position++, new Text(NEWLINE));
		// Gives a new container a newline and the same indent, so its end tag sits on its own line
		// aligned with the start tag. At indent 1 this gives "\n    <x>\n    </x>\n".
		if((newNode instanceof NodeWithChildren) && prepareInsert) {
			((NodeWithChildren)newNode).addNode(new Text(startLine));
		}
		
	}
	
	/**
	 * Looks for the occurrence of an element with a given node in an Element children
	 * @param 		rootNode		The Element
	 * @param 		name			The node name
	 * @param		create			Set it to true if the element has to be created if not found. If 
	 * 								it has to be created, then it is streamlined to the end of the children list
	 * @param 		indentCount
	 * @return						The element, or null if not found
	 */
	public static Element ensureElement(NodeWithChildren rootNode, String name, boolean create, int indentCount) {
		// Searches only direct children, and the first element with that name wins. Text, comments
		// and deeper descendants are ignored.
		List<Node> children = rootNode.getNodes();
		int toplevelNodesCount = children.size();
		for(int i = 0; i < toplevelNodesCount; i++) {
			Node child = children.get(i);
			if(child instanceof Element) {
				if(name.equals(((Element)child).getName())) {
					/* Already present */
					return ((Element)child);					
				}
			}
		}
		/* Not found, create it */
		if(create) {
			Element newElement = new Element(name);
			// This goes through insertNode, so with indentCount above 1 the new element lands
			// first among the children, not last.
			insertNode(rootNode, newElement, indentCount, null, true);			
			return newElement;
		}
		return null;
	}

	/**
	 * Looks for an Element with a given matcher within the children of another Element
	 * @param parent
	 * @param matcher
	 * @return the Element, or null if not found
	 */
	public static Element ensureElement(Element parent, ElementMatcher matcher) {		
		// Returns the first weakly matching direct child; unlike the overload above, it never
		// creates anything.
		List<Node> parentChildren = parent.getNodes();
		int parentChildrenCount = parentChildren.size();
		for(int i = 0; i < parentChildrenCount; i++) {
			Node parentChild = parentChildren.get(i);
			if(parentChild instanceof Element) {
				Element elt = ((Element)parentChild);
				if(matcher.weakMatch(elt)) {
					return elt;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the comment text listing every installation id and task attached to a named element
	 * @param 		idsAndTasks		The installation ids and tasks to list
	 * @param 		commentStart	The start comment line
	 * @param 		commentEnd		The end comment line, may be null
	 * @return						The comment text
	 */
	private static String buildNamedElementComment(Vector<IdAndTask> idsAndTasks, String commentStart, String commentEnd) {
		// Output is commentStart, then one formatted line per entry in vector order, then
		// commentEnd if given. An empty vector yields just commentStart, plus commentEnd if given.
		String result = commentStart; 
		Iterator<IdAndTask> it = idsAndTasks.iterator();
		while(it.hasNext()){
			IdAndTask idAndTask = it.next();
			CommentStyle commentStyle = idAndTask.getCommentStyle();
			String format;
			if(commentStyle.isWasStyle()){
				format = ADDED_BY_FMT_CURRENT_WAS_STYLE;
			}else{
				format = ADDED_BY_FMT_CURRENT;
			}
			// The pattern takes the task as {0} and the id as {1}, so this argument order matters.
			result = result + MessageFormat.format(format, idAndTask.getTask(), idAndTask.getId());
		}
		if(commentEnd != null) {
			result = result + commentEnd;
		}
		return result;
	}
	
	public static String buildNamedElementComment(String installationId, String configureTaskName, String commentStart, String commentEnd, CommentStyle commentStyle) {
		Vector<IdAndTask> instIdAndTask = new Vector<IdAndTask>();
		instIdAndTask.add(new IdAndTask(installationId, configureTaskName, commentStyle));
		return buildNamedElementComment(instIdAndTask, commentStart, commentEnd);
	}
	
	/**
	 * Returns null when the candidate fails fullMatch, when there is no preceding comment, or when
	 * that comment does not start with commentStart. Otherwise it returns the parsed entries,
	 * possibly none. Callers treat null as an unmarked element and an empty list as marked with no
	 * installation left.
	 */
	private static Vector<IdAndTask> getInstallIdAttachedToNamedElement(Element candidate, Comment lastComment, ElementMatcher matcher, String commentStart){
		
		if(!matcher.fullMatch(candidate)) {
			return null;
		}
		
		if(lastComment == null) {
			return null;
		}
		
		// Line breaks are dropped and both sides trimmed, so a commentStart that was wrapped or
		// re-indented still matches.
		if(!lastComment.getText().replaceAll("\r\n", "\n").replaceAll("\n", "").trim().startsWith(commentStart.trim())) {
			return null;
		}		
		
		BufferedReader reader = new BufferedReader(new StringReader(lastComment.getText()));
		Vector<IdAndTask> result = new Vector<IdAndTask>();
		
		/* Start parsing */
		String line = null;
		try {			 
			line = reader.readLine();
			while (line != null) {
				
				// Must be greater than 0, so a signature at column 0 is ignored; written lines
				// always begin with spaces.
				if(line.lastIndexOf(ADDED_BY_SIG_LEGACY) > 0) {
					/* It contains a [Added by IBM Ralsalor", so, add the found id */
					StringTokenizer tokenizer = new StringTokenizer(line, "'");
					tokenizer.nextToken();	//bypass beginning of the string
					// The id is the text between the first pair of quotes minus its first
					// character, the slash. "root '/app'] " gives "app".
					String id = tokenizer.nextToken().substring(1);
					String taskName = null;
					// These lines carry no task name, so the install-mode constant is recorded as
					// the task.
					if(line.trim().startsWith(ADDED_BY_IM_FMT_SIG_LEGACY)){
						taskName = APPCENTER_INSTALL_MODE;
					}else{
						// The task is the first token after the signature, split on space, < and
						// >. " <t> ..." gives "t".
						taskName = new StringTokenizer(line.trim().substring(ADDED_BY_SIG_LEGACY.length()), " <>").nextToken();
					}
					result.add(new IdAndTask(id,taskName, new CommentStyle(true, false)));
				}
				
				// The two signatures differ after their shared prefix, so at most one of these
				// blocks handles a given line.
				if(line.lastIndexOf(ADDED_BY_SIG_CURRENT) > 0){
					boolean isWasStyle = true;
					String id = null;
					// Two adjacent quotes only occur when an empty suffix was written with the
					// WAS-style pattern.
					if(line.contains("''")) {
						/* This line has something like "ADDED_BY_FMT_CURRENT_WAS_STYLE". 
						   So, set a default empty id value */
						id = "";
						isWasStyle = true;
					}else{
						/* Standard ADDED_BY_FMT_CURRENT format line. Extract the id */
						StringTokenizer tokenizer = new StringTokenizer(line, "'");
						tokenizer.nextToken();  //bypass the beginning part of the string
						id = tokenizer.nextToken();
						// A leading slash marks a context-root entry; anything else between the
						// quotes is a WAS-style suffix and is kept as is.
						if(id!=null && id.startsWith("/")) {
							id = id.substring(1); //remove the preceding '/'
							isWasStyle = false;
						}
					}
					
					String taskName = new StringTokenizer(line.trim().substring(ADDED_BY_SIG_CURRENT.length()), " <>").nextToken();				
					result.add(new IdAndTask(id,taskName, new CommentStyle(false, isWasStyle)));
				}
				
				line = reader.readLine();
			}
		} catch (IOException e) {
		} catch (NoSuchElementException ex){
			/* Generate a warning in the build if a the comment doesn't respect
			 * our expected structure. Better this way than breaking everything*/
			System.out.println("Warning: comment in line \""+ line +"\" is malformed: it has been manually updated. Setting it back to normal will help maintaining the file integrity.");
		}
		
		return  result;		
	}
	

	/**
	 * Adds the entry only if no equal one exists, and mutates the caller's vector. When an entry
	 * is added, the whole comment text is rebuilt from the vector.
	 */
	private static void addCurrentIdToNamedElement(Comment comment,String installId, Vector<IdAndTask> existingIdsAndTasks, String configurationTaskName, String commentStart, String commentEnd, CommentStyle commentStyle){
		if(existingIdsAndTasks.contains(new IdAndTask(installId, configurationTaskName, commentStyle))) {
			/* Found cached that the id is already listed, no need to go further */
			return;
		} else{
			/* Id isn't already referenced, add it*/
			existingIdsAndTasks.add(new IdAndTask(installId, configurationTaskName, commentStyle));
		}
		
		comment.setText(buildNamedElementComment(existingIdsAndTasks, commentStart, commentEnd));
        
        
	}
	
	private static void removeCurrentIdFromNamedElementComment(Comment comment, String installId, Vector<IdAndTask> existingIdAndTasks, String configurationTaskName, String commentStart, String commentEnd, CommentStyle commentStyle){
		// Removes at most the first equal entry. The text is rebuilt even when nothing was
		// removed, so legacy lines come back in the current format.
		existingIdAndTasks.remove(new IdAndTask(installId, configurationTaskName, commentStyle));
		comment.setText(buildNamedElementComment(existingIdAndTasks, commentStart, commentEnd));
	}
	
	/**
	 * Nodes are compared by identity, so only this exact node goes, plus the sibling just before
	 * it if that sibling is whitespace-only text. The method returns right after the second
	 * removal, so the iterator is never used on the changed list.
	 */
	private static void removeNodeAndPreviousWhiteSpace(NodeWithChildren parent, Node toRemove){
		Node previous = null;
		Iterator<Node> it = parent.getNodes().iterator();
		while(it.hasNext()){
			Node current = it.next();
			if(current == toRemove){
				it.remove();
				if(previous != null && (previous instanceof Text)){
					String content = ((Text)previous).getText();
					if(content.trim().isEmpty()){
						parent.removeNode(previous);
					}
				}
				return;
			}
			previous = current;
		}
	}
	
	/**
	 * Removes by identity and leaves the neighbouring whitespace untouched.
	 */
	private static void removeNode(NodeWithChildren parent, Node toRemove){
		Iterator<Node> it = parent.getNodes().iterator();
		while(it.hasNext()){
			Node current = it.next();
			if(current == toRemove){
				it.remove();
				return;
			}
		}
	}
	
	/**
	 * Add or remove a named element. Update the comment preceding it to tell which installation needs it.
	 * 
	 * @param parent					the XML node to be modified
	 * @param matcher					the matcher for the named element
	 * @param installationId			the installation Id
	 * @param configureTaskName			the name of the task invoked to perform the configuration
	 * @param commentStart				the start comment line
	 * @param commentEnd				the end comment line
	 * @param remove					remove the current installation dependency, and delete the
	 * 									named element if no currently valid installation
	 * @param augment					add the current installation dependency
	 * @param commentStyle				the style of commenting to be used.
	 * @return							true if the provided match was good
	 */
	public static boolean processNamedElement(Element parent, ElementMatcher matcher, String installationId, String configureTaskName, String commentStart, String commentEnd, boolean remove, boolean augment, CommentStyle commentStyle) {
		// Only the first weakly matching child is handled. lastComment is the most recent comment
		// anywhere before it, not necessarily an adjacent one.
		List<Node> children = parent.getNodes();
		int childCount = children.size();
		/* Keep track of the last comment found */
		Comment lastComment = null;
		
		for(int i = 0; i < childCount; i++) {
			Node child = children.get(i);
			if(child instanceof Comment) {
				lastComment = (Comment) child;
			}
			if(child instanceof Element) {
				Element elt = ((Element)child);
				if(matcher.weakMatch(elt)) {
					/* Look for the installation id in the preceding comment */
					Vector<IdAndTask> alreadyInstalledIds = getInstallIdAttachedToNamedElement(elt, lastComment, matcher, commentStart);
					
					if(alreadyInstalledIds != null) {
						// augment wins over remove. With augment false the id is always dropped
						// from the marker, and remove only decides whether an emptied element goes
						// too.
						if(augment) {
							/* Add current installation Id */
							addCurrentIdToNamedElement(lastComment, installationId, alreadyInstalledIds,
									configureTaskName, commentStart, commentEnd, commentStyle);							
						} else {
							/* Remove current installation Id */
							removeCurrentIdFromNamedElementComment(lastComment, installationId, alreadyInstalledIds,
									configureTaskName, commentStart, commentEnd, commentStyle);
							/* Remove the element itself if nothing is installing it */
							if(remove && (alreadyInstalledIds.size() == 0)) {								
								/* We remove the node and the preceding whitespace */								
								removeNodeAndPreviousWhiteSpace(parent, lastComment);								
								removeNodeAndPreviousWhiteSpace(parent, elt);								
							} 							
						}
					}
					
					// Returns true as soon as a match is found, even when its preceding comment is
					// not a marker and nothing changed.
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Remove all occurrences of a named element
	 * 
	 * @param parent					the XML node to be modified
	 * @param matcher					the matcher for the named element
	 * @param installationId			the installation Id
	 * @param configureTaskName			the name of the task invoked to perform the configuration
	 * @param commentStart				the start comment line
	 * @param commentEnd				the end comment line
	 * @param commentStyle				the style of commenting to be used.
	 */
	public static void removeAllNamedElement(Element parent, ElementMatcher matcher, String installationId, String configureTaskName, String commentStart, String commentEnd, CommentStyle commentStyle) {
		// Unlike processNamedElement, this handles every matching child and always removes the id.
		List<Node> children = parent.getNodes();
		int childCount = children.size();
		/* Keep track of the last comment found */
		Comment lastComment = null;
		
		// Removal is deferred so indices stay valid while the loop walks a size read once up
		// front.
		Vector<Node> toRemove = new Vector<Node>();
		
		for(int i = 0; i < childCount; i++) {
			Node child = children.get(i);
			if(child instanceof Comment) {
				lastComment = (Comment) child;
			}
			if(child instanceof Element) {
				Element elt = ((Element)child);
				if(matcher.weakMatch(elt)) {
					/* Look for the installation id in the preceding comment */
					Vector<IdAndTask> alreadyInstalledIds = getInstallIdAttachedToNamedElement(elt, lastComment, matcher, commentStart);
					
					if(alreadyInstalledIds != null) {

							/* Remove current installation Id */
							removeCurrentIdFromNamedElementComment(lastComment, installationId, alreadyInstalledIds,
									configureTaskName, commentStart, commentEnd, commentStyle);							
							
							/* Remove the element itself if this installation was the last comment
							 * We don't remove them now, to avoid messing with the loop */
							if(alreadyInstalledIds.size() == 0) {						
								toRemove.add(lastComment);
								toRemove.add(elt);
								// Cleared so a later match cannot reuse a marker already queued
								// for removal.
								lastComment = null;
							} 
											
					}
					
				}
			}
		}
		
		/* Finally remove all */
		Iterator<Node> it = toRemove.iterator();
		while(it.hasNext()){
			removeNodeAndPreviousWhiteSpace(parent, it.next());
		}
	}
	
	/**
	 * Check that a given comment is present a List of comments
	 * @param aComment
	 * @param comments
	 * @return
	 */
	public static boolean isCommentInList(Comment aComment, List<Comment> comments) {
		// Compares text, not identity, so an equal copy elsewhere counts as present.
		boolean found = false;
		for(Comment comment : comments) {
			if(comment.getText().equals(aComment.getText())) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Return a list of all Elements with the given matcher and their corresponding comments
	 * @param parent
	 * @param matcher
	 * @return
	 */
	public static HashMap<Element, Comment[]> getAllElements(Element parent, ElementMatcher matcher) {							
		HashMap<Element, Comment[]> elementsWithComments = new HashMap<Element, Comment[]>();
		
		List<Node> parentChildren = parent.getNodes();
		int parentChildrenCount = parentChildren.size();
		for(int i = 0; i < parentChildrenCount; i++) {
			Node parentChild = parentChildren.get(i);
			if(parentChild instanceof Element) {
				Element elt = ((Element)parentChild);
				if(matcher.weakMatch(elt)) {
					List<Comment> eltComments = getCommentsForElement(parent, elt, new TagElementMatcher(elt.getName()));
					if(elementsWithComments.get(elt) != null) {
						elementsWithComments.remove(elt);
					}
					elementsWithComments.put(elt, eltComments.toArray(new Comment[0]));
				}
			}
		}
		return elementsWithComments;		
	}
	
	/**
	 * Return the comments found right before the given Element, if it matches the given matcher
	 * @param parent
	 * @param element
	 * @param matcher
	 * @return
	 */
	public static List<Comment> getCommentsForElement(NodeWithChildren parent, Element element, ElementMatcher matcher) {
		
		List<Comment> comments = new ArrayList<Comment>();
		
		List<Node> parentChildren = parent.getNodes();
		int parentChildrenCount = parentChildren.size();
		for(int i = 0; i < parentChildrenCount; i++) {
			Node parentChild = parentChildren.get(i);
			if(parentChild instanceof Element) {
				Element elt = ((Element)parentChild);
				if(elt == element && matcher.weakMatch(elt)) {
					if(i > 1) {
						/* look for all comments before the element */
						for(int j = i - 1; j >= 0; j--) {
							Node candidate = parentChildren.get(j);
							// Whitespace-only text is skipped. Comments are collected nearest
							// first, and any other node ends the search.
							if (candidate instanceof Text && candidate.toString().trim().equals("")) {
								continue;
							}
							if (candidate instanceof Comment) {
								Comment lastComment = (Comment)candidate;
								comments.add(lastComment);
							} else {
								/* any thing except the comments, white spaces or
								 * a new line implies a return of the comments found so far
								 */
								return comments;
							}
						}
					}
				}
			}
		}
		return comments;		
	}
	
	/**
	 * Read an XML file into a Document object
	 * @param		filename			The XML file name
	 * @return		The resulting Document
	 * @throws 		IOException
	 */
	public static Document readXMLFile(File filename) throws IOException {
		return XMLParser.parse(filename);
	}

	/*
	 * Writes the document to a file, using the platform line separator
	 */	
	public static void writeXMLFile(Document document, File filename) throws IOException  {
		// With no declared encoding the file is written as UTF-8. A declaration is added only when
		// a character above 127 occurs, since ASCII text decodes the same either way.
		String encoding = document.getEncoding();
		if(encoding == null) {
			/* Check if everything is in ASCII, then no need to declare an encoding
			 * though we default to UTF-8 */
			encoding = "UTF-8";//$NON-NLS-1$			
			boolean isAllASCII = true;
			String documentString = document.toString();
			for(int i = documentString.length() - 1; i >= 0; i--) {
				if(documentString.charAt(i) >= 128) {
					isAllASCII = false;
					break;
				}
			}
			
			if(!isAllASCII) {
				document.setEncoding(encoding);
			}
		}
		
		StringWriter stringWriter = new StringWriter();
		document.toXML(new XMLWriter(stringWriter));
		String fileContents = stringWriter.toString();
		/* Normalize line endings */
		fileContents = fileContents.replace("\r\n", "\n");//$NON-NLS-1$ //$NON-NLS-2$
		// A backslash separator is taken to mean Windows, where "\r\n" line endings are written.
		if(File.separatorChar == '\\') {//$NON-NLS-1$
			/* Reinsert \r to keep on Windows platform */
			fileContents = fileContents.replace("\n", "\r\n");//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(filename));
		
		try {
			Writer outwriter = new OutputStreamWriter(outstream, encoding);
			outwriter.write(fileContents);
			// Closing the writer flushes its buffered characters into the stream. The finally
			// block still closes the stream if writing fails.
			outwriter.close();
		} finally {
			outstream.close();
		}
	}

	/**
	 * Returns the index where a new Node can be appended just before the section end comment within a Node with children
	 * @param		parent			The node container
	 * @param		beginComment	The comment which marks the beginning of the section (cannot be null)
	 * @param		endComment		The comment which marks the end of the section (cannot be null)
	 * @returns						the index where a new Node can be appended just before the section end comment, or -1 if the section
	 * 								comments have not be found.
	 */
	public static int getInsertionIndexWithinSection(Element parent, String beginComment, String endComment) {
		// Comment texts must equal the arguments exactly, without trimming, and the last
		// occurrence of each wins. The end comment's own index is returned, so addNode at that
		// index places the node just before it: begin at 3 and end at 7 give 7.
		int insertionIndex = -1;
		
		if(beginComment == null || endComment == null) {
			return insertionIndex;
		}
		int beginIndex = -1;
		int endIndex = -1;
		List<Node> children = parent.getNodes();
		int childrenCount = children.size();
		for(int i = 0; i < childrenCount; i++) {
			Node child = children.get(i);
			if(child instanceof Comment) {
				if(beginComment.equals(((Comment)child).getText())) {
					beginIndex = i;
				}
				if(endComment.equals(((Comment)child).getText())) {
					endIndex = i;
				}				
			}
		}
		if(beginIndex != -1 && endIndex != -1 && beginIndex < endIndex) {
			insertionIndex = endIndex;
		}
		
		return insertionIndex;
	}
	

	/**
	 * 1) Mask (comment out) the matching element, recording the installation in the preceding comment
	 * 2) Unmask the matching element once no installation references it anymore
	 */
	public static void maskNameElements(NodeWithChildren parent, ElementMatcher matcher, String installationId, String configureTaskName, String commentStart, String commentEnd, boolean comment, boolean leaveCommentedOut, CommentStyle commentStyle) {
		// Walks direct children until one case is handled. When unmasking (comment false), a
		// marker followed by a comment holding a matching element loses the id. Once no entries
		// remain, the marker goes and, unless leaveCommentedOut, the element is restored. When
		// masking, a live matching element gets a marker if needed, then the id, and is replaced
		// by a comment holding its serialized form.
		List<Node> children = parent.getNodes();
		int childCount = children.size();
		/* Keep track of the last comment found */
		Comment lastComment = null;
		
		for(int i = 0; i < childCount; i++) {
			Node child = children.get(i);
			/**
			 * At this point, we have collected the lastComment, so possibly remove current element.
			 */
			if(!comment) {
				// lastComment is the previous comment sibling. The comment after a marker is read
				// as an element masked earlier.
				if(child instanceof Comment && lastComment != null) {
					Comment currentComment = (Comment)child;
					if(lastComment.getText().trim().startsWith(commentStart.trim())) {
						/*
						 * Rebuild the commented-out element
						 */
						Element candidate = getElementFromComment(currentComment);
						
						if(candidate != null && matcher.weakMatch(candidate)) {
							
							
							/* Look for the installation id in the preceding comment */
							Vector<IdAndTask> alreadyInstalledIds = getInstallIdAttachedToNamedElement(candidate, lastComment, matcher, commentStart);
							removeCurrentIdFromNamedElementComment(lastComment, installationId, alreadyInstalledIds, configureTaskName, commentStart, commentEnd, commentStyle);
							
							// Restores the element only when no other installation still
							// references it.
							if(alreadyInstalledIds.size() == 0){
								if(!leaveCommentedOut) {
									uncommentNode(parent, currentComment, candidate);
								}
								/* Remove the MFP Named comment */
								removeNode(parent, lastComment);
							}
							
							/*
							 * Everything is done at this point
							 */
							return;
							
						}
					} else {
						lastComment = currentComment;
					}
				}
			} else {
				/**  
				 * At this point, we have collected the lastComment, possibly adding element id to it
				 */
				if(child instanceof Comment && lastComment != null) {
					Comment currentComment = (Comment)child;
					if(lastComment.getText().trim().startsWith(commentStart.trim())) {						
						/*
						 * Rebuild the commented-out element
						 */
						Element candidate = getElementFromComment(currentComment);
						/* Look for the installation id in the preceding comment */
						Vector<IdAndTask> alreadyInstalledIds = (candidate == null) ? null : getInstallIdAttachedToNamedElement(candidate, lastComment, matcher, commentStart);
						if(alreadyInstalledIds != null) {
							addCurrentIdToNamedElement(lastComment, installationId, alreadyInstalledIds, configureTaskName, commentStart, commentEnd, commentStyle);
						}
					}
				}
			}
			
			/**
			 * Here, we will be reviewing the element which hasn't been commented yet, and commenting
			 * 
			 */
			if(child instanceof Comment) {
				lastComment = (Comment) child;
			}
			
			if(child instanceof Element) {
				Element elt = ((Element)child);
				if(matcher.weakMatch(elt)) {
					// If the earlier comment is not a marker, or there is none when masking, a fresh
					// marker is inserted directly before the element. It holds only commentStart
					// until the id is added.
					if(lastComment == null ? comment : !lastComment.getText().startsWith(commentStart)) {
						// The list grows here, but the return below ends the loop, so the stale
						// childCount and shifted indices are never used.
						Comment namedElementComment = addNamedCommentForElementToComment(parent, elt, commentStart);
						lastComment = namedElementComment;
					}
					Vector<IdAndTask> alreadyInstalledIds;
					/* Look for the installation id in the preceding comment of something else */
					alreadyInstalledIds = getInstallIdAttachedToNamedElement(elt, lastComment, matcher, commentStart);
					
					if(alreadyInstalledIds != null) {
						/* If this element was already here and it has to be commented
						 * Make sure to add the new install id in any case. */
						if(comment) {
							addCurrentIdToNamedElement(lastComment, installationId, alreadyInstalledIds, configureTaskName, commentStart, commentEnd, commentStyle);
							commentOutNode(parent, elt);							
						}
						
					}
					// Only the first matching live element is touched.
					return;
				}
			}
			
		}
	}
	
	private static void uncommentNode(NodeWithChildren parent, Comment comment, Element element) {
		// Uses the same index, so the whitespace around the comment now surrounds the element.
		int index = parent.nodeIndexOf(comment);
		parent.removeNode(index);
		parent.addNode(index, element);
	}
	
	private static Comment addNamedCommentForElementToComment(NodeWithChildren parent, Element element, String commentStart) {
		int index = parent.nodeIndexOf(element);
		Comment namedElementComment = new Comment(commentStart);
		parent.addNode(index++, namedElementComment);
		// A newline plus one indent level puts the element on its own line after the marker.
		parent.addNode(index, new Text("\n    "));
		return namedElementComment;
	}
	
	private static void commentOutNode(NodeWithChildren parent, Element element) {
		int index = parent.nodeIndexOf(element);
		parent.removeNode(index);
		// The padding spaces give "<!-- <x a="1"/> -->", the form getElementFromComment reads
		// back.
		parent.addNode(index, new Comment(" " + element.toString() + " "));
	}
	
	/**
	 * Rebuilds only the tag name and attributes of the first start tag; child elements and text
	 * are lost. Returns null when the first token does not begin with "<" or when parsing throws.
	 */
	private static Element getElementFromComment(Comment comment) {
		Element candidate = null;
		try {
			String token = comment.getText().replaceFirst("<!--", "").replaceFirst("-->", "").trim();
			
			// Splits on whitespace. " <lib id="x"/> " gives "<lib" and "id="x"/>", which yield
			// element lib with id = x.
			String[] tokenItems = token.split("\\s+");
			if(tokenItems.length > 1 && tokenItems[0].startsWith("<")) {
				String elementName = tokenItems[0].substring(1);
				List<Attribute> attributes = new ArrayList<Attribute>();
				Pattern attrPattern = Pattern.compile("(.+)=([^(</|/>)]*)(</|/>)*.*$");
				for(int j = 1; j < tokenItems.length; j++) {
					Matcher matcher = attrPattern.matcher(tokenItems[j]);
					if(matcher.matches()) {
						// Strips surrounding single or double quotes from both name and value.
						String attrName = matcher.group(1).replaceFirst("^['\"]", "").replaceFirst("['\"]$", "");
						String attrValue = matcher.group(2).replaceFirst("^['\"]", "").replaceFirst("['\"]$", "");
						attributes.add(new Attribute(attrName, attrValue));
					}
				}
				candidate = new Element(elementName);
				for(Attribute attribute : attributes) {
					candidate.addAttribute(attribute);
				}
			}
		} catch (Exception e) {
			/*
			 * Comments that do not hold a well-formed element end up here
			 */
			e.printStackTrace();
		}
		return candidate;
	}
}
