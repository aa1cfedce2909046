package com.obrolio.android.nfcservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;

import app.log.AppLogger;
import app.nfc.NfcMessages;
import app.nfc.options.AlertType;
import app.nfc.options.NfcSourceType;
import app.nfc2.MifareUltralightHelper;
import app.nfc2.NdefHelper;
import app.service.BaseService;
import app.service.ServiceResult;
import app.util.DialogHelper;
import nfcmodel.NfcResult;
import nfcmodel.ProtectionMode;

/**
 * Reads (and on request writes) NFC tags for the activity it is bound to. While started, the
 * activity gets tags by foreground dispatch and hands them to onNewIntent. Each read tag is
 * delivered as an NfcServiceData result; each write ends in a ResultListener call.
 */
public class NfcService extends BaseService {

    private static final String LOG_TAG = "NfcService";

    /**
     * Set while the "read interval" message is showing; DialogHelper clears it on Ok.
     */
    public static boolean readIntervalMessageShown = false;

    /**
     * Told the outcome of each tag write; getLastResult holds the result itself.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }

    private String cancelText;
    private String adapterRequiredText;
    private String alertFileText;
    private String assetTypesText;
    private String sameTagText;
    private String part1Text;
    private String part2Text;
    private String part3Text;
    private String securityErrorText;
    private String vibrateErrorText;
    private String extraText;
    private String okText;
    private String questionText;
    private String progressText;

    private Integer readIntervalMs;
    private AlertType feedbackType = AlertType.NONE;
    private NfcSourceType idType = NfcSourceType.TAGID;
    private String soundFile;
    private boolean skipNdef = false;
    private boolean writeMode = false;
    private boolean stopAfterRead = false;
    private boolean readingEnabled = true;
    /** The read interval applies to the same tag only (true) or to every tag (false). */
    private boolean readIntervalSameContent = true;
    /** Also reads the raw NTAG memory when the tag holds no NDEF text. */
    public boolean extendedReading = false;

    private ResultListener resultListener;
    private String lastContent;
    private NfcResult lastResult;
    private String fieldValue;
    private String lastTagId;
    private long lastReadMillis = 0;

    public NfcService(Context context) {
        super(context, "nfc");
    }

    /**
     * True when the device has NFC and it is switched on. With showDialog, a missing adapter is
     * reported and a switched-off adapter opens the NFC settings.
     */
    public static boolean checkNfcEnabled(Context context, boolean showDialog) {
        NfcAdapter adapter = context == null ? null : NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "No NFC adapter on this device");
            if (showDialog && context != null) {
                DialogHelper.showError(context, "NFC", 0);
            }
            return false;
        }
        if (!adapter.isEnabled()) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "NFC is switched off");
            if (showDialog) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onStart() {
        Activity activity = getActivity();
        NfcAdapter adapter = getContext() == null ? null : NfcAdapter.getDefaultAdapter(getContext());
        if (adapter == null) {
            if (activity != null && adapterRequiredText != null) {
                DialogHelper.showError(activity, adapterRequiredText, 0);
            }
            return;
        }
        if (activity != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            try {
                adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            } catch (IllegalStateException e) {
                // the activity is not in the foreground yet; onResume starts the service again
                AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "Foreground dispatch not enabled: " + e.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        Activity activity = getActivity();
        NfcAdapter adapter = getContext() == null ? null : NfcAdapter.getDefaultAdapter(getContext());
        if (adapter != null && activity != null) {
            try {
                adapter.disableForegroundDispatch(activity);
            } catch (IllegalStateException e) {
                AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, "Foreground dispatch not disabled: " + e.getMessage());
            }
        }
        onRelease();
    }

    /**
     * Called when the service stops listening.
     */
    public void onRelease() {
    }

    /**
     * Handles one discovered tag: writes the pending field value when there is one, reads the tag
     * and delivers what it holds.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        if (!isStarted() || !readingEnabled) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, LOG_TAG, extraText != null ? extraText : "NFC service not started");
            return;
        }
        String tagId = NfcMessages.toHex(tag.getId());
        long now = System.currentTimeMillis();
        if (readIntervalMs != null && (!readIntervalSameContent || (tagId != null && tagId.equals(lastTagId)))
                && now - lastReadMillis < readIntervalMs) {
            showReadIntervalMessage();
            return;
        }
        lastTagId = tagId;
        lastReadMillis = now;

        if (fieldValue != null) {
            writeTag(intent, fieldValue);
            fieldValue = null;
        }

        String content = skipNdef ? null : NdefHelper.readNdefText(intent);
        if (content == null && extendedReading) {
            try {
                content = MifareUltralightHelper.readText(intent);
            } catch (Exception e) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Tag memory not readable: " + e.getMessage());
            }
        }
        giveFeedback();
        deliverResult(new ServiceResult(new NfcServiceData(tagId, content)));
    }

    private void writeTag(Intent intent, String value) {
        ProgressDialog progress = progressText == null || getActivity() == null ? null
                : DialogHelper.showProgressDialog(getActivity(), progressText, ProgressDialog.STYLE_SPINNER, true, 0, 0);
        NfcResult result;
        try {
            result = MifareUltralightHelper.isNtag(intent) ? MifareUltralightHelper.writeText(intent, value)
                    : NdefHelper.writeTag(NdefHelper.createTextMessage(value), intent);
            if (result == NfcResult.SUCCESS && writeMode && MifareUltralightHelper.isNtag(intent)) {
                result = MifareUltralightHelper.applyProtection(intent, ProtectionMode.SET);
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Tag write failed: " + e.getMessage());
            result = NfcResult.EXCEPTION;
        }
        if (progress != null) {
            progress.dismiss();
        }
        lastResult = result;
        if (resultListener != null) {
            resultListener.onResult(result == NfcResult.SUCCESS);
        }
    }

    private void showReadIntervalMessage() {
        if (readIntervalMessageShown || getActivity() == null) {
            return;
        }
        readIntervalMessageShown = true;
        StringBuilder message = new StringBuilder();
        for (String part : new String[]{readIntervalSameContent ? sameTagText : part1Text, String.valueOf(readIntervalMs / 1000), part2Text, part3Text}) {
            if (part != null) {
                message.append(message.length() > 0 ? " " : "").append(part);
            }
        }
        DialogHelper.showError(getActivity(), message.toString(), 1);
    }

    private void giveFeedback() {
        if (feedbackType == AlertType.VIBRATE) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(200);
                }
            } catch (SecurityException e) {
                if (getActivity() != null) {
                    DialogHelper.showError(getActivity(), vibrateErrorText != null ? vibrateErrorText : securityErrorText, 0);
                }
            }
        } else if (feedbackType == AlertType.SOUND) {
            if (soundFile == null || !new File(soundFile).exists()) {
                if (getActivity() != null && alertFileText != null) {
                    DialogHelper.showError(getActivity(), alertFileText, 0);
                }
                return;
            }
            if (!soundFile.matches("(?i).*\\.(mp3|wav|ogg)$")) {
                if (getActivity() != null && assetTypesText != null) {
                    DialogHelper.showError(getActivity(), assetTypesText, 0);
                }
                return;
            }
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setDataSource(soundFile);
                player.setOnCompletionListener(MediaPlayer::release);
                player.prepare();
                player.start();
            } catch (Exception e) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Sound not played: " + e.getMessage());
                if (player != null) {
                    player.release();
                }
            }
        }
    }

    public void setCancelText(String text) { this.cancelText = text; }

    public void setAdapterRequiredText(String text) { this.adapterRequiredText = text; }

    public void setAlertFileText(String text) { this.alertFileText = text; }

    public void setAssetTypesText(String text) { this.assetTypesText = text; }

    public void setSameTagText(String text) { this.sameTagText = text; }

    public void setPart1Text(String text) { this.part1Text = text; }

    public void setPart2Text(String text) { this.part2Text = text; }

    public void setPart3Text(String text) { this.part3Text = text; }

    public void setSecurityErrorText(String text) { this.securityErrorText = text; }

    public void setVibrateErrorText(String text) { this.vibrateErrorText = text; }

    public void setExtraText(String text) { this.extraText = text; }

    public void setOkText(String text) { this.okText = text; }

    public void setQuestionText(String text) { this.questionText = text; }

    public void setProgressText(String text) { this.progressText = text; }

    public void setReadIntervalMs(Integer readIntervalMs) { this.readIntervalMs = readIntervalMs; }

    public void setReadingEnabled(boolean readingEnabled) { this.readingEnabled = readingEnabled; }

    public void setReadingIntervalForSameContent(boolean sameContent) { this.readIntervalSameContent = sameContent; }

    public void setFeedbackType(AlertType feedbackType) { this.feedbackType = feedbackType; }

    public void setIdType(NfcSourceType idType) { this.idType = idType; }

    public NfcSourceType getIdType() { return idType; }

    public void setSoundFile(String soundFile) { this.soundFile = soundFile; }

    public void setSkipNdef(boolean skipNdef) { this.skipNdef = skipNdef; }

    public void setWriteMode(boolean writeMode) { this.writeMode = writeMode; }

    public boolean isWriteMode() { return writeMode; }

    public void setStopAfterRead(boolean stopAfterRead) { this.stopAfterRead = stopAfterRead; }

    public boolean isStopAfterRead() { return stopAfterRead; }

    /**
     * Tag contents are encrypted when the "encryption" parameter set stopAfterRead.
     */
    public boolean isEncrypted() { return stopAfterRead; }

    public void setResultListener(ResultListener resultListener) { this.resultListener = resultListener; }

    public void setLastContent(String lastContent) { this.lastContent = lastContent; }

    public String getLastContent() { return lastContent; }

    public NfcResult getLastResult() { return lastResult; }

    /**
     * The text the next discovered tag is written with.
     */
    public void setFieldValue(String fieldValue) { this.fieldValue = fieldValue; }
}
