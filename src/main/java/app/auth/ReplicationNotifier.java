/*
 * Maintains an ongoing notification showing the Couchbase Lite push and pull replication state for
 * each app ID from ReplicationManager, and broadcasts first-run pull progress. startMonitoring
 * runs refreshStatus once a second; each run reloads labels, maps every replicator's status to a
 * text line and a colour, reduces the colours with colorFor and passes them to buildNotification.
 * The static subscription acts as the shared switch: the notification is posted only while it is
 * set, and a false refreshStatus result disposes it. Repeated first-run pull errors raise a
 * warning dialog on the main thread.
 */
package app.auth;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.couchbase.lite.replicator.Replication;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnLogin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.log.AppLogger;
import app.replication.ReplicationManager;
import app.database.schema.UserRepository;
import app.resources.cache.ResourceManager;
import app.util2.DateUtils2;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NetworkUtils;
import app.util2.PreferenceUtils;
import app.views.Replicator;
import app.views.ReplicatorRegistry;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ReplicationNotifier {
	private final static String TAG = "ReplicationNotifier";

	/**
	 * Non-null exactly while monitoring runs; buildNotification checks it before posting.
	 */
	private static io.reactivex.disposables.Disposable statusSubscription;

	/**
	 * The labels are filled by refreshStatus. Each keeps its previous value whenever its resource
	 * does not resolve.
	 */
	String replicationTitle;
	String pushLabel;
	String pullLabel;
	String activeLabel;
	String idleLabel;
	String offlineLabel;
	String stoppedLabel;

	boolean paused = false;

	private static ReplicationNotifier instance;
	/**
	 * Default pattern for the outage start time in the title; refreshStatus replaces it when the
	 * app defines its own.
	 */
	String dateTimeFormat = "HH:mm:ss dd.MM.yyyy";

	/**
	 * Copy of the NoReplicationSince preference, reloaded on every buildNotification; 0 means no
	 * outage is being tracked.
	 */
	private long noReplicationSince = 0;

	/**
	 * Shown and dismissed only through posts to the main looper; null means no warning is on
	 * screen.
	 */
	androidx.appcompat.app.AlertDialog warningDialog;

	// failed first-run pulls left before the warning dialog is shown
	int failureCountdown = 5;

	private ReplicationNotifier() {
	}

	/**
	 * The severity order is grey, then red, then turquoise, then yellow. For example, {yellow,
	 * red} gives red, {yellow} gives yellow, and an empty set gives turquoise.
	 */
	private String colorFor(HashSet statuses) {
		if (statuses.size() == 0)
			return "turquoise";
		else if (statuses.contains("grey"))
			return "grey";
		else if (statuses.contains("red"))
			return "red";
		else if (statuses.contains("turquoise"))
			return "turquoise";
		else if (statuses.contains("yellow"))
			return "yellow";
		else
			return "turquoise";
	}

	/**
	 * For example, push "red" and pull "yellow" look up the drawable
	 * ic_launcher_notificationbar_red_yellow. A missing resource (id 0) or a failed lookup gives
	 * the turquoise_turquoise icon.
	 */
	private int iconResId(Context context, String pushStatus, String pullStatus) {
		int defaultIcon = R.drawable.ic_launcher_notificationbar_turquoise_turquoise;
		try {
			int resID = context.getResources().getIdentifier("ic_launcher_notificationbar_" + pushStatus + "_" + pullStatus, "drawable", context.getPackageName());
			return (resID == 0)
					? defaultIcon
					: resID;
		} catch (Exception e) {
			return defaultIcon;
		}
	}

	/**
	 * Created lazily on the first call; every later call returns that same instance.
	 */
	public static ReplicationNotifier getInstance() {
		if (instance == null) {
			instance = new ReplicationNotifier();
		}
		return instance;
	}

	private static boolean broadcastInitialProgress() {
		return broadcastFirstRunProgress(false);
	}

	/**
	 * Sums completed and total change counts over both first-run pull replicators of every app;
	 * the all-tables one counts only while not stopped. A positive ReplicationManager.syncStatus
	 * overrides the total: 100 with 40 processed sends 40/100, and 30 with 40 processed sends
	 * 40/40. With skipProcessedCalculation, total is sent as processed, reporting completion.
	 * Returns true only when an activity exists to send the broadcast.
	 */
	public static boolean broadcastFirstRunProgress(boolean skipProcessedCalculation) {
		try {
			HashSet<String> applicationIds = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
			int processed = 0;
			int total = 0;
			for (String appId : applicationIds) {
				Replicator replicatorFirstRun = ReplicatorRegistry.getInstance().getReplicator("replicatorPullAllTablesFirstRun",
						StorageManager.getInstance().getAppStorage().getDatabase(appId));
				if (replicatorFirstRun != null && replicatorFirstRun.getReplication().getStatus() != Replication.ReplicationStatus.REPLICATION_STOPPED) {
					processed += replicatorFirstRun.getReplication().getCompletedChangesCount();
					total += replicatorFirstRun.getReplication().getChangesCount();
				}

				replicatorFirstRun = ReplicatorRegistry.getInstance().getReplicator("replicatorPullAllDataFirstRun",
						StorageManager.getInstance().getAppStorage().getDatabase(appId));
				if (replicatorFirstRun != null) {
					processed += replicatorFirstRun.getReplication().getCompletedChangesCount();
					total += replicatorFirstRun.getReplication().getChangesCount();
				}
			}

			if (ReplicationManager.syncStatus > 0 && ReplicationManager.syncStatus > processed) {
				total = ReplicationManager.syncStatus;
			} else if (ReplicationManager.syncStatus > 0 && ReplicationManager.syncStatus <= processed) {
				total = processed;
			}

			if (processed != 0) {
				AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Initial replication progress: " + processed + "/" + total);
			}

			if (StorageManager.getInstance() != null && StorageManager.getInstance().getActivity() != null) {
				Intent intent = new Intent(StorageManager.getInstance().getActivity(), IntentBroadcastReceiverGateway.class);
				intent.setAction("com.obrolio.FIRST_RUN_PROGRESS_CHANGED");
				intent.putExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED", skipProcessedCalculation ? total : processed);
				intent.putExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL", total);

				StorageManager.getInstance().getActivity().sendBroadcast(intent);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public Notification buildNotification(
			Context context,
			String channelId,
			String title,
			HashMap statusMessage,
			String pushStatus,
			String pullStatus) {
		// Only the first red or grey state after a healthy one stamps the start time, so later bad
		// ticks keep the original outage start.
		noReplicationSince = PreferenceUtils.getLong("NoReplicationSince", 0L);
		if (pushStatus.equals("red") || pushStatus.equals("grey") || pullStatus.equals("red") || pullStatus.equals("grey")) {

			if (noReplicationSince == 0L) {
				noReplicationSince = new Date().getTime();
				PreferenceUtils.putLong("NoReplicationSince", noReplicationSince);
			}
		} else if (noReplicationSince != 0 && !ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
			PreferenceUtils.putLong("NoReplicationSince", 0L);
			noReplicationSince = 0L;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
		SimpleDateFormat timeDiffFormat = new SimpleDateFormat("HH:mm");
		timeDiffFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// For example, an outage since 10:00 viewed at 10:45 gives 2,700,000 ms for
		// formatDuration. The value is shown only in the red/grey branch, where the stamp is
		// non-zero.
		long idleTime = new Date().getTime() - noReplicationSince;
		RemoteViews lastView = new RemoteViews(StorageManager.getInstance().getActivity().getPackageName(), R.layout.notification_replication_small);

		if (pushStatus.equals("red") || pushStatus.equals("grey") || pullStatus.equals("red") || pullStatus.equals("grey")) {
			lastView.setTextViewText(R.id.txtReplicationTitle, replicationTitle + "\n" + dateFormat.format(noReplicationSince) + "   ("
					+ DateUtils2.formatDuration(ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationAnd"), idleTime)
					+ ")");
		} else {
			lastView.setTextViewText(R.id.txtReplicationTitle, ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationTitle"));
		}

		// Adds one row per app ID with the app name and its push and pull lines. The keys must be
		// Strings mapped to HashMap<String, String>, as refreshStatus builds them.
		if (statusMessage != null) {
			for (Object o : statusMessage.keySet()) {
				String key = (String) o;
				RemoteViews view = new RemoteViews(StorageManager.getInstance().getActivity().getPackageName(), R.layout.notification_replication_view);

				view.setTextViewText(R.id.txtApplicationName, UserRepository.getApplicationName(key, ObrolioLauncherApplication.getLocaleTag()));
				view.setTextViewText(R.id.txtPushReplication, ((HashMap<String, String>) statusMessage.get(key)).get("pushStatusMessage"));
				view.setTextViewText(R.id.txtPullReplication, ((HashMap<String, String>) statusMessage.get(key)).get("pullStatusMessage"));

				lastView.addView(R.id.replicationApps, view);
			}
		}

		// Ongoing, silent and alert-once, so the per-second rebuilds update the same notification
		// without alerting again.
		Notification notification = new NotificationCompat.Builder(context, channelId)
				.setColor(0xff123456)
				.setSmallIcon(iconResId(context, pushStatus, pullStatus))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						iconResId(context, pushStatus, pullStatus)))
				.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setCustomContentView(lastView)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setSound(null, 0)
				.build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// Posted under id 1 only while monitoring, so each tick replaces it. After stopMonitoring
		// the notification is still built and returned but not posted.
		if (statusSubscription != null) {
			notificationManager.notify(1, notification);
		}

		return notification;
	}

	/**
	 * Returns false when there is no current app or on any exception, and otherwise the
	 * progress-broadcast result; a false result stops monitoring, so a missing activity also ends
	 * it.
	 */
	public boolean refreshStatus() {
		try {
			String r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationTitle2");
			// A result that still starts with "@string" is unresolved. For the labels, the field
			// then stays as it was, which is null until a lookup first succeeds.
			if (r != null && !r.startsWith("@string")) {
				replicationTitle = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationTypePush");
			if (r != null && !r.startsWith("@string")) {
				pushLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationTypePull");
			if (r != null && !r.startsWith("@string")) {
				pullLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationStatusActive");
			if (r != null && !r.startsWith("@string")) {
				activeLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationStatusIdle");
			if (r != null && !r.startsWith("@string")) {
				idleLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationStatusOffline");
			if (r != null && !r.startsWith("@string")) {
				offlineLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationStatusStopped");
			if (r != null && !r.startsWith("@string")) {
				stoppedLabel = r;
			}
			r = ResourceManager.getInstance().getStringForApp("@string/$notificationBarReplicationTitleDateTimeFormat");
			if (r != null && !r.startsWith("@string")) {
				dateTimeFormat = r;
			}
			HashMap statusMessage = new HashMap<>();
			HashSet pushStatuses = new HashSet();
			HashSet pullStatuses = new HashSet();
			if (ObrolioLauncherApplication.getInstance().getObrolioApp() == null) {
				return false;
			}
			for (String appId : ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
				// pullResult starts as the bare stopped label. An unmatched push status copies
				// that text without the push prefix and adds no push colour.
				String pullResult = stoppedLabel;
				String pushResult;
				Replicator replicator = ReplicatorRegistry.getInstance().getReplicator("replicatorPushAll",
						StorageManager.getInstance().getAppStorage().getDatabase(appId));
				if (replicator != null && replicator.getReplication() != null) {
					switch (replicator.getReplication().getStatus()) {
						case REPLICATION_ACTIVE:
							pushResult = pushLabel + "\n" + activeLabel;
							pushStatuses.add("yellow");
							break;
						case REPLICATION_IDLE:
							pushResult = pushLabel + "\n" + idleLabel;
							pushStatuses.add("turquoise");
							break;
						case REPLICATION_OFFLINE:
							pushResult = pushLabel + "\n" + offlineLabel;
							pushStatuses.add("red");
							break;
						case REPLICATION_STOPPED:
							pushResult = pushLabel + "\n" + stoppedLabel;
							pushStatuses.add("grey");
							break;
						default:
							pushResult = pullResult;
							break;
					}
				} else {
					// A missing push replicator or replication counts as stopped (grey).
					pushResult = pushLabel + "\n" + stoppedLabel;
					pushStatuses.add("grey");
				}

				Replicator pullReplicator = ReplicatorRegistry.getInstance().getReplicator("replicatorPullAllDataFirstRun",
						StorageManager.getInstance().getAppStorage().getDatabase(appId));

				// Counts down once for each check where a logged-in user has no preference key
				// starting with the built prefix and the first-run pull has a last error. The
				// check runs once per app ID, so two apps use two counts per tick; five such
				// checks reach 0 and raise the dialog.
				AgUser loggedInUser = GnLogin.loggedInUser;
				if (loggedInUser != null
						&& !PreferenceUtils.hasKeyWithPrefix(
								ReplicationManager.buildPrefKey(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
						&& pullReplicator != null
						&& pullReplicator.getReplication().getLastError() != null) {
					if (failureCountdown > 0) {
						failureCountdown--;
					}
					// The post runs later, so several ticks may queue posts before the dialog is
					// assigned; the inner null check lets only the first one show.
					if (warningDialog == null && failureCountdown == 0) {
						new Handler(Looper.getMainLooper()).post(() -> {
							if (warningDialog == null) {
								warningDialog = DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING,
										ResourceManager.getInstance().getStringForApp("@string/$msgBoxInitialReplicationFailedTitle"),
										ResourceManager.getInstance().getStringForApp("@string/$msgBoxInitialReplicationFailed"));
							}
						});
					}
				}

				// Any error-free first-run pull resets the countdown to 5.
				if (pullReplicator != null && pullReplicator.getReplication() != null && pullReplicator.getReplication().getLastError() == null) {
					failureCountdown = 5;
				}

				// A stopped or absent first-run pull falls back to the continuous pull replicator.
				if (pullReplicator != null && pullReplicator.getReplication().getStatus() != Replication.ReplicationStatus.REPLICATION_STOPPED) {
					switch (pullReplicator.getReplication().getStatus()) {
						case REPLICATION_ACTIVE:
							// An active pull is shown as offline when there is no network, or when
							// the Wi-Fi-only preference is set and Wi-Fi is not connected.
							if (NetworkUtils.isNetworkConnected() && (!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceInfo.isWifiConnected())) {
								pullResult = pullLabel + "\n" + activeLabel;
								pullStatuses.add("yellow");
							} else {
								pullResult = pullLabel + "\n" + offlineLabel;
								pullStatuses.add("red");
							}

							// An active pull clears any warning. The dismissal runs on the main
							// thread, is skipped when the activity is destroyed, and the field is
							// cleared either way.
							if (warningDialog != null) {
								new Handler(Looper.getMainLooper()).post(() -> {
									try {
										failureCountdown = 5;
										if (warningDialog != null && !((Activity) StorageManager.getInstance().getActivity()).isDestroyed()) {
											warningDialog.dismiss();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									warningDialog = null;
								});
							}
							break;
						case REPLICATION_IDLE:
							pullResult = pullLabel + "\n" + idleLabel;
							pullStatuses.add("turquoise");
							break;
						case REPLICATION_OFFLINE:
							pullResult = pullLabel + "\n" + offlineLabel;
							pullStatuses.add("red");
							break;
						case REPLICATION_STOPPED:
							pullResult = pullLabel + "\n" + stoppedLabel;
							pullStatuses.add("grey");
							break;
						default:
							break;
					}
				} else {
					Replicator continuousReplicator = ReplicatorRegistry.getInstance().getReplicator("replicatorPullAllDataContinuous",
							StorageManager.getInstance().getAppStorage().getDatabase(appId));

					if (continuousReplicator != null) {
						switch (continuousReplicator.getReplication().getStatus()) {
							case REPLICATION_ACTIVE:
								pullResult = pullLabel + "\n" + activeLabel;
								pullStatuses.add("yellow");
								break;
							case REPLICATION_IDLE:
								pullResult = pullLabel + "\n" + idleLabel;
								pullStatuses.add("turquoise");
								break;
							case REPLICATION_OFFLINE:
								pullResult = pullLabel + "\n" + offlineLabel;
								pullStatuses.add("red");
								break;
							case REPLICATION_STOPPED:
								pullResult = pullLabel + "\n" + stoppedLabel;
								pullStatuses.add("grey");
								break;
							default:
								break;
						}
					} else {
						// With no pull replicator at all, a usable network shows stopped (grey)
						// and no network shows offline (red).
						if (NetworkUtils.isNetworkConnected() && (!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceInfo.isWifiConnected())) {
							pullResult = pullLabel + "\n" + stoppedLabel;
							pullStatuses.add("grey");
						} else {
							pullResult = pullLabel + "\n" + offlineLabel;
							pullStatuses.add("red");
						}
					}
				}

				// These two keys are the ones buildNotification reads for each app row.
				HashMap<String, String> statusValues = new HashMap();
				statusValues.put("pushStatusMessage", pushResult);
				statusValues.put("pullStatusMessage", pullResult);

				statusMessage.put(appId, statusValues);
			}

			// Notification failures are swallowed so the progress broadcast below still runs.
			try {
				buildNotification(StorageManager.getInstance().getActivity(), "ObrolioServiceChannel", replicationTitle, statusMessage, colorFor(pushStatuses), colorFor(pullStatuses));
			} catch (RuntimeException ex) {
				// notification errors are ignored
			}

			return broadcastInitialProgress();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * interval(0, 1s) ticks at once and then every second, on RxJava's computation scheduler by
	 * default, which is why dialog work is posted to the main looper. The null guard keeps a
	 * second call from adding another subscription.
	 */
	public void startMonitoring() {
		if (statusSubscription == null) {
			statusSubscription = io.reactivex.Observable.interval(0L, 1L, TimeUnit.SECONDS)
					.subscribe(new io.reactivex.functions.Consumer<Long>() {
						// A false result disposes the subscription from inside its own tick, which
						// ends monitoring.
						public void onTick(Long tick) {
							if (!refreshStatus()) {
								stopMonitoring();
							}
						}

						@Override
						public void accept(Long value) {
							this.onTick(value);
						}
					});
		}
	}

	/**
	 * Clearing the field lets startMonitoring subscribe again and makes buildNotification stop
	 * posting.
	 */
	public void stopMonitoring() {
		if (statusSubscription != null) {
			statusSubscription.dispose();
			statusSubscription = null;
		}
	}
}
