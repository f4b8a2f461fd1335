package com.gallenex.mymohid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gallenex.mymohid.salat.SalatInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the app's data current from the masjid's portal. Each data set is fetched off the main
 * thread from the address in the "portal_url" setting, and its body is stored in the default
 * SharedPreferences under the data set's name. A failed fetch leaves the stored data as they were.
 */
public class UpdateHelper {

    private static UpdateHelper instance;

    private SharedPreferences prefs;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<SalatInfo> salatList;

    private UpdateHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized UpdateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Salat times, programs, events and donation categories.
    public void updateData() {
        update("salat");
        updatePrData();
        updateFrData();
        updateCatData();
    }

    public void updatePrData() {
        update("programs");
    }

    public void updateFrData() {
        update("events");
    }

    public void updateCatData() {
        update("categories");
    }

    /**
     * The stored salat list in the portal's order, read once and kept until new salat data come.
     */
    public synchronized ArrayList<SalatInfo> getSalatList() {
        if (salatList == null) {
            salatList = new ArrayList<>();
            try {
                JSONArray salats = new JSONArray(prefs.getString("salat", "[]"));
                for (int i = 0; i < salats.length(); i++) {
                    JSONObject salat = salats.getJSONObject(i);
                    salatList.add(new SalatInfo(salat.getString("salat_time"), salat.getString("mhid_adhan_time")));
                }
            } catch (JSONException e) {
                Log.e("MMHD", "Salat data unreadable: " + e);
            }
        }
        return salatList;
    }

    private void update(final String dataSet) {
        final String url = prefs.getString("portal_url", "http://localhost:8080") + "/" + dataSet;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    connection.disconnect();

                    synchronized (UpdateHelper.this) {
                        prefs.edit().putString(dataSet, body).apply();
                        if (dataSet.equals("salat")) {
                            salatList = null;
                        }
                    }
                    Log.d("MMHD", "----------> Updated " + dataSet + " <----------");
                } catch (IOException e) {
                    Log.e("MMHD", "Update of " + dataSet + " failed: " + e);
                }
            }
        });
    }
}
