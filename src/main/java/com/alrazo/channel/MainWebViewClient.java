/*
 * Handles page-load events for the WebView of one owning activity. A finished load saves cookies
 * to storage and notifies every attached page-finished observer; a load error clears those
 * observers instead and hands the error code to a one-shot error observer. Navigation to "intent:"
 * and "sms:" URLs is passed to other apps rather than loaded, with a store page as the fallback
 * when no app accepts an intent link. Certificate errors are shown to the user in a dialog that
 * either resumes or cancels the load.
 */
package com.alrazo.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrazo.AlrazoObserver;
import com.alrazo.AlrazoObserverManager;

public class MainWebViewClient extends WebViewClient
{
    /**
     * SplashActivity treats a deep link with one of these hosts as carrying the page URL in its
     * query.
     */
    public static String []OPEN_HOSTS = {
        "redirect",
        "kakaolink"
    };
    
    private Activity activity;

    /**
     * Observers stay attached across successful loads and are notified on each one, until an error
     * clears them.
     */
    private final AlrazoObserverManager pageFinishedObserverManager = new AlrazoObserverManager();
    /**
     * One-shot: it is dropped after the first error it reports.
     */
    private AlrazoObserver receivedErrorObserver;

    public MainWebViewClient(Activity activity)
    {
        this.activity = activity;
    }

    public void addPageFinishedObserver(AlrazoObserver observer)
    {
        this.pageFinishedObserverManager.attach(observer);
    }

    public void setReceivedErrorObserver(AlrazoObserver observer)
    {
        this.receivedErrorObserver = observer;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        Utils.d("Page Started : " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        Utils.d("page Finished : " + url);

        // Before Lollipop cookies are persisted through CookieSyncManager; on later versions
        // CookieManager flushes them directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
        this.pageFinishedObserverManager.notifyObservers();
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Utils.d("shouldOverrideUrlLoading : " + url);
        
        if (url.startsWith("intent:")) {
            int startIndex = "intent:".length();
            // For "intent:x#Intent;scheme=s;package=a.b;end;" the target URI is "x", the text
            // between "intent:" and "#Intent;".
            int endIndex = url.indexOf("#Intent;");

            // Without "#Intent;" the method returns false, so the WebView tries to load the URL
            // itself.
            if (endIndex < 0) {
                return false;
            }

            String uriString = url.substring(startIndex, endIndex);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can handle the link: open the store page of its "package=" parameter,
                // or of the text after "#Intent;" when it has none
                startIndex = endIndex + "#Intent;".length();
                // In the example above the segment is "scheme=s;package=a.b" and the package
                // becomes "a.b"; without a "package=" part it stays the whole segment, and without
                // ";end;" it runs to the end of the URL.
                endIndex = url.indexOf(";end;");
                String packageId = endIndex < 0 ? url.substring(startIndex) : url.substring(startIndex, endIndex);
                for (String parameter : packageId.split(";")) {
                    if (parameter.startsWith("package=")) {
                        packageId = parameter.substring("package=".length());
                    }
                }
                Utils.openMarket(activity, packageId);
            }
            // The URL counts as handled whether an app or the store page was opened.
            return true;
        }

        if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no messaging app the link is only logged, and it is still reported as
                // handled.
                Utils.e(e.getLocalizedMessage());
            }
            return true;
        }

        // Any other URL loads normally in the WebView.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Observers waiting for a finish are dropped on any error, so they must be attached again
        // before the next load.
        this.pageFinishedObserverManager.clear();
        if (this.receivedErrorObserver != null) {
            this.receivedErrorObserver.update(errorCode);
            this.receivedErrorObserver = null;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        Utils.e(error.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage("Certificate is untrusted. Do you want to continue anyway?");
        // The dialog cannot be dismissed by back or an outside tap, so the load stays paused until
        // the user picks one of the two buttons.
        builder.setTitle("Certificate Guide").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.proceed();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
