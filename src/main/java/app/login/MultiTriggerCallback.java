/*
 * OkHttp callback for one lookup request whose single JSON reply feeds several widgets. On a 200
 * reply the body becomes an EnNominatimEntity. Each non-null "fieldName,widgetName" entry of
 * addressFields then posts an AddressTriggerRunnable to the main looper of the lookup's context,
 * and each runnable reads this callback's view, action runner, GPS and trigger names. A network
 * failure, a non-200 status or an exception while parsing runs the trigger action for widgetName
 * and fieldName directly on the OkHttp callback thread, when widgetName is set.
 */
package app.login;

import android.os.Handler;
import android.view.View;

import app.actions.ActionRunner;
import app.actions.ActionParser;
import app.actionmodel.ActionList;

import com.obrolio.entities.EnNominatimEntity;
import com.obrolio.entities.datatypes.DtGps;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class MultiTriggerCallback implements Callback {
    final NominatimLookup lookup;
    final String widgetName;
    final String fieldName;
    final ActionRunner actionResolver;
    final View view;
    /**
     * Entries in the form "fieldName,widgetName"; null entries are skipped.
     */
    final String[] addressFields;
    final DtGps gps;

    MultiTriggerCallback(NominatimLookup lookup, String widgetName, String fieldName, ActionRunner actionResolver, View view, String[] strings, DtGps gps) {
        this.lookup = lookup;
        this.widgetName = widgetName;
        this.fieldName = fieldName;
        this.actionResolver = actionResolver;
        this.view = view;
        addressFields = strings;
        this.gps = gps;
    }

    public void onFailure(Call call, IOException e) {
        if (widgetName != null) {
            ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(widgetName).append(",").append(fieldName).append("]").toString(), null, null, null);
            actionResolver.executeActions(ac, view);
        }
    }

    public void onResponse(Call call, Response response) {
        // isSuccessful accepts any 2xx code, so the extra check sends, for example, a 204 down
        // this failure path too.
        if (!response.isSuccessful() || response.code() != 200) {
            if (widgetName != null) {
                ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(widgetName).append(",").append(fieldName).append("]").toString(), null, null, null);
                actionResolver.executeActions(ac, view);
            }
            // Closed here because this early return happens before the try whose finally closes
            // the response.
            response.close();
            return;
        }
        try {
            InputStream is = response.body().byteStream();
            String result = NominatimLookup.readResponseText(is);
            // A body that is not a JSON object throws JSONException, which the catch below turns
            // into the trigger action.
            EnNominatimEntity entity = NominatimLookup.toEntity(result);
            String[] arr$ = addressFields;
            int len$ = arr$.length;
            for (int i$ = 0; i$ < len$; i$++) {
                String addressField = arr$[i$];
                if (addressField != null) {
                    // These locals shadow the fields: "city,txtCity" gives field "city" and widget
                    // "txtCity" for the runnable, while the fields stay the trigger names. An
                    // entry without a comma throws, is caught below, and stops the remaining
                    // entries, though runnables already posted still run.
                    String fieldName = addressField.split(",")[0];
                    String widgetName = addressField.split(",")[1];
                    Handler mainHandler = new Handler(lookup.getContext().getMainLooper());
                    mainHandler.post(new AddressTriggerRunnable(this, widgetName, fieldName, entity));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (widgetName != null) {
                ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(widgetName).append(",").append(fieldName).append("]").toString(), null, null, null);
                actionResolver.executeActions(ac, view);
            }
        } finally {
            // Closes the response on both the success and the exception path.
            response.close();
        }
    }

}
