/*
 * Decides from the active network that ConnectivityManager reports; having no manager or no active
 * network both count as not connected.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接状态
 */
public class Connectivities {

    /**
     * 当前有可用且已连接的网络时返回true
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
