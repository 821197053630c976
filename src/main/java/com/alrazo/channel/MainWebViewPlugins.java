/*
 * Exposes native actions to scripts in the WebView, each running when page code calls it through
 * the bridge name that the owning activity registered. Each method logs its name and arguments,
 * then dials a number, opens an SMS draft, opens another app, shares through Kakaolink, passes
 * device info to a named script callback, or queues a download. A download needs storage write
 * permission; without it the call only triggers a permission request, and the page has to call
 * again.
 */
package com.alrazo.channel;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLDecoder;

public class MainWebViewPlugins
{
    private Activity activity;
    private WebView webView;

    public MainWebViewPlugins(Activity activity,WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * log("f", "a", 2) builds ", a, 2", and replaceFirst removes the leading separator to give "a,
     * 2"; with no parameters the text is empty.
     */
    private void log(final String funcName, final Object... params)
    {
        StringBuilder builder = new StringBuilder();
        for (Object param : params) {
            builder.append(", " + String.valueOf(param));
        }
        Utils.d(String.format("Function: %s, Params: %s", funcName, builder.toString().replaceFirst(", ", "")));
    }

    @JavascriptInterface
    public void externalLink(String url)
    {
        log("externalLink", url);
        Utils.openApp(this.activity, url);
    }

    @JavascriptInterface
    public void setCall(String phoneNumber)
    {
        log("setCall", phoneNumber);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(callIntent);
    }

    @JavascriptInterface
    public void setSms(String body)
    {
        log("setSms", body);
        // The draft has no recipient; the text goes in through the "sms_body" extra.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", body);
        activity.startActivity(smsIntent);
    }

    @JavascriptInterface
    public void getDeviceInfo(String callback)
    {
        log("getDeviceInfo");
        // The callback name becomes script text, so a page passing "cb" gets cb({...device
        // JSON...}) evaluated; if the device info is null, the script is "cb(null)".
        this.webView.evaluateJavascript(callback + "(" + Utils.getDeviceInfo(this.activity) + ")", null);
    }


    @JavascriptInterface
    public void kakaolinkFeed(String title, String description, String imageUrl, String params, String url, String googlePlayUrl)
    {
        log("kakaolinkFeed", title, description, imageUrl, params, url, googlePlayUrl);
        Kakaolink.feed(this.activity, title, description, imageUrl, params, url, googlePlayUrl);
    }

    @JavascriptInterface
    public void kakaostoryFeed(String postText, String packageName)
    {
        log("kakaostoryFeed", postText, packageName);
        Kakaolink.storyFeed(activity, postText, packageName);
    }

    @JavascriptInterface
    public void download(String url, String fileName) {
        log("download", url, fileName);
        // Below Marshmallow permissions are granted at install, so only later versions check the
        // grant at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).permissionCheck();
            } else {
                ((com.alrazo.channel.main.MainActivity) activity).checkStoragePermission();
            }
        } else {
            // The page sends the URL and file name URL-encoded; the one-argument decode uses the
            // platform default charset.
            String rawUrl = URLDecoder.decode(url);
            String rawFileName = URLDecoder.decode(fileName);

            DownloadManager.Request request;
            if(rawUrl.contains("blob:")){
                String[] rawUrlArr = rawUrl.split("blob:");
                request = new DownloadManager.Request(Uri.parse(rawUrlArr[1]));
            }else{
                request = new DownloadManager.Request(Uri.parse(rawUrl));
            }

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // "<C>" in the file name stands for an apostrophe
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, rawFileName.replaceAll("<C>", "\'"));

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The system download service carries on after this call and posts a notification when
            // the file is complete.
            dm.enqueue(request);
            Toast.makeText(activity, "Downloading File..", Toast.LENGTH_LONG).show();
        }
    }
}
