/*
 * Receives broadcasts and does nothing with them, as onReceive has an empty body.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
}
