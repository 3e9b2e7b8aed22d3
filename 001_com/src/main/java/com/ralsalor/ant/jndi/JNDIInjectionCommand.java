/*
 * Rewrites a WAR or EAR into a new archive with env-entries added to each web module's descriptor.
 * execute checks the inputs and merges all property files into one map. It then streams the source
 * through injectEar or injectWar into a temporary file next to the destination. injectEar passes
 * each nested .war through injectWar in memory, and injectWar hands the WEB-INF/web.xml bytes to
 * injectWebXml. The temporary file replaces the destination only when at least one web.xml was
 * rewritten, and cleanUp runs in a finally block. The setters must be called before execute.
 */
package com.ralsalor.ant.jndi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import com.ralsalor.ant.Messages;
import com.ralsalor.common.i18n.MessageFormatter;
import com.ralsalor.common.i18n.MessageId;
import com.ralsalor.common.log.RalsalorLogger.MessagesBundles;

import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.Text;
import de.pdark.decentxml.XMLIOSource;
import de.pdark.decentxml.XMLParser;

/**
 * Injects JNDI properties into the deployment descriptors of a WAR, or of every WAR module of an
 * EAR: each property of the property files becomes an env-entry (type java.lang.String) of the
 * module's WEB-INF/web.xml, so the application reads it under java:comp/env. An env-entry of the
 * same name gets the new value. A property of a later file overrides one of an earlier file.
 */
public class JNDIInjectionCommand {

	private static final Logger logger = Logger.getLogger(JNDIInjectionCommand.class.getName());

	private static final String WEB_XML = "WEB-INF/web.xml";

	private File sourceWarFile;
	private File destFile;
	private final List<File> propertyFiles = new ArrayList<File>();
	/** The archive being written; moved to destFile when complete. */
	private File tempFile;

	public void setSourceWarFile(File sourceWarFile) {
		this.sourceWarFile = sourceWarFile;
	}

	public void setDestFile(File destFile) {
		this.destFile = destFile;
	}

	public void addPropertyFile(File propertyFile) {
		propertyFiles.add(propertyFile);
	}

	public void execute() throws IOException {
		if (sourceWarFile == null)
			throw new IOException(format(Messages.logger.jndiInjectionMissingSourceWarFile));
		if (destFile == null)
			throw new IOException(format(Messages.logger.jndiInjectionMissingDestWarFile));
		if (!sourceWarFile.isFile())
			throw new IOException(format(Messages.logger.jndiInjectionSourceWarFileNotFound, sourceWarFile));
		// The extension test uses the lowercased name, so "App.WAR" is accepted. Anything that
		// does not end in .ear is treated as a WAR.
		String name = sourceWarFile.getName().toLowerCase();
		boolean ear = name.endsWith(".ear");
		if (!ear && !name.endsWith(".war"))
			throw new IOException(format(Messages.logger.jndiInjectionFileNotWar, sourceWarFile));
		if (propertyFiles.isEmpty())
			throw new IOException(format(Messages.command.jndiInjectionPropertyFilesUsage));
		// TreeMap keeps the keys sorted, so new env-entries are appended in alphabetical key order
		// whatever the file order.
		TreeMap<String, String> properties = new TreeMap<String, String>();
		for (File file : propertyFiles) {
			if (!file.isFile())
				throw new IOException(format(Messages.logger.jndiInjectionPropertyFilesNotFound, file));
			Properties p = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			for (String key : p.stringPropertyNames())
				properties.put(key, p.getProperty(key));
		}

		try {
			// The parent comes from the absolute file, so a bare name like "out.war" still has a
			// directory. Creating the temporary file there keeps the final move within one
			// directory.
			File destDir = destFile.getAbsoluteFile().getParentFile();
			destDir.mkdirs();
			tempFile = File.createTempFile("jndi", ".tmp", destDir);
			InputStream in = new FileInputStream(sourceWarFile);
			OutputStream out = new FileOutputStream(tempFile);
			// Counts the web.xml files rewritten. Zero means no WEB-INF/web.xml was found in any
			// module.
			int modules;
			try {
				modules = ear ? injectEar(in, out, properties) : injectWar(in, out, properties);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
			if (modules == 0)
				throw new IOException(format(Messages.logger.jndiInjectionFileNotWar, sourceWarFile));
			Files.move(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info(format(Messages.logger.jndiInjectionSuccess, properties.size(), sourceWarFile, destFile));
		} catch (IOException e) {
			// Every IOException raised inside this try, including the zero-module check, is
			// rewrapped with the source file and the original message. The input checks above are
			// thrown as they are.
			throw new IOException(format(Messages.logger.jndiInjectionFailed, sourceWarFile, e.getMessage()), e);
		} finally {
			// Also runs after success. By then the temporary path has been moved away, so the
			// delete finds nothing.
			cleanUp();
		}
	}

	/**
	 * Deletes the partly written archive, if any.
	 */
	public void cleanUp() {
		// tempFile is reset to null, so a second call does nothing.
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}

	/**
	 * Copies the EAR, injecting into each WAR module. Returns the number of WAR modules.
	 */
	private int injectEar(InputStream in, OutputStream out, TreeMap<String, String> properties) throws IOException {
		int modules = 0;
		ZipInputStream zin = new ZipInputStream(in);
		ZipOutputStream zout = new ZipOutputStream(out);
		for (ZipEntry entry; (entry = nextEntry(zin)) != null;) {
			// Each entry's whole content is read into memory before deciding what to do with it,
			// so nested WARs must fit in memory.
			byte[] content = IOUtils.toByteArray(zin);
			// Only non-directory entries whose name ends in ".war" in any case are rewritten; all
			// other entries are copied unchanged. A nested WAR without a web.xml adds 0 to the
			// count.
			if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".war")) {
				ByteArrayOutputStream war = new ByteArrayOutputStream();
				modules += injectWar(new ByteArrayInputStream(content), war, properties);
				content = war.toByteArray();
			}
			putEntry(zout, entry, content);
		}
		// finish writes the zip directory without closing the underlying stream, which the caller
		// closes itself.
		zout.finish();
		return modules;
	}

	/**
	 * Copies the WAR, injecting into its web.xml. Returns 1, or 0 when it has no web.xml.
	 */
	private int injectWar(InputStream in, OutputStream out, TreeMap<String, String> properties) throws IOException {
		int modules = 0;
		ZipInputStream zin = new ZipInputStream(in);
		ZipOutputStream zout = new ZipOutputStream(out);
		for (ZipEntry entry; (entry = nextEntry(zin)) != null;) {
			byte[] content = IOUtils.toByteArray(zin);
			// The entry name must match exactly, including case. If the archive lists
			// WEB-INF/web.xml twice, each copy is injected and the count stays 1.
			if (entry.getName().equals(WEB_XML)) {
				content = injectWebXml(content, properties);
				modules = 1;
			}
			putEntry(zout, entry, content);
		}
		zout.finish();
		return modules;
	}

	private ZipEntry nextEntry(ZipInputStream zin) throws IOException {
		try {
			return zin.getNextEntry();
		} catch (IOException e) {
			// Read errors are wrapped with the outer source file name, even when the failing
			// stream is a nested WAR.
			throw new IOException(format(Messages.logger.jndiInjectionFailedUnpackingWar, sourceWarFile, e.getMessage()), e);
		}
	}

	private static void putEntry(ZipOutputStream zout, ZipEntry entry, byte[] content) throws IOException {
		// A fresh entry carries over only the name and the time. The zip stream therefore computes
		// size and checksum from the new content, whose length may have changed.
		ZipEntry copy = new ZipEntry(entry.getName());
		copy.setTime(entry.getTime());
		zout.putNextEntry(copy);
		zout.write(content);
		zout.closeEntry();
	}

	private static byte[] injectWebXml(byte[] content, TreeMap<String, String> properties) throws IOException {
		Document doc = new XMLParser().parse(new XMLIOSource(new ByteArrayInputStream(content)));
		Element root = doc.getRootElement();
		// new elements go before the whitespace that precedes the root's end tag
		int index = root.nodeCount();
		Node last = index > 0 ? root.getNode(index - 1) : null;
		if (last instanceof Text && ((Text) last).getText().trim().isEmpty())
			index--;
		for (String key : properties.keySet()) {
			Element entry = null;
			// The loop keeps the last matching env-entry. Names are compared after trimming, with
			// case significant.
			for (Element e : root.getChildren("env-entry")) {
				Element n = e.getChild("env-entry-name");
				if (n != null && n.getTrimmedText().equals(key))
					entry = e;
			}
			if (entry == null) {
				// The new entry indents its children by four spaces and its closing tag by two.
				entry = new Element("env-entry");
				entry.addNode(new Text("\n    "));
				entry.addNode(new Element("env-entry-name").setText(key));
				entry.addNode(new Text("\n    "));
				entry.addNode(new Element("env-entry-type").setText(String.class.getName()));
				entry.addNode(new Text("\n    "));
				entry.addNode(new Element("env-entry-value").setText(properties.get(key)));
				entry.addNode(new Text("\n  "));
				// Advancing index after each insert keeps the new entries in key order, all before
				// the trailing whitespace.
				root.addNode(index++, new Text("\n  "));
				root.addNode(index++, entry);
			} else if (entry.getChild("env-entry-value") != null) {
				entry.getChild("env-entry-value").setText(properties.get(key));
			} else {
				// An existing entry without a value gets one appended at its end, with no
				// whitespace added. Its type is left as found.
				entry.addNode(new Element("env-entry-value").setText(properties.get(key)));
			}
		}
		// The output uses the document's declared encoding, or UTF-8 when none is declared, so the
		// bytes match what the XML declaration states.
		String encoding = doc.getEncoding() != null ? doc.getEncoding() : "UTF-8";
		return doc.toXML().getBytes(Charset.forName(encoding));
	}

	private static String format(MessageId id, Object... params) {
		return MessageFormatter.getFormatter(JNDIInjectionCommand.class, MessagesBundles.BUILD_TOOLS_ANT).format(id, params);
	}
}
