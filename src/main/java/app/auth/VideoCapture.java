/*
 * Captures a video through the device's camera app and copies the result into the app's video
 * folder, then reports the saved path to an AsyncResultListener under VIDEO_URI. capture first
 * checks that some activity handles ACTION_VIDEO_CAPTURE. It then registers this object on the
 * LayoutActivity and starts the camera with request code 3; saveVideo takes the returned Intent
 * and does the copy. If no camera app exists, a warning dialog is shown instead.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obrolio.activities.LayoutActivity;

import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.DateUtils2;
import app.util2.DialogManager;
import listeners.AsyncResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class VideoCapture
{
  private Context context;
  private AsyncResultListener listener;
  private File file = null;
  private int widgetId;
  private int flags;
  public VideoCapture (Context context, AsyncResultListener listener, int id, int flags){
    this.context = context;
    this.listener = listener;
    this.widgetId = id;
    this.flags =flags;
  }

  /**
   * Copies in 1024-byte chunks until read returns -1, then closes both streams, so callers must
   * not reuse them; a 2500-byte input is written as 1024, 1024 and 452 bytes.
   */
  public static void copyStream(InputStream input, OutputStream output)
          throws IOException
  {

    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1)
    {
      output.write(buffer, 0, bytesRead);
    }
    input.close();
    output.flush();
    output.close();
  }

  /**
   * Built from the widget id: id 7 gives widget7_video_, and buildFileName adds another underscore
   * before the time.
   */
  private String baseFileName() {
    return "widget" + widgetId + "_video_";
  }

  private void launchCamera() {
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    ((LayoutActivity) context).setVideoService(this);
    ((Activity)context).startActivityForResult(takeVideoIntent, 3);
  }

  private String buildFileName(String prefix) {
    String dateTime = DateUtils2.formatDate(new Date().getTime(), "yyyyMMdd_HHmmss",null,null);
    return prefix + "_" + dateTime +".mp4";
  }

  public boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
    // True when at least one activity matches the action with the default category.
    return list.size() > 0;
  }

  public void saveVideo(Intent intent) {
    try (FileInputStream videoFileStream = context.getContentResolver()
              .openAssetFileDescriptor(intent.getData(), "r").createInputStream())
    {

      File file = AppDirectories.INSTANCE.getVideoFolder().createChildFile(buildFileName(baseFileName()));
      try (FileOutputStream output = new FileOutputStream(file))
      {
        copyStream(videoFileStream, output);
      }
      Bundle bund = new Bundle();
      bund.putString("VIDEO_URI", file.getAbsolutePath());
      // The listener is called only after the copy completes; on any IOException nothing is
      // delivered and the error is only printed.
      listener.processFinish(bund);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public void capture()
  {
    if (isIntentAvailable(context, MediaStore.ACTION_VIDEO_CAPTURE))
    {
      launchCamera();
    }
    else
    {
      DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,null,
              ResourceManager.getInstance().getStringForApp("@string/$msgBoxPhotoErrorNoCamera"));
    }
  }
}
