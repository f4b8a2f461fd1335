package com.gallenex.mymohid.FCM;

/**
 * A push message or salat update, posted sticky on the EventBus for its subscribers.
 */
public class FCMEvent {

    private String message;
    private int idx;

    public FCMEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
