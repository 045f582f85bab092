/*
 * Gives a readable message for an SDK error code. On a system whose language is Chinese the SDK's
 * own CollectErr text is returned; otherwise a fixed English text is chosen per code, and a code
 * with no case gets a generic text holding the number.
 */
package com.quavavo.health.util;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ErrInfo;

import java.util.Locale;

/**
 * The SDK words its error codes in Chinese only. This gives that text on a Chinese system and an
 * English one elsewhere.
 */
public class ZhErr2EnErr {

    public static String internationaInfo(int code) {
        // Only the language is compared, so every Chinese region, mainland or otherwise, takes the
        // SDK text.
        if (Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            return new CollectErr(code).getMsg();
        }
        // The cases mix ErrInfo and CollectErr constants; they must all differ, since a duplicate
        // case value does not compile.
        switch (code) {
            case ErrInfo.SYS_OSDK_INIT_ERROR:
                return "OSDK not initialized";
            case ErrInfo.SYS_PARAM_MISSING_OR_FORMAT_ERR:
                return "Parameter missing or malformed";
            case ErrInfo.SYS_APP_AUTHORIZE_FAILED:
                return "APPID/APPSECRET verification failed";
            case ErrInfo.SYS_ACCOUNT_FROZEN:
                return "Developer account frozen";
            case ErrInfo.SYS_PACKAGE_MISMATCH:
                return "Package name mismatch";
            case ErrInfo.SYS_TOKEN_INVALIDATION:
                return "Login token expired";
            case ErrInfo.SYS_SERVER_ERROR:
                return "Server error";
            case ErrInfo.SYS_NETWORK_ERR:
                return "Network error";
            case ErrInfo.SYS_NOT_LOGIN:
                return "Not logged in, please log in";
            case ErrInfo.SYS_REPEAT_COMMIT:
                return "Duplicate submission";
            case ErrInfo.SYS_UNKNOWN_ERROR:
                return "Unknown system error";
            case ErrInfo.SYS_USER_ABNORMAL_STATE:
                return "Account in abnormal state";
            case CollectErr.RECORD_NOT_CONNECTED:
                return "No device connected";
            case CollectErr.RECORD_NOT_FIND_DATA:
                return "No ECG data found";
            case CollectErr.RECORD_IS_RUNNING:
                return "A record is already being collected";
            default:
                // For example, code 42 gives "Unknown error:42".
                return "Unknown error:" + code;
        }
    }
}
