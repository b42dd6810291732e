package com.galvevik.vera.core.models;

/**
 * The history counts, posted on the EventBus each time the history changes.
 */
public class Log {
    public int unreadTextMessages;
    public int unreadMissedCalls;
    public boolean isGSMLastestUnreadMissedCall;
    public int unreadVoiceMails;
    public int missedGroupsCallsCount;
    public int ongoingGroupsCallsCount;
}
