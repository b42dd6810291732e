/*
 * Builds and posts Android status-bar notifications of several kinds, each on its own channel, and
 * cancels them by id or by tag and id. Each public show method creates a NotificationCompat
 * builder and runs it through setupChannel, or a channel of its own for the persistent kind. It
 * then applies setOptions, the content setters and setIntent, and posts the result through the
 * system NotificationManager under an id, so a later post with that id replaces it. Channels are
 * created lazily and cached in static fields shared by all calls; below Android O the builder
 * carries priority, category and vibration instead. Grouped messages need two steps:
 * buildGroupNotification prepares tagged children, then showNotificationChannelMessagesGrouped
 * posts them followed by their summary.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.List;

public class NotificationShower {
    // Notifications are gathered into channel.

    // Channel settings cannot be programatically modified after creation.
    // Nothing must be put here that is not a channel identifier
    private static final String CHANNEL_GROUPSCALLS_MISSED_ID = "telecall-06";
    private static final String CHANNEL_MESSAGE_ID = "telecall-03";
    private static final String CHANNEL_PERSISTENT_ID = "telecall-05"; // <= Here is a typical example: Ongoing calls
    private static final String CHANNEL_PRESENCE_STATE_ID = "telecall-08";
    private static final String CHANNEL_CALLS_MISSED_ID = "telecall-04";

    // Unique identifiers for notifications. Same used for replacing them.
    public static final int ID_GROUP_MISSED_CALLS = 990;
    /**
     * Each is posted without a tag, so a new notify with the same number replaces the earlier
     * notification of that kind, and removeNotification with it cancels it.
     */
    public static final int ID_MISSED_CALLS = 987;
    public static final int ID_NEW_PRESENCE_STATE = 991;
    public static final int ID_MTRX_NOTIFICATION_INVITES = 627;
    public static final int ID_MTRX_NOTIFICATION_MESSAGES = 628;
    public static final int ID_UNREAD_ISTRA_IM = 989;
    public static final int ID_UNREAD_VM = 988;

    /**
     * Cached channel objects, null until first created, kept for the life of the process; the name
     * string read at creation stays in the object even if later calls pass another name resource.
     */
    private static NotificationChannel channelGroupsMissedCalls;
    private static NotificationChannel channelMessage;
    private static NotificationChannel channelPresenceState;
    private static NotificationChannel channelMissedCalls;
    private static NotificationChannel channelPersistent;

    /**
     * Posts on the message channel with a fixed request code for the click intent, so a newer
     * notification of this kind updates the extras held by older ones that open the same activity.
     */
    public static void showNotificationChannelMessage(int id, String title, String content, Intent click) {
        Logger.in(channelMessage + "");
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);

        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, notificationBuilder, R.string.notification_channel_messages);

        setOptions(notificationBuilder, false);
        setContent(notificationBuilder, title, content);

        // With empty or null content the notification keeps the plain one-line layout; otherwise
        // the expanded view shows the full text under the same title.
        if (!TextUtils.isEmpty(content)) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(content);
            notificationBuilder.setStyle(bigTextStyle);
        }
        setIntent(notificationBuilder, click, false);
        notificationManager.notify(id, notificationBuilder.build());

        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    /**
     * Uses the same steps as the message variant but no big-text style, so long content is
     * truncated to one line. Its click intent gets a unique request code, so each notification
     * keeps its own extras (the history page to open).
     */
    public static void showNotificationChannelMissedCalls(int id, String title, String content, Intent click) {
        Logger.in(channelMissedCalls + "");
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_CALLS_MISSED_ID);

        setupChannel(CHANNEL_CALLS_MISSED_ID, notificationManager, notificationBuilder, R.string.notification_channel_missedCalls);

        setOptions(notificationBuilder, false);
        setContent(notificationBuilder, title, content);
        setIntent(notificationBuilder, click, true);
        notificationManager.notify(id, notificationBuilder.build());

        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    /**
     * Builds its own low-importance channel instead of calling setupChannel, so it never gets the
     * sound, lights and vibration of configureChannel; the channel is created once per process and
     * cached in channelPersistent.
     */
    public static void showNotificationChannelPersistent(int id, String title, String content, Intent click) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelPersistent == null) {
                String name = App.getAppContext().getString(R.string.notification_channel_ongoingCalls);
                channelPersistent = new NotificationChannel(CHANNEL_PERSISTENT_ID, name, NotificationManager.IMPORTANCE_LOW);

                channelPersistent.enableVibration(false);
                channelPersistent.enableLights(false);
                channelPersistent.setShowBadge(false);
                channelPersistent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channelPersistent);
            }
            builder = new NotificationCompat.Builder(App.getAppContext(), channelPersistent.getId());

        } else {
            // Below Android O there is no channel, so the low priority, call category and private
            // visibility are set on the notification itself.
            builder = new NotificationCompat.Builder(App.getAppContext());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }

        builder.setContentTitle(title).setContentText(content);
        builder.setSmallIcon(R.drawable.status_bar_icon);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // True marks the notification ongoing and turns off auto-cancel, so tapping it does not
        // remove it; removeNotification with the same id clears it.
        setOptions(builder, true);
        setIntent(builder, click, false);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Takes no id: every presence notification is posted as ID_NEW_PRESENCE_STATE, so each one
     * replaces the last. The caller's icon resource, title and content fill a custom layout, used
     * for both the collapsed and the expanded view.
     */
    public static void showNotificationPresenceState(int icon, String titleNotified, String contentNotified, Intent click) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_PRESENCE_STATE_ID);
        setupChannel(CHANNEL_PRESENCE_STATE_ID, notificationManager, builder, R.string.notification_channel_presenceState);
        setOptions(builder, false);
        builder.setContentTitle(titleNotified);

        RemoteViews customView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.generic_local_notification);
        customView.setTextViewText(R.id.notification_title, titleNotified);
        customView.setTextViewText(R.id.notification_content, contentNotified);
        customView.setImageViewResource(R.id.notification_image, icon);
        // This style keeps the system header around the custom layout set on the next two lines.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(customView);
        builder.setCustomBigContentView(customView);
        builder.setTimeoutAfter(5 * 60 * 1000); // Removes the notification after 5 min

        setIntent(builder, click, false);
        notificationManager.notify(ID_NEW_PRESENCE_STATE, builder.build());
    }

    /**
     * Same channel and option steps as the other kinds, with title and content only; the caller
     * passes the id, so reposting with the same id updates the existing notification.
     */
    public static void showNotificationChannelGroupMissedCalls(int id, String title, String content, Intent click) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_GROUPSCALLS_MISSED_ID);

        setupChannel(CHANNEL_GROUPSCALLS_MISSED_ID, notificationManager, builder, R.string.notification_channel_group_calls);

        setOptions(builder, false);
        builder.setContentTitle(title).setContentText(content);
        setIntent(builder, click, false);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Gives every channel made through setupChannel vibration, lights, a badge, private lockscreen
     * visibility and the default notification sound played with notification usage.
     */
    private static void configureChannel(NotificationChannel channel, boolean group) {
        Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.enableVibration(true);
        channel.enableLights(true);
        // As the platform defines it, the array alternates wait and vibrate durations in
        // milliseconds, starting with a wait.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(uriSound,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
    }

    /**
     * Used only below Android O, where these per-notification settings stand in for the channel
     * settings applied by configureChannel.
     */
    private static void configureBuilderPrevious26(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
    }

    /**
     * The persistent branch is used only by showNotificationChannelPersistent; all other callers
     * pass false, getting a dismissible notification that auto-cancels when tapped.
     */
    private static void setOptions(NotificationCompat.Builder notificationBuilder, boolean persistent) {
        notificationBuilder.setSmallIcon(R.drawable.status_bar_icon);

        if (persistent) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
        } else {
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            // The light blinks blue, 3000 ms on and 500 ms off.
            notificationBuilder.setLights(Color.BLUE, 3000, 500);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
        }
    }

    private static void setContent(NotificationCompat.Builder notificationBuilder, String title, String content) {
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
    }

    /**
     * A null click leaves the notification without a tap action.
     */
    private static void setIntent(NotificationCompat.Builder notificationBuilder, Intent click, boolean isUnique) {
        if (click == null) {
            return;
        }
        PendingIntent pendingIntent;
        if (isUnique) {
            // Keeps the low 28 bits of the clock, so the request code is non-negative and fits an
            // int; e.g. 0x123456789 & 0xfffffff gives 0x23456789. Codes repeat every 2^28 ms,
            // about 3.1 days, and two calls in the same millisecond get the same code.
            int timeUnique = (int) (System.currentTimeMillis() & 0xfffffff);
            pendingIntent = PendingIntent.getActivity(App.getAppContext(), timeUnique, click, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // A fixed code means intents that differ only in extras share one PendingIntent, and
            // FLAG_UPDATE_CURRENT overwrites its extras with the newest ones.
            pendingIntent = PendingIntent.getActivity(App.getAppContext(), 1000, click, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Cancels only the untagged notification with this id; children posted by
     * showNotificationChannelMessagesGrouped carry tags and need removeNotificationTag.
     */
    public static void removeNotification(Context ctx, int id) {
        Logger.d("Remove Notification " + id);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Matches the tag and id pair used when the grouped children are posted, i.e. the "TAG" extra
     * set by buildGroupNotification.
     */
    public static void removeNotificationTag(Context context, String tag, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, notificationId);
    }

    /**
     * With create true, first makes the channel for a known id if its cached field is still null,
     * then returns the cached field in every case. An unknown id logs a warning and returns null,
     * and setupChannel then skips channel registration.
     */
    private static NotificationChannel getNotificationChannel(String channelId, String channelName, boolean create) {
        if (create) {
            switch (channelId) {
                case CHANNEL_CALLS_MISSED_ID:
                    if (channelMissedCalls == null) {
                        channelMissedCalls = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    }
                    break;

                case CHANNEL_MESSAGE_ID:
                    if (channelMessage == null) {
                        channelMessage = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    }
                    break;

                case CHANNEL_GROUPSCALLS_MISSED_ID:
                    if (channelGroupsMissedCalls == null) {
                        channelGroupsMissedCalls = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    }
                    break;

                case CHANNEL_PERSISTENT_ID:
                    if (channelPersistent == null) {
                        channelPersistent = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    }
                    break;

                case CHANNEL_PRESENCE_STATE_ID:
                    if (channelPresenceState == null) {
                        channelPresenceState = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    }
                    break;

                default:
                    Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelId);
                    break;
            }
        }
        // Without create this is a pure lookup and returns null for a known id whose channel was
        // never made.
        switch (channelId) {
            case CHANNEL_CALLS_MISSED_ID:
                return channelMissedCalls;

            case CHANNEL_MESSAGE_ID:
                return channelMessage;

            case CHANNEL_GROUPSCALLS_MISSED_ID:
                return channelGroupsMissedCalls;

            case CHANNEL_PERSISTENT_ID:
                return channelPersistent;

            case CHANNEL_PRESENCE_STATE_ID:
                return channelPresenceState;

            default:
                Logger.w("Unexpected. ID channel unknow!!. Cannot create." + channelId);
                return null;
        }

    }

    /**
     * On Android O and later, looks the channel up, creates it on the first call, configures it
     * and registers it with the system; below O, sets the equivalent options on the builder
     * instead. Call it before setOptions and the content setters.
     */
    private static void setupChannel(String channelId, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, int stringChannelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getAppContext().getString(stringChannelName);
            NotificationChannel channel = getNotificationChannel(channelId, channelName, false);
            if (channel == null) {
                channel = getNotificationChannel(channelId, channelName, true);
            }
            if (channel != null) {
                // Runs on every post; for an id the system already holds, its stored alert
                // settings are kept, so this configuration only counts the first time.
                configureChannel(channel, false);
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            configureBuilderPrevious26(notificationBuilder);
        }
    }

    /**
     * Grouped notifications need Android N (API 24) or later.
     */
    public static boolean isDeviceSupportNotificationsGrouped() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    /**
     * Groups the notifications in 'builders' with a summary notification with title 'title' and content
     * 'content'. If clicked, the summary notification will open the activity with the intent 'intent'.
     */
    public static void showNotificationChannelMessagesGrouped(int id, int stringChannelName, List<NotificationCompat.Builder> builders, String title, String content, Intent intent) {
        // Below N nothing is posted, neither the children nor the summary.
        if (!isDeviceSupportNotificationsGrouped()) {
            Logger.w("Device does not support grouped Notification. This method should not be called.");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder groupNotificationBuilder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, groupNotificationBuilder, stringChannelName);
        setOptions(groupNotificationBuilder, false);
        setContent(groupNotificationBuilder, title, content);
        // The group key equals the one buildGroupNotification sets on each child, which is what
        // lets the system bundle them under this summary.
        groupNotificationBuilder.setGroup(CHANNEL_MESSAGE_ID);
        groupNotificationBuilder.setGroupSummary(true);
        setIntent(groupNotificationBuilder, intent, true);

        Notification groupedNotification = groupNotificationBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (NotificationCompat.Builder builder : builders) {
                // Children share the summary's id but are told apart by tag, taken from the "TAG"
                // extra or "TAG_na" when missing; two children with the same tag replace each
                // other.
                notificationManager.notify(builder.getExtras().getString("TAG", "TAG_na"), id, builder.build());
            }
        }
        Logger.d("Display notification grouped");
        // The summary is posted last and without a tag, so it does not replace any tagged child
        // while sharing their id.
        notificationManager.notify(id, groupedNotification);
    }

    /**
     * Returns a prepared but unposted child for showNotificationChannelMessagesGrouped, stamped
     * with dateMilli as its shown time and carrying the tag in its extras.
     */
    public static NotificationCompat.Builder buildGroupNotification(int stringChannelName, String tag, String title, String content, long dateMilli, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);
        setupChannel(CHANNEL_MESSAGE_ID, notificationManager, builder, stringChannelName);
        setOptions(builder, false);
        setContent(builder, title, content);
        Bundle bundle = new Bundle();
        // Read back under the "TAG" key when the child is posted, so the caller's tag becomes the
        // notification tag.
        bundle.putString("TAG", tag);
        builder.setExtras(bundle);
        builder.setWhen(dateMilli);
        builder.setShowWhen(true);
        builder.setGroup(CHANNEL_MESSAGE_ID);

        // A unique request code gives each child its own PendingIntent, so one child's extras are
        // not overwritten by another's.
        setIntent(builder, intent, true);
        return builder;
    }

}
