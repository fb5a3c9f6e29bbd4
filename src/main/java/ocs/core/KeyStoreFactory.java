package ocs.core;

import java.security.KeyStore;

/**
 * Provides access to a {@link KeyStore} with client keys and certificates.
 */
public interface KeyStoreFactory
{
	/**
	 * returns the KeyStore with the client keys and certificates
	 * @return the KeyStore with the client keys and certificates
	 */
	public KeyStore getKeyStore();
	
	/**
	 * returns the password to the keys in the KeyStore
	 * @return the password to the keys in the KeyStore
	 */
	public String getPassword();
}
