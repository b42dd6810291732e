package com.galvevik.vera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric creates App from the manifest, and App starts the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void appStartsTheDispatcherThatTurnsAPostedLogIntoANotification() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, App.getAppContext());

        Log log = new Log();
        log.unreadTextMessages = 1;
        EventBus.getDefault().postSticky(log);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationShower.ID_UNREAD_ISTRA_IM));
    }
}
