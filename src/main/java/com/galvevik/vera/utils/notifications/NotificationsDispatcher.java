package com.galvevik.vera.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.IstraChatsActivity;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// A singleton that maintains an internal state of all Log changes, and displays notification when
// the history changed.
public class NotificationsDispatcher {
    private static final NotificationsDispatcher instance = new NotificationsDispatcher();

    private static String KEY_UNREAD_VOICEMAILS = "vms";
    private static String KEY_UNREAD_IM = "ims";
    private static String KEY_MISSED_CALLS = "calls";
    private static String KEY_GROUPS_CALLS_UNPROCESSED = "groupCalls";
    private static String KEY_GROUPS_CALLS_ONGOING = "ongoingGroupsCalls";

    // An arbitrary empty class just to notify history has changed
    public static class EventGroupCallsHistoryChanged {
    }

    private NotificationsDispatcher() {
        EventBus.getDefault().register(this);
    }

    // Calling this loads the class, whose singleton registers itself on the event bus.
    public static void initialize() {
    }

    /**
     * Sticky, so registering also delivers the last posted Log at once. Counts are compared with
     * the values stored from the previous event, not with the notifications on screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        Logger.in(" " + this.hashCode());
        // The counts survive process restarts, so an unchanged count after relaunch shows nothing.
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("savedlogs", Context.MODE_PRIVATE);
        int vmsPrev = prefs.getInt(KEY_UNREAD_VOICEMAILS, 0);
        int istraPrev = prefs.getInt(KEY_UNREAD_IM, 0);
        int callsPrev = prefs.getInt(KEY_MISSED_CALLS, 0);
        int groupCallsPrev = prefs.getInt(KEY_GROUPS_CALLS_UNPROCESSED, 0);
        int groupOngoingCallsPrev = prefs.getInt(KEY_GROUPS_CALLS_ONGOING, 0);

        String str_notification = "";
        Intent click = null;
        boolean show = false;
        int idNotification = NotificationShower.ID_MISSED_CALLS;
        int tab = 0;
        // Only one notification is posted per event, with priority IM over missed calls over
        // voicemail. Every count increase only triggers on a strict rise: a drop or equal value
        // shows nothing.
        if (log.unreadTextMessages > istraPrev) {
            click = new Intent(App.getAppContext(), IstraChatsActivity.class);
            str_notification = log.unreadTextMessages == 1 ?
                    App.getAppContext().getResources().getString(R.string.notification_new_message) :
                    String.format(App.getAppContext().getResources().getString(R.string.notification_new_messages), log.unreadTextMessages);
            tab = 1;
            show = true;
            idNotification = NotificationShower.ID_UNREAD_ISTRA_IM;
        } else if (log.unreadMissedCalls > callsPrev) {
            // A GSM missed call leaves show false. Its count is still saved, so that call is never
            // notified later, and the removal branch below runs instead.
            if (!log.isGSMLastestUnreadMissedCall) {
                show = true;
            }

            str_notification = log.unreadMissedCalls == 1 ? App.getAppContext().getResources().getString(R.string.notification_new_missed_call) :
                    String.format(App.getAppContext().getResources().getString(R.string.notification_new_missed_calls), log.unreadMissedCalls);
            idNotification = NotificationShower.ID_MISSED_CALLS; // for calls it's always the same unique ID
        } else if (log.unreadVoiceMails > vmsPrev) {
            tab = 1;
            show = true;
            str_notification = log.unreadVoiceMails == 1 ? App.getAppContext().getResources().getString(R.string.notification_new_voicemail) :
                    String.format(App.getAppContext().getResources().getString(R.string.notification_new_voicemails), log.unreadVoiceMails);
            idNotification = NotificationShower.ID_UNREAD_VM;
        }

        // IM already set its own target. Missed calls (tab 0) and voicemail (tab 1) open the
        // history screen on the matching page.
        if (click == null) {
            click = new Intent(App.getAppContext(), HistoryActivity.class);
            click.putExtra("initPage", tab);
        }

        if (show) {
            // All three kinds go through the missed-calls channel. The message is the title and
            // the content is empty.
            NotificationShower.showNotificationChannelMissedCalls(idNotification, str_notification, "", click);
        } else {
            // We have to remove the notifications if istra IM or GSM calls are 0. The user has accessed them.
            Logger.d("Previous " + vmsPrev + "/" + callsPrev + "/" + istraPrev);
            // Reached whenever nothing was shown, including a GSM missed call. Only zero counts
            // remove their notification.
            if (log.unreadVoiceMails == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_UNREAD_VM);
            }
            if (log.unreadMissedCalls == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_MISSED_CALLS);
            }
            if (log.unreadTextMessages == 0) {
                NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_UNREAD_ISTRA_IM);
            }
        }

        /*
        If there are unmanaged group calls, show the notification.
         */
        // A count that drops but stays above zero leaves the existing notification unchanged. Only
        // a rise above the stored value reposts it, replacing the previous one by its fixed id.
        if (log.missedGroupsCallsCount == 0) {
            NotificationShower.removeNotification(App.getAppContext(), NotificationShower.ID_GROUP_MISSED_CALLS);
        } else {
            if (log.missedGroupsCallsCount > groupCallsPrev) {
                click = new Intent(App.getAppContext(), GroupCallLogsActivity.class);
                String strTitle = log.missedGroupsCallsCount == 1 ? App.getAppContext().getResources().getString(R.string.notification_new_group_call_notManaged) :
                        String.format(App.getAppContext().getResources().getString(R.string.notification_new_group_calls_notManaged), log.missedGroupsCallsCount);
                NotificationShower.showNotificationChannelGroupMissedCalls(NotificationShower.ID_GROUP_MISSED_CALLS, strTitle, "", click);
            }
        }

        // If either missed or ongoing group calls number has changed, notify that the group calls
        // history changed.
        if (log.missedGroupsCallsCount != groupCallsPrev || log.ongoingGroupsCallsCount != groupOngoingCallsPrev) {
            // Posted non-sticky, so only current subscribers receive it.
            EventBus.getDefault().post(new EventGroupCallsHistoryChanged());
        }

        // Save the counts for futur use.
        prefs.edit()
                .putInt(KEY_UNREAD_VOICEMAILS, log.unreadVoiceMails)
                .putInt(KEY_UNREAD_IM, log.unreadTextMessages)
                .putInt(KEY_MISSED_CALLS, log.unreadMissedCalls)
                .putInt(KEY_GROUPS_CALLS_UNPROCESSED, log.missedGroupsCallsCount)
                .putInt(KEY_GROUPS_CALLS_ONGOING, log.ongoingGroupsCallsCount)
                .apply();
    }


}
