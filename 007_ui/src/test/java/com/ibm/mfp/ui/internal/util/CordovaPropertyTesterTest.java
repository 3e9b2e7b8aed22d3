/*
 * Tests CordovaPropertyTester on temporary directories, seen through dynamic proxies of IProject,
 * IFile and IFolder. The project proxy answers getProject, getFile and getFolder by mapping paths
 * onto the directory. Each member proxy answers only exists, from the disk. Any other call throws
 * UnsupportedOperationException, so a test also fails if the tester uses more of the workspace
 * API. isCordova lays out the given paths and asks for isCordovaProject.
 */
package com.ibm.mfp.ui.internal.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.junit.Test;

public class CordovaPropertyTesterTest {

	/** A project over a folder: its files and folders exist as the folder's do. */
	private static IProject project(File dir) {
		return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getProject":
						return proxy;
					case "getFile":
						// getFile gets an IPath, while getFolder's argument is turned into a path
						// through toString.
						return member(IFile.class, new File(dir, ((IPath) args[0]).toString()));
					case "getFolder":
						return member(IFolder.class, new File(dir, args[0].toString()));
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static Object member(Class<?> type, File file) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("exists")) {
				// A folder exists only as a directory, and a file only as a regular file.
				return type == IFolder.class ? file.isDirectory() : file.isFile();
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private static boolean isCordova(String... paths) throws Exception {
		File dir = Files.createTempDirectory("cordova").toFile();
		for (String path : paths) {
			File f = new File(dir, path);
			f.getParentFile().mkdirs();
			// A trailing slash marks a directory; every other path becomes an empty file.
			if (path.endsWith("/")) {
				f.mkdirs();
			} else {
				f.createNewFile();
			}
		}
		return new CordovaPropertyTester().test(project(dir), "isCordovaProject", new Object[0], null);
	}

	@Test
	public void cordovaProjectNeedsConfigXmlAndWww() throws Exception {
		// config.xml with www, or config.xml inside www, makes a Cordova project; www without
		// config.xml, or config.xml without www, does not.
		assertEquals(true, isCordova("config.xml", "www/"));
		assertEquals(true, isCordova("www/config.xml"));
		assertEquals(false, isCordova("www/index.html"));
		assertEquals(false, isCordova("config.xml", "platforms/android/"));
	}

	@Test
	public void otherPropertiesAreFalse() throws Exception {
		File dir = Files.createTempDirectory("cordova").toFile();
		new File(dir, "www").mkdir();
		new File(dir, "config.xml").createNewFile();
		// An unknown property name gives false rather than an exception.
		assertEquals(false, new CordovaPropertyTester().test(project(dir), "isAndroidProject", new Object[0], null));
	}
}
