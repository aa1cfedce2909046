/*
 * Checks whether the app can post notifications and whether the system restricts it in the
 * background. When a check fails, it shows one information dialog with a button leading to the
 * matching settings screen. showNotificationWarning is the entry point and the private checks and
 * launchers serve it. The package-private open methods are called from the dialogs' listeners. The
 * background and channel checks and both launchers catch their own exceptions and print them.
 */
package app.util2;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.resources.cache.ResourceManager;

public abstract class NotificationHelper
{
    /**
     * Package-private entry used by the notification dialog's listener to open the notification
     * settings screen.
     */
    static void openNotificationSettings(final Context context) {
        launchNotificationSettings(context);
    }
    static void openAppDetailsSettings(final Context context) {
        launchAppDetailsSettings(context);
    }

    /**
     * Up to API 32 (S_V2), disabled notifications or a disabled service channel come first, and
     * the battery dialog shows only when notifications are fine. On newer versions only background
     * restriction is checked. Nothing is shown when no check fails.
     */
    public static void showNotificationWarning(final Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (!areNotificationsEnabled(context) || !isChannelEnabled(context, "ObrolioServiceChannel"))
            {
                showNotificationDialog(context);
            }
            else if (isBackgroundRestricted(context)) {
                showBatteryDialog(context);
            }
        }
        else if(isBackgroundRestricted(context)) {
            showBatteryDialog(context);
        }
    }

    /**
     * Below API 28 the answer is false, as it is when the query throws.
     */
    private static boolean isBackgroundRestricted(final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager = (ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                return activityManager.isBackgroundRestricted();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A channel that does not exist yet counts as enabled, an empty id as disabled, and a failing
     * query as enabled. Below API 26 there are no channels, so the app-wide setting decides.
     */
    private static boolean isChannelEnabled(final Context context, final String channelId) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationChannel normalChannel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
                    if (normalChannel != null) {
                        return normalChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    } else // Return true if channel is not created yet
                    {
                        return true;
                    }
                } else {
                    return false;
                }
            }
            else {
                return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private static boolean areNotificationsEnabled(final Context context) {
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * From API 26 on, the package goes through the platform extra; older versions get the package
     * name and uid under plain string keys. A launch that throws, for example when no activity
     * handles the intent, is printed and ignored.
     */
    private static void launchNotificationSettings(final Context context) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void showBatteryDialog(final Context context) {
        // The same listener serves both buttons and acts only on the positive one, so the cancel
        // button does nothing here.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    NotificationHelper.openAppDetailsSettings(context);
                }
            }
        };
        // The replace turns literal backslash-n sequences in the resource text into real line
        // breaks.
        DialogManager.INSTANCE.showDialogWithTwoButtons(DialogManager.DialogType.INFORMATION, null,
                ResourceManager.getInstance().getStringForApp("@string/$androidSettingsBatteryDialogMessage").replace("\\n", "\n"),
                ResourceManager.getInstance().getStringForApp("@string/$androidSettingsBatteryDialogShow"),
                positiveListener,
                ResourceManager.getInstance().getStringForApp("@string/$androidSettingsBatteryDialogCancel"),
                positiveListener,
                null);
    }

    private static void launchAppDetailsSettings(final Context context)
    {
        try {
            Intent viewIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects this app's own details page in system settings.
            viewIntent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(viewIntent);
        }catch(Exception ex) { ex.printStackTrace(); }
    }
    private static void showNotificationDialog(final Context context)
    {

        // As in the battery dialog, only the positive button opens settings.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    NotificationHelper.openNotificationSettings(context);
                }
            }
        };
        DialogManager.INSTANCE.showDialogWithTwoButtons(DialogManager.DialogType.INFORMATION, null,
            ResourceManager.getInstance().getStringForApp("@string/$androidSettingsNotificationsDialogMessage").replace("\\n", "\n"),
            ResourceManager.getInstance().getStringForApp("@string/$androidSettingsNotificationsDialogShow"),
                positiveListener,
            ResourceManager.getInstance().getStringForApp("@string/$androidSettingsNotificationsDialogCancel"),
            positiveListener,
            null);
    }
}
