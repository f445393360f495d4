/*
 * Runs SET_DOWNLOADED intents on a foreground worker: it finds the named map, registered or read
 * from its file, marks KEY in it, writes the whole map back and broadcasts SAVED or ERROR.
 */
package com.belvevio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that isn't the current one: KEY becomes
 * DOWNLOADED at PATH and pinned in the map of AUDIO_CACHE_FILENAME, which is then written.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.belvevio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.belvevio.extra.KEY");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // With no registered map the file is read; when that fails, missing or unreadable, a new
        // empty map is used and the write below replaces the file with this one entry.
        if (map == null) {
            try {
                map = AudioCacheMap.readFrom(this, filename);
            } catch (IOException e) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            }
        }
        map.setFilePath(key, intent.getStringExtra("com.belvevio.extra.PATH"));
        map.setPinned(key, true);
        // Status is set last, so a status listener on a registered map sees path and pin already
        // in place.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        Intent broadcast = new Intent("com.belvevio.AudioCacheUpdater.broadcast.SAVED");
        try {
            map.writeTo(this, filename);
            // SAVED carries all of the request's extras; ERROR carries only KEY.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.belvevio.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.belvevio.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
