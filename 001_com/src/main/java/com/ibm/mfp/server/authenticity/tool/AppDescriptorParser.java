/*
 * Locates an iOS app's executable through its Info.plist rather than the folder name. The first
 * Payload/<folder>/Info.plist entry whose XML has a CFBundleExecutable key decides, and the result
 * is Payload/<folder>/<value>, which FirstFormatHandler reads. A plist that is not XML fails in
 * the parser.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// iOS archive whose executable is named by the app descriptor, Payload/<name>.app/Info.plist
// (XML form), under CFBundleExecutable.
public class AppDescriptorParser extends FirstFormatHandler {

    @Override
    protected String executable(ZipFile zipFile) throws Exception {
        for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
            String name = en.nextElement().getName();
            String[] parts = name.split("/");
            // Only entries exactly three levels deep count, so Info.plist files nested deeper in
            // the bundle are skipped.
            if (parts.length == 3 && parts[0].equals("Payload") && parts[2].equals("Info.plist")) {
                try (InputStream in = getEntryStream(zipFile, name)) {
                    // External entities, external DTDs and XInclude are off, so only the plist
                    // text itself is parsed.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setXIncludeAware(false);
                    NodeList keys = factory.newDocumentBuilder().parse(in)
                            .getElementsByTagName("key");
                    for (int i = 0; i < keys.getLength(); i++) {
                        if (keys.item(i).getTextContent().equals("CFBundleExecutable")) {
                            // In a plist the value is the next element after its key, so the loop
                            // skips whitespace text and comments between them.
                            // <key>CFBundleExecutable</key> <string>MyApp</string> under
                            // Payload/MyApp.app gives Payload/MyApp.app/MyApp.
                            Node value = keys.item(i).getNextSibling();
                            while (!(value instanceof Element)) {
                                value = value.getNextSibling();
                            }
                            return parts[0] + "/" + parts[1] + "/" + value.getTextContent();
                        }
                    }
                }
            }
        }
        // Reached when no such Info.plist exists or none of them names the key.
        throw new IllegalArgumentException("No application descriptor in " + zipFile.getName());
    }
}
