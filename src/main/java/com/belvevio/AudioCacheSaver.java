/*
 * Saves a registered cache map from a foreground IntentService: each intent's FILENAME picks the
 * map through AudioCacheService.getMap, writeTo stores it, and a local SAVED or ERROR broadcast
 * reports the outcome with the filename.
 */
package com.belvevio;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * startForeground refuses id 0; this 2 and AudioCacheUpdater's 3 keep the two workers'
     * notifications apart.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a cache worker shows a notification on the cache
     * service's "audio_cache" channel while it runs.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first intent is handled, so the notification is up before any
        // write starts.
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR stays unless a map is registered under the name and its write succeeds; with no
        // map the file is left untouched.
        String action = "com.belvevio.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                action = "com.belvevio.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belvevio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
