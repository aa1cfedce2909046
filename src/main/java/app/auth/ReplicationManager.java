/*
 * Fetches replication details from the anonymous AG config endpoint and tells registered listeners
 * when a successful response arrives. The details go into a public static field that is filled
 * only once, by the first response that carries them; later responses leave it as it is but still
 * notify. Registration is synchronized on the class, and notification walks a copy so that
 * listeners can add or remove themselves during a callback.
 */
package app.auth;

import android.content.Context;
import android.os.Build;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.api.forms.ReplicationDetails;
import com.obrolio.ObrolioLauncherApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import launcher.LauncherUrls;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import app.util2.DeviceInfo;
import app.log.AppLogger;

public abstract class ReplicationManager
{
  private static final String tag = "ReplicationManager";
  public static ReplicationDetails replicationDetails;
  private static List<ReplicationListener> listeners = new ArrayList<>();

  /**
   * Add a ReplicationListener to the collection if it's not already there
   */
  public static synchronized void addListener(final ReplicationListener listener)
  {
    if (listener != null && !listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  /**
   * Remove all ReplicationListener objects from the collection
   */
  public static synchronized void clearListeners()
  {
    listeners.clear();

  }

  /**
   * Send notification about received replication details, to the registered listeners
   */
  public static void notifyListeners()
  {
    // iterate over a copy of the listeners
    List<ReplicationListener> listeners;
    synchronized (ReplicationManager.class)
    {
      listeners = new ArrayList<>(ReplicationManager.listeners);
    }
    for (ReplicationListener listener : listeners)
    {
      // Callbacks run outside the lock, on the thread that calls notifyListeners, which for fetch
      // results is OkHttp's callback thread.
      listener.onReplicationDetailsRetrieved();
    }
  }

  /**
   * Remove a ReplicationListener from the collection if it's there
   */
  public static synchronized void removeListener(final ReplicationListener view)
  {
    if (view != null && listeners.contains(view))
    {
      // Removes every entry equal to view, though addListener keeps at most one.
      Iterator<ReplicationListener> i = listeners.iterator();
      while (i.hasNext())
      {
        ReplicationListener v = i.next();
        if (v.equals(view))
        {
          i.remove();
        }
      }
    }
  }

  public static void fetchReplicationDetails(final Context context){
    final String apiPath = LauncherUrls.getMyConfig("api/ag/anonymous").getUrl();
    Request request = new Request.Builder()
            .url(apiPath+"?launcherVersion="+DeviceInfo.getAppVersionCode()+"&androidApiVersion="+Build.VERSION.SDK_INT)
            .build();
    ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback()
    {
      @Override
      public void onFailure(Call call, IOException e)
      {
        AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, "replication details request failed: " + e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException
      {
        // Only a 200 counts; any other status just closes the response, and listeners are not told
        // of it.
        if (response.isSuccessful() && response.code() == 200)
        {
          // body().string() reads and closes the body; a JSON mapping error propagates out of
          // onResponse as an IOException.
          AgUserAndroid agUser = ObrolioLauncherApplication.objectMapper.readValue(response.body().string(), AgUserAndroid.class);
          if (replicationDetails == null && agUser.getReplicationDetails() != null)
          {
            replicationDetails = agUser.getReplicationDetails();
            AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, agUser.getCompany()+" : replication details received");
          }
          notifyListeners();
        }
        else
        {
          response.close();
        }
      }
    });
  }

  public interface ReplicationListener
  {
    void onReplicationDetailsRetrieved();
  }
}
