/*
 * Startup helpers that clear the pending registry in DatabaseManager, ensure database views for
 * each loaded query view, and run a set of calls for their side effects.
 */
package app.util2;

import android.content.Context;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.QueryViewLoader;
import com.obrolio.storage.StorageManager;

import app.actionmodel.Action2;
import app.auth.TimerController;
import util.FileNames;
import app.views.DatabaseManager;

import java.util.Map;

public abstract class StartupHelper
{
	public static void clearPendingSync() {
		DatabaseManager.registry.clear();
	}

	/**
	 * Runs only while the registry is empty and the user has a non-empty company. context must be
	 * a LayoutActivity or the cast throws. Each query view key is ensured under the current app's
	 * id.
	 */
	public static void syncCompanyEntries(final Context context, StorageManager storageManager) {
		if (DatabaseManager.registry.size() == 0) {
			AgUser agUser = ((LayoutActivity) context).getAgUser();
			if (agUser != null) {
				if (agUser.getCompany() != null && !agUser.getCompany().equals("")) {
					Map<String, Object> queryViews = QueryViewLoader
							.loadQueryViews();
					if (queryViews != null) {
						for (String key : queryViews.keySet()) {
							storageManager.getDatabaseManager().ensureViews(storageManager.getDictionary(key),
									ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
						}
					}
				}
			}
		}
	}

	/**
	 * The created objects and the values() result are discarded, so only the side effects of these
	 * calls, such as class initialization, matter.
	 */
	public static void initializeServices()
	{
		new Action2();
		new SyncConstants();
		TimerController.TimerAction.values();
		FileNames.init("");
	}
}
