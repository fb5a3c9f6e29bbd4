package ocs.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ocs.core.Contact;

/**
 * Dispatches every broadcast this app listens for. The login, logout and availability actions are
 * honoured only in pro or debug builds and are otherwise just logged.
 */
public class ReceiverImpl extends BroadcastReceiver
{
  public static final String ACTION_WAKEUP = "ocs.android.WAKEUP";
  
  public static final String EXTRA_AVAILABILITY = "EXTRA_AVAILABILITY";
  public static final String EXTRA_VALUE_AVAILABLE = "available";
  public static final String EXTRA_VALUE_BUSY = "busy";
  public static final String EXTRA_VALUE_AWAY = "away";
  public static final String EXTRA_VALUE_OFFLINE = "offline";
  
  @Override
  public void onReceive (Context context, Intent intent)
  {
    App app = ((App)context.getApplicationContext());
    String a = intent.getAction();
    
    // Checked apart from the chain below. The "state" extra is nonzero while a headset is plugged
    // in, and a missing extra counts as unplugged.
    if (Intent.ACTION_HEADSET_PLUG.equals(a)) {
      app.setHeadset(intent.getIntExtra("state",0)!=0);
       
    }
    
    /*
     * The broadcast intent for waking up the application.
     */
    if(ACTION_WAKEUP.equals(a)){
      app.log(ACTION_WAKEUP);
      app.onActivity();
    }
    /*
     * The broadcast intent for setting availability
     */
    else if("ocs.android.SET_AVAILABILITY".equals(a))
    {
      setAvailability(app, intent);
    }
    /*
     * The broadcast intent for logging on.
     * if availability extra is specified we'll set this as the default availability at login
     */
    else if("ocs.android.LOGIN".equals(a))
    {
      login(app, intent);
    }
    /*
     * The broadcast intent to logout
     */
    else if("ocs.android.LOGOUT".equals(a)){
      logout(app, intent);
    }
    /*
     * Log off when the device shuts down.
     */
    else if(Intent.ACTION_SHUTDOWN.equals(a)){
      app.log("Intent.ACTION_SHUTODWN = logout");
      app.logout();
    }
    else if (Intent.ACTION_SCREEN_OFF.equals(a)) {
      app.setScreenOn(false);
        
    }
    else if (Intent.ACTION_SCREEN_ON.equals(a)) {
      app.setScreenOn(true);
       
    }
    else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(a)) {
      app.checkNetwork();
    }
  }
  
  private void logout(App app, Intent intent)
  {
    // Only supported by the pro version or debug builds
    if(!app.isPro() && !app.isDebug()){
      app.log("non-pro version doesn't support intent " + intent);
    }
    else{
      app.log("receiving intent to logout");
      app.logout();
    }
  }

  private void login(App app, Intent intent)
  {
    // Only supported by the pro version or debug builds
    if(!app.isPro() && !app.isDebug()){
      app.log("non-pro version doesn't support intent " + intent);
    }
    else{
      String eavail = intent.getStringExtra(EXTRA_AVAILABILITY);
      app.log("receiving intent to login with availability " + eavail);
      // Null or unrecognised values give -1, and login still proceeds with whatever login
      // availability was set before.
      int availability = getAvailability(eavail);
      if(availability>0){
        app.getOcs().setLoginAvailability(availability);
      }
      app.login();
    }
  }

  private void setAvailability(App app, Intent intent)
  {
    // Only supported by the pro version or debug builds
    if(!app.isPro() && !app.isDebug()){
      app.log("non-pro version doesn't support intent " + intent);
    }
    else{
      String eavail = intent.getStringExtra(EXTRA_AVAILABILITY);
      app.log("receiving intent to set availability to " + eavail);
      int avail = getAvailability(eavail);
      // A missing or unrecognised value publishes nothing, and only the log records the request.
      if(avail>0){
        app.log("following inten to set availability to " + ContactsAdapter.toActivity(avail));
        app.getOcs().publishSelfPresence(avail);
      }
    }
    
  }

  /**
   * 
   * @param availability the availability extra value, may be null
   * @return -1 if not available, 3500-18500 otherwise.
   */
  private int getAvailability(String availability)
  {
    // Stays -1 for null and for any word other than the four extra values.
    int avail = -1;
    if(availability!=null){
      // Lower-cased so the match ignores case, e.g. "Busy" and "BUSY" both select busy.
      availability = availability.toLowerCase();
      if(EXTRA_VALUE_AVAILABLE.equals(availability)){
        avail = Contact.AVAILABILITY_AVAILABLE;
      }
      else if(EXTRA_VALUE_AWAY.equals(availability)){
        avail = Contact.AVAILABILITY_AWAY;
      }
      else if(EXTRA_VALUE_BUSY.equals(availability)){
        avail = Contact.AVAILABILITY_BUSY;
      }
      else if(EXTRA_VALUE_OFFLINE.equals(availability)){
        avail = Contact.AVAILABILITY_OFFLINE;
      }
    }
    return avail;
  }
}
