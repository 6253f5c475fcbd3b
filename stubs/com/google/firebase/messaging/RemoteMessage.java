// Stand-in for the push service's com.google.firebase.messaging.RemoteMessage (not served here):
// a push message with its data.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle mData;

    public RemoteMessage(Bundle data) {
        mData = (data == null) ? new Bundle() : data;
    }
}
