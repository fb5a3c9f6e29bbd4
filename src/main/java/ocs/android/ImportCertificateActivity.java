/*
 * Imports a PKCS12 keystore from the URI the activity was started with, through a chain of
 * dialogs. It first asks for a password, then loads the keystore and lists each alias with its
 * certificate type. On confirmation it hands the keystore and password to App.setKeystore. Every
 * failure or final outcome goes through showResult, whose OK button finishes the activity, and
 * cancel at any step also finishes it. The three doImport overloads are the successive steps of
 * this flow.
 */
package ocs.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ImportCertificateActivity extends Activity {
	private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importcert);
        this.uri = getIntent().getData();
        if (uri == null) {
        	showResult(getString(R.string.cert_baduri), true);
        } else {
        	doImport();
        }
    }
    
    private void doImport() {
    	final EditText password = new EditText(this);
		buildAlert(getString(R.string.cert_password), false)
    	.setView(password)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Whitespace around the typed password is dropped before it is used to load and
    			// later store the keystore.
    			doImport(password.getText().toString().trim());
    		}
    	})
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	}).show();
    }
    
    private void doImport(final String password) {

    	final InputStream in;
    	// Every failure to open the URI is caught and its message is put into the bad URI text.
    	try {
    		in = getContentResolver().openInputStream(uri);
    	} catch (Throwable t) {
    		showResult(getString(R.string.cert_baduri, t.getMessage()), true);
    		return;
    	}

    	final List<String> certs = new ArrayList<String>();
    	final KeyStore keyStore;
    	
    	try {
    		keyStore = loadKeystore(in, password);
    		// Each alias becomes a line with its certificate type, for example an alias mykey
    		// holding an X.509 certificate shows as mykey (X.509).
    		for (Enumeration<String> aliases = keyStore.aliases(); 
			aliases.hasMoreElements(); ) {
    			String alias = aliases.nextElement();
    			Certificate cert = keyStore.getCertificate(alias);
    			certs.add(alias + " (" + cert.getType() + ")");
    		}
    	} catch (GeneralSecurityException se) {
        	showResult(getString(R.string.cert_baddata, se.getMessage()), true);
        	return; 
        } catch (IOException ie) {
        	showResult(ie.getMessage(), true);
        	return;
        }
    	
    	// A keystore that loads but holds no aliases is reported as having no data and is not
    	// offered for import.
    	if (certs.isEmpty()) {
    		showResult(getString(R.string.cert_nodata), true);
    	} else {
    		ListView list = new ListView(this);
    		list.setAdapter(new ArrayAdapter<String>(
    				this, android.R.layout.simple_list_item_1, certs));
    		buildAlert(getString(R.string.cert_found), false)
    		.setView(list)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// The count is passed only so the result message can report how many entries
    				// were imported.
    				doImport(keyStore, password, certs.size());
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}
    		}).show();
    	}
    }
    
    private void doImport(KeyStore keyStore, String password, int size) {
    	App app = (App) getApplication();
    	// A false result from setKeystore is reported as a save failure, with the alert icon.
    	if (app.setKeystore(keyStore, password)) {
    		showResult(getString(R.string.cert_imported, size), false);
    	} else {
    		showResult(getString(R.string.cert_nosave), true);
    	}
    }
    
    /**
     * Any load failure other than a missing algorithm, including a wrong password, becomes the
     * same CertificateException. The stream is closed in finally whether loading succeeds or
     * fails, and an IOException from close propagates.
     */
    private KeyStore loadKeystore(InputStream in, String password) 
    throws IOException, KeyStoreException, CertificateException {
    	try {
    		KeyStore keyStore = KeyStore.getInstance("PKCS12");
    		try {
    			keyStore.load(in, password.toCharArray());
    		} catch (NoSuchAlgorithmException nsae) {
    			throw new CertificateException("No algorithm for certificate");
    		} catch (Throwable t) {
    			throw new CertificateException("No valid PKCS12 certificate");
    		}
    		return keyStore;
    	} finally {
    		if (in != null) { in.close(); }
    	}
    }
    
    /**
     * Every message is shown below the certificate import heading; alert picks the warning icon
     * over the info icon.
     */
    private AlertDialog.Builder buildAlert(String msg, boolean alert) {
    	return new AlertDialog.Builder(this)
		.setTitle(R.string.app)
		.setMessage(getString(R.string.cert_import) + "\n" + msg)
		.setIcon(alert ? 
				android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
    }
    
    /**
     * Result dialogs have only OK, and pressing it ends the activity.
     */
    private void showResult(String msg, boolean alert) {
    	buildAlert(msg, alert)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	}).show();
    }
}
