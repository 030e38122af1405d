// Stand-in for the Play services internal class that FriendsListFragment calls: no served
// play-services version holds it. It only hands the Runnable to the main thread.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzip {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
