/*
 * Fixes the client and server key used in TLS to one alias. The constructor initializes a key
 * manager factory of the platform's default algorithm over the key store and password, and keeps
 * its X.509 key manager. Every alias choice then returns the configured alias, whatever key type,
 * issuers or socket are offered. Certificate chains and private keys are looked up in the wrapped
 * key manager for whichever alias is asked.
 */
package com.ibm.mfp.push.server.notification.mpns;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * A key manager that authenticates the client with one chosen key of a key store.
 */
public class AliasKeyManager implements X509KeyManager {
	private final X509KeyManager keyManager;
	private final String alias;

	public AliasKeyManager(KeyStore keyStore, String alias, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// A null password initializes the factory with a null char array.
		factory.init(keyStore, password == null ? null : password.toCharArray());
		X509KeyManager found = null;
		// If the factory returns several X.509 key managers, the last one is kept; if it returns
		// none, construction fails with KeyStoreException. The alias is not checked against the
		// key store here.
		for (KeyManager km : factory.getKeyManagers()) {
			if (km instanceof X509KeyManager) {
				found = (X509KeyManager) km;
			}
		}
		if (found == null) {
			throw new KeyStoreException("No X.509 key manager for the key store");
		}
		this.keyManager = found;
		this.alias = alias;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return keyManager.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return keyManager.getPrivateKey(alias);
	}
}
