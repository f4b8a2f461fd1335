package com.gallenex.mymohid;

import android.app.Activity;

/**
 * Opened by a notification tap while a task rooted in it runs.
 */
public class HomeActivity extends Activity {
}
