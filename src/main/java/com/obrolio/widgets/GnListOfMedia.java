/*
 * A list adapter for media items that binds each row's views when the media type is AUDIO:
 * creation time, duration, a delete button and a play/stop checkbox. Play/stop checkboxes register
 * callbacks that uncheck them. Dispatching those callbacks stops the other rows before a new one
 * plays, and the shared media player's completion does the same. The media type comes from the
 * gn:mediaType attribute through invokeObrolioMethod, so it must be set before rows are created.
 * onSetTagComplete registers the adapter for its own row events and hooks the player, and setData
 * drops old callbacks before delegating to the parent.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import app.log.AppLogger;
import app.log.AppLogger.LogGroup;

import app.resources.cache.ResourceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.DateUtils2;
import app.util2.MediaPlayerHelper;
import app.util2.ViewUtils2;

public class GnListOfMedia extends ExpandedListAdapter implements GnWidgetLifeCycle, GnWidgetDataChanges, ExpandedListAdapter.GnTableViewEvents, ExpandedListAdapter.RemoveRowClickListener {

    /** XML attribute of media type */
    private static final String ATTRIB_MEDIA_TYPE = "gn:mediaType";

    /** Log tag. */
    private static final String TAG = GnListOfMedia.class.getName();

    /** Media type of the listed items */
    private MediaType mediaType;

    /** Interface that handles media player behaviour in each row by callbacks */
    private interface MediaPlayerEvents {
        /** Is called when playing of some audio file is stopped */
        void onMediaStoped();
    }

    /** Listeners that receive media player events in table view  */
    private List<MediaPlayerEvents> gnMediaPlayerEventsReceivers = new ArrayList<>();

    /** Constructor.
     * @param context Context of table view
     */
    public GnListOfMedia(Context context) {
        // The media type stays unset until the gn:mediaType attribute is processed.
        super(context);
    }

    /** Registers a media player event handler unless it is null or already registered
     * @param gnMediaPlayerEvent Media player event handler interface
     */
    private void addMediaPlayerEventsListener(MediaPlayerEvents gnMediaPlayerEvent) {
        // Null is ignored. contains compares by equals, which for lambdas is identity.
        if (gnMediaPlayerEvent == null || gnMediaPlayerEventsReceivers.contains(gnMediaPlayerEvent))
            return;

        this.gnMediaPlayerEventsReceivers.add(gnMediaPlayerEvent);
    }

    /** Remove all referenced event handlers from list of handlers that will be notified */
    public void clearMediaPlayerEventsListeners() {
        this.gnMediaPlayerEventsReceivers.clear();
    }

    /** Notify all event handlers that playing has stopped */
    public void dispatchMediaPlayerEventsListeners() {
        // The loop iterates a copy because unchecking a box fires its change listener, which
        // registers another callback; iterating the live list would then throw
        // ConcurrentModificationException.
        List<MediaPlayerEvents> listenerList = new ArrayList<>(this.gnMediaPlayerEventsReceivers);
        for(MediaPlayerEvents eventHandler : listenerList) {
            eventHandler.onMediaStoped();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean invokeObrolioMethod(String methodName, View widgetInflatedView, String attributeName, String attributeValue, XmlLayoutInflater layoutInflater) {
        // The parent handles the attribute first, and its result is returned for every attribute
        // other than gn:mediaType.
        boolean handled = super.invokeObrolioMethod(methodName, widgetInflatedView, attributeName, attributeValue, layoutInflater);

        switch (attributeName)
        {
            case ATTRIB_MEDIA_TYPE:
                // Copies the attribute value into a plain String.
                String _mediaType = new SpannableStringBuilder(attributeValue).toString();
                this.mediaType = MediaType.getMediaTypeByValue(_mediaType);
                // Reports the attribute as handled whatever type the lookup returns.
                return true;
            default:
                return handled;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRemoveRowClick(int rowId) {
        this.removeRow(rowId);
    }

    /** {@inheritDoc} */
    @Override
    public void onRowCreated(int rowId, View rowView, Object rowData) {
        Set<String> targetViewIds = new HashSet<>();
        // mediaType must be set before rows are created, since switching on a null enum throws
        // NullPointerException. Only AUDIO rows are bound; other types leave the row untouched.
        switch (this.mediaType)
        {
            case AUDIO:
                final MediaAddress audioItem = (MediaAddress) rowData;
                targetViewIds.add("listOfMediaTimeOfCreation");
                targetViewIds.add("listOfMediaDuration");
                targetViewIds.add("listOfMediaPlayStop");
                targetViewIds.add("listOfMediaDelete");

                // Finds the row's children by id name, and the loop binds each view found.
                Map<String, View> childViews = ViewUtils2.getViewsByIdNames((ViewGroup) rowView, targetViewIds);

                for (Map.Entry<String, View> entry : childViews.entrySet()) {
                    switch (entry.getKey()) {
                        case "listOfMediaTimeOfCreation":
                            GnTextView timeGenerated = (GnTextView)entry.getValue();
                            // The date pattern comes from an app string resource.
                            timeGenerated.setText(DateUtils2.formatDate(audioItem.getTimeOfCreation(), ResourceManager.getInstance().getStringForApp("@string/$gnListOfMediaTimeFormat"), null, null));
                            break;
                        case "listOfMediaDuration":
                            GnTextView duration = (GnTextView)entry.getValue();
                            // The duration is shown with a unit suffix from an app string
                            // resource, for example 12 followed by that suffix.
                            duration.setText(audioItem.getDuration() + ResourceManager.getInstance().getStringForApp("@string/$gnListOfMediaDurationSeconds"));
                            break;
                        case "listOfMediaDelete":
                            GnButton delete = (GnButton)entry.getValue();
                            // The delete button gets a RemoveRowClick built from this adapter and
                            // the row id; onRemoveRowClick removes a row by that id.
                            delete.setOnClickListener(new RemoveRowClick(this, rowId));
                            break;
                        case "listOfMediaPlayStop":
                            final GnCheckBox playStop = (GnCheckBox)entry.getValue();
                            playStop.setOnCheckedChangeListener((buttonView, isChecked)-> {
                                // Each change registers a callback that unchecks this row's
                                // checkbox, so later dispatches reach it.
                                addMediaPlayerEventsListener(() -> playStop.setChecked(false));
                                if (isChecked) {

                                    //stop all rows before this one starts playing
                                    dispatchMediaPlayerEventsListeners();

                                    playStop.setChecked(true);
                                    // The row's MediaAddress is passed to the helper to start
                                    // playback.
                                    MediaPlayerHelper.play(audioItem);
                                    return;
                                }
                                playStop.setChecked(false);
                                // Unchecking a row stops the single application-wide media player.
                                ObrolioLauncherApplication.getMediaPlayer().stop();

                            });
                            break;
                    }
                }
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSetTagComplete(Object tag) {
        super.onSetTagComplete(tag);

        // Registers this adapter for its own row events, so onRowCreated binds each new row.
        this.addGnTableViewEventsListener(this);

        // When playback finishes on the shared player, every registered checkbox is reset to
        // stopped.
        ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(mp -> {
            // the audio file has finished playing -> set all rows to stop
            dispatchMediaPlayerEventsListeners();
        });
    }

    /** Resets the play/stop checkbox of each row to stopped. */
    public void resetAllIconsToStop() {
        // Same effect as a dispatch: every registered row callback unchecks its checkbox.
        dispatchMediaPlayerEventsListeners();
    }

    /** {@inheritDoc} */
    @Override
    public boolean setData(GnValue data) {
        // Callbacks are dropped because they reference checkboxes of rows built from the previous
        // data.
        this.clearMediaPlayerEventsListeners();

        if (data != null) {
            // A value that is not DtMedia is only logged and is still passed to the parent.
            if (!(data instanceof DtMedia)) {
                AppLogger.log(LogGroup.GNVALUE, TAG, "Value not set by setData, value is not of type DtMedia");
            }
        }

        return super.setData(data);
    }
}
