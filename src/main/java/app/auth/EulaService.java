/*
 * Sends a user's EULA decision to the SSO save_eula.json endpoint as a JSON POST, with the given
 * token in the Authorization header, asynchronously through the shared OkHttp client. Only a 200
 * response to an agreement marks the user as confirmed in preferences; failures and refusals are
 * only logged.
 */
package app.auth;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.services.EULAQuery;

import java.io.IOException;

import launcher.LauncherUrls;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.log.AppLogger;
import app.util2.PreferenceUtils;

public abstract class EulaService
{
  private static final String tag = "EulaService";
  public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

  public static void sendEulaConfirmation(final String userId, final long userRowId, final String token, final boolean userAgrees)
  {
    final String apiPath = LauncherUrls.getSsoUrl("save_eula.json");
    // Without an SSO URL nothing is sent and no preference changes.
    if (apiPath == null)
    {
      AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, "Api path is null. Aborting");
      return;
    }
    String json = null;
    EULAQuery eulaQuery = new EULAQuery(userAgrees);
    try
    {
      json = ObrolioLauncherApplication.objectMapper.writeValueAsString(eulaQuery);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, "EULA confirmation started for user: " + userRowId + " , with decision: " + userAgrees);
    RequestBody body = RequestBody.create(jsonMediaType, json);
    final Request request = new Request.Builder()
        .url(apiPath)
        .addHeader("Authorization", token)
        .post(body)
        .build();
    ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback()
    {
      @Override
      public void onFailure(Call call, IOException e)
      {
        AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, "EULA confirmation request failed: " + e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response)
      {
        AppLogger.log(AppLogger.LogGroup.CONNECTION, tag, "EULA confirmation response: " + response.code());
        // The response is closed before the check; its status code stays readable after closing.
        response.close();
        if (response.code() == 200 && userAgrees)
        {
          // The stored flag is keyed by userId, so each user id gets its own confirmation entry.
          PreferenceUtils.putString("xyml"+userId, "confirmed");
        }
      }
    });

  }
}
