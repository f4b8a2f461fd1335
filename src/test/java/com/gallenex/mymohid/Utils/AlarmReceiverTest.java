/*
 * Tests alarm handling by type as sent through alarm(). Type 1 mutes the ringer around a salat,
 * type 2 posts a jamat notification, type 4 rebroadcasts UPDATE_ADHAN, and other or missing types
 * only log. Results are read from the AudioManager, the notifications, the sticky FCMEvent, the
 * scheduled alarms and the MMHD log.
 */
package com.gallenex.mymohid.Utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import com.gallenex.mymohid.AppTest;
import com.gallenex.mymohid.HomeActivity;
import com.gallenex.mymohid.R;
import com.gallenex.mymohid.SignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

public class AlarmReceiverTest extends AppTest {

    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void muteAlarmVibratesForMuteTimeWhenTheSalatSwitchIsOn() {
        // Per-salat switches such as "asr" start unset. The Isha alarm in a later test, with its
        // switch unset, leaves the ringer normal.
        prefs.edit().putBoolean("asr", true).apply();

        // Index 2 titled Asr is expected to switch to vibrate and post a SALAT_UPDATE sticky event
        // carrying that index.
        alarm(1, 2, "Asr", "4:30");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("SALAT_UPDATE", sticky().getMessage());
        assertEquals(2, sticky().getIdx());

        // The ringer comes back to normal between 14 and 16 minutes later, which brackets a
        // 15-minute mute timed on the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void muteEndsBySystemAlarmWhenTheProcessIsGone() {
        prefs.edit().putBoolean("asr", true).apply();
        alarm(1, 2, "Asr", "4:30");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restore = alarms.peekNextScheduledAlarm();
        // Besides the in-process timer, a system alarm is set for elapsedRealtime plus 15 minutes
        // (900000 ms), so the ringer is restored even without the process.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, restore.getTriggerAtMs());
        alarms.fireAlarm(restore); // the process's timer is gone, not run
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void muteAlarmLeavesTheRingerWhenSwitchedOffOrNotRinging() {
        alarm(1, 4, "Isha", "8:30");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, sticky().getIdx());

        // The mute acts only on a normal ringer: starting from vibrate or silent, the mode is
        // neither changed nor set back after the mute time.
        prefs.edit().putBoolean("fajar", true).apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        alarm(1, 0, "Fajr", "6:00");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        alarm(1, 0, "Fajr", "6:00");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // The Jumuah alarm at index 6 is expected to post index 0 in the sticky event.
        alarm(1, 6, "Jumuah", "1:30");
        assertEquals(0, sticky().getIdx());
    }

    @Test
    public void jamatAlertNotifiesWithTheAppName() {
        alarm(2, 2, "Asr", "4:30");

        // The title is the app_name string, and the text joins the salat title, " Jamat:" and the
        // time, e.g. "Asr Jamat:4:30".
        assertEquals(app.getString(R.string.app_name), shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Asr Jamat:4:30", shownText());
    }

    @Test
    public void jamatAlertFollowsTheDayRulesAndTheDailySwitch() {
        // Zuhr and Jumuah are expected to exclude each other by weekday: Zuhr notifies except on
        // Friday, and Jumuah only on Friday. The assertions are therefore built to hold on
        // whatever day the test runs.
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;

        alarm(2, 1, "Zuhr", "1:30");
        assertEquals(!friday, shown() != null);
        notifications.cancelAll();
        alarm(2, 6, "Jumuah", "1:30");
        assertEquals(friday, shown() != null);
        notifications.cancelAll();

        // With dailySalatNotification off, the Asr jamat alarm is expected to post nothing.
        prefs.edit().putBoolean("dailySalatNotification", false).apply();
        alarm(2, 2, "Asr", "4:30");
        assertNull(shown());
    }

    @Test
    public void adhanUpdateAlarmBroadcastsUpdateAdhan() {
        alarm(4, 0, null, null);

        // Index 1 because index 0 is the test's own alarm broadcast; the receiver's rebroadcast is
        // recorded after it.
        assertEquals("UPDATE_ADHAN", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void unknownOrMissingTypeOnlyLogs() {
        alarm(9, 2, "Asr", "4:30");
        alarm(null, 2, "Asr", "4:30");

        // Only the two test broadcasts are recorded, and exactly one MMHD log line is written per
        // alarm.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertNull(shown());
        assertNull(sticky());
        assertEquals(2, ShadowLog.getLogsForTag("MMHD").size());
    }

    @Test
    public void notificationTapOpensHomeActivityOnlyWhileItsTaskRuns() {
        // With no running tasks, the tap opens SignInActivity. Once a task has HomeActivity as its
        // base activity, the tap opens HomeActivity instead.
        alarm(2, 2, "Asr", "4:30");
        assertEquals(SignInActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        alarm(2, 2, "Asr", "4:30");
        assertEquals(HomeActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
