/*
 * Records microphone audio to an MPEG-4/AAC file in the app's audio folder and shows a dialog
 * whose button ends the recording. start prepares and starts a MediaRecorder, opens the stop
 * dialog and stores the file path. The dialog button stops and releases the recorder, then tells
 * the RecordingListener. The recorder registers as a lifecycle listener of its LayoutActivity, so
 * destroying the activity stops any recording and cancels the dialog. The context must be a
 * LayoutActivity and the listener a GnMediaAction, since the file name uses its id.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.widgets.GnMediaAction;

import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.DateUtils2;
import app.util2.DialogManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioRecorder implements LayoutActivity.LifecycleListener {
	private RecordingListener listener;
	private Context context;
	private long stopTime;
	private long startTime;
	private String filePath;
	private long duration;
	private boolean recording = false;
	private MediaRecorder recorder;
	private androidx.appcompat.app.AlertDialog dialog;
	private int widgetId;


	public AudioRecorder(Context context, RecordingListener listener, int id) {
		this.context = context;
		this.listener = listener;
		this.widgetId = id;
		((LayoutActivity) context).addLifecycleListener(this);
	}

	private  String baseName() {
		return "widget" + ((GnMediaAction) listener).getId() + "_audio_";
	}

	/**
	 * Stopping comes first so that duration and stop time are set before the listener hears of it.
	 */
	private void onStopClicked(DialogInterface dialog, int which) {
    stopRecording();
    dialog.cancel();
    listener.recordingStopped();
  }

  /**
	 * Shows a dialog whose button stops the recording
	 */
	private void  showStopDialog() {
		dialog = DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null,
				ResourceManager.getInstance().getStringForApp("@string/$msgBoxAudioRecordingInProgress"),
				ResourceManager.getInstance().getStringForApp("@string/$msgBoxAudioRecordingInProgressStop"),
				(dialog, which)  -> onStopClicked(dialog, which), null);
	}

	public void start() {
		startRecording();
	}

	private void startRecording() {
		File file = AppDirectories.INSTANCE.getAudioFolder().createChildFile(buildFileName(baseName()));

			try {

				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setOutputFile(file.getAbsolutePath());
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.prepare();
				recorder.start();
				startTime = System.currentTimeMillis();
				int amplitude = recorder.getMaxAmplitude();
				showStopDialog();
				// filePath is set only after start succeeds and the dialog is shown, so a failed
				// start leaves the previous path in place.
				filePath = file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				// recorder is not null here, since the MediaRecorder is created before any call
				// that can throw IOException.
				recorder.release();
				recorder = null;
				file.delete();
				recording = false;
			} catch (Exception e) {
				e.printStackTrace();
				// Any start failure releases the recorder, deletes the file and shows a warning.
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				file.delete();
				recording = false;
				DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,null,
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxAudioErrorRecording"));
			}
	}

	private void stopRecording() {
		if (recorder != null) {
			try {
				// Duration is in whole seconds, truncated: 2900 ms of recording gives 2.
				duration = (System.currentTimeMillis() - startTime) / 1000; // duration in seconds
				stopTime = System.currentTimeMillis();
				recorder.stop();
				recorder.reset();
				recorder.release();
				recorder = null;

				try {
					// The toast is shown only while the context is a live Activity; any error from
					// it is swallowed so the recorder state is still reset below.
					if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
						ToastManager.show(context, "@string/$audioServiceAudioRecordedToast", ResourceManager.getInstance().getStringForApp("@string/$audioServiceAudioRecordedToast"), Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				recording = false;
			} catch (Exception e) {
				recording = false;
				e.printStackTrace();
				// If stopping fails, the recorder is still released and the field cleared, so a
				// later stop or destroy does nothing.
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * baseName already ends in an underscore, so names carry a double underscore: an id of 5 gives
	 * widget5_audio__ followed by the yyyyMMdd_HHmmss time and .mp4.
	 */
	private String buildFileName(String prefix) {
		String dateTime = DateUtils2.formatDate(new Date().getTime(), "yyyyMMdd_HHmmss", null, null);
		return prefix + "_" + dateTime + ".mp4";
	}

	public String getFilePath() {
		return filePath;
	}

	public long getStopTime() {
		return stopTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isRecording() {
		return recording;
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onDestroy()
	{
		stopRecording();
		if (dialog!= null) {
			dialog.cancel();
		}
	}


  public interface RecordingListener {
      void recordingStopped();
  }
}
