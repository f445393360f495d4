/*
 * Runs on the IntentService worker thread: reads the named cache file into an AudioCacheMap,
 * passes it to AudioCacheService.putMap, and answers with a local broadcast of LOADED,
 * FILE_NOT_FOUND or ERROR that carries the FILENAME and MERGE_AND_DELETE extras.
 */
package com.belvevio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME and registers the map read under that name,
 * replacing what was there.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putMap(filename, AudioCacheMap.readFrom(this, filename));
            action = "com.belvevio.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This catch comes before the general IOException one because FileNotFoundException
            // extends it; openFileInput throws it when no private file of that name exists yet.
            action = "com.belvevio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.belvevio.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belvevio.extra.FILENAME", filename);
        // Passed back unchanged, default false, for the broadcast's receiver; the loader itself
        // doesn't act on it.
        broadcast.putExtra("com.belvevio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.belvevio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
