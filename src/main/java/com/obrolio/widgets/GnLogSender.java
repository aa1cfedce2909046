/*
 * Button widget that, when tapped, packs the app's debug folder into a zip file and opens a mail
 * app with it attached. The click handler shows a short notice, zips on a new background thread,
 * then posts back to the main looper, where sendEmail builds the intent. Subject and body come
 * from app string resources and recipients from CrashReporter.recipients. Both constructors call
 * setupWidget to attach the click listener; the other lifecycle callbacks do nothing.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.actions.ActionRunner;
import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import app.util2.CrashReporter;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/*
 * 	Zips the debug folder and sends it as an email attachment, with a preset subject, body
 * 	and recipients
 */
public class GnLogSender extends Button implements GnWidgetLifeCycle
{

	/**
	 * Context passed at construction; used both for the notice and to start the mail activity.
	 */
	private Context context;
	
	public GnLogSender(Context context)
	{
		super(context);
		this.context = context;
		this.setupWidget();
	}
	

	public GnLogSender(Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.context = context;
		this.setupWidget();
	}

	/**
	 * Static accessor the anonymous click listener uses to reach the context field.
	 */
	private static Context getSenderContext(GnLogSender sender)
	{
		return sender.context;
	}
	
	
	  /**
	   * Runs on the main thread when called from the click handler. If the file does not exist,
	   * the mail still opens, just with no attachment.
	   */
	  public void sendEmail( File attachmentFile )
	  {
		  File archivedFile = attachmentFile;
		  
		  Intent intent = new Intent( android.content.Intent.ACTION_SEND_MULTIPLE );

		  intent.setType( "text/html" );
		  intent.putExtra( android.content.Intent.EXTRA_SUBJECT,
				  ResourceManager.getInstance().getStringForApp( "@string/$emailLogErrorSubject" ) );

		  intent.putExtra( android.content.Intent.EXTRA_TEXT,
				  ResourceManager.getInstance().getStringForApp("@string/$emailLogErrorBody") );

		  // Needed so startActivity works when the stored context is not an Activity.
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  
		  intent.putExtra( android.content.Intent.EXTRA_EMAIL, CrashReporter.recipients );

		  ArrayList<Uri> uris = new ArrayList<Uri>();
		  if ( archivedFile.exists() )
		  {
			  // The URI comes from FileHelper so the receiving app can read the file; it is built
			  // from the application context, not the widget's.
			  Uri uri = FileHelper.INSTANCE.getUriForFile(ObrolioLauncherApplication.activeInstance.getApplicationContext(), attachmentFile);
			  uris.add( uri );
		  }
		  if(uris.size() > 0)
		  {
			  intent.putExtra( Intent.EXTRA_STREAM, uris );
		  } 
		  this.context.startActivity( intent );
	 }


	@Override
	public boolean invokeObrolioMethod( String realTag, View view, String method, String value, XmlLayoutInflater inflater )
	{
		return false;
	}


	/**
	 * Called from both constructors, so every instance gets the listener; each tap starts its own
	 * thread and builds a new zip.
	 */
	@Override
	public void setupWidget() {
		
		this.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
		
				// Send email
				// 1. Show notice that data is being processed
				// 2. Zip debug folder
				// 3. Send zipped file by email
				
				try
				{
				  // The notice is shown only when the context is an Activity that is not
				  // destroyed; any exception from this check or the toast is printed and zipping
				  // still goes ahead.
				  if ( getSenderContext(GnLogSender.this) != null && getSenderContext(GnLogSender.this) instanceof Activity && !((Activity)getSenderContext(GnLogSender.this)).isDestroyed())
				  {
					  ToastManager.show(getSenderContext(GnLogSender.this), "()", "Please wait packaging all data for send.", Toast.LENGTH_SHORT);
				  }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				  // The zip is created on a thread of its own; the mail intent starts on the UI
				  // thread after zipFile returns.
				  new Thread( new Runnable() {
					  public void run() {
						  final File zippedFile = FileHelper.INSTANCE.zipFile(AppDirectories.INSTANCE.getDebugFolder());
						  new Handler(Looper.getMainLooper()).post(new Runnable() {
							  public void run() {
								  sendEmail( zippedFile );
							  }
						  });
					  }
				  } ).start();
            }
        });

	}

	/**
	 * The remaining lifecycle callbacks have nothing to do for this widget, and both configuration
	 * maps are null.
	 */
	@Override
	public void backLoad()
	{
		
	}


	@Override
	public void removeWidget()
	{
		
	}


	@Override
	public void setGlobalEventHandlerReference( ActionRunner runner )
	{		
	}


	@Override
	public Map storageConfiguration()
	{
		return null;
	}


	@Override
	public Map layoutConfiguration()
	{
		return null;
	}


	@Override
	public void onSetTagComplete( Object tag )
	{
		
	}


	@Override
	public void onAllMethodsInvoked( View instance )
	{
		
	}

}
