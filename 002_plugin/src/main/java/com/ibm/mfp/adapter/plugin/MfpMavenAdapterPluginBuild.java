/*
 * Maven goal that checks an adapter project and packages it as a single zip file named after the
 * artifactId with a ".adapter" ending. execute first validates the adapter XML against bundled
 * schemas and collects its procedure names, then confirms that each one is a function in the
 * adapter's "-impl.js" script. It then stages dependency jars, compiled classes, the XML and the
 * js tree under the adapter root directory and zips that whole tree. The procedures list is filled
 * during XML validation and read by the script check, so the two validation steps must run in that
 * order.
 */
package com.ibm.mfp.adapter.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.FileUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.debug.DebuggableScript;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * MFPF maven plugin goal which builds the adapter into one "adapter file".
 */
public class MfpMavenAdapterPluginBuild extends AbstractMojo {

	/**
	 * File name parts used in execute to locate the adapter XML and main script, and to name the
	 * packaged file.
	 */
	public static final String ADAPTER_FILE_ENDING = ".adapter";
	public static final String XML_FILE_ENDING = ".xml";
	public static final String ADAPTER_XML_FILE_NAME = "adapter.xml";
	public static final String ADAPTER_JS_FILE_ENDING =  "-impl.js";
	
	public static final String JS_FOLDER = "js/";
	
	public static final String PROCEDURE_ELEMENT = "procedure";
	public static final String NAME_ATTRIBUTE = "name";
	
	/**
	 * Classpath locations of the schemas handed to the XML parser. They are read with
	 * Class.getResourceAsStream, so the leading slash makes them absolute within the plugin jar.
	 */
	public static final String ADAPTER_SCHEMA_PACKAGE = "/schema";
	public static final String SQL_XSD_PATH = ADAPTER_SCHEMA_PACKAGE + "/sql.xsd";
	public static final String HTTP_XSD_PATH = ADAPTER_SCHEMA_PACKAGE + "/http.xsd";
	public static final String ADAPTER_XSD_PATH = ADAPTER_SCHEMA_PACKAGE + "/adapter.xsd";

	/**
	 * Standard JAXP attribute keys and schema-language URI that switch the DocumentBuilderFactory
	 * to W3C XML Schema validation with the plugin's own schema sources.
	 */
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	/**
	 * Leading markers stripped from the script text before compiling it, so the compiler sees only
	 * source text.
	 */
	public static final String WINDOWS_BOM = "\u00bb\u00bf";
	public static final String UTF8_BOM = "\uFEFF";
	
	/**
	 * The directory where the lib jars should end up when building the adapter file.
	 */
	private File adapterLibDirectory;
	
	/**
	 * The directory containing the adapter js and xml files.
	 */
	private File adapterResourcesDir;

	/**
	 * The directory where the compiled java classes should end up when building the adapter file.
	 */
	private File adapterBinDirectory;

	/**
	 * The root directory where everything related to the adapter build should reside.
	 */
	private File adapterRootDirectory;
	
	/**
	 * The directory which contains the output of the java compilation.
	 */
	private File classesDirectory;
	
	/**
	 * The directory receiving the final output of the adapter build.
	 */
	private File adapterTargetDir;
	
	/**
	 * The project's dependency artifacts.
	 */
	private Collection<Artifact> artifacts;
	
	/**
	 * The maven artifactId of the project.
	 */
	private String artifactIdString;
	
	/**
	 * Collects the local dependency files.
	 * Local dependency is actually all the system dependencies that were configured in the pom file.
	 */
	private Collection<Dependency> dependencies;
	
	/**
	 * The project artifact, which is given the built adapter file.
	 */
	private Artifact artifact;

	private String defaultEncoding;

	/**
	 * Derived from the adapter name at the start of execute; every later step relies on these
	 * paths.
	 */
	private File adapterZipFile;
	private File adapterXmlFle;
	/**
	 * Filled with the name attribute of each procedure element by validateXmlFile and read by
	 * validateProcedures.
	 */
	private List <String>procedures = new LinkedList<>();
	private File adapterJsFile = null; 
	
	private String adapterName;
	
	
	/**
	 * The main function which is called when the goal is executed.
	 */
	public void execute() throws MojoExecutionException, MojoFailureException {
		// Example: artifactId "my-adapter.core" splits into my, adapter and core, and becomes
		// "myAdapterCore".
		adapterName = toUperCase(artifactIdString);
		adapterZipFile = new File(adapterTargetDir, adapterName + ADAPTER_FILE_ENDING);
		adapterXmlFle = new File(adapterResourcesDir, ADAPTER_XML_FILE_NAME);
		adapterJsFile = new File(adapterResourcesDir, JS_FOLDER + adapterName + ADAPTER_JS_FILE_ENDING);
		
		// Validation runs before any copying, so an invalid adapter fails the build without
		// writing staged or packaged output.
		validateAdapter();
		copyDependenciesToOutputFolder();
		copyClassesToOutputFolder();
		copyAdapterResourcesDir();
		createAdapterFile();
		
		// Attaching the zip as the project artifact lets later lifecycle phases such as install
		// and deploy pick up the packaged adapter.
		artifact.setFile(adapterZipFile);
		
	}

	private String toUperCase(String name) {
		String res = "";
		// Capitalises the first letter of each word between runs of '-' or '.' and joins the
		// words. The return line then puts back the first character of the original name
		// unchanged, so the result is camelCase with the first letter's case as given.
		for (String word:name.split("[-.]+")){
			res+=word.substring(0,1).toUpperCase()+word.substring(1);
		}
		return name.substring(0,1)+res.substring(1);
	}

	private void validateAdapter() throws MojoExecutionException {
		validateXmlFile();
		validateProcedures();
	}
	
	private void validateProcedures() throws MojoExecutionException {
		
		try {
			// With no script file, the build passes only if the XML declared no procedures.
			// Otherwise the missing script is an error.
			if (!adapterJsFile.exists()){
				if (procedures.isEmpty())
					return;
				throw new MojoExecutionException("js file: " + adapterJsFile.getAbsolutePath() + " not exist");
			}
			
			String jsFileContent = FileUtils.fileRead(adapterJsFile);
			
			if ((procedures == null) || (procedures.isEmpty()))
				return;
			
			// remove UTF-8 BOM
			if (jsFileContent.indexOf(WINDOWS_BOM) == 1){
				jsFileContent = jsFileContent.substring(WINDOWS_BOM.length() + 1);
			} else if (jsFileContent.startsWith(UTF8_BOM)) {
				jsFileContent = jsFileContent.substring(UTF8_BOM.length());
			}
			
			// The names of functions defined at the script's top level. Each declared procedure
			// must appear here by exact, case-sensitive match.
			Set<String> jsfunctions = extractFunction(jsFileContent);
			
			for (String procedure:procedures) {
				if (!jsfunctions.contains(procedure))
					throw new MojoExecutionException("Function " + procedure + " is not implemented in " + adapterJsFile.getName());
			}
			
		} catch (IOException e) {
			 throw new MojoExecutionException(e.getMessage());
		} 
		
	}

	private void validateXmlFile() throws MojoExecutionException {
		// The adapter XML is required even when it declares no procedures.
		if ( (adapterXmlFle == null) || (!adapterXmlFle.exists()) )
			throw new MojoExecutionException("adapter xml file doesn't exists");
		
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    try
	    {
	    	dbFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
	    	// The three schema streams are passed together so the adapter schema and the HTTP and
	    	// SQL schemas are all available when elements from their namespaces are validated.
	    	dbFactory.setAttribute(JAXP_SCHEMA_SOURCE, getSchemaInputStream());
	    	
	        dbFactory.setValidating(true);
	        dbFactory.setNamespaceAware(true);
	        
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        
	        // The handler collects problems instead of throwing, so one build failure can report
	        // every schema error found in the file. Warnings are only logged.
	        HelpErrorHandler errorHandler = new HelpErrorHandler();
	        dBuilder.setErrorHandler(errorHandler);
	        
	        Document doc = dBuilder.parse(adapterXmlFle);
	        
			if (!errorHandler.errors.isEmpty())
				throw new MojoExecutionException("Adapter xml file schema validation encountered errors: "  + errorHandler.errors.toString());

	        if (!errorHandler.warning.isEmpty()){
	        	this.getLog().warn(errorHandler.warning.toString());
	        }

	        // getElementsByTagName matches by qualified name across the whole document, so every
	        // procedure element is collected wherever it is nested.
	        NodeList proceduresNodeList = doc.getElementsByTagName(PROCEDURE_ELEMENT);
	        for (int i = 0 ; i < proceduresNodeList.getLength() ; i++){
	        	Element procedureElement = (Element) proceduresNodeList.item(i);
	        	procedures.add(procedureElement.getAttribute(NAME_ATTRIBUTE));
	        }
	        
	        validateHttpInXml(doc);
	        
			Element adapterElement = doc.getDocumentElement();
			
			// The root element's name attribute must equal the derived adapter name exactly. For
			// example, artifactId "my-adapter" requires name="myAdapter".
			if (!adapterName.equals(adapterElement.getAttribute("name")))
				throw new MojoExecutionException("adapter name in adapter xml file should be the same as project artifactId: \"" + adapterName + "\"");

	        
	    } catch (ParserConfigurationException | IOException | SAXException e) {
	        throw new MojoExecutionException(e.getMessage());
	    } 
		
	}

	private void validateHttpInXml(Document doc)
			throws MojoExecutionException {
		// Only the first connectionPolicy element is checked. Documents without one skip the HTTP
		// checks entirely.
		NodeList connectionPolicyNodeList = doc.getElementsByTagName("connectionPolicy");
		if ((connectionPolicyNodeList == null) || (connectionPolicyNodeList.getLength() == 0))
			return;
		
		Element connectionPolicyElement = (Element)connectionPolicyNodeList.item(0);
		
		NamedNodeMap connectionPolicyAttributes = connectionPolicyElement.getAttributes();
		
		boolean isHTTPConnectionPolicyType = false;
		for (int i = 0 ; i < connectionPolicyAttributes.getLength() ; i++){
			Node connectionPolicyAttribute = connectionPolicyAttributes.item(i);
			// Matches any attribute whose name contains "type", such as a namespace-prefixed type
			// attribute, and whose value contains HTTPConnectionPolicyType, so prefixed forms of
			// either still count.
			if ((connectionPolicyAttribute.getNodeName().contains("type")) && (connectionPolicyAttribute.getNodeValue().contains("HTTPConnectionPolicyType"))){
				isHTTPConnectionPolicyType = true;
				break;
			}
		}
		
		if (!isHTTPConnectionPolicyType)
			return;
		
		NodeList protocolNodeList = connectionPolicyElement.getElementsByTagName("protocol");
		if ((protocolNodeList != null) && (protocolNodeList.getLength() > 0)){
			Node protocolNode = protocolNodeList.item(0);
			if (protocolNode != null){
				String protocoleValue = protocolNode.getTextContent();
				// The comparison is exact and case-sensitive, with no trimming. "HTTP" or " http"
				// both fail, and an absent protocol element is not checked.
				if ((!"http".equals(protocoleValue)) && (!"https".equals(protocoleValue)))
					throw new MojoExecutionException("The protocol for connection policy http can be http or https and not '" + protocoleValue + "'");
			}
		}
		
		NodeList portNodeList = connectionPolicyElement.getElementsByTagName("port");
		if ((portNodeList != null) && (portNodeList.getLength() > 0)){
			Node portNode = portNodeList.item(0);
			if (portNode != null){
				int port = Integer.parseInt(portNode.getTextContent());
				// Example: a port of 8080 passes, while 0 or -1 fails the build. Only the first
				// port element under the policy is read.
				if (port < 1)
					throw new MojoExecutionException("The port for connection policy http must be positive number and not '" + port + "'");
			}
		}
		
	}
	
	/**
	 * Streams are opened fresh on each call. A missing resource appears as a null entry in the
	 * array.
	 */
	private InputStream[] getSchemaInputStream() {
		InputStream adapterSource = this.getClass().getResourceAsStream(ADAPTER_XSD_PATH);
		InputStream httpSource = this.getClass().getResourceAsStream(HTTP_XSD_PATH);
		InputStream sqlSource = this.getClass().getResourceAsStream(SQL_XSD_PATH);
		
		return new InputStream [] {adapterSource, httpSource, sqlSource};
	}

	private static String getRelativePath(File file, File folder) {
		String filePath = file.getAbsolutePath();
		String folderPath = folder.getAbsolutePath();
		if (filePath.startsWith(folderPath)) {
			// The +1 skips the separator after the folder path. For example, folder /a/js and file
			// /a/js/sub/x.js give "sub/x.js" on a '/' system. A file outside the folder yields
			// null.
			return filePath.substring(folderPath.length() + 1);
		} else {
			return null;
		}
	}

	
	/**
	 * Get all the dependency files for the project.
	 * @return  The Collection of all the dependency files.
	 */
	private List<File> getAllDependencies(){
		ArrayList<File> dependencyFiles = new ArrayList<File>();
		for (Dependency dep : dependencies){
			// Provided and test scope dependencies are left out, as are dependencies without a
			// system path, so only system-path dependencies come from this list.
			if ("provided".equalsIgnoreCase(dep.getScope()) || "test".equalsIgnoreCase(dep.getScope())) {
				getLog().debug("Not adding dependency: " + dep.toString());
			} else if (dep.getSystemPath() != null) {
				dependencyFiles.add(new File(dep.getSystemPath()));
			}
		}

		// Resolved artifacts are added only when their file is a regular file. Directories or
		// missing files are skipped.
		for (Artifact dependencyArtifact : this.artifacts) {
			File artifactFile = dependencyArtifact.getFile();
			if (artifactFile.isFile()) {
				dependencyFiles.add(artifactFile);
			}
		}
			
		return dependencyFiles;
	}
	
	
	/**
	 * Creates adapter zip file from content of the adapter root directory.
	 * 
	 * @throws MojoExecutionException
	 */
	private void createAdapterFile() throws MojoExecutionException {

		List<File> fileList = getAllFiles(adapterRootDirectory);
		try {
			// The prefix length strips the root path and its separator. For example, root
			// /t/adapter (length 10) gives the value 11, so /t/adapter/lib/x.jar becomes the entry
			// "lib/x.jar".
			writeJarFile(adapterRootDirectory.getAbsolutePath().length() + 1,
					fileList);
		} catch (IOException e) {
			throw new MojoExecutionException(e.getMessage());
		}
	}

	/**
	 * Returns all files under given directory <code>dir</code>.
	 * 
	 * @param dir
	 *            directory
	 * @return list of files
	 */
	private List<File> getAllFiles(File dir) {

		List<File> fileList = new ArrayList<File>();

		// listFiles returns null when the path is not a readable directory, which here gives an
		// empty list. Directories are listed before their contents and are themselves included.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				fileList.add(file);
				if (file.isDirectory()) {
					fileList.addAll(getAllFiles(file));
				}
			}
		}

		return fileList;
	}

	/**
	 * Writes adapter zip file.
	 * 
	 * @param substringLength
	 *            index to discard the absolute path for corresponding entry
	 * @param fileList
	 *            files to be included in the zip
	 * @throws IOException
	 */
	private void writeJarFile(int substringLength, List<File> fileList)
			throws IOException {

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				adapterZipFile));

		try {
		for (File file : fileList) {
			// Directories are skipped because each file entry's path already carries its folders.
			if (!file.isDirectory()) {
				addToZip(substringLength, file, zos);
			}
		}
		} finally {
			zos.close();
		}
	}

	/**
	 * Adds a file to given zip.
	 * 
	 * @param substringLength
	 *            index to discard the absolute path for corresponding entry
	 * @param file
	 *            file to be added
	 * @param zos
	 *            ZIP output stream
	 * @throws IOException
	 */
	private void addToZip(int substringLength, File file, ZipOutputStream zos)
			throws IOException {

		FileInputStream fis = new FileInputStream(file);
		try {

		String zipFilePath = file.getAbsolutePath();

		zipFilePath = zipFilePath.substring(substringLength);

		if (File.separatorChar != '/') {
			// Zip entry names use '/' as separator, so Windows paths are converted to keep the
			// archive layout the same on every platform.
			zipFilePath = zipFilePath.replace('\\', '/');
		}
		ZipEntry zipEntry = new ZipEntry(zipFilePath);
		zos.putNextEntry(zipEntry);

		byte[] bytes = new byte[1024];
		int length;
		// read returns -1 at end of file, which ends the loop. The buffer is written only up to
		// the count actually read.
		while ((length = fis.read(bytes)) >= 0) {
			zos.write(bytes, 0, length);
		}

		zos.closeEntry();
		} finally {
			fis.close();
		}
	}

	/**
	 * Copies resources files from <code>{@link #adapterResourcesDir}</code> to <code>{@link #adapterRootDirectory}</code>.
	 * 
	 * @throws MojoExecutionException
	 */
	private void copyAdapterResourcesDir() throws MojoExecutionException {
		try {
			// The XML is renamed to the adapter name plus ".xml" at the root. For example,
			// adapter.xml becomes myAdapter.xml.
			File outFile = new File(adapterRootDirectory, this.adapterName + XML_FILE_ENDING);

			FileUtils.copyFile(adapterXmlFle, outFile);
			
			File jsDir = new File(adapterResourcesDir, "js");
			if (jsDir.exists()) {
	
				List<File> jsfiles = getAllFiles(jsDir);
	
				for (File file : jsfiles) {
					// Folders are made by the copy of the files inside them.
					if (file.isDirectory())
						continue;
	
					String relativePath = getRelativePath(file, jsDir);
	
					if (relativePath == null) {
						// file is not under js
						// copy flat structure to root
						FileUtils.copyFileToDirectory(file, adapterRootDirectory);
					} else {
						// Mirrors the js tree under the root without the js folder itself. For
						// example, js/sub/a.js goes to root/sub/a.js, and the parent directory is
						// created by the copy.
						FileUtils.copyFileToDirectory(file,
								(new File(adapterRootDirectory, relativePath))
										.getParentFile());
					}
	
				}
			}
		} catch(IOException e) {
			throw new MojoExecutionException(e.getMessage());
		}
	}

	/**
	 * Copies compiled java classes from <code>{@link #classesDirectory}</code> to <code>{@link #adapterBinDirectory}</code>.
	 * 
	 * @throws MojoExecutionException
	 */
	private void copyClassesToOutputFolder() throws MojoExecutionException {
		// The bin directory is created even when there are no compiled classes, so projects
		// without Java code still package cleanly.
		this.adapterBinDirectory.mkdirs();
		try {
			if (this.classesDirectory.exists()) {
				FileUtils.copyDirectoryStructure(this.classesDirectory, this.adapterBinDirectory);
			}
		} catch(IOException e) {
			throw new MojoExecutionException(e.getMessage());
		}
		
	}

	/**
	 * Copies dependency jar files to <code>{@link #adapterLibDirectory}</code>.
	 * 
	 * @throws MojoExecutionException
	 */
	private void copyDependenciesToOutputFolder() throws MojoExecutionException {

		// Jars are copied flat into one lib directory, so their original locations are not kept.
		this.adapterLibDirectory.mkdirs();
		for (File jar : getAllDependencies()) {
			try {
				FileUtils.copyFileToDirectory(jar, this.adapterLibDirectory);
			} catch (IOException e) {
				throw new MojoExecutionException(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Extracts all functions from javascript.
	 * 
	 * @return all javascript functions name
	 * @throws MojoExecutionException 
	 */
	private Set<String> extractFunction(String sjFileContent) throws MojoExecutionException {
		
		Set<String> jsFunctions = new HashSet<>();
		
    	Context cx = Context.enter();
    	try {
		// Level -1 selects interpreted mode, which keeps the debuggable form of the script that
		// getDebuggableView reads.
		cx.setOptimizationLevel(-1);
		

	    Script script;
	    try {
	    	script = cx.compileString(sjFileContent, adapterJsFile.getCanonicalPath(), 1, null);
	    } catch (IOException e) {
	    	throw new MojoExecutionException(e.getMessage());
	    }
		DebuggableScript debug = Context.getDebuggableView(script);
	    
	    // Only functions defined directly in the top-level script are counted. Functions nested
	    // inside them are not walked.
	    for(int funcIdx = 0; funcIdx < debug.getFunctionCount();funcIdx++) {
	        jsFunctions.add(debug.getFunction(funcIdx).getFunctionName());
	    }
		
		return jsFunctions;
    	} finally {
    		// Context.enter binds a context to the current thread, so it is paired with exit here
    		// even when compilation throws.
    		Context.exit();
    	}
	}
	
	/**
	 * An inner class used per parse in validateXmlFile. Its lists are read only after parse
	 * returns.
	 */
	public class HelpErrorHandler implements ErrorHandler {

	   public List<String> errors = new LinkedList<String> ();
	   public List<String> warning = new LinkedList<String> ();
		 
       public void warning( SAXParseException exception ) throws SAXException {
    	   warning.add(exception.getMessage());
       }

       public void error( SAXParseException exception ) throws SAXException {
    	   errors.add(exception.getMessage());
       }

       /**
        * Fatal errors go into the same list as ordinary errors, so either kind fails validation.
        */
       public void fatalError( SAXParseException exception ) throws SAXException {
    	   errors.add(exception.getMessage());
       }

	 }
	
}
