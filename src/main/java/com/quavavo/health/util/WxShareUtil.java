/*
 * Sends share requests through the WeChat open SDK: one method shares a music item to a chat
 * session, the other a web page to a chat or the timeline. Both build a media message, tag the
 * request with a transaction string from buildTransaction and pass it to a newly created API
 * object.
 */
package com.quavavo.health.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavavo.health.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxShareUtil {

    public static void shareToWx(Context context, String openId, String title, String desc) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        WXMusicObject mWXMusicObject = new WXMusicObject();
        // The music URL is fixed; only title and description come from the caller.
        mWXMusicObject.musicUrl = "https://media.example/songs/track.mp3";

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = mWXMusicObject;
        msg.title = title;
        msg.description = desc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxapi.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, so repeated shares get distinct tags; a
        // null type yields only the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static void shareNetToWx(Context context, String msgUrl, boolean isTimeline, String shareContent) {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = msgUrl;
        WXMediaMessage mediaMessage = new WXMediaMessage(wxWebpageObject);
        // The title is always the app name; shareContent becomes only the description.
        mediaMessage.title = context.getString(R.string.app_name);
        mediaMessage.description = shareContent;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // The launcher icon is converted to bytes as the thumbnail.
        mediaMessage.thumbData = Util.bmpToByteArray(bitmap, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = mediaMessage;
        // isTimeline picks the public timeline; otherwise the page goes to a chat session.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }
}
