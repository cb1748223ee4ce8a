/*
 * Registered broadcasts reach onReceive, which currently ignores every intent.
 */
package com.example.palmaardemo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
