/*
 * Declares an empty Activity subclass that adds no members or behavior.
 */
package com.ralnoza.androidclient;

public class TransparentActivity extends Activity {
}
