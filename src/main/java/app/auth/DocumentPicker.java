/*
 * Opens the system content chooser for documents and passes the picked path back to an
 * AsyncResultListener in a Bundle under DOCUMENT_DATA. pickDocument registers this picker on the
 * LayoutActivity through setDocumentService, then starts the chooser with request code 8.
 * onDocumentPicked and notifyNotPicked handle the two outcomes.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obrolio.activities.LayoutActivity;

import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import listeners.AsyncResultListener;

public class DocumentPicker {

    private Context context;
    private AsyncResultListener listener;
    private int requestId;

    public DocumentPicker(Context context, AsyncResultListener listener, int id) {
        this.context = context;
        this.listener = listener;
        this.requestId = id;
    }

    public void notifyNotPicked() {
        try {
            // The toast is skipped when the context is not a live Activity, and any error while
            // showing it is only printed.
            if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                ToastManager.show(context, "@string/$documentServiceDocumentIsNotPickedToast",ResourceManager.getInstance().getStringForApp("@string/$documentServiceDocumentIsNotPickedToast"), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDocumentPicked(String path) {
        Bundle bund = new Bundle();
        bund.putString("DOCUMENT_DATA", path);
        listener.processFinish(bund);
    }

    public void pickDocument() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/excel", "application/csv", "application/x-excel", "application/doc", "text/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((LayoutActivity) context).setDocumentService(this);
        ((Activity)context).startActivityForResult(Intent.createChooser(intent, "Select Document"), 8);
    }
}
