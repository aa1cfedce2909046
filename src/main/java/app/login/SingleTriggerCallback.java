/*
 * OkHttp callback for the second request of triggerAddressLookup. It reads the reply, turns it
 * into address text with NominatimLookup.extractAddressText, and posts an AddressUpdateRunnable to
 * the context's main looper. That runnable reads these fields to update the widget and then fires
 * the trigger action. A network failure or non-200 reply runs the trigger action at once on the
 * callback thread, provided widgetName is set.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.actions.ActionRunner;
import app.actions.ActionParser;
import app.actionmodel.ActionList;

import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SingleTriggerCallback implements Callback {
    final String widgetName;
    final String fieldName;
    final ActionRunner actionResolver;
    final View view;
    final Context context;
    /**
     * The widget the runnable writes into, either as an edit text or as rows.
     */
    final GnWidgetDataChanges changes;
    final DtGps gps;

    SingleTriggerCallback(String widgetName, String fieldName, ActionRunner actionResolver, View view, Context context, GnWidgetDataChanges wChanges, DtGps coordinates) {
        this.widgetName = widgetName;
        this.fieldName = fieldName;
        this.actionResolver = actionResolver;
        this.view = view;
        this.context = context;
        changes = wChanges;
        this.gps = coordinates;
    }

    public void onFailure(Call call, IOException e) {
        if (widgetName != null) {
            ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(widgetName).append(",").append(fieldName).append("]").toString(), null, null, null);
            actionResolver.executeActions(ac, view);
        }
    }

    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful() || response.code() != 200) {
            // Closed first because nothing else reads the body on this path.
            response.close();
            if (widgetName != null) {
                ActionList ac = ActionParser.parseActions(new StringBuilder("[gn:act_trigger]").append("|").append("[").append(widgetName).append(",").append(fieldName).append("]").toString(), null, null, null);
                actionResolver.executeActions(ac, view);
            }
            return;
        }
        InputStream is = response.body().byteStream();
        String result = NominatimLookup.readResponseText(is);
        // Several results arrive joined by "|||", which the runnable splits into rows; an empty or
        // unparsable reply gives "".
        String addresult = NominatimLookup.extractAddressText(result);
        // readResponseText has already closed the stream, so this second close has no further
        // effect.
        is.close();
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new AddressUpdateRunnable(this, addresult));
    }

}
