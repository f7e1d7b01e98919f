/*
 * Reports whether the device has a connected active network; with no active network at all,
 * getActiveNetworkInfo gives null and the answer is false.
 */
package com.zennenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Net {
    private final Context context;

    public Net(Context context) {
        this.context = context;
    }

    public boolean Internet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
