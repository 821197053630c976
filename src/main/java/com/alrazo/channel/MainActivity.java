/*
 * Hosts the app's web UI in a WebView and connects page scripts to native features. onCreate
 * registers the activity in a shared stack, asks for storage and phone-state permission, then
 * configures the WebView, attaches the script bridge and page clients, and loads a start URL. The
 * start URL comes from the launching intent's "url" extra, but only when its scheme and host match
 * the server's; otherwise the server host is loaded. A back press goes first to a one-shot
 * observer, then through web history, then exits, asking for a second press when this is the last
 * registered activity.
 */
package com.alrazo.channel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alrazo.AlrazoObserver;

public class MainActivity extends AppCompatActivity
{
    /**
     * Shared by every instance in the process: onCreate pushes and onDestroy removes, so its size
     * counts live instances and goBack uses it to spot the last one.
     */
    protected static MainActivityStack mainActivityStack = new MainActivityStack();

    private WebView webView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
     * so the first press always passes the two-second test.
     */
    private long timeBackPressed;

    private int PERMISSION_REQUEST_STORAGE = 100;
    
    protected AlrazoObserver activityResultObserver;
    /**
     * When set, this observer takes the next back press instead of navigation and is then cleared,
     * so it fires once per assignment.
     */
    protected AlrazoObserver backKeyObserver;
    protected AlrazoObserver requestPermissionObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivityStack.push(this);

        init();
        Utils.getHashKey(this);
        Utils.e("appVersion: " + Utils.getDeviceInfo(this));
    }

    private void init()
    {
        permissionCheck();
        initWebView();
    }

    public void permissionCheck(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Only the write-storage grant is checked, but when it is missing both permissions are
            // requested together under code 100.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
                requestPermissions(permissions, PERMISSION_REQUEST_STORAGE);
            }
        }
    }

    private void initWebView()
    {
        WebView.setWebContentsDebuggingEnabled(true);
        webView = findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Page scripts reach the plugin methods as window.AlrazoChannel.
        webView.addJavascriptInterface(new MainWebViewPlugins(this, webView), "AlrazoChannel");

        WebSettings settings = webView.getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // Pages see the default user agent followed by " inApp_Android", which lets page code tell
        // an in-app load from a browser load.
        settings.setUserAgentString(settings.getUserAgentString() + " inApp_Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new FullScreenChromeClient(this));

        // The extra is read twice; a missing extra selects the server host directly.
        String url = getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : Consts.SERVER_HOST_API;
        // Only the server's own pages get the JavaScript interface
        Uri server = Uri.parse(Consts.SERVER_HOST_API);
        Uri target = Uri.parse(url);
        if (!server.getScheme().equals(target.getScheme()) || !server.getHost().equalsIgnoreCase(target.getHost())) {
            url = Consts.SERVER_HOST_API;
        }
        webView.loadUrl(url);
    }

    public void goBack()
    {
        // Web history is used up before any exit handling.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (MainActivity.mainActivityStack.size() == 1 && System.currentTimeMillis() - timeBackPressed >= 2000) {
            // Last activity: require a second back press within two seconds to exit
            timeBackPressed = System.currentTimeMillis();
            Toast.makeText(this, "Press back button again to exit.", Toast.LENGTH_SHORT).show();
        } else {
            // Reached when other activities are still registered, or on a second press within two
            // seconds of the toast.
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (backKeyObserver != null) {
            backKeyObserver.update(null);
            backKeyObserver = null;
        } else {
            goBack();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing here keeps the stack size in step with the live instances that goBack relies
        // on.
        MainActivity.mainActivityStack.remove(this);
    }
}
