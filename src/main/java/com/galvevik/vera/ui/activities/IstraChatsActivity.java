package com.galvevik.vera.ui.activities;

import android.app.Activity;

/**
 * The instant-message chats, opened by the new message notification.
 */
public class IstraChatsActivity extends Activity {
}
