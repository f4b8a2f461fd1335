/*
 * Tests how the push service handles message text: iqamah change lists, announcements, and
 * messages it should ignore. Each case is checked through the posted notification, the stored
 * salat data and the sticky FCMEvent.
 */
package com.gallenex.mymohid.FCM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gallenex.mymohid.AppTest;
import com.gallenex.mymohid.SignInActivity;
import com.gallenex.mymohid.UpdateHelper;

import org.junit.Test;

public class FCMMsgListenerServiceTest extends AppTest {

    @Test
    public void iqamahChangeSavesAdhanTimesAndNotifiesChangesOutsidePositionThree() throws Exception {
        // The message entries split on '|' and their fields on '*' as name, iqamah, adhan. Fajr
        // matches the stored 6:00, so it is not listed. Zuhr (1:15 to 1:30) and Isha (8:00 to
        // 8:30) are listed. Maghrib at index 3 changes from 4:50 to 5:00 yet is left out, while
        // its adhan 4:55 is still saved. The empty entry at index 2 leaves that adhan at 4:00.
        prefs.edit().putString("salat", "[{salat_time:'6:00',mhid_adhan_time:'5:30'},{salat_time:'1:15',mhid_adhan_time:'1:00'},"
                + "{salat_time:'4:30',mhid_adhan_time:'4:00'},{salat_time:'4:50',mhid_adhan_time:'4:45'},{salat_time:'8:00',mhid_adhan_time:'7:45'}]").apply();
        String message = "Iqamah Time Change?Fajr*6:00*5:40|Zuhr*1:30*1:15||Maghrib*5:00*4:55|Isha*8:30*8:15";

        push(message, null, null);
        assertEquals("Iqamah Time Change", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zuhr\t\t-\t\t1:30\nIsha\t\t-\t\t8:30\n", shownText());
        assertEquals("4:00", UpdateHelper.getInstance(app).getSalatList().get(2).getMhid_adhan_time());
        assertEquals("4:55", UpdateHelper.getInstance(app).getSalatList().get(3).getMhid_adhan_time());
        assertEquals(message, sticky().getMessage());
    }

    @Test
    public void iqamahChangeNotifiesNothingWhenUnchangedOrSwitchedOff() throws Exception {
        prefs.edit().putString("salat", "[{salat_time:'6:00',mhid_adhan_time:'5:30'}]").apply();

        // The iqamah equals the stored 6:00, so nothing is posted. After that, with the switch
        // off, even a real change to 6:10 posts nothing, yet the sticky event still carries the
        // message.
        push("Iqamah Time Change?Fajr*6:00*5:40", null, null);
        assertNull(shown());
        prefs.edit().putBoolean("salatTimeChangeNotification", false).apply();
        push("Iqamah Time Change?Fajr*6:10*5:40", null, null);
        assertNull(shown());
        assertEquals("Iqamah Time Change?Fajr*6:10*5:40", sticky().getMessage());
    }

    @Test
    public void announcementNotifiesTitleAndBodyUnlessSwitchedOff() throws Exception {
        // The shown title and body come from the notification keys, not from the text after '='.
        push("ANNOUNCEMENT=Eid", "Eid prayer", "At 8:00 in the hall");
        assertEquals("Eid prayer", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At 8:00 in the hall", shownText());
        assertEquals("At 8:00 in the hall", shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(SignInActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling first makes shown() null unless the second push posts again.
        notifications.cancelAll();
        prefs.edit().putBoolean("announcementNotification", false).apply();
        push("ANNOUNCEMENT=Jumuah", "Jumuah", "At 1:30");
        assertNull(shown());
        // The sticky message has its '=' turned into ':', and it is posted even with announcements
        // switched off.
        assertEquals("ANNOUNCEMENT:Jumuah", sticky().getMessage());
    }

    @Test
    public void emptyMissingOrUnmatchedMessageDoesNothing() throws Exception {
        // Empty, absent and unrecognised messages each post neither a notification nor a sticky
        // event.
        push("", "Title", "Body");
        push(null, "Title", "Body");
        push("Something else", "Title", "Body");

        assertNull(shown());
        assertNull(sticky());
    }
}
