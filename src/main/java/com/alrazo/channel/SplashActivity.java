package com.alrazo.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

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
        handler.postDelayed(runnable, 1500);

        notificationService();

        String token = FirebaseInstanceId.getInstance().getToken();
        Utils.e("token:" + (token != null ? "received" : "null"));
    }

    protected void notificationService()
    {
        FirebaseMessagingServiceManager.subscribe(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notification_channel_id));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}
