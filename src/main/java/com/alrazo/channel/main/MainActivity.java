/*
 * Hosts the app's main WebView screen and gates it behind a server version check. onCreate
 * registers the instance in a static stack shared by all instances, then starts checkAppVersion,
 * whose worker thread queries the server and then, on the UI thread, finishes the activity, shows
 * an update dialog or calls showPermissionDialog. Only showPermissionDialog(false) runs
 * setupWebView, so webView stays null until the check resolves that way. Storage permission
 * handling depends on API level, locale and two stored Prefs flags. Back presses walk the WebView
 * history first, and onResume finishes the activity whenever SecurityUtils.isCompromised returns
 * true.
 */
package com.alrazo.channel.main;

import compat.SystemInsets;
import compat.ViewHelper;
import compat.WindowHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alrazo.channel.FullScreenChromeClient;
import com.alrazo.channel.MainActivityStack;
import com.alrazo.channel.MainWebViewClient;
import com.alrazo.channel.MainWebViewPlugins;
import com.alrazo.channel.R;
import com.alrazo.channel.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import common.AppInitializer;
import common.Config;
import common.PermissionDialog;

import listener.PermissionListener;

import notification.NotificationHelper;

import permission.PermissionRequest;

import prefs.Prefs;

import util.SecurityUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until setupWebView runs, which happens only after the version check reaches
     * showPermissionDialog(false).
     */
    private WebView webView;
    /**
     * Request code passed with the storage permission request in requestStoragePermission.
     */
    private int requestCode = 100;
    /**
     * Set in onCreate to "?" followed by the "url" intent extra.
     */
    private String pendingUrlQuery = null;
    /**
     * Non-null only while the permission explanation dialog is on screen; its click handler
     * dismisses it and clears this field.
     */
    private Dialog permissionDialog = null;
    /**
     * Time in milliseconds of the last press that showed the exit toast; starting at 0 means the
     * first press always shows the toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Static, so it is shared by every instance: onCreate pushes, onDestroy removes, and
     * handleBackPress reads its size to tell whether this is the last instance.
     */
    protected static MainActivityStack activityStack = new MainActivityStack();

    /**
     * Type 1 is an optional update with Update and Cancel, 2 a forced update with only Update, 3 a
     * failure with a button that finishes, and any other value, such as the 4 sent when offline, a
     * no-network message that also finishes.
     */
    private void showUpdateDialog(int type) {
        final String packageName = getPackageName();
        DialogInterface.OnClickListener onClickListenerCancelUpdate = (dialogInterface, i) -> showPermissionDialog(false);
        DialogInterface.OnClickListener onClickListenerMarket = (dialogInterface, i) -> {
            if (type == 1) {
                showPermissionDialog(false);
            }
            // The market scheme is tried first; if no app handles it, startActivity throws and the
            // web store page is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            // The activity finishes after opening the store for both update types, so the user has
            // to relaunch after updating.
            finish();
        };
        DialogInterface.OnClickListener onClickListenerClose = (dialogInterface, i) -> finish();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable, so back or an outside touch cannot skip the branch chosen by a button.
        builder.setCancelable(false);
        if (type == 1) {
            builder.setTitle(R.string.app_name).setMessage(R.string.update_normal).setPositiveButton(R.string.update, onClickListenerMarket).setNegativeButton(R.string.cancel, onClickListenerCancelUpdate);
            builder.show();
            return;
        }
        if (type == 2) {
            builder.setTitle(R.string.app_name).setMessage(R.string.update_normal).setPositiveButton(R.string.update, onClickListenerMarket);
            builder.show();
            return;
        }
        if (type == 3) {
            builder.setTitle(R.string.app_name).setMessage(R.string.update_fail).setPositiveButton(R.string.cancel, onClickListenerClose);
            builder.show();
            return;
        }
        builder.setTitle(R.string.app_name).setMessage(R.string.update_no_network).setPositiveButton(R.string.cancel, onClickListenerClose);
        builder.show();
    }

    private void openAppSettings() {
        // Opens the system details page for this package, where the user can grant the permission
        // by hand; NEW_TASK starts it in its own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * show() does not block, so setupWebView runs right away unless isUpdate is true, while the
     * dialog still waits for its click.
     */
    private void showPermissionDialog(boolean isUpdate) {
        if (needsPermissionDialog()) {
            this.permissionDialog = new PermissionDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.permissionDialog.dismiss();
                    MainActivity.this.permissionDialog = null;
                    // The flag is stored before the request, so the explanation is shown at most
                    // once even if the user then denies the permission.
                    Prefs.putBoolean("_isPermissionDialogConfirmed", true);
                    MainActivity.this.requestStoragePermission();
                }
            });
            this.permissionDialog.setCancelable(false);
            this.permissionDialog.show();
        } else if (!Prefs.getBoolean("_isPermissionDialogConfirmed", false)) {
            requestStoragePermission();
            Prefs.putBoolean("_isPermissionDialogConfirmed", true);
        }
        if (isUpdate) {
            return;
        }
        setupWebView();
    }

    private void setupWebView() {
        WebView.setWebContentsDebuggingEnabled(true);
        Window window = getWindow();
        // Greater than N_MR1 means API 26 and above get dark icons on both system bars.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            WindowHelper.getController(window, window.getDecorView()).setLightStatusBars(true);
            WindowHelper.getController(window, window.getDecorView()).setLightNavigationBars(true);
        }
        // Greater than Q means API 30 and above draw edge to edge and rely on the insets listener
        // for spacing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            WindowHelper.enableEdgeToEdge(window);
            // Pad the content so it stays clear of the status and navigation bars
            ViewHelper.setInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int top = insets.getInsets(SystemInsets.Type.statusBars()).top;
                    int bottom = insets.getInsets(SystemInsets.Type.navigationBars()).bottom;
                    // Left and right padding are kept, and only top and bottom follow the bars;
                    // returning the insets passes them on unconsumed.
                    view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
                    return insets;
                }
                int top = insets.getSystemWindowTop();
                int bottom = insets.getSystemWindowBottom();
                view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
                return insets;
            });
        } else {
            // Below API 30 the bars keep their own space and are painted white, so dark icons keep
            // them readable.
            WindowHelper.getController(window, window.getDecorView()).setLightStatusBars(true);
            WindowHelper.getController(window, window.getDecorView()).setLightNavigationBars(true);
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
        }
        this.webView = findViewById(R.id.webView);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Page scripts reach MainWebViewPlugins through the global name AlrazoChannel.
        this.webView.addJavascriptInterface(new MainWebViewPlugins(this, this.webView), "AlrazoChannel");
        WebSettings settings = this.webView.getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // File URLs may not read other files or other origins, though file and content access are
        // enabled above.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages see the default user agent with " inApp_Android" appended.
        settings.setUserAgentString(settings.getUserAgentString() + " inApp_Android");
        Utils.d(settings.getUserAgentString());
        // Compatibility mode lets some plain-http subresources load on https pages while blocking
        // others.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.webView.setWebViewClient(new MainWebViewClient(this));
        this.webView.setWebChromeClient(new FullScreenChromeClient(this));
        String currentUrl;
        // Precedence is redirect, then kakao, then url; with no extras the URL is Config.baseUrl
        // followed by an empty string.
        if (getIntent().hasExtra("redirect")) {
            currentUrl = Config.redirectBaseUrl + getIntent().getStringExtra("redirect");
        } else if (getIntent().hasExtra("kakao")) {
            currentUrl = getIntent().getStringExtra("kakao");
        } else {
            String urlExtra = getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "";
            currentUrl = Config.baseUrl + urlExtra;
        }
        // Links of the form "com.alrazo.channel=<url>" carry the target after the marker
        if (currentUrl.contains("com.alrazo.channel=")) {
            // With limit 2 everything after the first marker is kept, so A + "com.alrazo.channel="
            // + B becomes exactly B, even if B contains the marker again.
            String[] parts = currentUrl.split("com\\.alrazo\\.channel=", 2);
            currentUrl = parts[1];
        }
        // Only the servers' own pages get the JavaScript interface
        String host = Uri.parse(currentUrl).getHost();
        // Any URL that is not http or https, or whose host matches neither configured host
        // case-insensitively, is replaced by Config.baseUrl; a null host fails both comparisons,
        // and kakao links obey the same rule.
        if (!isWebUrl(currentUrl) || !(Uri.parse(Config.baseUrl).getHost().equalsIgnoreCase(host) || Uri.parse(Config.redirectBaseUrl).getHost().equalsIgnoreCase(host))) {
            currentUrl = Config.baseUrl;
        }
        this.webView.loadUrl(currentUrl);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        // A missing scheme gives null, which both comparisons reject.
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when the service exists, there is an active network, and its state is
        // CONNECTED; connecting or suspended counts as offline.
        return !(manager == null || manager.getActiveNetworkInfo() == null || manager.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED);
    }

    private boolean needsPermissionDialog() {
        // True only when the flag is unset, the API is below Q and the default language is "ko";
        // e.g. a Korean device on API 28 at first launch gets the dialog, the same device on API
        // 29 does not.
        return !(Prefs.getBoolean("_isPermissionDialogConfirmed", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !Locale.getDefault().getLanguage().equals("ko"));
    }

    private void showStoragePermissionDialog(boolean isSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The settings variant cannot be cancelled and points to openAppSettings.
        if (isSettings) {
            builder.setMessage(R.string.guide_storage_permission).setPositiveButton(R.string.settings, (dialogInterface, i) -> openAppSettings())
                    .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> dialogInterface.dismiss()).setCancelable(false).show();
        } else {
            // Pressing Cancel here sets _isStoragePermission, which sends every later
            // checkStoragePermission call to the settings variant; dismissing by back does not set
            // it.
            builder.setMessage(R.string.guide_storage_permission).setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                Prefs.putBoolean("_isStoragePermission", true);
            }).setCancelable(true).show();
        }
    }

    protected void checkAppVersion() {
        if (!isNetworkConnected()) {
            // When offline no request is made and the no-network dialog, which only finishes,
            // appears.
            showUpdateDialog(4);
        } else {
            // Network and blocking reads run on this worker thread; every UI change goes through
            // runOnUiThread.
            new Thread(() -> {
                String appVersion;
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                    appVersion = info.versionName;
                    Utils.d(appVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the own package cannot be found, the thread ends silently: no dialog and
                    // no WebView.
                    return;
                }
                try {
                    String key = Utils.getHashKey(MainActivity.this);
                    // The hash key is URL-encoded to form a single query value, while appVersion
                    // is appended as is.
                    String encodedKey = URLEncoder.encode(key, "UTF-8");
                    StringBuilder apiUrl = new StringBuilder();
                    apiUrl.append(Config.baseUrl);
                    apiUrl.append("/newAppVersions");
                    apiUrl.append("?appVersion=");
                    apiUrl.append(appVersion);
                    apiUrl.append("&appType=Android");
                    apiUrl.append("&hashKey=");
                    apiUrl.append(encodedKey);
                    apiUrl.append("&hashKeyType=default");
                    HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl.toString()).openConnection();
                    Utils.d("" + conn.getURL());
                    // Timeouts of 30 seconds each for connecting and reading; a timeout throws
                    // into the catch below and shows dialog type 3.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    int response = conn.getResponseCode();
                    // Any status but 200 disconnects and finishes the activity.
                    if (response == 200) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                        StringBuilder builder = new StringBuilder();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line != null) {
                                builder.append(line);
                            } else {
                                bufferedReader.close();
                                // The body is read as one JSON object; a missing field or a
                                // non-JSON body throws JSONException, which leads to dialog type
                                // 3.
                                final String hashMatching = new JSONObject(builder.toString()).getString("hashMatching");
                                final String latestVersion = new JSONObject(builder.toString()).getString("appVersion");
                                final String appUpdate = new JSONObject(builder.toString()).getString("appUpdate");
                                final String appTestApp = new JSONObject(builder.toString()).getString("appTestApp");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A hashMatching value without "true" closes the activity
                                        // at once.
                                        if (!hashMatching.contains("true")) {
                                            Utils.d(hashMatching);
                                            MainActivity.this.finish();
                                            return;
                                        }
                                        // The value "standby" skips the version comparison and
                                        // continues to the permission step and WebView.
                                        if (appTestApp.equals("standby")) {
                                            MainActivity.this.showPermissionDialog(false);
                                            return;
                                        }
                                        // Negative means the installed version is older, e.g.
                                        // "1.2" against "1.10" compares 1 with 1, then 2 with 10,
                                        // and gives -1.
                                        if (appVersion != null && MainActivity.this.compareVersions(appVersion, latestVersion) < 0) {
                                            String nowVersion = Prefs.getString("appVersion", "");
                                            // A forced update wins; otherwise the stored
                                            // appVersion tells whether the user was already asked
                                            // about this latest version, so the optional prompt
                                            // appears once per release.
                                            if (appUpdate.equals("true")) {
                                                MainActivity.this.showUpdateDialog(2);
                                                return;
                                            } else if (nowVersion.equals(latestVersion)) {
                                                MainActivity.this.showPermissionDialog(false);
                                                Prefs.putString("appVersion", latestVersion);
                                                return;
                                            } else {
                                                MainActivity.this.showUpdateDialog(1);
                                                Prefs.putString("appVersion", latestVersion);
                                                return;
                                            }
                                        }
                                        // Reached when the installed version is equal to or newer
                                        // than the latest one.
                                        MainActivity.this.showPermissionDialog(false);
                                    }
                                });
                                return;
                            }
                        }
                    } else {
                        conn.disconnect();
                        Utils.d("version else finish");
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    // Covers failures in connecting, reading and parsing; code inside the
                    // UI-thread Runnable is not covered by this catch.
                    runOnUiThread(() -> showUpdateDialog(3));
                    Utils.d("version catch :" + e);
                }
            }).start();
        }
    }

    public void handleBackPress() {
        // Page history has priority, so back navigates inside the WebView until it has nowhere
        // left to go.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            if (activityStack.size() == 1) {
                // Example: a press at 10000 ms with the field at 0 shows the toast; a press at
                // 11500 ms is 1500 ms later and finishes; one at 12500 ms would show the toast
                // again.
                if (System.currentTimeMillis() - this.lastBackPressTime >= 2000) {
                    this.lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, "Press back button again to exit.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // With more than one instance in the stack, back finishes this one without the toast.
            finish();
        }
    }

    public Boolean checkStoragePermission() {
        Boolean isPass = false;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // If the user has already declined via the cancel-only dialog, the answer is false and the
        // settings dialog appears, even on API 29 and above.
        if (Prefs.getBoolean("_isStoragePermission", false) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || currentAPIVersion >= Build.VERSION_CODES.Q)) {
            showStoragePermissionDialog(true);
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || currentAPIVersion >= Build.VERSION_CODES.Q) {
            isPass = true;
        } else {
            // The request runs asynchronously, so this call still returns false; a denial shows
            // the cancel-only dialog.
            PermissionRequest.create().setListener(new PermissionListener() {
                @Override
                public void onGranted() {
                    // nothing to do once granted
                }

                @Override
                public void onDenied(List<String> strList) {
                    MainActivity.this.showStoragePermissionDialog(false);
                }
            }).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
        }
        return isPass;
    }

    public void requestStoragePermission() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Nothing is requested on API 29 and above or when the permission is already granted.
        if (currentAPIVersion >= Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.requestCode);
    }

    // Returns 1, -1 or 0 when current is newer than, older than or equal to download
    public int compareVersions(String current, String download) {
        // Parts are split on a literal dot and missing parts count as 0, so "1.2" equals "1.2.0";
        // a part like "2-beta" makes Integer.parseInt throw NumberFormatException.
        String[] currentVer = current.split("\\.");
        String[] downloadVer = download.split("\\.");
        int maxLen = Math.max(currentVer.length, downloadVer.length);
        int integerCurrent;
        int integerDownload;
        for (int i = 0; i < maxLen; i++) {
            if (currentVer.length > i) {
                integerCurrent = Integer.parseInt(currentVer[i]);
            } else {
                integerCurrent = 0;
            }
            if (downloadVer.length > i) {
                integerDownload = Integer.parseInt(downloadVer[i]);
            } else {
                integerDownload = 0;
            }
            // The first part that differs decides the result; later parts are not read.
            if (integerCurrent > integerDownload) {
                return 1;
            }
            if (integerCurrent < integerDownload) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        // Back handling is kept in handleBackPress so it can also be called directly.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pushed first, so the stack size already counts this instance when back is pressed.
        activityStack.push(this);
        NotificationHelper.createChannel(this, getString(R.string.noti_desc));
        // A failure in initialization or in starting the check is only logged; the layout stays up
        // but no WebView is set up.
        try {
            AppInitializer.init(this);
            // Returns at once; the outcome arrives later on the UI thread.
            checkAppVersion();
            Intent intent = getIntent();
            if (intent != null) {
                String url = intent.getStringExtra("url");
                this.pendingUrlQuery = "?" + url;
            }
        } catch (Exception e) {
            Utils.e("1111 /////// " + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the instance keeps the stack size equal to the number of live instances.
        activityStack.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Checked on every resume, including the first one after onCreate; if the check
            // throws, it is logged and the activity stays open.
            if (SecurityUtils.isCompromised(this)) {
                finish();
            }
        } catch (Exception e) {
            Utils.e("MainActivity / " + e);
        }
    }
}
