/*
 * Loads keystores from in-memory bytes and caches them through one shared instance, under a key
 * built from path, type and password. createInstance must run before getInstance, because
 * getInstance returns null until then. getKeyStore returns the cached keystore if one exists;
 * otherwise it parses the bytes, stores the loaded result and logs any failure instead of throwing
 * it.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class KeyStoreManager {

	/**
	 * Keyed by the plain concatenation of path, type and password, so path "a", type "JKS" and
	 * password "x" give the key "aJKSx"; a different password for the same path gets its own
	 * entry.
	 */
	private Map<String,KeyStore> keyStoreCache = new HashMap<String,KeyStore>();
	private static KeyStoreManager manager = null;
	
	private static final String ERROR_SSL_KEY_MANAGER_IO = "logger.ssl.KeyManager.io";
	private static final String ERROR_SSL_KEY_MANAGER_PATH = "logger.ssl.KeyManager.path";
	private static final String ERROR_SSL_KEY_MANAGER_CERT = "logger.ssl.KeyManager.cert";
	private static final String ERROR_SSL_KEY_MANAGER_ALGO = "logger.ssl.KeyManager.algo";
	private static final String ERROR_SSL_KEYSTORE = "logger.ssl.KeyManager.generic";

	// Shown in log messages in place of the keystore password
	private static final String MASKED_PASSWORD = "****";

	private static PushWorksLogger logger = new PushWorksLogger(KeyStoreManager.class, BaseLogger.MessagesBundles.CORE);
	
	private KeyStoreManager() {
		
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static KeyStoreManager createInstance() {
		
		if (manager == null) {
			manager = new KeyStoreManager();
		}
		
		return manager;
	}
	
	public static KeyStoreManager getInstance() {
		return manager;		
	}
	
	public KeyStore getKeyStore(byte[] keyStoreStream, String keystorePath, String keyStoreType, String keystorePassword) {
	
		KeyStore keyStore = null;
		
		// A key that maps to null counts as a miss, so a load that failed earlier is tried again
		// on the next call.
		if(keyStoreCache.get(keystorePath+keyStoreType+keystorePassword) != null) {
		
			keyStore = keyStoreCache.get(keystorePath+keyStoreType+keystorePassword);
			
		} else {
			
			keyStoreCache.put(keystorePath+keyStoreType+keystorePassword, keyStore);
			
			InputStream is = null;
			try {
				
				 keyStore = KeyStore.getInstance(keyStoreType);
				 is = new ByteArrayInputStream(keyStoreStream);						
				 // The keystore is always read from the byte array; the path only forms part of
				 // the cache key and the log arguments.
				 keyStore.load(is, keystorePassword.toCharArray());
				 keyStoreCache.put(keystorePath+keyStoreType+keystorePassword, keyStore);
				 
			} catch (KeyStoreException e) {
				logger.error("getKeyStore", ERROR_SSL_KEYSTORE, keystorePath, keyStoreType, MASKED_PASSWORD);			
			} catch (NoSuchAlgorithmException e) {
				logger.error("initSsl", ERROR_SSL_KEY_MANAGER_ALGO, keystorePath, keyStoreType, MASKED_PASSWORD);
			} catch (CertificateException e) {
				logger.error("initSsl", ERROR_SSL_KEY_MANAGER_CERT, keystorePath, keyStoreType, MASKED_PASSWORD);
			} catch (FileNotFoundException e) {
				logger.error("initSsl", ERROR_SSL_KEY_MANAGER_PATH, keystorePath);				
			} catch (IOException e) {
				logger.error("initSsl", ERROR_SSL_KEY_MANAGER_IO, keystorePath, keyStoreType, MASKED_PASSWORD);
			} finally {
				
				// Finally close inputstream
				try {
					// The stream is still null when KeyStore.getInstance threw before the stream
					// was created.
					if (null != is) {
						is.close();
					}
				} catch (IOException e) {
					
				}
			}			
		}
		
		return keyStore;
	}
}
