/*
 * Handles incoming Firebase Cloud Messaging messages by reading the notification body and title
 * and the "message" data field, then routing on that field's text to a data refresh through
 * UpdateHelper, a system notification, or both. Iqamah change messages are parsed against the
 * stored salat list, which is updated in place with new adhan times, and produce a summary of the
 * changed entries. Announcement and iqamah messages are also posted as sticky FCMEvents on the
 * EventBus. A notification tap opens HomeActivity when a task rooted at it is running, otherwise
 * SignInActivity.
 */
package com.gallenex.mymohid.FCM;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallenex.mymohid.HomeActivity;
import com.gallenex.mymohid.R;
import com.gallenex.mymohid.SignInActivity;
import com.gallenex.mymohid.UpdateHelper;
import com.gallenex.mymohid.salat.SalatInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FCMMsgListenerService extends FirebaseMessagingService {

    private static final String TAG = FCMMsgListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage == null)
            return;


        // Empty defaults let the branches below run with blank text when the message has no
        // notification part or no "message" key; an empty message matches no branch and does
        // nothing.
        String NotificationContent="";
        String message = "";
        String title="";
        if (remoteMessage.getNotification() != null) {
            NotificationContent= remoteMessage.getNotification().getBody();
            title = remoteMessage.getNotification().getTitle();
        }
        if(remoteMessage.getData().containsKey("message")) {
            message = remoteMessage.getData().get("message");
            if (!message.equals("")) {
                // Turns key=value text into key:value, so a payload such as "ANNOUNCEMENT=Eid"
                // becomes "ANNOUNCEMENT:Eid" and matches the prefix tests below.
                message = message.replace('=', ':');
            }
        }


        FCMEvent notification = new FCMEvent(message);

        // Branches are tried in order and the first match wins. Only the exact text "UPDATE"
        // matches by equality, so "UPDATE_PR" and "UPDATE_FR" reach their own branches, while any
        // text containing "UPDATE_PORTAL" triggers the full update.
        if(message.equals("UPDATE") || message.contains("UPDATE_PORTAL"))
        {
            UpdateHelper.getInstance(this).updateData();
        } else if(message.contains("Iqamah Time Change")) {
            processIqamahChangeNotification(message);
            // Posted sticky so a subscriber that registers later still receives the latest event.
            EventBus.getDefault().postSticky(notification);
        } else if(message.contains("ANNOUNCEMENT:")) {
            // The preference defaults to true, so announcements notify unless switched off; the
            // event is posted either way.
            boolean sendNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("announcementNotification",true);
            if (sendNotification) {
                sendNotification(NotificationContent,title);
            }
            EventBus.getDefault().postSticky(notification);
        } else if(message.contains("New Program:")) {
            // update pr info
            UpdateHelper.getInstance(this).updatePrData();
            sendNotification(NotificationContent,title);
        } else if(message.contains("UPDATE_PR"))
        { // just update pr info
            UpdateHelper.getInstance(this).updatePrData();
        } else if(message.contains("UPDATE_FR"))
        {
            UpdateHelper.getInstance(this).updateFrData();
        } else if(message.contains("New Event:"))
        {
            UpdateHelper.getInstance(this).updateFrData();
            sendNotification(NotificationContent,title);
        }else if(message.contains("UPDATE_DONATION"))
        {
            UpdateHelper.getInstance(this).updateCatData();
        }
    }

    /**
     * Returns the number of entries listed in the summary, which the caller ignores. The message
     * must contain '?' and every non-empty entry must have three '*'-separated fields; otherwise
     * indexing the split arrays throws ArrayIndexOutOfBoundsException.
     */
    private int processIqamahChangeNotification(String notification_msg) {

        boolean sendNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("salatTimeChangeNotification", true);

        ArrayList<SalatInfo> tempSalatList = UpdateHelper.getInstance(this).getSalatList();

        int iqamahChangeCount = 0;
        String notificationMsg = "";
        // entries after '?' are separated by '|', each as title*time*adhan
        String[] tempNewSalatArray = notification_msg.split("\\?")[1].split("\\|");

            Log.d("IqamahTimeChange", " IQTC Notifiacation is working for \n"+ notification_msg);
            System.out.println(" IQTC Notifiacation is working for \n"+ notification_msg);

        // Entry position i doubles as the index into the stored salat list, so a skipped empty or
        // "*" entry still uses up its index. Example: with "...?Fajr*5:30*5:00" and a stored time
        // of 5:15, the line "Fajr\t\t-\t\t5:30" is added and the count becomes 1.
        for (int i = 0; i < tempNewSalatArray.length; i++) {

            if (tempNewSalatArray[i].equals("*") || tempNewSalatArray[i].equals(""))
            {
                continue;
            }

            String newTitle = tempNewSalatArray[i].split("\\*")[0];
            String newTime  = tempNewSalatArray[i].split("\\*")[1];
            String currentTime = tempSalatList.get(i).getSalat_time();
            String newAdhan = tempNewSalatArray[i].split("\\*")[2];

            // Save new adhan time in the salat list.
            UpdateHelper.getInstance(this).getSalatList().get(i).setMhid_adhan_time(newAdhan);

            // Index 3 never appears in the summary, even when its time changed, but its adhan time
            // has already been saved above.
            if ((i == 3) || (newTime.equals(currentTime)))
                continue;

            notificationMsg += (newTitle +"\t\t-\t\t" + newTime + "\n");
            iqamahChangeCount++;
        }

        // Sent only when the user preference (default true) allows it and at least one entry
        // changed.
        if(sendNotification && iqamahChangeCount > 0) {
            sendNotification(notificationMsg,"Iqamah Time Change");
        }
        return iqamahChangeCount;
    }


    /**
     * Create and show a simple notification containing the received message.
     *
     * @param notification_msg message received.
     * @param title notification title.
     */
    private void sendNotification(String notification_msg, String title) {
        Intent intent = null;

        if(isAppRunning()) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, SignInActivity.class);
        }

        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be sent once, from the
        // notification tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(notification_msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each notification replace the one before; AlarmReceiver posts with
        // the same id, so the two replace each other's notifications.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Returns true at the first running task whose base activity class name contains
     * "HomeActivity"; with no match or no tasks it returns false.
     */
    public boolean isAppRunning(){
        boolean recent  = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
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
