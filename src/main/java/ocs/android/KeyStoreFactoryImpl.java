/*
 * Holds an already loaded keystore with its password and returns both unchanged through the
 * KeyStoreFactory interface.
 */
package ocs.android;

import java.security.KeyStore;

import ocs.core.KeyStoreFactory;

class KeyStoreFactoryImpl implements KeyStoreFactory {
	private KeyStore keyStore;
	private String password;
	
	KeyStoreFactoryImpl(KeyStore keyStore, String password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	public KeyStore getKeyStore() { return keyStore; }
	public String getPassword() { return password; }
}
