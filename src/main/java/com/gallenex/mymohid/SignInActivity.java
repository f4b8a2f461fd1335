package com.gallenex.mymohid;

import android.app.Activity;

/**
 * Opened by a notification tap while the app is not running.
 */
public class SignInActivity extends Activity {
}
