/*
 * Relays login outcomes as local broadcasts with one shared action, so receivers registered with
 * LocalBroadcastManager in the same app can react.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calnenex.osdk.beans.LoginErr;

public class EcgLoginBroadcast implements
        EcgOpenApiCallback.LoginCallback {
    private Context ct;

    public EcgLoginBroadcast(Context ctx) {
        this.ct = ctx;
    }

    @Override
    public void loginFailed(LoginErr errInfo) {
        Intent intent = new Intent();
        intent.setAction("com.calnenex.osdk.loginMessage");
        // A failure carries its LoginErr under "ErrInfo".
        intent.putExtra("ErrInfo", errInfo);
        LocalBroadcastManager.getInstance(ct).sendBroadcast(intent);
    }

    @Override
    public void loginOk() {
        Intent intent = new Intent();
        // Success sends the same action without that extra, so receivers tell outcomes apart by
        // its absence.
        intent.setAction("com.calnenex.osdk.loginMessage");
        LocalBroadcastManager.getInstance(ct).sendBroadcast(intent);

    }

}
