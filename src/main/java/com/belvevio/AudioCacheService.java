/*
 * Keeps a cache of audio files keyed by source URI in an AudioCacheMap, one map per cache
 * filename. Downloads, cache saves, cache loads and updates to other caches are handed off by
 * starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services.
 * Their results come back as local broadcasts to four inner receivers, which update currentMap and
 * re-announce the events under the AudioCache broadcast actions. A static registry of maps by
 * filename is how a map reaches the saver and is found again after a load. While downloads run, a
 * foreground notification is held and counted through downloadCount and pendingUrls; at zero the
 * current cache is saved if it changed since the last save, and foreground is dropped. onCreate
 * must run before the other methods, since it sets the broadcaster, the network context, the
 * status listener and the receivers.
 */
package com.belvevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it in two ways: bound clients call the public methods through the LocalBinder from
 * onBind, and started intents are dispatched by action in onStartCommand. Both paths act only on
 * currentMap, the map of the cache named by currentKey.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static, so every instance of the service sees the same maps. It stays null until the first
     * putMap, so getMap must treat null as "nothing registered". ConcurrentHashMap accepts no null
     * values, which is why putMap removes the key when given a null map.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    /**
     * Built once and reused, so the channel, title and flags set in getNotificationBuilder stay in
     * place. Content text and progress set by one update remain on the builder until the next call
     * overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; the PROGRESS handler posts progress updates through it.
     */
    private NotificationManager notificationManager;
    /**
     * Stamped by each status change and after each load or merge. Compared with lastSaveTime in
     * isDirty.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a SAVED broadcast for savingFilename arrives. Both times start at 0, so a
     * new service is not dirty until its first status change.
     */
    private long lastSaveTime;
    /**
     * Counts downloads that hold the foreground notification. Each terminal event for a current or
     * pending URI decrements it, and so does a download() call that starts no download. At 0 or
     * below it is clamped to 0, the cache is saved and foreground is dropped.
     */
    private int downloadCount;
    /**
     * URIs whose downloads this service started or saw reported as DOWNLOADING. It is reset to
     * null whenever it empties, so every reader checks for null first, as isPending does. A URI's
     * presence decides whether its terminal broadcast lowers downloadCount.
     */
    private Set<String> pendingUrls;

    /**
     * The four receivers are created and registered in onCreate, then unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename of the cache that currentMap belongs to; an empty value means no cache has been
     * chosen yet. download and cancelDownload send it as AUDIO_CACHE_FILENAME, and the downloader
     * receiver compares the echoed value with it to tell whether a broadcast concerns the current
     * cache.
     */
    private String currentKey = "";
    /**
     * Read when a save ends in any outcome: if it is non-empty, that cache is loaded and the field
     * is cleared. loadCache and the LOADED handler also clear it when they handle the same
     * filename.
     */
    private String nextKey = "";
    /**
     * Filename of the save in flight, or empty when none is running. startSaver uses it to drop a
     * second request for the same file, and the saver receiver ignores broadcasts for any other
     * file. It is null until onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty when none is running. It plays the same role for
     * loadCache and the loader receiver as savingFilename does for saves.
     */
    private String loadingFilename;

    /**
     * Optional extra listener; if non-null, statusHandler forwards each status change to it after
     * the broadcast is sent.
     */
    private StatusListener statusListener;

    public AudioCacheService() {
        super();
    }

    /**
     * Fixed capacity passed as the first constructor argument of every AudioCacheMap created here.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Each call must later be paired with exactly one decrement, either from
     * stopForegroundNotification or from a terminal broadcast for the URI. Otherwise the
     * notification stays up or is dropped too early. Repeated calls reuse the same notification
     * id, so the notification is replaced rather than duplicated.
     */
    private void startForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one startForegroundNotification, for a download() call that starts no download.
     */
    private void stopForegroundNotification() {
        // The clamp keeps surplus decrements from building up below zero. For example, a count of
        // 0 that gets one extra event becomes -1 and is reset to 0, so the next download starts
        // from 1 and one terminal event ends foreground again.
        downloadCount--;
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * A null or empty key is ignored, and a null map removes the key's entry. The registry is
     * created here on first use.
     */
    public static void putMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;
        if (mapRegistry == null) {
            mapRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (mapRegistry != null) {
            if (map != null)
                mapRegistry.put(key, map);
            else
                mapRegistry.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, when nothing was ever registered, or when the key has
     * no entry.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() <= 0 || mapRegistry == null)
            return null;
        return mapRegistry.get(key);
    }

    /**
     * Sets the boolean "notfound_" + filename in the private preferences file "AudioCacheService".
     * mergeAndDelete reads that flag and skips such files. apply() writes to disk in the
     * background, so the call does not block.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences shp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (shp == null)
            return;
        SharedPreferences.Editor editor = shp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver receives only the filename, so the map is registered under that name first for the
     * saver to look up. A request for the file already being saved is dropped. savingFilename is
     * set so the saver receiver can match the result. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and later, and startService below that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putMap(filename, map);
        intent.putExtra("com.belvevio.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * If no map is registered for key, a new one is registered at once and the loader is
     * started. Its LOADED broadcast comes back here and then finds the registered map. If a map
     * already exists, it is reused and the listeners are re-attached. With copy set, entries of
     * the outgoing map are merged into it. currentKey changes in both paths.
     */
    private void switchCache(String key, boolean copy) {
        AudioCacheMap newMap = getMap(key);
        if (newMap == null) {
            // The outgoing map is held here because currentMap is replaced on the next line, and
            // the merge needs the old entries.
            AudioCacheMap outgoingMap = currentMap;
            currentMap = new AudioCacheMap(cacheSize(), deleteListener);
            if (copy && outgoingMap != null)
                currentMap.mergeFrom(outgoingMap);
            // The new map gets its delete listener from the constructor but its status listener
            // only here. Without this line, its status changes would not be broadcast or mark the
            // cache dirty.
            currentMap.statusListener = statusHandler;
            AudioCacheService.putMap(key, currentMap);
            loadCache(key);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusHandler;
            // The identity check keeps a map from being merged into itself when key already maps
            // to currentMap.
            if (copy && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentKey = key;
    }

    /**
     * Saves under currentKey only if something changed since the last save. If currentKey is
     * empty, startSaver returns without doing anything.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(currentKey, currentMap);
        }
    }

    /**
     * Turns the result of a file deletion reported by a map into a DELETED broadcast, or into an
     * ERROR broadcast carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * statusHandler below is not set yet, so onCreate attaches it afterwards.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(cacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes the cache dirty. It then broadcasts
     * STATUS_CHANGE with the status name and URI. localBroadcaster must already be set, which
     * onCreate does.
     */
    private StatusListener statusHandler = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.belvevio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvevio.extra.STATUS", status.name());
            intent.putExtra("com.belvevio.extra.FILE", uri);
            localBroadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Sent by download when the requested URI already has a file on disk and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvevio.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms make the cache dirty. A SAVED broadcast
     * at 6000 ms makes it clean again. Equal times count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Being a set, repeated DOWNLOADING broadcasts for the same URI leave one entry, so the URI is
     * decremented once on its terminal event.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles every FileDownloader broadcast. A broadcast is acted on when its cache filename
     * equals currentKey, or when currentMap already holds its URI, so downloads begun for another
     * cache still update matching entries here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the DOWNLOADED branch reads this.
            boolean decrement;
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentKey));
            // Marks the URI DOWNLOADING and adds it to pendingUrls, so its later terminal event
            // lowers downloadCount. It then re-announces the event as the AudioCache DOWNLOADING
            // action.
            if ("com.belvevio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.belvevio.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.belvevio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.belvevio.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.belvevio.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // This is a separate if, not part of the else-if chain below. No action can match
            // both, so the branches stay exclusive.
            if ("com.belvevio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.belvevio.extra.TO_PATH");
                    // The entry is pinned and set to DOWNLOADED. The status change stamps
                    // lastChangeTime, so a save at count zero will have something to write.
                    currentMap.setPinned(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // When autoplay was requested, the PendingIntent sent with the download is
                    // fired once the file is in place. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.belvevio.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.belvevio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The count is lowered only for a download of the current cache or a pending
                    // URI. A download for another cache whose URI merely appears in currentMap
                    // leaves the count alone.
                    decrement = false;
                    if (isCurrent || isPending(fromUri)) {
                        decrement = true;
                    }
                    // The URI is removed only after isPending was read above; removing it first
                    // would make the decrement check fail.
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        AudioCacheService.this.downloadCount--;
                        if (AudioCacheService.this.downloadCount <= 0) {
                            AudioCacheService.this.downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // For another cache, the original extras plus filename, key and path are sent to
                // AudioCacheUpdater as SET_DOWNLOADED, so that cache is updated even though it is
                // not loaded. This runs whether or not the block above matched. The result returns
                // to AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.belvevio.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.belvevio.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.belvevio.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.belvevio.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.belvevio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
                // Only the notification changes here. The display name is the last path segment:
                // "/x/audio/ep1.mp3" gives "ep1.mp3", "C:\a\b.mp3", having no '/', gives "b.mp3",
                // and "b.mp3" has no separator and stays as it is. Missing byte extras default to
                // 0.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    // Just update existing notification
                    long bytesRead = intent.getLongExtra("com.belvevio.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belvevio.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    final String toPath = intent.getStringExtra("com.belvevio.extra.TO_PATH");
                    if (toPath != null) {
                        displayName = toPath;
                        int filenameStartIndex;
                        filenameStartIndex = displayName.lastIndexOf('/');
                        if (filenameStartIndex < 0)
                            filenameStartIndex = displayName.lastIndexOf('\\');
                        if (filenameStartIndex >= 0)
                            displayName = displayName.substring(filenameStartIndex + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.belvevio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        AudioCacheService.this.downloadCount--;
                        if (AudioCacheService.this.downloadCount <= 0) {
                            AudioCacheService.this.downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.belvevio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.contains(uri))) {
                    currentMap.setStatus(uri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.belvevio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.belvevio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.belvevio.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.belvevio.extra.FILE", uri);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrent || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        AudioCacheService.this.downloadCount--;
                        if (AudioCacheService.this.downloadCount <= 0) {
                            AudioCacheService.this.downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename. Each of the three outcomes clears savingFilename,
     * so the same file can be saved again, and then starts the load queued in nextKey, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvevio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED stamps lastSaveTime. After CANCELLED or ERROR the cache stays
                    // dirty, so the next saveCurrentCache tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvevio.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belvevio.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (nextKey != null && nextKey.length() > 0) {
                        loadCache(nextKey);
                        nextKey = "";
                    }
                }
            } else if ("com.belvevio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextKey != null && nextKey.length() > 0) {
                        loadCache(nextKey);
                        nextKey = "";
                    }
                }
            } else if ("com.belvevio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextKey != null && nextKey.length() > 0) {
                        loadCache(nextKey);
                        nextKey = "";
                    }
                }
            }
        }
    }

    /**
     * A request for the file already loading is dropped. The loader's result comes back to
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belvevio.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(nextKey))
            nextKey = "";
    }

    /**
     * A LOADED broadcast with MERGE_AND_DELETE comes from mergeAndDelete and folds another cache
     * file into the current one. A plain LOADED is applied only when it names currentKey.
     */
    public class AudioCacheLoaderReceiver  extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvevio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belvevio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Excluding currentKey keeps the current cache from being merged into itself
                    // and then having its own file deleted.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentKey)) return;
                    // The map for filename is looked up in the registry. Its entries absorb
                    // currentMap's, and it then becomes currentMap and is registered under
                    // currentKey.
                    AudioCacheMap otherMap = getMap(filename);
                    if (otherMap == null) return;
                    if (otherMap != null) {
                        otherMap.deleteListener = deleteListener;
                        otherMap.statusListener = statusHandler;
                        if (otherMap != currentMap && currentMap != null) {
                            otherMap.mergeFrom(currentMap);
                        }
                        currentMap = otherMap;
                        putMap(currentKey, currentMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted in the background and the result is not used.
                    File cacheFile = getFileStreamPath(filename);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                            }
                        }).execute(path);
                    }
                    // The flag plus the registry removal keep later mergeAndDelete calls from
                    // loading this file again.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0 && mapRegistry != null) {
                        mapRegistry.remove(filename);
                    }
                    // Stamping lastChangeTime makes the merged cache dirty, so it is written under
                    // currentKey at the next save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                } else if (filename != null && filename.length() > 0 && filename.equals(currentKey)) {
                    // switchCache finds the map registered for filename. If it differs from
                    // currentMap, the entries of currentMap are merged into it before it becomes
                    // current.
                    switchCache(filename, true);
                    if (filename.equals(nextKey))
                        nextKey = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belvevio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belvevio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belvevio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belvevio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belvevio.extra.MERGE_AND_DELETE", false);
                // A failed merge load changes nothing. A failed regular load is reported and frees
                // loadingFilename.
                if (mergeAndDelete) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED requests sent by the downloader receiver for
     * other caches. Between the two receivers, each download is decremented once: whichever first
     * sees the URI still pending lowers the count. For example, if the URI was not in currentMap,
     * the DOWNLOADED handler skipped it and the decrement happens here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvevio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.belvevio.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                final String toPath = intent.getStringExtra("com.belvevio.extra.PATH");
                if (intent.getBooleanExtra("com.belvevio.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.belvevio.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A URI that is not pending was already counted down elsewhere or was never
                // counted, so it is only announced as DOWNLOADED.
                if (isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(uri, toPath);
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }
            }
            else if ("com.belvevio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.belvevio.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.belvevio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.belvevio.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and the status handler send through it.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * These four delegates act on currentMap and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(final String uri, final int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(final String uri, final int progress, final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, progress, status);
        }
    }

    public final void setStatus(final String uri, final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    public final void setPinned(final String uri, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(uri, pinned);
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean download(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true at once for a pending URI, leaving the count unchanged. It returns true after
     * announcing an existing file, and true once a download is started, in which case the count
     * stays raised until a terminal broadcast. It returns false when there is no map, the URI is
     * null or empty, or the device is offline. Example: with the count at 0, an offline call
     * raises it to 1, then back to 0, which saves a dirty cache and drops foreground.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) {
            return true;
        }

        // The count is raised before any check. Every path below except a started download ends in
        // stopForegroundNotification to undo it.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        if (currentMap != null && uri != null && uri.length() > 0) {
            // If the recorded file is gone from disk, the code falls through and downloads the
            // file again.
            if (!overwrite && currentMap.hasFile(uri)) {
                String toPath = currentMap.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }
            // NetworkUtils.context is set in onCreate, before any download can be requested.
            if (NetworkUtils.isOnline()) {
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Create a folder for the audio
                File folder = new File(currentMap.getDirectory());
                folder.mkdirs();
                // The path is stored in the map before the intent reads it back on the next lines.
                String toPath = currentMap.makeFilePath(uri);
                currentMap.setFilePath(uri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belvevio.extra.FROM_URI", uri);
                intent.putExtra("com.belvevio.extra.TO_PATH", currentMap.getFilePath(uri));
                intent.putExtra("com.belvevio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvevio.extra.AUTOPLAY", autoplay);
                // The cache filename at request time travels with the download and comes back in
                // each broadcast, so results can be matched to the right cache even after a
                // switch.
                intent.putExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.belvevio.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.belvevio.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.belvevio.extra.OVERWRITE", overwrite);
                // The downloader gets a list of MIME types it should treat as unacceptable; here
                // it holds only text/html.
                ArrayList<String> invalidTypes = new ArrayList<String>();
                invalidTypes.add("text/html");
                intent.putStringArrayListExtra("com.belvevio.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
                startService(intent);
                // Once pending, a second download() for this URI returns true at once without
                // raising the count again.
                addPending(uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FROM_URI", key);
        intent.putExtra("com.belvevio.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvevio.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE, so receivers cannot tell which item failed. broadcastErrorMessage
     * below uses the same action with a URI and text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belvevio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvevio.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE, so the LOADED handler
     * merges it into the current cache and deletes it. The request is skipped for the current
     * cache and for files flagged by markNotFound.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences shp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (shp != null) {
                notFound = shp.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvevio.extra.FILENAME", filename);
            intent.putExtra("com.belvevio.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * An empty filename or the current key does nothing. With no current key yet, the switch
     * copies, so entries collected before any cache was named carry into the new cache. Otherwise
     * the current cache is registered and saved under its old key, and the switch does not copy.
     * Example: currentKey "a", switchTo("b") saves "a", then the map for "b" is reused or created
     * and loaded.
     */
    public final void switchTo(String filename) {
        if (filename.length() <= 0)
            return;
        if (currentMap != null) {
            if (filename.equals(currentKey))
                return;
            if (currentKey == null || currentKey.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            AudioCacheService.putMap(currentKey, currentMap);
            saveCache(currentKey);
        }
        switchCache(filename, false);
    }

    /**
     * Whatever filename is given, it is currentMap that the saver writes under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Null-safe: false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED broadcast then
     * reaches FileDownloaderReceiver, which marks the entry and lowers the count.
     */
    public final void cancelDownload(final String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0) return;
        final CacheItem.Status status = currentMap.getStatus(uri);

        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            return;

        Intent intent = new Intent("com.belvevio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.belvevio.extra.FROM_URI", uri);
        intent.putExtra("com.belvevio.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(intent);
    }

    /**
     * Returns false only when the URI has no file entry. Otherwise it returns true before the
     * background deletion finishes, even if the deletion then fails, in which case an ERROR
     * broadcast follows. If the file is already gone from disk, the entry is unpinned and reset to
     * READY without a DELETED broadcast.
     */
    public final boolean delete(final String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0 || !currentMap.hasFile(uri))
            return false;
        final String path = currentMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            currentMap.setPinned(uri, false);
                            currentMap.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                currentMap.setPinned(uri, false);
                currentMap.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * With no current map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(final String uri) {
        if (currentMap != null) {
            return currentMap.contains(uri);
        }
        return false;
    }

    public final boolean hasFile(final String uri) {
        if (currentMap != null) {
            return currentMap.hasFile(uri);
        }
        return false;
    }

    public final String getFilePath(final String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(final String uri) {
        if (currentMap != null) {
            return currentMap.getFileName(uri);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, which is how bound clients reach the public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster is set first because the status handler and every broadcast helper
        // depend on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id must match the one in
        // getNotificationBuilder. The low importance and the disabled lights, vibration and badge
        // keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY placeholder is replaced with a fresh map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(cacheSize(), deleteListener);

        // The field initializer could not attach statusHandler because it is declared after
        // currentMap, so it is attached here.
        currentMap.statusListener = statusHandler;

        // Each filter lists exactly the actions its receiver handles, with the default category
        // that every broadcast here adds.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.belvevio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.belvevio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.belvevio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.belvevio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.belvevio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.belvevio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.belvevio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.belvevio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.belvevio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.belvevio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.belvevio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.belvevio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.belvevio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.belvevio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.belvevio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The receivers are unregistered first so no late broadcast touches state being torn down. The
     * save runs before currentMap is cleared because it reads currentMap; the saver finds the map
     * through the static registry. The listeners are then detached so a registered map no longer
     * calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //noinspection ConstantConditions
        String action = intent.getAction();
        // START only starts the service. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no
        // filename is given, and ONLY_IF_CHANGED limits the save to a dirty cache. SET_ITEM needs
        // a status name that exactly matches a CacheItem.Status constant, since Enum.valueOf
        // accepts nothing else. START_NOT_STICKY means the system does not recreate the service
        // after killing it unless start intents are still pending.
        if (action.equals("com.belvevio.AudioCache.action.START")) {

        } else if (action.equals("com.belvevio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentKey != null && currentKey.length() > 0))
                filename = currentKey;
            boolean onlyIfDirty = intent.getBooleanExtra("com.belvevio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.belvevio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belvevio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentKey != null && currentKey.length() > 0))
                filename = currentKey;
            loadCache(filename);
        } else if (action.equals("com.belvevio.AudioCache.action.SET_ITEM")) {
            setStatus(intent.getStringExtra("com.belvevio.extra.FROM_URI"), CacheItem.Status.valueOf(intent.getStringExtra("com.belvevio.extra.STATUS")));
        } else if (action.equals("com.belvevio.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.belvevio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belvevio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belvevio.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.belvevio.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.belvevio.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.belvevio.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
