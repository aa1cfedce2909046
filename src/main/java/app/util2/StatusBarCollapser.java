package app.util2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

/**
 * Singleton that repeatedly closes the notification shade by calling collapsePanels on the status
 * bar service through reflection.
 */
public class StatusBarCollapser {
	
	Method collapseMethod = null;
	Object statusBarService;
	
    boolean running = false;
    public static Handler handler;
    private static StatusBarCollapser instance;
	
	private StatusBarCollapser(Context context) {
		// The handler binds to the calling thread's looper, so the first getInstance call must
		// come from a thread that has one.
		handler = new Handler();

        statusBarService = context.getSystemService("statusbar");
        
		Class<?> statusBarManager = null;

		try {
		    statusBarManager = Class.forName("android.app.StatusBarManager");
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		
		try {
		    collapseMethod = statusBarManager.getMethod("collapsePanels");
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
		    collapseMethod.setAccessible(true);
		}
	}
	
	
	public static StatusBarCollapser getInstance(Context context) {

		if (instance == null) {
			instance = new StatusBarCollapser(context);
		}
		
		return instance;
	}
	
	
	
	public void startCollapsing() {

		// A second start while the loop is active is ignored, so only one poller is queued.
		if (running)
			return;
		
		
		running = true;

	    // Polls every 100 ms: the first pass runs after 1 ms, and each pass reposts itself while
	    // running stays true.
	    handler.postDelayed(new Runnable() {

			@Override
			public void run() {


				try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        collapseMethod.invoke(statusBarService);
                    }
				} catch (Exception e) {
		            e.printStackTrace();
				}

		        // run this code every 100 ms
		        if (running)
		        	handler.postDelayed(this, 100);
		        
		        if (!running)
		        	handler.removeCallbacksAndMessages(null);
			}}, 1);	
		
	}
	
	
	public void stopCollapsing() {
		running = false;
	}

}
