package com.galvevik.vera.ui.activities;

import android.app.Activity;

/**
 * The group call logs, opened by the group missed calls notification.
 */
public class GroupCallLogsActivity extends Activity {
}
