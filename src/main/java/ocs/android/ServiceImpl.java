package ocs.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Background service that registers itself with the application while it runs.
 */
public class ServiceImpl extends Service
{
  @Override
  public void onCreate ()
  {
    super.onCreate();
    App app = (App)getApplicationContext();
    app.setService(this);
  }

  @Override
  public void onDestroy ()
  {
    ((App) getApplicationContext()).setService(null);
    
    // Cleared before the superclass teardown so the app no longer holds this service once it is
    // destroyed.
    super.onDestroy();
  }

  @Override
  public IBinder onBind (Intent intent)
  {
    return null;
  }
}
