/*
 * Keeps an in-memory map of audio cache items and drives downloads, deletions, saves and loads of
 * that map by starting helper services and reacting to their result broadcasts. Requests arrive as
 * start-command actions or as direct calls from bound clients, which reach the map through
 * delegate methods that return defaults once the map is gone. Three inner receivers turn
 * downloader, saver and loader results into map updates and re-send them under this service's own
 * broadcast actions. The saving, loading and pending-name fields are shared between the calls and
 * the receivers, and a load asked for while a save runs is held in queuedLoadName until that save
 * ends.
 */
package com.alvifen.baqara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
        extends Service
        implements AudioCacheStore {

    /**
     * Optional single callback; it is told of every map status change right after the
     * STATUS_CHANGE broadcast for that change is sent.
     */
    private CacheListener listener;

    /**
     * Replaced wholesale when a load finishes and set to null in onDestroy, which is why every
     * delegate below checks it for null first.
     */
    AudioCacheStore cacheMap;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Save tracking: pendingSaveName is the file whose saver result is awaited, and results for
     * any other name are ignored.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String pendingSaveName;

    /**
     * Load tracking, same scheme as saving: only the result for pendingLoadName is acted on.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private String pendingLoadName;

    /**
     * Name of the file last loaded; onDestroy saves back to it, so while no load has completed it
     * stays empty and that final save is skipped.
     */
    String loadedFileName = "";
    /**
     * Load requested while a save was running; the saver receiver starts it once the save
     * succeeds, is cancelled or fails.
     */
    String queuedLoadName = "";

    private final Handler handler = new Handler();


    /**
     * Turns downloader broadcasts into map updates and re-broadcasts; URIs that are null, empty or
     * not already in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alvifen.baqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // Only URIs already in the map are touched, so a download started elsewhere
                    // does not add items here.
                    if (cacheMap.contains(fromPath)) {
                        String toPath = intent.getStringExtra("com.alvifen.baqara.extra.TO_PATH");
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fromPath, toPath);
                    }
                }
            }
            if ("com.alvifen.baqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        String toPath = intent.getStringExtra("com.alvifen.baqara.extra.TO_PATH");
                        // The downloaded flag is set before the status, so by the time the
                        // DOWNLOADED status is recorded the item already counts as downloaded.
                        cacheMap.setDownloaded(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
                        // Autoplay was put into the downloader's intent by download(), and is
                        // passed back so whoever receives DOWNLOADED can act on it.
                        boolean autoplay = intent.getBooleanExtra("com.alvifen.baqara.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromPath, toPath, autoplay);
                    }
                }
            } else if ("com.alvifen.baqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.alvifen.baqara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.alvifen.baqara.extra.ERROR_MESSAGE");
                        // With a message the error broadcast names the URI; without one a generic
                        // error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromPath, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes ends the pending save the same way: re-broadcast, clear the
     * save state, then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alvifen.baqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                // A result for a name other than the pending one is stale, for example from a save
                // that a later saveCache superseded, and is dropped.
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastSaved(filename);
                    // Clearing saving before calling loadCache matters: loadCache checks saving
                    // and would otherwise queue the same name again instead of starting it.
                    saving = false;
                    pendingSaveName = "";
                    // activate any queued file load
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        // Reset after the call too, because loadCache leaves queuedLoadName alone
                        // when it skips a name that is already the pending load.
                        queuedLoadName = "";
                    }
                }
            } else if ("com.alvifen.baqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    // activate any queued file load
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.alvifen.baqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    // activate any queued file load
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED the map arriving in the broadcast replaces the current one; on cancel or error the
     * old map stays and only the load state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alvifen.baqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    loadedFileName = filename;
                    // The cast expects the parcelable extra to be an AudioCacheMap; the listener
                    // attached in onCreate belongs to the previous map object, so one is attached
                    // again below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.alvifen.baqara.extra.AUDIO_CACHE");
                    // A queued request for this same file is now satisfied, so it is cleared
                    // rather than loaded a second time.
                    if (filename.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String filePath, final CacheItem.Status status) {
                            broadcastStatus(filePath, status);
                            if (listener != null) {
                                listener.onStatusChanged(filePath, status);
                            }
                        }
                    });
                    // LOADED is sent only after the new map and its listener are in place, so
                    // anyone reacting to it reads the loaded data.
                    broadcastLoaded(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.alvifen.baqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.alvifen.baqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * The map is created here so the delegate methods work even before onCreate runs.
     */
    public AudioCacheService() {

        cacheMap = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {

        // A fresh map is made only when none exists or it is the EMPTY instance, so a map that
        // already holds items is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Forwards each map status change both as a STATUS_CHANGE broadcast and to the optional
        // listener, in that order.
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String filePath, final CacheItem.Status status) {
                broadcastStatus(filePath, status);
                if (listener != null) {
                    listener.onStatusChanged(filePath, status);
                }
            }
        });
        // The null checks keep a receiver from being registered twice; onDestroy sets them back to
        // null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvifen.baqara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvifen.baqara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvifen.baqara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvifen.baqara.FileDownloader.broadcast.ERROR");
            // Outgoing broadcasts from this service carry the same default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvifen.baqara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvifen.baqara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvifen.baqara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvifen.baqara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvifen.baqara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvifen.baqara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the not-exported flag is passed so the receiver takes no broadcasts
     * from other apps; earlier releases use the overload without that flag.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action; START and SET_ITEM do nothing beyond bringing the service up.
        String action = intent.getAction();
        if (action.equals("com.alvifen.baqara.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.alvifen.baqara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty file name falls back to the same default cache file for both
                // save and load.
                filename = "com.alvifen.baqara_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.alvifen.baqara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.alvifen.baqara_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.alvifen.baqara.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.alvifen.baqara.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alvifen.baqara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alvifen.baqara.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.alvifen.baqara.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver this command.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * Receivers are unregistered first, so no result broadcast can reach a map that is about to be
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing pendingSaveName here also means the final save below is not skipped for
            // matching a save still in flight; its result is never observed since the saver
            // receiver is gone.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // The map is handed to the saver before it is set to null, so the last state is written to
        // the file that was last loaded.
        saveCache(loadedFileName);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    /**
     * With no map an empty item is returned rather than null.
     */
    @Override
    public final CacheItem getItem(String fromPath) {

        CacheItem result = CacheItem.empty();
        if (cacheMap != null) {
            result = cacheMap.getItem(fromPath);
        }
        return result;
    }

    @Override
    public final String getCacheFolder() {

        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCacheFolder();
        }
        return result;
    }

    @Override
    public final void setListener(CacheListener listener) {

        this.listener = listener;
    }

    /**
     * Like the other setters here, this does nothing at all once the map has been set to null.
     */
    @Override
    public final void setPosition(String fileUri, int position) {

        if (cacheMap != null) {
            cacheMap.setPosition(fileUri, position);
        }
    }

    @Override
    public final void setPositionStatus(String fileUri, int position, CacheItem.Status status) {

        if (cacheMap != null) {
            cacheMap.setPositionStatus(fileUri, position, status);
        }
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {

        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    @Override
    public final void setPath(String fileUri, String audioPath) {

        if (cacheMap != null) {
            cacheMap.setPath(fileUri, audioPath);
        }
    }

    @Override
    public final void setDownloaded(String fileUri, boolean downloaded) {

        if (cacheMap != null) {
            cacheMap.setDownloaded(fileUri, downloaded);
        }
    }

    /**
     * The query methods return false, NONE or an empty string when there is no map.
     */
    @Override
    public final boolean contains(String fileUri) {

        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fileUri);
        }
        return result;
    }

    @Override
    public final boolean isCached(String fileUri) {

        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fileUri);
        }
        return result;
    }

    @Override
    public final CacheItem.Status getStatus(String fileUri) {

        CacheItem.Status result = CacheItem.Status.NONE;
        if (cacheMap != null) {
            result = cacheMap.getStatus(fileUri);
        }
        return result;
    }

    @Override
    public final String getPath(String fileUri) {

        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fileUri);
        }
        return result;
    }

    @Override
    public final String getFileName(String fileUri) {

        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(fileUri);
        }
        return result;
    }

    @Override
    public final String createPath(String fileUri) {

        String result = "";
        if (cacheMap != null) {
            result = cacheMap.createPath(fileUri);
        }
        return result;
    }

    /**
     * Returns true when a download was started or the file is already on disk; false for a missing
     * map or URI, or when there is no connectivity.
     */
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite false, an item counted as cached whose file exists on disk is reported as
        // READY with ALREADY_IN_CACHE; if the file is missing, the code goes on to download it
        // again.
        if (!overwrite) {
            if (cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }
        }
        // With no connectivity nothing in the map changes and false is returned, so the status
        // stays as it was.
        if (ConnectivityChecker.isConnected()) {
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The cache folder and any parents are created before a path inside it is given to the
            // downloader.
            new File(cacheMap.getCacheFolder()).mkdirs();
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.alvifen.baqara.extra.FROM_URI", fromUri);
            // The destination is read back from the map after setPath, so the downloader gets
            // whatever path the map stored.
            intent.putExtra("com.alvifen.baqara.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.alvifen.baqara.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.alvifen.baqara.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.alvifen.baqara.extra.OVERWRITE", false);
            // Along with the audio accept header, an HTML response is listed as unacceptable to
            // the downloader.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                    "com.alvifen.baqara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Returns true when connected and the URI is cached, even if its path is empty; the delete
     * result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fromUri) {

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The file is deleted in the background; on success the item stays in the map
                    // with downloaded false and status READY, so it can be downloaded again.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                broadcastError(fromUri, errorMessage);
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so the map is brought in line at once and no
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Skipped for an empty name, a missing map, or when a save of that same name is pending. A
     * different name starts a new save and takes over pendingSaveName, so the earlier save's
     * result is then ignored.
     */
    final void saveCache(String filename) {

        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            saverIntent.putExtra("com.alvifen.baqara.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
            saverIntent.putExtra("com.alvifen.baqara.extra.FILENAME", filename);
            saving = true;
            pendingSaveName = filename;
            startService(saverIntent);
        }
    }

    final void loadCache(String filename) {

        // Repeating the name that is already loading is a no-op; any other name supersedes the
        // pending load. While a save runs, the load is queued and started when the save ends.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingLoadName)) {
            if (saving) {
                queuedLoadName = filename;
                return;
            }
            // The loader is given only the file name; the loaded map comes back in the LOADED
            // broadcast.
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.alvifen.baqara.extra.FILENAME", filename);
            loading = true;
            pendingLoadName = filename;
            startService(loaderIntent);
            // Starting the queued name clears it. For example, a load of "a" queued during a save
            // starts here when the save ends, and queuedLoadName goes back to empty.
            if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Downloader events are re-sent under this service's own action, with the same URI and path
     * extras.
     */
    void broadcastDownloading(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FROM_URI", fromPath);
        intent.putExtra("com.alvifen.baqara.extra.TO_PATH", toPath);
        sendBroadcast(intent);

    }

    void broadcastDownloaded(String fromPath, String toPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FROM_URI", fromPath);
        intent.putExtra("com.alvifen.baqara.extra.TO_PATH", toPath);
        intent.putExtra("com.alvifen.baqara.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromPath, String toPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FROM_URI", fromPath);
        intent.putExtra("com.alvifen.baqara.extra.TO_PATH", toPath);
        intent.putExtra("com.alvifen.baqara.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FROM_URI", fromPath);
        intent.putExtra("com.alvifen.baqara.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FILENAME", filename);
        sendBroadcast(intent);

    }

    void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Generic error: the FILE extra is empty and no ERROR_MESSAGE extra is set.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The message travels in the FILE extra; this overload sets no ERROR_MESSAGE extra.
     */
    void broadcastError(String message) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * Carries both the affected file or URI and a readable message.
     */
    void broadcastError(String file, String message) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alvifen.baqara.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, so a receiver can turn it back with Status.valueOf.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status) {

        Intent intent = new Intent();
        intent.setAction("com.alvifen.baqara.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.baqara.extra.STATUS", status.name());
        intent.putExtra("com.alvifen.baqara.extra.FILE", fileName);
        sendBroadcast(intent);
    }
}
