/*
 * Shows whether the server is reachable by switching its background between two configured
 * drawables. setupWidget starts repeated HostCheckTask runs through repRunnable, and each result
 * arrives in onHostChecked. The repetition continues only while serverCheckHandler is non-null, so
 * removeWidget stops it by clearing that field.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.actions.ActionRunner;
import app.login.HostCheckTask;

import app.resources.cache.ResourceManager;

import app.util2.NetworkUtils;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

import app.callback.HostCheckCallback;

public class GnServerStatus extends ImageView implements GnWidgetLifeCycle, HostCheckCallback {

	private String availableHostImg;
	private String unavailableHostImg;

	public Handler serverCheckHandler;

	int orientation;
	Context context;

	int checkInterval;



	public GnServerStatus(Context context, AttributeSet attrs) {
		super( context, attrs );

	}

	public GnServerStatus(Context context, int orientation) {
		super( context );
		this.context = context;
		this.orientation = orientation;
	}


	@Override
	public void onAllMethodsInvoked(View view) {

	}

	@Override
	public void onSetTagComplete(Object view) {

	}

	@Override
	public void setupWidget() {

		// Nothing starts without a network connection. A non-null handler means checks are already
		// running, and an interval of -1 turns them off.
		if(!NetworkUtils.isNetworkConnected())
			return;


		if ( serverCheckHandler != null ) {
			return;
		}
		if (checkInterval == -1) {
			return;
		}


		serverCheckHandler = new Handler();
		// The first check is posted on the view's own queue with no delay; later ones are posted
		// through serverCheckHandler.
		postDelayed( repRunnable, 0 );

	}

	public Runnable repRunnable = new Runnable() {
		@Override
		public void run() {
				if(serverCheckHandler != null) {
					new HostCheckTask( context, GnServerStatus.this, false ).
							executeOnExecutor(ObrolioLauncherApplication.getExecutor(),"");
					// The interval is in seconds, e.g. 30 gives 30000 ms. An unset interval of 0
					// checks once and does not re-post.
					if (checkInterval > 0)
						serverCheckHandler.postDelayed( this, checkInterval * 1000 );//Interval
				}
		}
	};

	@Override
	public void setGlobalEventHandlerReference(ActionRunner globalEventHandler) {

	}

	@Override
	public void backLoad() {

	}

	@Override
	public void removeWidget() {
		// Already posted callbacks still run, but they see the null handler and neither check nor
		// re-post.
		serverCheckHandler = null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public boolean invokeObrolioMethod(String methodName, View presentationObject, String param, String resource, XmlLayoutInflater layoutInflater) {
		return false;
	}

	@Override
	public void onHostChecked(Integer result) {
		// Only 200 selects the available image; every other result selects the unavailable one. A
		// null or empty image name leaves the current background in place.
		if ( result == 200 ) {
			if (availableHostImg != null && availableHostImg.length() > 0) {
				setBackground( ResourceManager.getInstance().getDrawable( this.availableHostImg ).getDrawable() );
			}
			return;
		}else{
			if (unavailableHostImg != null && unavailableHostImg.length() > 0) {
				setBackground( ResourceManager.getInstance().getDrawable(
						this.unavailableHostImg ).getDrawable() );
			}
		}
	}

	public void setCheckInterval(Integer checkInterval) {
		this.checkInterval = checkInterval.intValue();
	}

	public void sets_setAvailableBackground( SpannableStringBuilder ssb) {
		// A null builder is stored as an empty string, which onHostChecked treats as no image.
		this.availableHostImg = ssb!=null?ssb.toString():"";
	}

	public void sets_setUnavailableBackground(SpannableStringBuilder ssb) {
		this.unavailableHostImg = ssb!=null?ssb.toString():"";
	}

	@Override
	public void isFollowUpCheck(Integer result) {

	}
}
