package com.galvevik.vera.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.IstraChatsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsDispatcherTest {
    private final Context context = App.getAppContext();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager posted = shadowOf(manager);
    private int groupCallsChanges;

    @After
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe
    public void onGroupCallsHistoryChanged(NotificationsDispatcher.EventGroupCallsHistoryChanged event) {
        groupCallsChanges++;
    }

    private static void post(int messages, int missedCalls, int voicemails) {
        Log log = new Log();
        log.unreadTextMessages = messages;
        log.unreadMissedCalls = missedCalls;
        log.unreadVoiceMails = voicemails;
        EventBus.getDefault().postSticky(log);
    }

    private static void postGroupCalls(int missed, int ongoing) {
        Log log = new Log();
        log.missedGroupsCallsCount = missed;
        log.ongoingGroupsCallsCount = ongoing;
        EventBus.getDefault().postSticky(log);
    }

    private String title(int id) {
        return String.valueOf(posted.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String target(int id) {
        return shadowOf(posted.getNotification(id).contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Taps the notification, that is starts its content intent, and returns the intent started. */
    private Intent tap(int id) throws PendingIntent.CanceledException {
        posted.getNotification(id).contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String historyPage(Intent started) {
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, started).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void missedCallLogPostsANotificationWhoseTapOpensTheHistory() throws Exception {
        post(0, 1, 0);

        assertEquals("New missed call", title(NotificationShower.ID_MISSED_CALLS));
        Intent started = tap(NotificationShower.ID_MISSED_CALLS);
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Missed calls", historyPage(started));
    }

    @Test
    public void eachHistoryNotificationOpensItsOwnPage() throws Exception {
        post(0, 2, 0);
        Thread.sleep(5);
        post(0, 2, 4);

        assertEquals("Missed calls", historyPage(tap(NotificationShower.ID_MISSED_CALLS)));
        assertEquals("Voicemails", historyPage(tap(NotificationShower.ID_UNREAD_VM)));
    }

    @Test
    public void oneNotificationPerEventInPriorityOrderWithCountedWording() {
        post(1, 1, 1);
        assertEquals("New message", title(NotificationShower.ID_UNREAD_ISTRA_IM));
        assertEquals(IstraChatsActivity.class.getName(), target(NotificationShower.ID_UNREAD_ISTRA_IM));
        assertEquals(1, posted.size());

        post(1, 3, 2);
        assertEquals("3 new missed calls", title(NotificationShower.ID_MISSED_CALLS));
        assertNull(posted.getNotification(NotificationShower.ID_UNREAD_VM));

        post(1, 3, 2);
        post(1, 3, 5);
        assertEquals("5 new voicemails", title(NotificationShower.ID_UNREAD_VM));
        post(4, 3, 5);
        assertEquals("4 new messages", title(NotificationShower.ID_UNREAD_ISTRA_IM));
    }

    @Test
    public void onlyAStrictRiseOverTheSavedCountShows() {
        post(0, 2, 0);
        manager.cancelAll();

        post(0, 2, 0);
        post(0, 1, 0);
        assertEquals(0, posted.size());
    }

    @Test
    public void gsmMissedCallShowsNothingButItsCountIsSaved() {
        Log log = new Log();
        log.unreadMissedCalls = 1;
        log.isGSMLastestUnreadMissedCall = true;
        EventBus.getDefault().postSticky(log);

        assertEquals(0, posted.size());
        assertEquals(1, context.getSharedPreferences("savedlogs", Context.MODE_PRIVATE).getInt("calls", 0));
        post(0, 1, 0);
        assertEquals(0, posted.size());
    }

    @Test
    public void whenNothingIsShownZeroCountsRemoveTheirNotification() {
        post(0, 2, 0);
        post(0, 2, 3);
        post(0, 0, 3);

        assertNull(posted.getNotification(NotificationShower.ID_MISSED_CALLS));
        assertNotNull(posted.getNotification(NotificationShower.ID_UNREAD_VM));
    }

    @Test
    public void groupCallsShowOnARiseAndAreRemovedAtZero() {
        postGroupCalls(2, 0);
        assertEquals("2 new unanswered group calls", title(NotificationShower.ID_GROUP_MISSED_CALLS));
        assertEquals(GroupCallLogsActivity.class.getName(), target(NotificationShower.ID_GROUP_MISSED_CALLS));

        postGroupCalls(1, 0);
        assertEquals("2 new unanswered group calls", title(NotificationShower.ID_GROUP_MISSED_CALLS));
        postGroupCalls(0, 0);
        assertNull(posted.getNotification(NotificationShower.ID_GROUP_MISSED_CALLS));
    }

    @Test
    public void groupCallsHistoryChangeIsAnnouncedOnlyWhenACountChanged() {
        EventBus.getDefault().register(this);
        postGroupCalls(1, 0);
        postGroupCalls(1, 0);
        assertEquals(1, groupCallsChanges);
        postGroupCalls(1, 2);
        assertEquals(2, groupCallsChanges);
        EventBus.getDefault().unregister(this);
    }
}
