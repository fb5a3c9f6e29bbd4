/*
 * Builds a KeyStoreFactory from the Base64 keystore text and password saved in the app registry,
 * decoding and loading the PKCS12 keystore only on the first getKeyStore call and caching it.
 */
package ocs.android;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import ocs.core.KeyStoreFactory;
import ocs.util.Base64;

/* defers decoding and loading of the stored keystore until it is first requested
 */
class LazyKeyStoreFactoryImpl implements KeyStoreFactory {
	private KeyStore keyStore;
	private App app;
	
	private String content;
	private String password;
	
	/**
	 * Returns null when no keystore content has been stored, so callers must handle a missing
	 * factory; a missing password defaults to an empty string.
	 */
	static LazyKeyStoreFactoryImpl get(App app) {
		SharedPreferences registry = app.getRegistry();
		String content = registry.getString("keystore.content", null);
		String password = registry.getString("keystore.password", "");
		return ((content == null) || (password == null)) ? 
				null 
				: new LazyKeyStoreFactoryImpl(app, content, password);
	}
	
	private LazyKeyStoreFactoryImpl(App app, String content, String password) {
		this.app = app;
		this.content = content;
		this.password = password;
	}
	@Override
	public KeyStore getKeyStore() {
		// A keystore already created by an earlier call is returned without decoding again.
		if (keyStore != null) { return keyStore; }
		
		try {
			// The field is assigned before load, so once getInstance succeeds later calls return
			// that same instance without another attempt, whether or not load completed.
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(
					new ByteArrayInputStream(Base64.decode(content)), 
					password.toCharArray());
			// "destroy" content by releasing it
			content = null;
		} catch (Throwable t) {
			// Failures are only logged; content is cleared only after a successful load.
			app.log("can't restore keystore", t);
		}
		
		return keyStore;
	}

	@Override
	public String getPassword() {
		return password;
	}

}
