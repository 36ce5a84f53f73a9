/*
 * Keeps the download state of audio files for one named cache file at a time and coordinates the
 * helper services that download, save, load, merge and update those caches. Requests arrive
 * through public methods on the bound instance or through start intents. Work goes to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDeleteTask, and
 * their results come back as local broadcasts to four inner receivers, which update the current
 * AudioCacheMap and re-broadcast AudioCache events. The static cacheMaps registry finds a map by
 * file name, while currentFile, savingFile, loadingFile and nextFile record which file is selected
 * and which save or load is in flight. A counter of outstanding download requests keeps the
 * service in the foreground, and when it drops to zero the current cache is saved if any item
 * changed since the last finished save.
 */
package com.mivorio.dev473781.app884054;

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
 * Bound clients call the public methods directly through the binder from onBind. Started clients
 * use the actions handled in onStartCommand. Both paths end up working on the same cacheMap field.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Registry of cache maps keyed by cache file name, shared by every instance because it is
     * static. It stays null until the first putCacheMap and is then a ConcurrentHashMap. Only
     * startSaving, setCurrentFile, select and finishMerge write to it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set to the current time by markChanged, which runs on every item status change and after
     * each finished load or merge.
     */
    private long lastChangeMillis;
    /**
     * Holds the start time of the last save that reported SAVED, not the time that save finished;
     * hasUnsavedChanges compares lastChangeMillis against it.
     */
    private long lastSaveMillis;
    /**
     * Stamped when startSaving launches the saver. markSaved copies it into lastSaveMillis only
     * after the SAVED broadcast for that same file arrives.
     */
    private long savingMillis;
    /**
     * Number of enqueueDownload requests not yet finished. enqueueDownload raises it;
     * downloadFinished lowers it and clamps it at zero. While it is above zero the service stays
     * in the foreground.
     */
    private int activeDownloads;
    /**
     * URLs this instance has handed to the downloader or seen as downloading. It is created on the
     * first add and reset to null once emptied, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty string means no cache file is selected yet; select and the load and save paths
     * treat that case separately.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight. startSaving refuses to start a second save of the same name, and
     * the saver receiver ignores results for any other name. onCreate and onDestroy reset it to an
     * empty string.
     */
    private String savingFile;
    /**
     * Name of the load in flight. loadFile skips a request for the same name, and the loader
     * receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this file as soon as the running save ends,
     * whatever its outcome. loadFile clears it when it loads that same name.
     */
    private String nextFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Uses wall-clock time, so a change and a save started in the same millisecond compare as
     * equal.
     */
    private void markChanged() {
        lastChangeMillis = System.currentTimeMillis();
    }

    /**
     * Copies the save's start stamp rather than the current time. A change made while the save was
     * running keeps a later stamp and so stays unsaved.
     */
    private void markSaved() {
        lastSaveMillis = savingMillis;
    }

    /**
     * Installed as the delete callback on each map that becomes current. Deletions the map
     * performs itself are therefore reported as AudioCache DELETED or ERROR broadcasts.
     */
    private final AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // On failure the URI goes in the file extra and a localized message that names the
                // path goes in the error message extra.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map currently in use. setCurrentFile and finishMerge replace it when the selected file
     * changes, and onDestroy sets it to null. That is why every public accessor checks it for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

    /**
     * When non-null, it receives each item status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheListener.ItemListener listener;

    // Records a download that belongs to another cache file in that file.
    private void startUpdater(String cacheFileName, String key, String path, Intent data) {
        // The call does nothing unless the cache file name, key and path are all non-empty.
        if (cacheFileName == null || cacheFileName.isEmpty()) return;
        if (key != null && !key.isEmpty()) {
            if (path != null && !path.isEmpty()) {
                // Copying the downloader's extras first carries any autoplay extras along. The
                // three puts that follow then overwrite the file name, key and path.
                Intent intent = new Intent("com.mivorio.dev473781.app884054.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (data != null) {
                    intent.putExtras(data.getExtras());
                }
                intent.putExtra("com.mivorio.dev473781.app884054.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                intent.putExtra("com.mivorio.dev473781.app884054.extra.KEY", key);
                intent.putExtra("com.mivorio.dev473781.app884054.extra.PATH", path);
                // Started as a foreground service. On Android O and later the started service has
                // to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, so
     * putCacheMap("a", null) unregisters "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null) {
            if (fileName.length() <= 0) return;
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null) return null;
        if (fileName.length() <= 0) return null;
        // Reads the static field once into a local, so the null check and the lookup see the same
        // map.
        Map<String, AudioCacheMap> maps = cacheMaps;
        if (maps != null) {
            return maps.get(fileName);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile. startSaving ignores an empty name, so nothing is
     * saved before a file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" plus the file name into the private preferences file
     * AudioCacheService. mergeAndDelete reads the same key and skips any file flagged this way.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, and passes only the name in
     * the intent. Example: while a save of "A" is in flight, a second call for "A" is ignored. A
     * call for "B" starts and sets savingFile to "B", so the later SAVED for "A" no longer matches
     * and does not mark the cache as saved.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
            // Set before the service starts so that a result broadcast is matched against this
            // name.
            savingFile = fileName;
            savingMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a new one is registered at once and filled from disk by the
     * loader. With an existing map, the callbacks are moved onto it. On firstTime, the items held
     * so far are merged into it.
     */
    private void setCurrentFile(String fileName, boolean firstTime) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // Only on the first selection are the items gathered in the unnamed map before any
            // file was chosen carried into the new map.
            AudioCacheMap gathered = firstTime ? this.cacheMap : null;
            this.cacheMap = new AudioCacheMap(cacheCallback);
            this.cacheMap.itemListener = itemListener;
            if (gathered != null) {
                this.cacheMap.mergeFrom(gathered);
            }
            // Registered before loadFile. When LOADED arrives, setCurrentFile finds this very map,
            // and the identity check below keeps it from being merged into itself.
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteCallback = cacheCallback;
            cacheMap.itemListener = itemListener;
            // The merge runs only on firstTime and only when the registered map is a different
            // object from the one in use.
            if (firstTime && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // currentFile changes only after the map swap, so the receivers compare events against the
        // new name only once its map is in place.
        currentFile = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Both stamps are in milliseconds, and lastSaveMillis is the time the finished save was
        // started. So a change stamped at 1000 with a save started at 1000 counts as saved, while
        // a change at 1001, made while that save was in flight, does not.
        return lastChangeMillis > lastSaveMillis;
    }

    // Takes over a cache map loaded for merging, then deletes its file and marks it as gone.
    private boolean finishMerge(String fileName) {
        if (fileName == null || fileName.length() <= 0) return false;
        // The current file is never merged into itself or deleted. A LOADED event with the merge
        // flag for the current file is dropped, with no broadcast.
        if (fileName.equals(currentFile)) return false;
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) return false;
        if (map != null) {
            map.deleteCallback = cacheCallback;
            map.itemListener = itemListener;
            // The loaded map takes in the current items, then replaces cacheMap and is registered
            // under currentFile. The loaded object, not the old map, carries on as the current
            // cache.
            if (map != cacheMap) {
                if (cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
            putCacheMap(currentFile, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously, and its result is ignored.
        final File cacheFile = getFileStreamPath(fileName);
        final String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleteTask cleaner = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                }
            });
            cleaner.execute(cacheFilePath);
        }
        // Flagged as not found so that a later mergeAndDelete for the same name returns at once
        // instead of loading it again.
        markNotFound(this, fileName);
        // Drops the registry entry under the merged name. The same map object stays registered
        // under currentFile.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
        }
        return true;
    }

    /**
     * Built once and reused, so progress updates change only the text and the bar. The channel id
     * matches the channel that onCreate creates on Android O and later, and setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles an event only when it carries the current cache file name or its URL is already
     * known to the current map. An absent file name extra counts as not current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audioCacheFileName != null) && (audioCacheFileName.equals(currentFile));
            if ("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.isKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.TO_PATH");
                        // A URL that is already pending is added again without effect, because the
                        // pending set ignores duplicates.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isKnown(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.TO_PATH");
                        // Each setState change reaches itemListener, which marks the cache changed
                        // and broadcasts STATUS_CHANGE.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePending clears the URL. For the current file it is
                        // true even when the URL was not pending, so every DOWNLOADED event for
                        // the current file lowers the download count.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            downloadFinished();
                        }
                    }
                    // Events tagged with another cache file are also sent to the updater to record
                    // in that file, even when the branch above already handled a URL known to the
                    // current map.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.TO_PATH");
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isKnown(fromUri)) {
                        // Both byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.mivorio.dev473781.app884054.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.mivorio.dev473781.app884054.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.TO_PATH");
                        String baseName = "";
                        if (toPath != null) {
                            baseName = AudioCacheService.baseName(toPath);
                        }
                        // The notification is re-posted under the id passed to startForeground, so
                        // the foreground notification is updated in place. It shows the base name
                        // of the target path.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) maxProgress, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isKnown(fromUri)) {
                        // The count is lowered only for the current file or a pending URL, as in
                        // the error branch below.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            downloadFinished();
                        }
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isKnown(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty message travels in the file extra through the
                            // one-argument broadcastErrorMessage. Otherwise an ERROR broadcast
                            // with an empty file extra is sent.
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            downloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for the save named in savingFile. Only SAVED calls markSaved, so after
     * CANCELLED or ERROR the changes still count as unsaved and the next saveIfChanged tries
     * again. All three results clear savingFile and then load nextFile if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                // Clearing savingFile after markSaved lets a later startSaving for the same name
                // run again.
                if ((fileName != null && fileName.equals(savingFile))) {
                    markSaved();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFile))) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with the merge flag goes to finishMerge. LOADED for the current file re-attaches its
     * registered map. LOADED for a file that is no longer current only clears loadingFile.
     * FILE_NOT_FOUND and ERROR report to clients only for the load named in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // markChanged runs only when a merge actually happened, so the merged
                        // items are saved by the next saveIfChanged.
                        if (finishMerge(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else if ((fileName.equals(currentFile))) {
                        // firstTime is true here, but the map registered by setCurrentFile is
                        // normally the one in use, so the identity check skips the merge.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        // Marked as changed so that items held before the load, and now part of
                        // the cache, are saved later.
                        markChanged();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                if ((fileName != null && fileName.equals(loadingFile))) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is flagged so it is never requested
                    // again. markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null && fileName.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped without flagging the file, so a
                // later mergeAndDelete may try it again.
                if (!mergeAndDelete) {
                    if ((fileName != null && fileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results for downloads recorded in another cache file by AudioCacheUpdater. The
     * download count is lowered only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.KEY");
                if ((key != null && key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                    // The autoplay intent fires before the pending check, so it fires even when
                    // this instance no longer tracks the key. A cancelled PendingIntent is
                    // ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        downloadFinished();
                    } else {
                        // Clients are told of the download even when it was not pending here.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.KEY");
                if ((key != null && key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.KEY");
                if ((key != null && key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Sets the field back to null once the last URL is removed, so isPending and addPendingUrl
     * start over from an empty state.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Example: two requests raise the count to 2. The first finish lowers it to 1 and the service
     * stays in the foreground. The second lowers it to 0, which starts a save if anything changed
     * and then leaves the foreground, removing the notification. Surplus finish events are clamped
     * at 0.
     */
    private void downloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Cuts after the last '/', or, when there is none, after the last '\'. Examples: "/a/b.mp3"
     * gives "b.mp3", "C:\x\y.ogg" gives "y.ogg", "name" gives "name", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            return path.substring(i + 1);
        }
        return path;
    }

    /**
     * Always passes the current map, whatever name is given. Saving under another name writes the
     * current items to that file.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Creates the set lazily because removePending sets it back to null once it is empty.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object that refers to this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Attached to every map that becomes current. Every item status change therefore marks the
     * cache as changed, broadcasts STATUS_CHANGE and is passed on to listener.
     */
    private final CacheListener.ItemListener itemListener = new CacheListener.ItemListener() {
        @Override
        public void onItemStatus(String fromUri, CacheItem.CacheState state) {
            markChanged();
            broadcastStatusChange(fromUri, state);
            // Reads listener once into a local, so the null check and the call use the same
            // reference.
            ItemListener target = listener;
            if (target != null) {
                target.onItemStatus(fromUri, state);
            }
        }
    };

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it.
     * CATEGORY_DEFAULT is added, as in every AudioCache broadcast here.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty file extra and no message extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // The message travels in the file extra.
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument overload, this puts the message in the error message extra and the
     * file or URI in the file extra.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status.name() throws NullPointerException when status is null. The URI travels in the file
     * extra.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already cached on disk and no overwrite was
     * requested.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev473781.app884054.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a repeat request for the load in flight. loadingFile is set before
     * the loader starts so that its result is matched to this request. A started load also clears
     * nextFile when it was the queued name.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Each of these three setters forwards to the current map and does nothing after onDestroy has
     * cleared it.
     */
    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Assigned in onCreate. Every broadcast method and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The broadcast manager is set first because the registrations below use it. The channel is
     * created before any notification can be posted. Each receiver is registered once, guarded by
     * its null check, and savingFile and loadingFile are reset to an empty string at registration
     * so no stale in-flight name blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY sentinel is replaced by a fresh map, so the listener is
        // never attached to the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheCallback);

        }
        cacheMap.itemListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev473781.app884054.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev473781.app884054.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result broadcast arrives during teardown. Because
     * savingFile was reset just before, saveIfChanged starts a final save even if one was in
     * flight. Its result is no longer received. The map stays in the static registry, so its
     * callbacks are detached to stop it calling into this stopped instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Downloads without overwrite and without autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * A URL that is already pending returns true with no change to the count.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count and the foreground notification are raised before any check. Finish events
        // lower the count again through downloadFinished, as does a request that starts none.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        boolean status = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // A cached entry counts only if its file still exists. A cached URL whose file is
                // gone falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    if (new File(path).exists()) {
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        // This request finishes at once, lowering the count it raised above.
                        downloadFinished();
                        return true;
                    }
                }
                // When caching is disabled, status stays false, and the downloadFinished call
                // below undoes the increment.
                if (CacheSettings.isEnabled()) {
                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    // The result of mkdirs is not checked. The directory may already exist.
                    dir.mkdirs();
                    String path = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", uri);
                    // Reads the path back from the map after setPath, so the downloader gets the
                    // value the map stored.
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", autoplay);
                    // Tags the request with the cache file selected now. If the user switches
                    // files before it completes, the result arrives as a non-current event and is
                    // routed to AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.OVERWRITE", overwrite);
                    // The downloader receives text/html as a type to reject for this audio
                    // request.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev473781.app884054.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    addPendingUrl(uri);
                    status = true;
                }
            }
        }
        if (!status) {
            downloadFinished();
        }
        return status;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, which lowers the count.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev473781.app884054.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev473781.app884054.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A null name throws NullPointerException at the length check. With a current file, its map is
     * registered and saved, then the new file is selected without merging. With no current file
     * yet, the items gathered so far are merged into the new selection. After onDestroy, when
     * cacheMap is null, it selects without merging.
     */
    public final void select(String fileName) {
        if (fileName.length() <= 0) return;
        if (cacheMap != null) {
            if (fileName.equals(currentFile)) return;
            if (currentFile != null && currentFile.length() > 0) {
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            } else {
                setCurrentFile(fileName, true);
                return;
            }
        }
        setCurrentFile(fileName, false);
    }

    /**
     * The result is true as soon as the item is cached, even though deletion runs asynchronously.
     * A failed delete is reported only by broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean status = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (CacheSettings.isEnabled()) {
                    if (cacheMap.isCached(uri)) {
                        String path = cacheMap.getPath(uri);
                        status = true;
                        // A cached item with an empty path still returns true but is left
                        // unchanged.
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                FileDeleteTask cleaner = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cacheMap.setFlag(uri, false);
                                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                cleaner.execute(path);
                            } else {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * A null name throws NullPointerException at the length check. Files flagged as not found and
     * the current file are skipped. The loader runs with the merge flag, and its LOADED result is
     * handled by finishMerge in the loader receiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound) return;
        if (fileName.equals(currentFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev473781.app884054.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * With no map, it returns CacheItem.empty(), false, false and an empty path.
     */
    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isKnown(String uri) {
        return cacheMap != null ? cacheMap.isKnown(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    /**
     * getAction must be non-null, or the equals call throws. Unknown actions and SET_ITEM do
     * nothing. START_NOT_STICKY means the system does not recreate the service with these intents
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else {
            if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");

                // An absent or empty file name falls back to currentFile. Both the save and load
                // branches below do this.
                if ((fileName == null || fileName.length() == 0)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        fileName = currentFile;
                    }
                }
                // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
                // finished save.
                if (intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                } else {
                    saveFile(fileName);
                }
            } else if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        fileName = currentFile;
                    }
                }
                loadFile(fileName);
            } else if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev473781.app884054.extra.AUTOPLAY_INTENT");
                // Goes through the same pending check, counting and foreground start as bound
                // callers.
                enqueueDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev473781.app884054.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.mivorio.dev473781.app884054.extra.FROM_URI");
                deleteCachedFile(url);
            }
        }
        return START_NOT_STICKY;
    }
}
