/*
 * Runs a started, unbound service that retries queued offline emails every ten minutes on a worker
 * thread until the service is destroyed. The worker calls sendPendingEmails, which claims a
 * class-wide sending flag so only one pass runs at a time. That pass fetches unsent emails from
 * OfflineEmailDao and hands each to sendEmail. sendEmail deletes an email after a success response
 * and otherwise records the response as its status. onDestroy ends the loop by clearing running
 * and interrupting the sleeping worker.
 */
package com.obrolio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.log.AppLogger;

import java.util.HashSet;

import app.mail.MailSender;

import org.json.JSONObject;

import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;

public class EmailService extends Service {
    private static final String TAG = EmailService.class.getSimpleName();

    private Thread worker = null;
    private volatile boolean running = false;
    /**
     * Static, so the claim spans all service instances; it is cleared at the end of each pass and
     * by onDestroy.
     */
    private static volatile boolean  sending = false;

    private static synchronized boolean claimSending() {
        if (sending) {
            return false;
        }
        sending = true;
        return true;
    }



    /**
     * Returns without doing anything when another pass holds the flag; a null or empty result from
     * the DAO still releases the flag.
     */
    private void sendPendingEmails() {
        if(claimSending()){
            AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending START");
            HashSet<OfflineEmail> emails = OfflineEmailDao.getUnsentEmails();

            if(emails != null && emails.size() != 0) {

                for(OfflineEmail email : emails ){
                    sendEmail(email);

                }

                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending STOP");
                sending = false;

            }  else {
                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending STOP, no emails");
                sending = false;
            }
        }
    }

    /**
     * Returns true only when the response has type equal to success, after deleting the stored
     * email. A response of another type is saved as the email's status, keyed by its id turned
     * into a string. A null response leaves the record unchanged, and it and any exception return
     * false.
     */
    public static boolean sendEmail(OfflineEmail offlineEmail){


        try {
            MailSender mailSender = new MailSender();
            JSONObject result = mailSender.sendEmail(offlineEmail);

            if (result != null) {
                if (result.has("type") && result.get("type").equals("success")) {
                    AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending - MAIL SENT! TO: " + offlineEmail.getRecipient() + ", SUBJECT: " + offlineEmail.getSubject() + ", RESPONSE: " + result.toString());
                   OfflineEmailDao.deleteEmail(offlineEmail);
                   return true;
                }
                else {
                    OfflineEmailDao.updateStatus(offlineEmail.getId() + "", result.toString());
                    AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + offlineEmail.getRecipient() + ", SUBJECT: " + offlineEmail.getSubject() + ", RESPONSE: " + result.toString());
                }
            } else {
                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + offlineEmail.getRecipient() + ", SUBJECT: " + offlineEmail.getSubject() + ", RESPONSE: NULL!");
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Email sending - MAIL NOT SENT! TO: " + offlineEmail.getRecipient() + ", SUBJECT: " + offlineEmail.getSubject());
            e.printStackTrace();
        }
        return  false;
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service stopped!");
        running = false;

        try {
            if (worker != null) {
                worker.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Releasing the static claim here lets a later service instance start a new pass.
        sending = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service started!");
        running = true;
        // A repeated start command only marks the service as running again and keeps the existing
        // worker, so at most one loop runs per instance.
        if (worker != null && worker.isAlive()) {
            return Service.START_NOT_STICKY;
        }

        // Create the Worker thread with new Runnable implementation.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends first, then sleeps; the interrupt from onDestroy cuts the sleep short,
                // after which the loop sees running false and stops the service.
                do {
                    triggerSend(EmailService.this);
                    try {
                        Thread.sleep(600000); //10 minutteen valist
                    } catch (InterruptedException in) {
                        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service interrupted");
                    }
                } while (isRunning(EmailService.this));

                EmailService.this.stopSelf();
            }
        });
        worker.start();
        return Service.START_NOT_STICKY;
    }

    static boolean isRunning(EmailService dummyService) {
        return dummyService.running;
    }

    static void triggerSend(EmailService dummyService) {
        dummyService.sendPendingEmails();
    }

    static String getTag() {
        return TAG;
    }
}
