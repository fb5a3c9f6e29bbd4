/*
 * Shows a contact search screen that lists server results as the user types; when started through
 * a Select intent it instead returns the URI of the tapped contact and closes. Each edit of the
 * search field goes through DelayedSearchFilter, whose run reads the trimmed text and either
 * clears the list or starts a server search. Results come back through onEvent as a
 * SearchResultEvent, which fills the adapter and subscribes to the found contacts.
 */
package ocs.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import ocs.core.Contact;
import ocs.core.event.ContactEvent;
import ocs.core.event.OCSEvent;
import ocs.core.event.SearchResultEvent;

public class SearchActivity extends AbstractActivity
{

  public static final String EXTRA_CONTACT_URI = "extra_contact_id";
  public static final String EXTRA_SELECT = "extra_contact_select";

  /**
   * Intent that opens this screen in selection mode, with the given title carried in EXTRA_SELECT.
   */
  static class Select extends Intent
  {
    Select (Context context, String title)
    {
      super(context, SearchActivity.class);
      putExtra(EXTRA_SELECT, title);
    }
  }

  private ContactsAdapter contacts;
  private EditText search;
  private boolean isSelecting = false;

  @Override
  public void onCreate (Bundle state)
  {
    super.onCreate(state);
    // Views are built only if the activity is not already finishing after super.onCreate.
    if (!isFinishing()) {
      setContentView(R.layout.search);

      Intent i = getIntent();
      // A present EXTRA_SELECT extra alone switches on selection mode and doubles as the screen
      // title.
      if (i != null && i.getStringExtra(EXTRA_SELECT) != null) {
        isSelecting = true;
        setTitle(i.getStringExtra(EXTRA_SELECT));
      }
      else {
        setTitle(R.string.search);
      }
      contacts = new ContactsAdapter(SearchActivity.this, (ListView)findViewById(R.id.contacts),getApp().getPreferences()) {
        @Override
        protected boolean onSelected (Contact contact)
        {
          if (isSelecting) {
            // The result reuses the EXTRA_SELECT key, but here it carries the contact URI rather
            // than a title.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECT, contact.getUri()));
            finish();
            return false;
          }
          return true;
        }
      };

      search = (EditText)findViewById(R.id.search);
      search.setFilters(new InputFilter[] { new DelayedSearchFilter() });
      PreferencesActivity.setTextSize(search,getApp());
      
      ((Button)findViewById(R.id.searchclose)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View view)
        {
          finish();
        }
      });

    }
  }

  @Override
  public void onEvent (OCSEvent event)
  {
    if (event instanceof SearchResultEvent) {
      SearchResultEvent se = (SearchResultEvent)event;
      contacts.setContacts(se.getContacts());
      // The whole result list is subscribed each time results arrive.
      Contact.subscribe(se.getContacts());
    }
    else if (event instanceof ContactEvent) {
      // A ContactEvent leaves the adapter's list unchanged and only redraws the visible rows.
      contacts.getView().invalidateViews();
    }
    super.onEvent(event);
  }

  @Override
  protected void onPause ()
  {
    super.onPause();
    // a selection ends as soon as this activity leaves the foreground
    if(isSelecting) {
      finish();
    }
  }
  
  /*
   * Runs the search 750 ms after each edit of the search field.
   */
  private class DelayedSearchFilter implements InputFilter,Runnable
  {
    @Override
    public CharSequence filter (CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend)
    {
      // Each edit posts its own delayed run, so several quick edits schedule several runs.
      app.postDelayed(this,750);
      // Null tells the framework to keep the typed text unchanged; the filter only schedules work.
      return null;
    }

    @Override
    public void run ()
    {
      String s = SearchActivity.this.search.getText().toString().trim();
      if(s.length() == 0) {
        // Blank or whitespace-only text empties the list without any server query.
        contacts.setContacts(new ArrayList<Contact>());
      } else {
        getOcs().search(s);
      }
    }
  }
}
