/*
 * Loads Bouncy Castle from a directory of JAR files at run time and exposes its classes and
 * methods for reflective calls, so other code never links to the library directly. Class
 * initialization picks the directory, builds a URL class loader over its JARs, then resolves every
 * class and method once into static fields. Callers fetch those handles by enum through getClass
 * and getMethod, and call addSecurityProvider to register the provider with JCE. A failure while
 * resolving is printed and swallowed, so later fields stay null and lookups then return null.
 */
package com.ibm.mfp.push.server.notification.webpush.library;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;

public class BouncyCastleReflectionUtil {

	private static final PushWorksLogger logger = new PushWorksLogger(BouncyCastleReflectionUtil.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Only its presence on the class path matters; isWas never uses the class beyond the lookup.
	 */
	private static final String WAS_CLASS = "com.ibm.websphere.management.configservice.ConfigService";
	/**
	 * Static fields initialize in textual order, so logger above is already set when
	 * getBouncyCastleLibs runs here. The static block below also needs this loader before it can
	 * resolve anything.
	 */
	private static final URLClassLoader bcUrlClassLoader = URLClassLoader.newInstance(getBouncyCastleLibs());
	private static Class<?> BCProviderClass, ECPointClass, ECCurveClass, ECPublicKeySpecClass,
			ECPrivateKeySpecClass, ECPublicKeyClass, ECPrivateKeyClass, Base64Class, ECParameterSpecClass,
			BigIntegersClass,HKDFBytesGeneratorClass,HKDFParametersClass,DigestClass,SHA256DigestClass,ECNamedCurveTableClass;
	/**
	 * Each handle is bound to the class that bcUrlClassLoader loaded, so invoke targets and
	 * arguments must come from that same loader's types.
	 */
	private static Method getParameterSpecMethod, decodePointMethod, getCurveMethod,
			decodeMethod, getGMethod, getQMethod, getDMethod,getEncodedMethod,
			multiplyMethod,equalsMethod,hkdfInitMethod,
			hkdfGenerateBytesMethod,
			fromUnsignedByteArrayMethod;
	private static String bouncyCastleProviderName;
	private static final String MFP_PUSH_BOUNCYCASTLE_LIB_LOCATION = "lib";

	static {
		// Encapsulate in try-catch because we might throw because of a class resolving
		// in static initializer block
		try {
			// Passing true runs each class's static initializer now, so a broken JAR fails here
			// rather than at first use.
			BCProviderClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider", true, bcUrlClassLoader);

			// Constants
			bouncyCastleProviderName = (String) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider",
					true, bcUrlClassLoader).getDeclaredField("PROVIDER_NAME")
					.get(null);
			ECPublicKeyClass = Class.forName("org.bouncycastle.jce.interfaces.ECPublicKey", true, bcUrlClassLoader);
			ECPrivateKeyClass = Class.forName("org.bouncycastle.jce.interfaces.ECPrivateKey", true, bcUrlClassLoader);
			ECPointClass = Class.forName("org.bouncycastle.math.ec.ECPoint", true, bcUrlClassLoader);
			ECCurveClass = Class.forName("org.bouncycastle.math.ec.ECCurve", true, bcUrlClassLoader);
			ECPublicKeySpecClass = Class.forName("org.bouncycastle.jce.spec.ECPublicKeySpec", true, bcUrlClassLoader);
			ECPrivateKeySpecClass = Class.forName("org.bouncycastle.jce.spec.ECPrivateKeySpec", true, bcUrlClassLoader);
			ECParameterSpecClass = Class.forName("org.bouncycastle.jce.spec.ECParameterSpec", true, bcUrlClassLoader);
			ECNamedCurveTableClass = Class.forName("org.bouncycastle.jce.ECNamedCurveTable", true, bcUrlClassLoader);
			Base64Class = Class.forName("org.bouncycastle.util.encoders.Base64", true, bcUrlClassLoader);
			HKDFParametersClass=Class.forName("org.bouncycastle.crypto.params.HKDFParameters", true, bcUrlClassLoader);
			HKDFBytesGeneratorClass=Class.forName("org.bouncycastle.crypto.generators.HKDFBytesGenerator", true, bcUrlClassLoader);
			DigestClass=Class.forName("org.bouncycastle.crypto.Digest", true, bcUrlClassLoader);
			SHA256DigestClass=Class.forName("org.bouncycastle.crypto.digests.SHA256Digest", true, bcUrlClassLoader);
			BigIntegersClass=Class.forName("org.bouncycastle.util.BigIntegers", true, bcUrlClassLoader);
			
			// Kept local because it is needed only as the parameter type for looking up init.
			Class<?> derivationParametersClass = Class.forName("org.bouncycastle.crypto.DerivationParameters", true, bcUrlClassLoader);

			getParameterSpecMethod = Class.forName("org.bouncycastle.jce.ECNamedCurveTable", true, bcUrlClassLoader)
					.getMethod("getParameterSpec", String.class);

			getCurveMethod = Class.forName("org.bouncycastle.jce.spec.ECParameterSpec", true, bcUrlClassLoader)
					.getMethod("getCurve");
			getGMethod = Class.forName("org.bouncycastle.jce.spec.ECParameterSpec", true, bcUrlClassLoader)
					.getMethod("getG");
			getQMethod = ECPublicKeyClass.getMethod("getQ");
			getDMethod = ECPrivateKeyClass.getMethod("getD");
			multiplyMethod = ECPointClass.getMethod("multiply", BigInteger.class);
			// The boolean parameter selects compressed or uncompressed point encoding in the bytes
			// returned.
			getEncodedMethod = ECPointClass.getMethod("getEncoded", boolean.class);
			// Looked up with ECPoint as the parameter type, so it resolves the typed overload
			// rather than Object.equals.
			equalsMethod = ECPointClass.getMethod("equals", ECPointClass);
			decodePointMethod = ECCurveClass.getMethod("decodePoint", byte[].class);
			decodeMethod = Class.forName("org.bouncycastle.util.encoders.Base64", true, bcUrlClassLoader)
					.getMethod("decode", String.class);
			fromUnsignedByteArrayMethod = BigIntegersClass.getMethod("fromUnsignedByteArray", byte[].class);
			hkdfInitMethod = HKDFBytesGeneratorClass.getMethod("init", derivationParametersClass);
			// The parameter types are the output array, its offset and the length to generate.
			hkdfGenerateBytesMethod = HKDFBytesGeneratorClass.getMethod("generateBytes", byte[].class,int.class,int.class);

		} catch (Exception e) {
			// Catches everything, so the fields assigned after the failing step keep their null
			// default and class loading still succeeds.
			e.printStackTrace();
		}

	}

	public static URLClassLoader getBcUrlClassLoader() {
		return bcUrlClassLoader;
	}

	/**
	 * Collects every file ending in .jar from one directory into a URL array for the class loader.
	 * The path is relative, so it resolves against the process working directory.
	 */
	private static URL[] getBouncyCastleLibs() {
		String sourceMethod="getBouncyCastleLibs";
		/*
		* Check if we are running on the WAS environment.
		* Based on it, update the location of the lib directory
		* that contains Bouncy Castle JAR files
		*/
		String bouncyCastleLibLocation;
		if (isWas()) {
			logger.debug(sourceMethod, "Setting bouncyCastleLibLocation as : " + "config" + File.separator + "cells" + File.separator + "lib");
			bouncyCastleLibLocation = "config" + File.separator + "lib";
		} else {
			logger.debug(sourceMethod, "Setting bouncyCastleLibLocation as : " + "lib");
			bouncyCastleLibLocation = MFP_PUSH_BOUNCYCASTLE_LIB_LOCATION;
		}
		logger.debug(sourceMethod, "bouncyCastleLibLocation dir location : " + bouncyCastleLibLocation);
		
		File dir = new File(bouncyCastleLibLocation);
		logger.debug(sourceMethod,"Libs dir location : " + dir.getAbsolutePath());

		// list returns null when the path is not a directory or cannot be read, which the branch
		// below handles.
		String[] files = dir.list();
		logger.debug(sourceMethod, "Files in libs dir : " + Arrays.toString(files));

		ArrayList<URL> urlArrayList = new ArrayList<URL>();

		if (files != null) {
			try {
				// For files ["a.jar", "notes.txt"] only one URL, lib/a.jar, is added.
				for (String aFile : files) {
					if (aFile.endsWith(".jar")) {
						urlArrayList.add(new File(bouncyCastleLibLocation + File.separator + aFile).toURI().toURL());
					}
				}
			} catch (MalformedURLException me) {
				logger.error(sourceMethod,"MalformedURLException in getBouncyCastleUrlCL",me);
			}
		} else {
			logger.error(sourceMethod,"Failed loading Bouncy Castle Library");
		}

		// With no directory or no JARs this yields an empty array, and the loader then finds
		// nothing of its own.
		URL[] urls = new URL[urlArrayList.size()];
		urls = urlArrayList.toArray(urls);
		logger.debug(sourceMethod, "Lib URLs : "+ Arrays.toString(urls) );
		return urls;
	}

	static String getBouncyCastleProviderName() {
		return bouncyCastleProviderName;
	}

	/**
	 * Decides the deployment by whether the marker class resolves through this class's own loader.
	 */
	private static boolean isWas() {
		try {
			Class.forName(WAS_CLASS);
			logger.debug("isWas", "Identified WebSphere Environment");
			return true;
		} catch (ClassNotFoundException e) {
			logger.debug("isWas", "Identified a non-WebSphere Environment");
			return false;
		}
	}

	/**
	 * 
	 * Get the {@link Class} wanted. The returned class would be in the
	 * context of the classloader of given jar
	 *
	 * @param className
	 *            - Wanted class name
	 * @return Class
	 */
	public static Class getClass(BouncyCastleProviderClasses className) {

		// Returns the cached class for the constant; any constant without a case, such as
		// DerivationParameters, falls to default and yields null.
		switch (className) {
		case ECPublicKey:
			return ECPublicKeyClass;
		case ECPrivateKey:
			return ECPrivateKeyClass;
		case Base64:
			return Base64Class;
		case ECCurve:
			return ECCurveClass;
		case ECPoint:
			return ECPointClass;
		case BCProvider:
			return BCProviderClass;
		case ECPublicKeySpec:
			return ECPublicKeySpecClass;
		case BigIntegers:
			return BigIntegersClass;
		case Digest:
			return DigestClass;
		case SHA256Digest:
			return SHA256DigestClass;
		case HKDFParameters:
			return HKDFParametersClass;
		case HKDFBytesGenerator:
			return HKDFBytesGeneratorClass;
		case ECParameterSpec:
			return ECParameterSpecClass;
		case ECPrivateKeySpec:
			return ECPrivateKeySpecClass;
		case ECNamedCurveTable:
			return ECNamedCurveTableClass;
		default:
			return null;
		}
	}
	
	/**
	 * Maps each constant to the Method resolved during class initialization; the value is null if
	 * resolution failed earlier.
	 */
	public static Method getMethod(BouncyCastleProviderMethods methodName) {

		switch (methodName) {
		case decode:
			return decodeMethod;
		case getCurve:
			return getCurveMethod;
		case decodePoint:
			return decodePointMethod;
		case getParameterSpec:
			return getParameterSpecMethod;
		case hkdfInit:
			return hkdfInitMethod;
		case hkdfGenerateBytes:
			return hkdfGenerateBytesMethod;
		case getD:
			return getDMethod;
		case getG:
			return getGMethod;
		case getQ:
			return getQMethod;
		case equals:
			return equalsMethod;
		case multiply:
			return multiplyMethod;
		case fromUnsignedByteArray:
			return fromUnsignedByteArrayMethod;
		case getEncoded:
			return getEncodedMethod;
		default:
			return null;
		}
	}

	/**
	 * Registers a new provider instance only when none is registered under the library's name, so
	 * repeated calls add it at most once.
	 */
	public static void addSecurityProvider() {
		if (Security.getProvider(bouncyCastleProviderName) == null) {
			try {
				logger.debug("addSecurityProvider","Adding Security Provider to JCE");
				// Position 1 is the highest preference, so lookups that name no provider consult
				// it before the built-in ones.
				Security.insertProviderAt((Provider) BCProviderClass.getConstructor().newInstance(), 1);
			} catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				logger.error("addSecurityProvider",
						"Failed to add Security Provider.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keys for getClass; each maps to one cached Class field.
	 */
	public enum BouncyCastleProviderClasses {
		ECPublicKey,ECPrivateKey, ECPoint, BCProvider,ECCurve,Base64 , ECPublicKeySpec, ECPrivateKeySpec,ECParameterSpec,BigIntegers, HKDFBytesGenerator, HKDFParameters ,
		SHA256Digest,Digest, ECNamedCurveTable, DerivationParameters;
	}

	/**
	 * Keys for getMethod; hkdfInit and hkdfGenerateBytes map to the HKDF generator's init and
	 * generateBytes.
	 */
	public enum BouncyCastleProviderMethods {
		getParameterSpec, decodePoint, getCurve, decode,
		hkdfInit,
		hkdfGenerateBytes,
		getG, getD,getQ,fromUnsignedByteArray,multiply,equals,getEncoded;
	}

}
