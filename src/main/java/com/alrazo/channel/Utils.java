/*
 * Static helpers for the activities and web clients: tagged logging, opening other apps or a store
 * page, device and app details, and the signing-key hash. Log lines carry the calling class,
 * method and line, read from a fresh stack trace. openApp parses intent URIs but starts them only
 * as browsable intents with no named component that some activity can resolve. getDeviceInfo
 * builds the app version, device id and manufacturer into a JSON string that the web bridge hands
 * to page scripts.
 */
package com.alrazo.channel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.kakao.util.helper.Utility;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    static final String TAG = "0ju";

    // Logs the message prefixed with the caller's class, method and line
    public static void d(String message)
    {
        // Frame 0 is this method and frame 1 is its caller, so a call from MainActivity.onCreate
        // logs "[MainActivity] onCreate()[n] >> message".
        String clazz = new Throwable().getStackTrace()[1].getClassName();
        // lastIndexOf returns -1 when the name has no dot, which keeps the whole name.
        String classPrefix = clazz != null ? clazz.substring(clazz.lastIndexOf(".") + 1) : "";
        String methodName = new Throwable().getStackTrace()[1].getMethodName();
        int lineNumber = new Throwable().getStackTrace()[1].getLineNumber();
        Log.d(TAG, "[" + classPrefix + "] " + methodName + "()[" + lineNumber + "] >> " + message);
    }

    public static void e(String message)
    {
        String clazz = new Throwable().getStackTrace()[1].getClassName();
        String classPrefix = clazz != null ? clazz.substring(clazz.lastIndexOf(".") + 1) : "";
        String methodName = new Throwable().getStackTrace()[1].getMethodName();
        int lineNumber = new Throwable().getStackTrace()[1].getLineNumber();
        Log.e(TAG, "[" + classPrefix + "] " + methodName + "()[" + lineNumber + "] >> " + message);
    }

    public static Boolean openApp(Context context, String url)
    {
        try {
            // URI_INTENT_SCHEME parses "intent:" URIs, including their "#Intent;...;end" part.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // A page may open only what a browser could: no named component or selector
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // When no activity matches, the method returns false instead of letting startActivity
            // throw ActivityNotFoundException.
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            Utils.e(e.getLocalizedMessage());
            return false;
        }
    }

    public static void openMarket(Context context, String packageName)
    {
        // A null package opens this app's own store page.
        if (packageName == null) {
            packageName = context.getPackageName();
        }

        try {
            String appLink = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            String appLink = "https://play.google.com/store/apps/details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            context.startActivity(intent);
        }
    }

    public static String getDeviceInfo(Activity activity)
    {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("appVersion", Utils.getVersion(activity));
            deviceInfo.put("deviceId", Utils.getDeviceID(activity));
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            // org.json drops a key whose value is null, so a missing version leaves "appVersion"
            // out of the string, for example {"deviceId":"","manufacturer":"..."}.
            return String.valueOf(deviceInfo);
        } catch (JSONException e) {
            Utils.e(e.getLocalizedMessage());
            // A null result reaches page callbacks as the literal null.
            return null;
        }
    }

    public static String getVersion(Activity activity)
    {
        String version;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version;
    }

    public static String getDeviceID(Activity activity)
    {
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the READ_PHONE_STATE grant the id is the empty string, not null.
            return "";
        }

        String deviceId;
        // From Q onward the id is ANDROID_ID; earlier versions use the telephony device id, or
        // null when there is no telephony service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                deviceId = null;
            }
        }

        return deviceId;
    }

    public static String getHashKey(Context context)
    {
        String keyHash = null;
        try {
            PackageInfo info = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);

            // The method returns null when the package info cannot be read.
            if (info == null) return null;

            // Every signature is hashed and logged, but only the last one's hash is returned;
            // Base64.DEFAULT ends the text with a newline.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Utils.d("keyHash : " + keyHash);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyHash;
    }
}
