/*
 * Shows a launch screen, then after 1.5 seconds starts MainActivity and finishes itself. The "url"
 * extra passed on is the query of a deep link whose host is in MainWebViewClient.OPEN_HOSTS, or
 * the server host when the launch carries no link data; a link with any other host passes no
 * extra, and MainActivity then falls back to the server host as well. It also subscribes to push
 * messages, creates the notification channel and fetches the push token.
 */
package com.alrazo.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import notification.NotificationHelper;

public class SplashActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        final Intent intent = new Intent(SplashActivity.this, MainActivity.class);

        // Deep links on a known host carry the page to open in their query
        Uri uri = getIntent().getData();
        if(uri != null){
            for(String host: MainWebViewClient.OPEN_HOSTS){
                if(uri.getHost().contentEquals(host)){
                    Utils.d("Query : " + uri.getQuery());
                    intent.putExtra("url", uri.getQuery());
                    break;
                }
            }
        }else {
            intent.putExtra("url", Consts.SERVER_HOST_API);
        }

        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(intent);
                finish();
            }
        };

        Handler handler = new Handler();
        // The Handler is bound to the main thread's looper, so the launch and finish run on the UI
        // thread.
        handler.postDelayed(runnable, 1500);

        notificationService();

        String token = FirebaseInstanceId.getInstance().getToken();
        Utils.e("token:" + (token != null ? "received" : "null"));
    }

    protected void notificationService()
    {
        FirebaseMessagingServiceManager.subscribe(true);

        NotificationHelper.createChannel(this, getString(R.string.notification_channel_id));
    }

}
