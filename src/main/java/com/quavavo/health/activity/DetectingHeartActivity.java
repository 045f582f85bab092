/*
 * Declares an activity holding only its log tag; no other behaviour.
 */
package com.quavavo.health.activity;

public class DetectingHeartActivity extends BaseActivity {

    public static final String TAG = "DetectingHeartActivity";
}
