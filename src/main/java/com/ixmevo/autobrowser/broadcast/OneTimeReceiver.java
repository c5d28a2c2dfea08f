/*
 * Forwards every broadcast it receives to the static MainActivity.checkTimer() and holds no state
 * of its own; RecoveryTest triggers it by sending ACTION_TIME_TICK.
 */
package com.ixmevo.autobrowser.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmevo.autobrowser.MainActivity;

/**
 * 每分钟的 TIME_TICK：检查页面加载失败的定时检测是否还在运行
 */
public class OneTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.checkTimer();
    }
}
