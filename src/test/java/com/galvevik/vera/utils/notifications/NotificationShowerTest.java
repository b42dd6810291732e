package com.galvevik.vera.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.IstraChatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationShowerTest {
    private final Context context = App.getAppContext();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager posted = shadowOf(manager);

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static boolean hasBigTextStyle(Notification notification) {
        return "android.app.Notification$BigTextStyle".equals(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void messageIsPostedOnItsChannelAndReplacedBySameId() {
        Intent click = new Intent(context, IstraChatsActivity.class);
        NotificationShower.showNotificationChannelMessage(1, "Ann", "Hello there", click);

        Notification first = posted.getNotification(1);
        assertEquals("telecall-03", first.getChannelId());
        assertEquals("Messages", String.valueOf(manager.getNotificationChannel("telecall-03").getName()));
        assertEquals("Ann", title(first));
        assertEquals("Hello there", String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(hasBigTextStyle(first));
        assertEquals(IstraChatsActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // Empty content: no big-text style; null click: no content intent.
        NotificationShower.showNotificationChannelMessage(1, "Bob", "", null);
        assertEquals(1, posted.size());
        Notification second = posted.getNotification(1);
        assertEquals("Bob", title(second));
        assertFalse(hasBigTextStyle(second));
        assertNull(second.contentIntent);
    }

    @Test
    public void missedCallsUseTheirChannelWithoutBigText() {
        NotificationShower.showNotificationChannelMissedCalls(2, "2 new missed calls", "long content", null);

        Notification notification = posted.getNotification(2);
        assertEquals("telecall-04", notification.getChannelId());
        assertEquals("2 new missed calls", title(notification));
        assertFalse(hasBigTextStyle(notification));
    }

    @Test
    public void ongoingCallStaysUntilRemoved() {
        NotificationShower.showNotificationChannelPersistent(3, "Call", "00:12", null);

        Notification notification = posted.getNotification(3);
        assertEquals("telecall-05", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("telecall-05").getImportance());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);

        NotificationShower.removeNotification(context, 3);
        assertNull(posted.getNotification(3));
    }

    @Test
    public void presenceStateShowsItsCustomViewUnderItsFixedId() {
        NotificationShower.showNotificationPresenceState(R.drawable.status_bar_icon, "Away", "Back at 3", null);

        Notification notification = posted.getNotification(NotificationShower.ID_NEW_PRESENCE_STATE);
        assertEquals(5 * 60 * 1000, notification.getTimeoutAfter());
        assertEquals(R.layout.generic_local_notification, notification.contentView.getLayoutId());
        View card = notification.contentView.apply(context, null);
        assertEquals("Away", ((TextView) card.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Back at 3", ((TextView) card.findViewById(R.id.notification_content)).getText().toString());
        assertNotNull(((ImageView) card.findViewById(R.id.notification_image)).getDrawable());
    }

    @Test
    public void groupMissedCallsUseTheirChannel() {
        NotificationShower.showNotificationChannelGroupMissedCalls(NotificationShower.ID_GROUP_MISSED_CALLS, "Group", "", null);

        assertEquals("telecall-06", posted.getNotification(NotificationShower.ID_GROUP_MISSED_CALLS).getChannelId());
    }

    private void postGroup(int id) {
        NotificationCompat.Builder tagged = NotificationShower.buildGroupNotification(R.string.notification_channel_messages, "room-a", "Ann", "Hi", 1000L, null);
        NotificationCompat.Builder untagged = NotificationShower.buildGroupNotification(R.string.notification_channel_messages, null, "Bob", "Yo", 2000L, null);
        NotificationShower.showNotificationChannelMessagesGrouped(id, R.string.notification_channel_messages, Arrays.asList(tagged, untagged), "2 messages", "", null);
    }

    @Test
    public void groupedMessagesPostTaggedChildrenThenTheSummary() {
        postGroup(5);

        Notification child = posted.getNotification("room-a", 5);
        assertEquals("Ann", title(child));
        assertEquals("telecall-03", child.getGroup());
        assertEquals(1000L, child.when);
        assertEquals("Bob", title(posted.getNotification("TAG_na", 5)));
        Notification summary = posted.getNotification(5);
        assertEquals("2 messages", title(summary));
        assertEquals("telecall-03", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(3, posted.size());
    }

    @Test
    public void removalByIdLeavesTaggedChildrenAndRemovalByTagClearsOne() {
        postGroup(6);

        NotificationShower.removeNotification(context, 6);
        assertNull(posted.getNotification(6));
        assertNotNull(posted.getNotification("room-a", 6));

        NotificationShower.removeNotificationTag(context, "room-a", 6);
        assertNull(posted.getNotification("room-a", 6));
        assertNotNull(posted.getNotification("TAG_na", 6));
    }
}
