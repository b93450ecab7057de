package com.ralnoza.androidclient;

import android.app.Activity;

/**
 * Declares no members; all behaviour comes from Activity.
 */
public class TransparentActivity extends Activity {
}
