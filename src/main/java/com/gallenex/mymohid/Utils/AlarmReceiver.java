/*
 * Handles alarm broadcasts for salat times by dispatching on the ALARM_TYPE extra. Mute alarms
 * switch a normal ringer to vibrate for the user's chosen number of minutes. They restore it
 * through an in-process CountDownTimer and through an exact AlarmManager alarm that returns here
 * as type 5, then post a sticky FCMEvent with the salat index. Alert alarms post a Jamat
 * notification, subject to day-of-week index rules and a preference, and the other types refresh
 * program data or rebroadcast an adhan update. The helpers read the context from a field that
 * onReceive sets first.
 */
package com.gallenex.mymohid.Utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallenex.mymohid.BuildConfig;
import com.gallenex.mymohid.FCM.FCMEvent;
import com.gallenex.mymohid.FCM.GcmBroadcastReceiver;
import com.gallenex.mymohid.HomeActivity;
import com.gallenex.mymohid.R;
import com.gallenex.mymohid.SignInActivity;
import com.gallenex.mymohid.UpdateHelper;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;

/**
 * Receives Adhan And Iqamah alerts
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    private Context cntxt;
    /**
     * Kept as a field so the timer's onFinish can reach it after handleMuteAlarm returns.
     */
    private AudioManager audioManager;
    /**
     * Mute length in milliseconds, set by initializeTimer and used by both the timer and the
     * restore alarm.
     */
    private int muteTimerInt;
    /**
     * Preference keys indexed by SALAT_IDX 0 to 4, each holding whether muting is enabled for that
     * salat.
     */
    private String[] muteBtnPrefKeyArray = {"fajar", "zuhr", "asr", "maghrib", "isha"};

    @Override
    public void onReceive(Context context, Intent intent) {

        // ALARM_TYPE values: 1 is mute, 2 is alert, 3 is expiry refresh, 4 is the adhan update
        // broadcast, 5 is the end of a mute. A missing extra reads as 0 and falls to the default branch.
        int alarm_type = intent.getExtras().getInt("ALARM_TYPE");
        // Stored before dispatch because every handler reads the context from this field.
        cntxt = context;

        switch(alarm_type) {
            case 1:
                handleMuteAlarm(intent);
                break;

            case 2:
                handleAlertAlarm(intent);
                break;

            case 3:
                handlePrExpiryAlarm(intent);
                break;

            case 4:
                Log.d("MMHD", "----------> Received ADHAN UPDATE Alarm <----------");
                // Forwards to any receivers registered for the UPDATE_ADHAN action.
                context.sendBroadcast(new Intent("UPDATE_ADHAN"));
                break;

            case 5:
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;

            default:
                Log.d("MMHD", "----------> Received UNKNOWN Alarm <----------");
        }
    }

    private void handlePrExpiryAlarm(Intent intent) {

        UpdateHelper.getInstance(cntxt).updatePrData();


    }

    /**
     * Static, so it is shared across receiver instances; each mute alarm replaces it with a new
     * timer.
     */
    private static CountDownTimer waitTimer = null;

    private void handleMuteAlarm(Intent intent) {

        int salat_idx = intent.getExtras().getInt("SALAT_IDX");
        String salat_title = intent.getExtras().getString("SALAT_TITLE");

        audioManager = (AudioManager) cntxt.getSystemService(Context.AUDIO_SERVICE);

        // Runs before the checks below, so the mute length is reread and the timer rebuilt on
        // every mute alarm, even when no mute happens.
        initializeTimer();

        // Vibrate is set, and the restore timer and alarm started, only when the ringer is on
        // normal. A mode the user chose is therefore left alone.
        if(salat_idx <= 4) {
            if (PreferenceManager.getDefaultSharedPreferences(cntxt).getBoolean(muteBtnPrefKeyArray[salat_idx], false)) {
                Log.d("MMHD", "****** MUTE ALARM TRIGGERED ******* [" + salat_idx + "][" + salat_title + "]");
                // make sure mode is normal, not already vibrate or silent.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    waitTimer.start();
                    // The timer is lost if the process is reclaimed; the system alarm still ends the mute.
                    ((AlarmManager) cntxt.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + muteTimerInt,
                            PendingIntent.getBroadcast(cntxt, 0, new Intent("MUTE_END", null, cntxt, AlarmReceiver.class).putExtra("ALARM_TYPE", 5), 0));
                }
            }
        }

        // Posted for indexes 0 to 4 whether or not the ringer was changed, so listeners hear of
        // every mute alarm.
        FCMEvent notification = new FCMEvent("SALAT_UPDATE");

        if(salat_idx >= 0 && salat_idx <= 4) {
            notification.setIdx(salat_idx); // used as salat index.
            EventBus.getDefault().postSticky(notification);
        }
    }

    private void handleAlertAlarm(Intent intent) {

        boolean sendNotification = false;
        int salat_idx = intent.getExtras().getInt("SALAT_IDX");
        String salat_title = intent.getExtras().getString("SALAT_TITLE");
        String salat_time = intent.getExtras().getString("SALAT_TIME");
        // The day of week comes from the device clock at the moment the alarm fires.
        Calendar cal = Calendar.getInstance();

        Log.d("MMHD", "----> ALERT ALARM TRIGGERED -----> [" + salat_idx + "][" + salat_title + "]");

        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            // on friday, skip index 1
            if(salat_idx != 1) {
                // The preference is read only when the index passes the day rule; it defaults to
                // true.
                sendNotification = PreferenceManager.getDefaultSharedPreferences(cntxt).getBoolean("dailySalatNotification", true);
            }
        }
        // on other days, skip indexes 6, 8 and 10
        else if( (salat_idx != 6) &&
                 (salat_idx != 8) &&
                 (salat_idx != 10) ) {

                sendNotification = PreferenceManager.getDefaultSharedPreferences(cntxt).getBoolean("dailySalatNotification", true);
        }

        if (sendNotification) {
            // Example: title "Asr" and time "4:30" give the text "Asr Jamat:4:30".
            sendNotification(salat_title + " Jamat:" + salat_time);
        }
    }

    /**
     * Unlike the FCM listener's version, it sets no big-text style and takes its title from the
     * build's application id.
     */
    private void sendNotification(String notification_msg) {
        String msgTitle;
        Intent intent = null;
        if(isAppRunning()) {
            intent = new Intent(cntxt, HomeActivity.class);
        } else {
            intent = new Intent(cntxt, SignInActivity.class);
        }

        // For this one application id the title is the stored "m_short_name", falling back to
        // app_name when unset; every other build uses app_name.
        if(BuildConfig.APPLICATION_ID.equals("com.gallenex.mymohid.masjidconnect")) {
            msgTitle = PreferenceManager.getDefaultSharedPreferences(cntxt).getString("m_short_name", cntxt.getString(R.string.app_name));
        } else {
            msgTitle = cntxt.getString(R.string.app_name);
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);

        PendingIntent pendingIntent = PendingIntent.getActivity(cntxt, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(cntxt)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(msgTitle)
                .setContentText(notification_msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is shared with the FCM listener's notifications, so each new one replaces whichever
        // was shown last.
        notificationManager.notify(0, notificationBuilder.build());

    }

    // Initialize timer
    private void initializeTimer() {
        String muteTimerStr = PreferenceManager.getDefaultSharedPreferences(cntxt).getString("mute_time", "15");
        // Example: the default "15" gives 15 * 60 * 1000 = 900000 ms. A non-numeric stored value
        // throws NumberFormatException.
        muteTimerInt = Integer.parseInt(muteTimerStr) * 60 * 1000; // convert string to int & minutes to milliseconds

        // The one-second ticks are unused. When it finishes, the ringer is set back to NORMAL.
        waitTimer = new CountDownTimer(muteTimerInt, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }
            @Override
            public void onFinish() {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        };
    }

    /**
     * Same scan as the FCM listener: true at the first task whose base activity class name
     * contains "HomeActivity", false otherwise or with no tasks.
     */
    public boolean isAppRunning(){
        boolean recent  = false;
        ActivityManager activityManager = (ActivityManager) cntxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : recentTasks) {
            ComponentName taskInfo = task.baseActivity;
            String className = taskInfo.getClassName();
            if (className.contains("HomeActivity")) {
                recent = true;
                break;
            } else
                recent = false;
        }
        return recent;
    }
}
