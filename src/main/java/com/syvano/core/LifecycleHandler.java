/*
 * A Handler on the main looper that sends and delivers messages only while its owner reports
 * isAlive. Once the owner is not alive, it recycles each new message and clears every pending
 * callback and message.
 */
package com.syvano.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

public class LifecycleHandler extends Handler {
    private final LifecycleHost<?> owner;

    public LifecycleHandler(LifecycleHost<?> owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public void dispatchMessage(@NonNull Message msg) {
        if(isOwnerAlive()) {
            super.dispatchMessage(msg);
        } else {
            // Clearing on the first dead delivery stops the rest of the queue from reaching the
            // host.
            removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean sendMessageAtTime(@NonNull Message msg, long uptimeMillis) {
        if(!isOwnerAlive()) {
            try {
                // recycle can throw if the message is still in use; that is ignored and the send
                // returns false.
                msg.recycle();
            } catch (Exception ignored) {}
            removeCallbacksAndMessages(null);
            return false;
        }

        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    private boolean isOwnerAlive() {
        return owner.isAlive();
    }
}
