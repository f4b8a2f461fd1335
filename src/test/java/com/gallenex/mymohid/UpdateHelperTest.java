/*
 * Tests that alarms and pushes make UpdateHelper fetch the right data sets from PortalStub and
 * store them, and that failed fetches keep the stored data. Each set is served as a one-item JSON
 * array whose salat_time is the set's own name, so a stored value shows which file it came from.
 */
package com.gallenex.mymohid;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class UpdateHelperTest extends AppTest {

    @Before
    public void servePortalData() throws Exception {
        for (String dataSet : new String[] {"salat", "programs", "events", "categories"}) {
            Files.write(new File(folder.getRoot(), dataSet + ".json").toPath(), ("[{salat_time:'" + dataSet + "',mhid_adhan_time:''}]").getBytes());
        }
    }

    private void waitForServed(String dataSet) throws Exception {
        // Polls because fetches run on UpdateHelper's executor thread; equality with the served
        // body shows the set was stored.
        waitFor(() -> ("[{salat_time:'" + dataSet + "',mhid_adhan_time:''}]").equals(prefs.getString(dataSet, null)));
    }

    @Test
    public void programExpiryAlarmStoresTheServedPrograms() throws Exception {
        // Alarm type 3 with no salat details is expected to lead to a programs fetch.
        alarm(3, 0, null, null);
        waitForServed("programs");
    }

    @Test
    public void updatePushesRefreshAllDataSetsAndTheSalatList() throws Exception {
        // Reading the empty list first caches it, so the later get(0) shows that the salat update
        // reset the cache.
        assertEquals(0, UpdateHelper.getInstance(app).getSalatList().size());
        for (String message : new String[] {"UPDATE", "UPDATE_PORTAL"}) {
            // Clearing the four sets before each pass keeps the second message from being
            // satisfied by values the first one stored.
            prefs.edit().remove("salat").remove("programs").remove("events").remove("categories").apply();
            push(message, null, null);
            waitForServed("categories");
            waitForServed("events");
            waitForServed("programs");
            waitForServed("salat");
            assertEquals("salat", UpdateHelper.getInstance(app).getSalatList().get(0).getSalat_time());
        }
    }

    @Test
    public void dataSetPushesRefreshTheirOwnDataSet() throws Exception {
        // Each push is checked to fetch its own set, with the next set in line still absent
        // afterwards.
        push("UPDATE_PR", null, null);
        waitForServed("programs");
        assertNull(prefs.getString("events", null));

        push("UPDATE_FR", null, null);
        waitForServed("events");
        assertNull(prefs.getString("categories", null));

        push("UPDATE_DONATION", null, null);
        waitForServed("categories");
        assertNull(prefs.getString("salat", null));
    }

    @Test
    public void newProgramAndEventPushesRefreshAndNotify() throws Exception {
        push("New Program=Quran class", "Quran class", "Sundays after Asr");
        waitForServed("programs");
        assertEquals("Sundays after Asr", shownText());

        push("New Event=Iftar", "Iftar", "Friday at sunset");
        waitForServed("events");
        assertEquals("Friday at sunset", shownText());
    }

    @Test
    public void portalDownLeavesTheStoredData() throws Exception {
        // With the server stopped, each of the four fetches fails and logs one "failed" line,
        // which is what the wait counts.
        portal.stop(0);
        prefs.edit().putString("programs", "old").putString("salat", "[{salat_time:'6:00',mhid_adhan_time:''}]").apply();
        assertEquals(1, UpdateHelper.getInstance(app).getSalatList().size());

        push("UPDATE", null, null);
        waitFor(() -> ShadowLog.getLogsForTag("MMHD").stream().filter(log -> log.msg.contains("failed")).count() == 4);
        assertEquals("old", prefs.getString("programs", null));
        // events was never stored, and a failed fetch leaves it absent rather than storing
        // anything.
        assertNull(prefs.getString("events", null));
        // The cached salat list survives because the helper clears it only after a successful
        // salat fetch.
        assertEquals("6:00", UpdateHelper.getInstance(app).getSalatList().get(0).getSalat_time());
    }
}
