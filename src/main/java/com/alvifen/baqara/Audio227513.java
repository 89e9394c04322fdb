/*
 * Runs a screen that lists one playlist of audio tracks and plays it through a bound AudioService,
 * with downloads handled by a bound AudioCacheService. The playlist is either built at once from
 * four resource arrays or obtained from Audio227513_PlaylistManager, which loads a saved file or
 * expands the resources and answers with broadcasts; the playlist object itself passes through the
 * manager's static current-playlist slot. Receivers for the player, the cache and the manager
 * update the shared playlist field, the seek bar, the title and the play and pause buttons, and a
 * background CacheSyncTask reconciles cache entries with storage and the player. onStart binds
 * both services and registers the receivers and onStop undoes both, while each service reference
 * stays null until its connection callback runs. Long-press menus on tracks set system sounds
 * after a settings and storage permission flow, share text, manage downloads and open a track info
 * dialog.
 */
package com.alvifen.baqara;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps its own Playlist in the playlist field and treats the service as playing this screen only
 * when playlist.matches(audioService.getPlaylist()); most control paths branch on that test, so
 * playback started by another screen leaves these controls idle. Track context menu entries encode
 * the chosen action in the group id and the row in the item id.
 */
public class Audio227513 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
    {
    /**
     * Reacts to the player's broadcasts; every action, title and error text included, is dropped
     * unless the service is playing this screen's playlist, so playback started elsewhere cannot
     * overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.alvifen.baqara.broadcast.STATE_CHANGED".equals(action))
                {
                String stateString = intent.getStringExtra("com.alvifen.baqara.extra.STATE");
                intent.getIntExtra("com.alvifen.baqara.extra.PLAYER_TYPE", 0);
                
                // The state arrives as the enum constant's name; a missing extra or a name that is
                // not a State constant makes valueOf throw, which ends the broadcast handling.
                AudioService.State state = AudioService.State.valueOf(stateString);
                
                switch (state)
                    {
                    // Preparing: the new track's title comes from the service, the pause button
                    // shows, blinking left from an earlier pause stops, and the position resets to
                    // 0:00 before a duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setTimeCurrentText("0:00");
                        break;
                    
                    // Stopped: progress returns to zero and the play button shows again.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // The no-track message survives a stop; any other title is blanked, so a
                        // finished track does not stay on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        
                        break;
                    
                    // Playing: updateSeekBar re-reads duration and position from the service and,
                    // because the player is playing, schedules progressUpdater to tick once a
                    // second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    
                    // Paused: the elapsed time text starts blinking and keeps blinking until a
                    // later Preparing, Stopped or Playing broadcast calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    
                    default:
                        break;
                    }
                
                // Rows are redrawn after each state change so the list follows the player;
                // recyclerView is assumed set, since onCreate assigns it before onStart registers
                // any receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            
            else if ("com.alvifen.baqara.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // The position uses the same unit as the seek bar's progress and its max,
                    // which updateSeekBar takes from getDuration; a missing extra reads as zero.
                    int position = intent.getIntExtra("com.alvifen.baqara.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setTimeCurrentText( TimeUtils.formatTime(position) );
                    }
                }
            
            else if ("com.alvifen.baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String title = intent.getStringExtra("com.alvifen.baqara.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing title becomes the no-track message. A non-empty title is
                // blanked when the service has stopped and the screen is not already showing the
                // no-track message, in line with the Stopped branch above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                
                setTrackTitle(title);
                }
            
            else if ("com.alvifen.baqara.broadcast.ERROR".equals(action))
                {
                // The service's error text replaces the track title; a broadcast without a message
                // leaves the title alone.
                String errorMessage = intent.getStringExtra("com.alvifen.baqara.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
                }
            }
        }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            
            if (!"com.alvifen.baqara.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.alvifen.baqara.SetRingtoneService.ERROR".equals(action);
            }
        }
    
    /**
     * Handles the manager's replies to loadPlaylistWithMaxAge and expandPlaylist. The new playlist
     * is not carried in the intent; it is read from
     * Audio227513_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            
            if ("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Worked out before the playlist field is replaced, because matches must be tested
                // against the old playlist. It is false with no bound service, and true when the
                // service has no playlist or one matching the old list.
                boolean playingCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                
                // The saved repeat and shuffle settings win over whatever modes the stored
                // playlist carried.
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                
                Playlist playlistFromFile = Audio227513_PlaylistManager.getCurrentPlaylist();
                
                if (playlistFromFile != null)
                    {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    
                    // Runs before the adapter refresh so the track the service is playing is
                    // already marked as current in the new playlist when the list is drawn.
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();
                    showIndicators();
                    // Hands the loaded playlist, now carrying the saved modes, back to the
                    // manager's SAVE action under the same file name.
                    savePlaylist();
                    
                    // Only a service that was on the old list is moved to the new one;
                    // startPosition is reset to 0 along with it.
                    if (playingCurrentPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }
                    
                    // updateSeekBar does not touch blinking, so a paused player needs
                    // startBlinking here to show the paused time flashing again.
                    updateSeekBar();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                    }
                }
            
            else if ("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays instead; that reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                }
            
            else if ("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Mirrors the PLAYLIST_LOADED branch but does not save here, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean playingCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                
                Playlist playlistFromFile = Audio227513_PlaylistManager.getCurrentPlaylist();
                
                if (playlistFromFile != null)
                    {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();
                    showIndicators();
                    
                    if (playingCurrentPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }
                    }
                
                // The refresh progress started by expandPlaylist is stopped whether or not the
                // manager produced a playlist.
                hideRefreshAction();
                }
            
            else if ("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // The status is a PlaylistStatus constant's name and valueOf throws on any other
                // text. Only ERROR_EXPANDING has an effect, which is to stop the refresh progress.
                String statusString = intent.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                    {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                        {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    
    /**
     * Reacts to the cache service's download, load and status broadcasts for this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            String uri = intent.getStringExtra("com.alvifen.baqara.extra.FROM_URI");
            
            // A track of this playlist that is now in the cache plays when the download asked for it.
            if (("com.alvifen.baqara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.alvifen.baqara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.alvifen.baqara.extra.AUTOPLAY", false) && playlist != null && uri != null)
                {
                // Finds the first track whose uri string equals the broadcast one exactly; a match
                // at index 3, for example, calls playTrack(3). A uri with no matching track plays
                // nothing.
                for (int i = 0; i < playlist.size(); i++)
                    {
                    if (uri.equals(playlist.getTrack(i)))
                        {
                        playTrack(i);
                        break;
                        }
                    }
                }
            
            else if ("com.alvifen.baqara.AudioCache.broadcast.LOADED".equals(action))
                {
                // LOADED means the cache service has a cache file in memory, so the reconciliation
                // in CacheSyncTask can start; cacheConnection relies on this broadcast whenever it
                // asks for a load.
                startCacheSync();
                }
            
            // Every cache broadcast the filter admits redraws the list, so download progress and
            // status changes show without rebuilding the adapter.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.notifyDataSetChanged();
            }
        }
    
    /**
     * Called by TrackListAdapter when a row is tapped; a negative index is ignored.
     */
    @Override
    public final void onTrackClicked(int index)
        {
        if (index >= 0)
            {
            playTrack(index);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            }
        }
    
    /**
     * Gives "audio_event": the lower-cased type name with "_event" appended.
     */
    private static String getAnalyticsEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }
    
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, and onContextItemSelected decodes both; Share on row 4, for
     * example, is group 4 with item id 4. Nothing is added for a position outside the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
        {
        if (playlist != null && playlist.isValidIndex(position))
            {
            int titleRes = R.string.audio_context_menu_title;
            
            AudioItem audioItem = playlist.getItem(position);
            
            // With a playlist item, the header shows the track title and a track info entry in
            // group 6 is added; otherwise the header is the generic menu title.
            if (audioItem != null)
                {
                titleRes = R.string.audio_context_menu_track_info;
                
                menu.setHeaderTitle(audioItem.title);
                
                menu.add(6, position, 0, titleRes);
                }
            
            else
                {
                menu.setHeaderTitle(titleRes);
                }
            
            // A ringtone entry appears only on devices hasTelephony accepts, while notification
            // and alarm sounds need only their flags.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            
            // The cache and player entries, each offered where its handler in onContextItemSelected acts.
            if (audioItem != null)
                {
                // True when the service plays this playlist and this row is its current index;
                // only then are pause and stop offered, and the group 16 and 17 handlers repeat
                // the same test before acting.
                boolean currentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                
                // Download entries use the same cacheable, non-stream test that the group 11 and
                // 12 handlers apply again.
                if (audioItem.isCacheable() && ! audioItem.trackType.isStream())
                    {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                
                // Cancel appears only while the cache service reports the track as DOWNLOADING.
                if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.Status.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                
                if (currentTrack)
                    {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                
                // Rewind needs the player plus either the current track, which can be seeked, or
                // the cache service, whose stored position can be reset; this matches the branches
                // of the group 18 handler.
                if (audioService != null && (currentTrack || audioCacheService != null))
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                
                // Delete is offered only for a track whose cache entry is marked downloaded.
                if (audioCacheService != null && audioCacheService.getItem(audioItem.uri).downloaded)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    
    /**
     * Row of this class in the activity_000_classes array, -1 until onCreate finds it or when no
     * entry matches; share text uses it to look up the screen's title.
     */
    int activityIndex = -1;
    
    private static boolean autoplayEnabled = true;
    
    /**
     * Repeat and shuffle choices live in this shared preferences file under the two keys below, so
     * they persist across launches independently of any playlist file.
     */
    private static final String APP_PREFS_NAME = "com.alvifen.baqara.AudioActivity";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_SETTING = "PLAYLIST_MODE";
    
    /**
     * The three sound request codes double as the pending sound type and as the runtime permission
     * request codes, so onRequestPermissionsResult can map a result straight back to the sound to
     * set.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
    
    /**
     * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio227513_activity_title);
        }
    
    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }
    
    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }
    
    /**
     * The parent list is the same class-name array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }
    
    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }
    
    @Override
    protected boolean isParentReachable()
        {
        return parentChecker.isReachable(this, "material");
        }
    
    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }
    
    /**
     * Which sound type and row the permission flow is for, kept while dialogs, the settings screen
     * or the permission prompt are open; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;
    
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Tint colours replaced by applyColors; highlightColor tints the transport buttons and
     * switched-on indicators, activeColor the switched-off indicators.
     */
    private int highlightColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    
    private int toolbarBackgroundColor;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * This screen's playlist. Once bound it may be swapped for the service's own instance when the
     * two match, so both share the current index and shuffle order.
     */
    private Playlist playlist;
    
    /**
     * serviceBindRequested stops onStart and playTrack from binding twice before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            
            updateSeekBar();
            
            // A player already paused when the screen binds gets its flashing elapsed time back.
            if (audioService.getState() == AudioService.State.Paused)
                startBlinking();
            
            if (playlist != null && audioService != null)
                {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                
                // A service with a non-empty playlist matching ours keeps its instance and this
                // screen adopts it; a non-matching one is left alone. A service without tracks is
                // given our playlist with autoplay turned off.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                    if (playlist.matches(audioServicePlaylist))
                        {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                
                else
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    }
                
                // A pending refresh starts the first track once the service is available, and the
                // flag is then cleared so this happens once.
                if (refreshPending)
                    {
                    playTrack(0);
                    refreshPending = false;
                    }
                }
            
            // The shuffle and repeat indicators are redrawn from the saved modes each time the
            // player connects.
            showIndicators();
            }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
            }
        };
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheServiceHelper cacheHelper;
    
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            
            // Switch the cache service over to this activity's cache file
            if ("Audio227513_cache.dat".length() > 0)
                {
                // The cache service holds one cache file at a time. If another file is loaded,
                // this screen's name goes into queuedLoadName and the loaded file is saved first;
                // if this screen's file is already loaded, the queue is cleared and the sync
                // starts now; if none is loaded, this file is loaded directly.
                if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0)
                    {
                    if (!"Audio227513_cache.dat".equals(audioCacheService.loadedFileName))
                        {
                        audioCacheService.queuedLoadName = "Audio227513_cache.dat";
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                        }
                    
                    else
                        {
                        audioCacheService.queuedLoadName = "";
                        
                        // Our file is already loaded, so no LOADED broadcast will start the sync.
                        startCacheSync();
                        }
                    }
                
                else
                    {
                    // The LOADED broadcast that follows is what starts the sync through
                    // AudioCacheServiceReceiver.
                    audioCacheService.loadCache("Audio227513_cache.dat");
                    }
                }
            }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            cacheServiceBound = false;
            // Disconnection drops the helper but, like the player connection, keeps the
            // audioCacheService reference.
            cacheHelper = null;
            }
        };
    
    /**
     * These views are looked up lazily by the setters below; onStop nulls seekBar and
     * trackTitleView so they are fetched again afterwards.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    
    private TextView trackTitleView;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved in the instance
     * state and compared with the no-track message by the receivers.
     */
    private String statusText;
    
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * The running track info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; track info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted, null otherwise; showing
     * and hiding the refresh progress go through it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Copies the service's position into the seek bar and elapsed time, and re-posts itself one
     * second later while the player is playing, so it stops by itself after a pause or stop. A
     * position of -1 means unknown: the text reads 0:00 and SeekBar clamps the negative progress
     * to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public final void run()
            {
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int currentPosition = audioService.getCurrentPosition();
                    
                    if (currentPosition != -1)
                        {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText( TimeUtils.formatTime(currentPosition) );
                        }
                    
                    else
                        {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText( "0:00" );
                        }
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio227513.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        };
    
    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }
    
    /**
     * Handles the transport and indicator buttons that onCreate registers with this listener.
     */
    @Override
    public void onClick(View v)
        {
        if (v == null)
            return;
        
        int id = v.getId();
        
        if (id == R.id.play)
            {
            if (audioService != null)
                {
                // Play hands this screen's playlist to the service, taking playback over from any
                // other screen, then starts the current index, or index 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                            .putExtra("com.alvifen.baqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                            .putExtra("com.alvifen.baqara.extra.PLAYER_TYPE", 0));
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                }
            }
        
        else if (id == R.id.pause)
            {
            // Pause and stop go to the service by intent and do nothing before it has connected.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        
        else if (id == R.id.stop)
            {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        
        else if (id == R.id.prev)
            {
            // When the service plays this playlist it moves and broadcasts the change itself;
            // otherwise only the local current index moves, without playback, and the list is
            // redrawn to show it.
            if (isPlayingCurrentPlaylist())
                {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
            
            else if (playlist != null)
                {
                playlist.moveToPrevious();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        
        else if (id == R.id.next)
            {
            if (isPlayingCurrentPlaylist())
                {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
            
            else if (playlist != null)
                {
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        
        else if (id == R.id.indicator_shuffle)
            {
            // The toggle reads the saved setting rather than the playlist, so it works before any
            // playlist exists.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        
        else if (id == R.id.indicator_repeat)
            {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            
            switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                
                default:
                    break;
                }
            }
        }
    
    /**
     * Decodes the entries built in onCreateTrackContextMenu: the item id is the row and the group
     * id the action. An item id of -1 or an unknown group belongs to another menu and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int position = item.getItemId();
        
        if (position == -1)
            return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        
        switch (groupId)
            {
            // Groups 1 to 3 set a system sound. Where writing system settings is not yet allowed,
            // the user is first sent to the settings screen, and onActivityResult resumes the flow
            // with the stored pending values.
            case 1:
                if (ringtoneMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    
                    else
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    }
                break;
            
            case 2:
                if (notificationMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    
                    else
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                break;
            
            case 3:
                if (alarmMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    
                    else
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    }
                break;
            
            case 4:
                if (shareMenuEnabled)
                    {
                    Intent shareIntent;
                    
                    if (playlist != null)
                        {
                        AudioItem selectedItem = playlist.getItem(position);
                        
                        if (selectedItem != null)
                            {
                            // The share text names the item with its artist, album and year, plus
                            // a shareable uri when it has one.
                            String text = buildNowPlayingText(selectedItem);
                            
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        
                        else
                            {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            
                            shareIntent = null;
                            }
                        }
                    
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        shareIntent = null;
                        }
                    
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    }
                break;
            
            // Group 6 stores the item and opens the progress dialog; onPrepareDialog then starts
            // the matching info task for it.
            case 6:
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(position);
                    
                    if (selectedItem != null)
                        {
                        selectedItem.trackType.isStream();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                break;
            
            // Download and play: through the bound cache service when there is one, otherwise by a
            // DOWNLOAD intent with AUTOPLAY set, whose DOWNLOADED or ALREADY_IN_CACHE broadcast
            // makes AudioCacheServiceReceiver play the track.
            case 11:
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(position);
                    
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isStream())
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.download(selectedItem.uri, false, true);
                            }
                        
                        else
                            {
                            startService(new Intent("com.alvifen.baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.alvifen.baqara.extra.FROM_URI", selectedItem.uri)
                                    .putExtra("com.alvifen.baqara.extra.AUTOPLAY", true));
                            }
                        
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        }
                    }
                break;
            
            // Download only: the same two routes with the autoplay argument false, so the track is
            // just stored.
            case 12:
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(position);
                    
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isStream())
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.download(selectedItem.uri, false, false);
                            }
                        
                        else
                            {
                            startService(new Intent("com.alvifen.baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.alvifen.baqara.extra.FROM_URI", selectedItem.uri)
                                    .putExtra("com.alvifen.baqara.extra.AUTOPLAY", false));
                            }
                        }
                    }
                break;
            
            // Cancel sends a CANCEL intent for the uri to FileDownloader, started from the cache
            // service's context; it needs the bound cache service to read the entry's status.
            case 13:
                if (playlist != null && audioCacheService != null)
                    {
                    AudioItem selectedItem = playlist.getItem(position);
                    
                    if (selectedItem != null)
                        {
                        String uri = selectedItem.uri;
                        
                        // Only a running download can be cancelled
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                            {
                            CacheItem.Status cacheStatus = audioCacheService.cacheMap.getStatus(uri);
                            
                            if (cacheStatus != CacheItem.Status.QUEUED && cacheStatus == CacheItem.Status.DOWNLOADING)
                                {
                                Intent cancelIntent = new Intent("com.alvifen.baqara.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.alvifen.baqara.extra.FROM_URI", uri);
                                audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                break;
            
            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(position);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            
            case 15:
                playTrack(position);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            
            // Pause and stop act only on the service's current track of this playlist;
            // startPosition is reset and autoplay turned off before the intent goes out.
            case 16:
                if (audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex(position))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;
            
            case 17:
                if (audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex(position))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                    
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;
            
            // Rewind on the playing track seeks the player to 0 and also resets the cache
            // service's stored position for it; on any other track only that stored position is
            // reset, and only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null)
                    {
                    boolean updateDisplay;
                    
                    boolean isCurrentTrack = ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) );
                    
                    if (isCurrentTrack)
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getTrack(position), 0);
                        
                        updateDisplay = true;
                        }
                    
                    else if (audioCacheService != null)
                        {
                        audioCacheService.setPosition(playlist.getTrack(position), 0);
                        
                        updateDisplay = true;
                        }
                    
                    else
                        {
                        updateDisplay = false;
                        }
                    
                    if (updateDisplay)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;
            
            // Deletes the track's download directly when the cache service is bound, otherwise
            // through a DELETE intent to it.
            case 19:
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(position);
                    
                    if (selectedItem != null)
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.delete(selectedItem.uri);
                            }
                        
                        else
                            {
                            startService(new Intent("com.alvifen.baqara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.alvifen.baqara.extra.FROM_URI", selectedItem.uri));
                            }
                        }
                    }
                break;
            
            default:
                return super.onContextItemSelected(item);
            }
        
        return true;
        }
    
    /**
     * Wires the controls and list, restores the track info and status state, then gets a playlist:
     * from the manager when it is expandable, or built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio227513_activity_title);
        
        // The controls come from a ViewStub; if inflating yields no view the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        
        if (musicControls != null)
            {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id instead of the stub's.
            musicControls.setInflatedId(View.NO_ID);
            
            View inflated = musicControls.inflate();
            
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
            }
        
        // playButton and pauseButton are kept in fields for updatePlayPauseButtons; the other
        // buttons are only hooked to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = findViewById(R.id.prev);
        
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = findViewById(R.id.next);
        
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);
        
        // The layout must contain this recycler; it is used without a null check here and by the
        // receivers and playTrack.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Finds this class in activity_000_classes by full name: an entry "Audio227513" matches
        // because the package name and a dot are put in front of it. With no match the index stays
        // -1.
        if (activityIndex == -1)
            {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String activityClass = getClass().getName();
            String applicationPath = getPackageName() + ".";
            
            int max = activityClasses.length;
            int index = -1;
            
            for (int i = 0; i < max; i++)
                {
                if (activityClass.equals(applicationPath + activityClasses[i]))
                    {
                    index = i;
                    break;
                    }
                }
            
            activityIndex = index;
            }
        
        boolean trackInfoPending;
        
        // A restored state brings back the track info data and refresh flags. trackInfoPending is
        // true when a fetch was in progress, shown by a saved item, or when the info dialog was
        // open.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            // The restored title is shown again at once; a null one leaves the view as the layout
            // has it.
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        
        else
            {
            trackInfoPending = false;
            }
        
        // A new instance starts with no refresh pending; refreshPending is not part of the saved
        // state.
        refreshPending = false;
        
        // When the manager is already loading, no new request is sent; its reply reaches
        // PlaylistManagerReceiver once onStart registers it.
        if ( ! Audio227513_PlaylistManager.isLoading(this))
            {
            playlistExpandable = Playlist.isExpandable(this);
            
            if (playlistExpandable)
                {
                // An expandable playlist gets the refresh action in the options menu.
                needRefreshAction = true;
                
                // A saved playlist is reused for up to a day unless track info is being restored
                long newerThanMilliseconds = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(newerThanMilliseconds);
                }
            
            else
                {
                // A fixed playlist is built here from the four resource arrays of files, titles,
                // descriptions and types, with the saved shuffle and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                
                builder.path = "Audio227513/playlist_708805_270287_227513";
                builder.source = Playlist.Builder.Source.RESOURCES;
                
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio227513_track_files), resources.getStringArray(R.array.Audio227513_track_titles), resources.getStringArray(R.array.Audio227513_track_descriptions), resources.getStringArray(R.array.Audio227513_track_types));
                
                builder.loadType = Playlist.LoadType.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = getClass().getName();
                
                playlist = builder.build();
                
                refreshAdapter();
                }
            }
        
        else
            {
            // A fresh start while the manager is busy works the flags out here; a restored start
            // already has them from the bundle.
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
                }
            
            // An expansion in flight shows the refresh progress; before the menu exists this only
            // sets startProgressWhenReady.
            if (Audio227513_PlaylistManager.isExpanding(this))
                {
                showRefreshAction();
                }
            }
        
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, contentAdLayout);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 makes applyColors use the toolbar theme's colours; onToolbarSwatchReady calls it
        // again with a real text colour.
        applyColors(-1);
        }
    
    /**
     * Builds the two dialogs; onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        final Dialog dialog;
        
        switch (id)
            {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                
                dialogBuilder.a.f = dialogBuilder.a.a.getText(R.string.track_info_dialog_title);
                
                dialog = dialogBuilder
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                // Closing the dialog by button or by cancel clears
                                // showingTrackInfo, so the saved state does not bring it back
                                // after recreation.
                                showingTrackInfo = false;
                                }
                            })
                        .a(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .a();
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress while metadata is fetched. Cancelling it cancels the
                // task, forgets the item and removes the dialog, so the next request builds a new
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                
                dialog = progressDialog;
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        
        return dialog;
        }
    
    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled)
            {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
                {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                    {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        
        else
            {
            menu.removeItem(R.id.share);
            }
        
        // The refresh item is kept only when needRefreshAction; a showRefreshAction call made
        // before the menu existed is replayed here through startProgressWhenReady.
        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
                showRefreshAction();
            }
        
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
        }
    
    /**
     * Uri of the last stream whose info was fetched; isNewHtml compares against it, and it is
     * saved and restored with the instance state.
     */
    volatile String lastFetchedHtml;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state so the fetch can
     * restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Whether the track info dialog is showing, saved so it reopens after recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * Cancels a running info fetch and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
        {
        super.onDestroy();
        
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        
        trackInfoItem = null;
        audioService = null;
        }
    
    /**
     * Handles the toolbar actions; items that set result are consumed, the rest fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean result = false;
        
        switch (item.getItemId())
            {
            // Share prefers the service's now-playing text when it is prepared: a title "Song"
            // becomes the listening_to text for Song, then a space and the item's uri if that is
            // shareable. Without a prepared player it uses this playlist's current item, and with
            // nothing at all the screen's title.
            case R.id.share:
                String text = "";
                
                if (audioService != null && audioService.isPrepared())
                    {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.hasShareableUri())
                        {
                        if (text.length() > 0)
                            text = text + " ";
                        
                        text = text + currentItem.uri;
                        }
                    }
                
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                
                startActivity(shareIntent);
                
                result = true;
                break;
            
            case R.id.stop:
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                
                result = true;
                break;
            
            // Refresh saves the scroll position first so refreshAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistScrollState();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                result = true;
                break;
            
            // The submenu changes shuffle without a toast; result stays false here, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            // Repeat submenu entries need a playlist and are consumed once applied.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    }
                break;
            
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                result = true;
                break;
            
            default:
                break;
            }
        
        return result || super.onOptionsItemSelected(item);
        }
    
    /**
     * Stores the first visible row and playback details for refreshAdapter, and ends the
     * retained-instance window.
     */
    @Override
    protected void onPause()
        {
        super.onPause();
        
        savePlaylistScrollState();
        
        retainedInstance = false;
        }
    
    /**
     * Fills the info dialog or starts a fetch. For the info dialog, each of artist, album, year,
     * stream status and description shows its heading, divider and value only when its text is
     * non-empty, and the title falls back to a no-title message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
            {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                    {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    
                    if (titleText != null)
                        {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    
                    View trackInfoRow = trackInfoView.findViewById(R.id.artist_heading);
                    View bottomBorderRow = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.VISIBLE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.VISIBLE);
                        
                        if (valueText != null)
                            {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                            }
                        }
                    
                    else
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.GONE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.GONE);
                        
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                        }
                    
                    trackInfoRow = trackInfoView.findViewById(R.id.album_heading);
                    bottomBorderRow = trackInfoView.findViewById(R.id.album_line);
                    valueText = trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.VISIBLE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.VISIBLE);
                        
                        if (valueText != null)
                            {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                            }
                        }
                    
                    else
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.GONE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.GONE);
                        
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                        }
                    
                    trackInfoRow = trackInfoView.findViewById(R.id.year_heading);
                    bottomBorderRow = trackInfoView.findViewById(R.id.year_line);
                    valueText = trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.VISIBLE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.VISIBLE);
                        
                        if (valueText != null)
                            {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                            }
                        }
                    
                    else
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.GONE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.GONE);
                        
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                        }
                    
                    trackInfoRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bottomBorderRow = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.VISIBLE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.VISIBLE);
                        
                        if (valueText != null)
                            {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                            }
                        }
                    
                    else
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.GONE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.GONE);
                        
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                        }
                    
                    trackInfoRow = trackInfoView.findViewById(R.id.description_heading);
                    bottomBorderRow = trackInfoView.findViewById(R.id.description_line);
                    valueText = trackInfoView.findViewById(R.id.description_text);
                    
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.VISIBLE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.VISIBLE);
                        
                        if (valueText != null)
                            {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            
                            // Scrolling is posted so it runs after the dialog has been laid out
                            // and the text has a height to scroll through.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                                {
                                scrollView.post(new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    
                    else
                        {
                        if (trackInfoRow != null)
                            trackInfoRow.setVisibility(View.GONE);
                        
                        if (bottomBorderRow != null)
                            bottomBorderRow.setVisibility(View.GONE);
                        
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                        }
                    }
                
                break;
            
            // Streams get ShoutcastInfoTask unless their uri equals lastFetchedHtml, in which case
            // empty stream info is shown at once. Other tracks read tags from an asset file
            // descriptor or from their uri. Results post back through handler to close the
            // progress dialog and open DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                
                if (item != null)
                    {
                    if (item.trackType.isStream())
                        {
                        if (isNewHtml(item.uri))
                            {
                            trackInfoItem = item;
                            
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener()
                                {
                                @Override
                                public void onShoutcastInfoReady(ShoutcastInfo shoutCastInfo)
                                    {
                                    showTrackInfoDialog(item, shoutCastInfo);
                                    }
                                };
                            
                            ShoutcastInfoTask shoutCastTask = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoTask = shoutCastTask;
                            shoutCastTask.execute(new String[]{item.uri});
                            }
                        
                        else
                            {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                            }
                        }
                    
                    else
                        {
                        trackInfoItem = item;
                        
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                            @Override
                            public void onTrackInfoReady(final String title, final String artist, final String album, final String year)
                                {
                                // The task and item are cleared at once, while all dialog work is
                                // posted to handler so it runs on the main thread.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (handler != null)
                                    {
                                    handler.post(new Runnable()
                                        {
                                        @Override
                                        public void run()
                                            {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            
                                            // An empty tag title falls back to the playlist item's
                                            // title; stream info is left blank for files.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                        
                        // Assets are opened relative to the playlist's folder; if that fails the
                        // dialog still opens, with just the item's title and description.
                        if (item.isAsset())
                            {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            
                            try
                                {
                                String assetPath = item.getAssetPath(playlist.folder);
                                
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                                }
                            
                            catch (IOException e)
                                {
                                e.printStackTrace();
                                
                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (handler != null)
                                    {
                                    handler.post(new Runnable()
                                        {
                                        @Override
                                        public void run()
                                            {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        
                        else
                            {
                            // Tracks that are not assets are probed from their uri.
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                            }
                        }
                    }
                
                else if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                
                break;
            
            default:
                break;
            }
        }
    
    /**
     * Ticks the shuffle and repeat submenu entries that match the saved settings; an unknown
     * repeat mode ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleModeItem != null)
            {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            
            if (shuffleModeMenu != null)
                {
                int mode = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                
                MenuItem playbackModeItem = shuffleModeMenu.findItem(mode);
                
                if (playbackModeItem != null)
                    playbackModeItem.setChecked(true);
                }
            }
        
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatModeItem != null)
            {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            
            if (repeatModeMenu != null)
                {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                
                int mode;
                
                switch (repeatMode)
                    {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                    }
                
                MenuItem repeatItem = repeatModeMenu.findItem(mode);
                
                if (repeatItem != null)
                    repeatItem.setChecked(true);
                }
            }
        
        return super.onPrepareOptionsMenu(menu);
        }
    
    /**
     * The request code is the sound type; on a grant the sound is set for pendingRequestIndex, so
     * code 2 sets a notification sound. The pending values are cleared afterwards whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        
        pendingRequestType = -1;
        pendingRequestIndex = -1;
        }
    
    /**
     * Back from the write-settings screen: with the permission granted the flow continues to the
     * storage check for the stored sound and row; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION)
            {
            if (canWriteSettings())
                {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    {
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                    }
                }
            
            else
                {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
                }
            }
        
        super.onActivityResult(requestCode, resultCode, data);
        }
    
    /**
     * Returning from the background refreshes an expandable playlist according to what the manager
     * last did.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();
        
        // Back from the background, an expandable playlist is expanded again or reloaded if saved,
        // depending on what the manager last did.
        if (playlistExpandable)
            {
            AdManager.reset();
            
            PlaylistStatus status = Audio227513_PlaylistManager.getStatus(this);
            
            // EXPANDED asks for a new expansion, SAVED reloads the saved file with a one-day
            // maximum age, and any other status changes nothing.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }
    
    @Override
    protected void onResume()
        {
        super.onResume();
        }
    
    /**
     * True when the device reports a phone type or no TelephonyManager is available; a tablet
     * reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
        {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    
    /**
     * Below API 23 apps may write system settings without asking, so the answer is true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
        {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }
    
    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainedInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
        }
    
    /**
     * Saves the track info dialog content and scroll offset, the refresh flags and the title,
     * which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        
        outState.putString("LastBad7Html", lastFetchedHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            
        // The scroll offset is read from the live view and saved only while the dialog shows.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
        }
    
    /**
     * Binds the player and cache services and registers the four receivers, each guarded so a
     * second onStart without an onStop does not register twice.
     */
    @Override
    protected void onStart()
        {
        super.onStart();
        
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        if ( ! serviceBound && ! serviceBindRequested)
            {
            serviceBindRequested = true;
            
            Intent playIntent = new Intent("com.alvifen.baqara.audio.action.START", null, this, AudioService.class);
            
            playIntent.putExtra("com.alvifen.baqara.extra.PLAYER_TYPE", 0);
            
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel in the binding intent.
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        
        if (audioServiceReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.baqara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alvifen.baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alvifen.baqara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alvifen.baqara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alvifen.baqara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        
        if (setRingtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.baqara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alvifen.baqara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        
        if (playlistManagerReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        
        if (audioCacheServiceReceiver == null)
            {
            // The cache filter takes STATUS_CHANGE plus seven more actions built from the
            // broadcast prefix and the names in the array.
            IntentFilter intentFilter = new IntentFilter("com.alvifen.baqara.AudioCache.broadcast.STATUS_CHANGE");
            
            for (String cacheAction : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR"})
                intentFilter.addAction("com.alvifen.baqara.AudioCache.broadcast." + cacheAction);
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        
        // The cache service is bound on each start until its connection has reported in.
        if ( ! cacheServiceBound)
            bindService(new Intent("com.alvifen.baqara.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        
        // Binding completes asynchronously, so onServiceConnected calls updateSeekBar again once
        // the connection arrives.
        updateSeekBar();
        }
    
    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters every receiver, drops cached views and hides the refresh
     * progress.
     */
    @Override
    protected void onStop()
        {
        super.onStop();
        
        if (playlistExpandable && ! Audio227513_PlaylistManager.isSaving(this))
            {
            savePlaylist();
            }
        
        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }
        
        if (serviceBound)
            {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
            }
        
        if (audioServiceReceiver != null)
            {
            unregisterReceiver(audioServiceReceiver);
            
            audioServiceReceiver = null;
            }
        
        if (setRingtoneReceiver != null)
            {
            unregisterReceiver(setRingtoneReceiver);
            
            setRingtoneReceiver = null;
            }
        
        if (playlistManagerReceiver != null)
            {
            unregisterReceiver(playlistManagerReceiver);
            
            playlistManagerReceiver = null;
            }
        
        if (audioCacheServiceReceiver != null)
            {
            unregisterReceiver(audioCacheServiceReceiver);
            
            audioCacheServiceReceiver = null;
            }
        
        if (cacheServiceBound)
            {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            }
        
        // Nulling these makes the setters look the views up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
        }
    
    /**
     * Receives the toolbar palette; a background of -1 leaves the controls' background alone, and
     * a text colour of -1 makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
        {
        if (backgroundColor != -1)
            {
            toolbarBackgroundColor = backgroundColor;
            
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        
        applyColors(textColor);
        }
    
    @Override
    protected void onUserLeaveHint()
        {
        }
    
    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }
    
    /**
     * Creates the adapter on first use with this activity as its listeners, or gives the existing
     * one the current playlist, then scrolls to the row savePlaylistScrollState stored, 0 when
     * none was stored.
     */
    private void refreshAdapter()
        {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
            }
        
        else
            {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
            {
            int index = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
            }
        
        // A pending refresh starts the first track if the player is stopped, or paused on another
        // playlist, and the flag is then cleared.
        if (refreshPending && playlist != null && audioService != null)
            {
            boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            
            if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist))
                playTrack(0);
            
            refreshPending = false;
            }
        }
    
    /**
     * Reads the saved repeat mode, OFF when nothing was saved; valueOf throws if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
        {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name()));
        
        if (mode == null)
            {
            if (playlist != null)
                mode = playlist.repeatMode;
            
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            
            else
                mode = Playlist.RepeatMode.OFF;
            }
        
        return mode;
        }
    
    /**
     * Reads the saved shuffle mode under the PLAYLIST_MODE key, SEQUENTIAL when nothing was saved;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
        {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null)
            {
            if (playlist != null)
                mode = playlist.shuffleMode;
            
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        
        return mode;
        }
    
    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, in this activity's own preferences; commit writes them
     * synchronously.
     */
    private void savePlaylistScrollState()
        {
        if (layoutManager != null)
            {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == -1)
                listIndex = 0;
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            
            if (preferences != null)
                {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                
                if (preferencesEditor != null)
                    {
                    preferencesEditor.putInt("listIndex", listIndex);
                    
                    if (playlist != null)
                        {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    
                    preferencesEditor.commit();
                    }
                }
            }
        }
    
    /**
     * Builds the listening_to text for an item. A title gets its extras in brackets, comma
     * separated: title "Song", artist "A" and album "B" give "Song (A, B)", and a shareable uri is
     * appended after a space. Without a title the uri alone is used, and with neither the text
     * holds an empty name.
     */
    private String buildNowPlayingText(AudioItem audioItem)
        {
        String title = "";
        
        if (audioItem != null)
            {
            if (audioItem.title != null && audioItem.title.length() > 0)
                {
                title = audioItem.title;
                
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                
                if (hasArtist || hasAlbum || hasDate)
                    {
                    String byline = " (";
                    
                    if (hasArtist)
                        {
                        byline += artist;
                        
                        if (hasAlbum)
                            byline += ", " + album;
                        
                        if (hasDate)
                            byline += ", " + date;
                        }
                    
                    else if (hasAlbum)
                        {
                        byline += album;
                        
                        if (hasDate)
                            byline += ", " + date;
                        }
                    
                    else if (hasDate)
                        {
                        byline += date;
                        }
                    
                    title += byline + ")";
                    }
                
                if (audioItem.hasShareableUri())
                    {
                    if (title.length() > 0)
                        title += " ";
                        
                    title += audioItem.uri;
                    }
                }
            
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                title = audioItem.uri;
                }
            }
        
        return getString(R.string.listening_to, title);
        }
    
    /**
     * Sets the chosen track as a system sound once external storage may be written,
     * asking for WRITE_EXTERNAL_STORAGE first when it has not been granted.
     */
    private void requestRingtonePermission(int soundType, int soundIndex)
        {
        // The target is stored first so the rationale dialog and onRequestPermissionsResult know
        // what to set.
        this.pendingRequestType = soundType;
        this.pendingRequestIndex = soundIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // After an earlier refusal a confirm dialog explains the need; its positive button
            // asks for the permission with the pending type as request code, and any other button
            // or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                String message = getString(R.string.file_save_permission_request);
                
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                        {
                        switch (whichButton)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio227513.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        }
                    });
                }
            
            else
                {
                // The sound type is the request code, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                }
            }
        
        else
            {
            // Storage permission is already held, so the sound is set now and the pending values
            // cleared.
            switch (soundType)
                {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setSystemSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setSystemSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setSystemSound(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
                }
            
            pendingRequestType = -1;
            pendingRequestIndex = -1;
            }
        }
    
    /**
     * Asks the user to open the write-settings screen for this package; the answer returns to
     * onActivityResult under REQUEST_SYSTEM_SETTINGS_PERMISSION, which reuses the stored pending
     * values.
     */
    private void requestWriteSettingsPermission(int soundType, int soundIndex)
        {
        this.pendingRequestType = soundType;
        this.pendingRequestIndex = soundIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
                {
                switch (whichButton)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alvifen.baqara"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                        break;
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
                {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
                }
            });
        }
    
    /**
     * Asks the manager to load the saved playlist file, passing its name and a maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * replies.
     */
    private void loadPlaylistWithMaxAge(long newerThanMilliseconds)
        {
        Intent loadIntent = new Intent("com.alvifen.baqara.Audio227513.PlaylistManager.action.LOAD", null, this, Audio227513_PlaylistManager.class);
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", "Audio227513_playlist.json");
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", newerThanMilliseconds);
        
        startService(loadIntent);
        }
    
    /**
     * True for a non-null uri other than the last fetched one; a null uri is never new.
     */
    private boolean isNewHtml(String uri)
        {
        return uri != null && ! uri.equals(lastFetchedHtml);
        }
    
    /**
     * Each run flips the elapsed time view between visible and invisible; startBlinking and
     * stopBlinking post and remove it through BlinkTimer's handler.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
        private boolean blinkVisible = false;
        
        @Override
        public void run()
            {
            if (timeCurrentView != null)
                {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
                }
            }
        });
    
    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startBlinking()
        {
        if (blinkTimer != null)
            {
            if (!blinkTimer.running)
                {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
                }
            }
        }
    
    /**
     * Removes pending blinks and leaves the elapsed time visible; nothing happens before the time
     * view has been looked up.
     */
    private void stopBlinking()
        {
        if (blinkTimer != null && timeCurrentView != null)
            {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            
            timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    
    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the indicator and the
     * saved setting. The toast appears only for a non-empty message, which the menu paths leave
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String announceMessage)
        {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        
        if (playlist != null)
            playlist.repeatMode = newMode;
        
        updateRepeatIndicator(newMode);
        
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
            {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
                {
                prefsEditor.putString(REPEAT_MODE_SETTING, newMode.name());
                
                prefsEditor.commit();
                }
            }
        
        if (announceMessage != null && announceMessage.length() > 0)
            showToast(announceMessage);
        }
    
    /**
     * Sets shuffle on this playlist, reshuffling it when turned on, then on the service's
     * playlist. The service's list takes a copy of the local order when the sizes agree or it has
     * no items, for example 10 and 10 tracks, and shuffles on its own otherwise, say 10 against
     * 12.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String announceMessage)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = newMode;
            
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }
        
        Playlist audioServicePlaylist = null;
        
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        
        if (audioServicePlaylist != null)
            {
            audioServicePlaylist.shuffleMode = newMode;
            
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                {
                boolean playlistOrderUpdated = false;
                
                if (playlist != null)
                    {
                    // Share the shuffled order so both playlists advance the same way
                    if (playlist != null && playlist.shuffleOrder != null
                            && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioServicePlaylist.items.size()))
                        {
                        // A new list, so later changes to one order leave the other untouched.
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        playlistOrderUpdated = true;
                        }
                    }
                
                if ( ! playlistOrderUpdated)
                    audioServicePlaylist.shuffle();
                }
            }
        
        updateShuffleIndicator(newMode);
        
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
            {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
                {
                prefsEditor.putString(SHUFFLE_MODE_SETTING, newMode.name());
                prefsEditor.commit();
                }
            }
        
        if (announceMessage != null && announceMessage.length() > 0)
            showToast(announceMessage);
        }
    
    /**
     * Ignores null or empty text; the Toast is made once and its text replaced on later calls.
     */
    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }
    
    /**
     * Shows a confirm dialog with the message and a cancel choice; both callers' click listeners
     * tell the buttons apart by whichButton, and cancelListener handles a back press or an outside
     * tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
        {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).b(message).a(positiveListener);
        
        dialogBuilder.a.k = dialogBuilder.a.a.getText(android.R.string.cancel);
        dialogBuilder.a.l = positiveListener;
        
        dialogBuilder.a(cancelListener).a().show();
        }
    
    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static slot before the SAVE action starts.
     */
    private void savePlaylist()
        {
        Intent saveIntent = new Intent("com.alvifen.baqara.Audio227513.PlaylistManager.action.SAVE", null, this, Audio227513_PlaylistManager.class);
        
        saveIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", "Audio227513_playlist.json");
        
        Audio227513_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
        }
    
    /**
     * Hands a playlist to the service after moving the service's current track into it. A service
     * playlist that does not match the new one is left in place and nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        if (audioService != null && newPlaylist != null)
            {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            
            if (audioServicePlaylist != null)
                {
                Playlist.ensureInitialized();
                
                boolean samePlaylist;
                
                if (playlist == audioServicePlaylist)
                    {
                    samePlaylist = true;
                    }
                
                else if (playlist instanceof Playlist)
                    {
                    samePlaylist = ObjectUtils.equal(audioServicePlaylist.id, playlist.id)
                            && ObjectUtils.equal(audioServicePlaylist.title, playlist.title)
                            && ObjectUtils.equal(audioServicePlaylist.path, playlist.path)
                            && ObjectUtils.equal(audioServicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(audioServicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(audioServicePlaylist.loadType, playlist.loadType)
                            && ObjectUtils.equal(audioServicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(audioServicePlaylist.ownerClassName, playlist.ownerClassName)
                            && ObjectUtils.equal(audioServicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(audioServicePlaylist.shuffleOrder, playlist.shuffleOrder);
                    }
                
                else
                    {
                    samePlaylist = false;
                    }
                
                if ( ! samePlaylist)
                    {
                    // A playlist the service's list does not match is not handed over at all.
                    if ( ! audioServicePlaylist.matches(newPlaylist))
                        return;
                    
                    // The service's index is kept when the item there is still the one playing.
                    // Otherwise the playing item is looked for in the new list, first by equals,
                    // then by uri ignoring case; if the playing track "a.mp3" now sits at index 5,
                    // index 5 becomes current.
                    int newPlaylistCurrentIndex = audioServicePlaylist.getCurrentIndex();
                    
                    // Carry the playing track over to the new playlist, by item first and then by uri
                    if (newPlaylistCurrentIndex == -1 || ! AudioItem.isSame(audioServicePlaylist.getItem(newPlaylistCurrentIndex), audioService.getCurrentItem()))
                        {
                        AudioItem playlistCurrentItem = audioService.getCurrentItem();
                        
                        newPlaylistCurrentIndex = -1;
                        
                        if (playlistCurrentItem != null)
                            {
                            if (newPlaylist.items != null)
                                {
                                int size = newPlaylist.items.size();
                                
                                for (int i = 0; i < size; i++)
                                    {
                                    if (playlistCurrentItem.equals(newPlaylist.items.get(i)))
                                        {
                                        newPlaylistCurrentIndex = i;
                                        break;
                                        }
                                    }
                                }
                            
                            if (newPlaylistCurrentIndex == -1)
                                {
                                String playlistCurrentUri = playlistCurrentItem.uri;
                                
                                if (newPlaylist.items != null && playlistCurrentUri != null)
                                    {
                                    int size = newPlaylist.items.size();
                                    
                                    for (int i = 0; i < size; i++)
                                        {
                                        if (playlistCurrentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                            {
                                            newPlaylistCurrentIndex = i;
                                            break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    
                    // An index of -1 or one outside the list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newPlaylistCurrentIndex))
                        newPlaylist.setCurrentIndex(newPlaylistCurrentIndex);
                    }
                
                // The new playlist takes the player's state whether or not it matched the old one.
                newPlaylist.playerState = audioService.getState();
                }
            
            // With no playlist in the service the new one is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
            }
        }
    
    /**
     * Looks the seek bar up again. When the service plays this playlist it is enabled, its max and
     * the time texts come from the service, progressUpdater is scheduled while playing and the
     * drag listener is installed; otherwise the bar is disabled.
     */
    private void updateSeekBar()
        {
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
            {
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                    {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is read from the service only when the title view is unset, as
                    // after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int currentPosition = audioService.getCurrentPosition();
                    
                    if (currentPosition != -1)
                        {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrentText( TimeUtils.formatTime(currentPosition) );
                        }
                    
                    else
                        {
                        seekBar.setProgress(0);
                        setTimeCurrentText( "0:00" );
                        }
                    
                    int duration = audioService.getDuration();
                    
                    if (duration != -1)
                        setTimeTotalText( TimeUtils.formatTime(duration) );
                    
                    else
                        setTimeTotalText( "0:00" );
                    
                    // progressUpdater is started only while playing; while paused the bar stays
                    // still.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                
                else
                    {
                    seekBar.setProgress(0);
                    }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        // Only user drags seek, and only on this playlist's playback; the elapsed
                        // text follows the thumb either way.
                        if (fromUser && audioService != null)
                            {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            
                            setTimeCurrentText( TimeUtils.formatTime(progress) );
                            }
                        }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                
                // Draw play and pause buttons based on if player is playing or not.
                updatePlayPauseButtons(audioService.isPlaying());
                }
            
            else
                {
                seekBar.setEnabled(false);
                }
            }
        }
    
    /**
     * Returns the bar and elapsed time to zero, looking the bar up if needed.
     */
    private void resetSeekBar()
        {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        
        setTimeCurrentText("0:00");
        }
    
    /**
     * Pause shows only while playing this playlist and play shows otherwise, so the two are never
     * visible together.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    
    /**
     * Stores the title in statusText first, so it is saved and restored even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
        }
    
    private void setTimeCurrentText(String currentSeek)
        {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        
        if (timeCurrentView != null)
            timeCurrentView.setText(currentSeek);
        }
    
    private void setTimeTotalText(String totalSeek)
        {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        
        if (timeTotalView != null)
            timeTotalView.setText(totalSeek);
        }
    
    /**
     * Needs mounted external storage and a valid row. Streams cannot become system sounds and a
     * ringtone needs telephony; other cases send the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, and each refusal shows a toast.
     */
    private void setSystemSound(int trackIndex, int soundType)
        {
        String sdState = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(sdState))
            {
            if (playlist != null)
                {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                
                if (selectedItem != null)
                    {
                    if (selectedItem.trackType.isStream())
                        {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.alvifen.baqara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.alvifen.baqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alvifen.baqara.SetRingtoneService.RINGTONE_TYPE", soundType);
                        
                        startService(intent);
                        }
                    
                    else
                        {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    
                else
                    {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        
        else
            {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    
    /**
     * The test used throughout: a bound service whose playlist matches this one.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        }
    
    /**
     * True when the cache service's path for the uri names a file that exists.
     */
    private boolean isCachedFileAvailable(String uri)
        {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
        }
    
    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int soundType)
        {
        String result;
        
        switch (soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        
        return result;
        }
    
    /**
     * Sets the current index, then plays the adapter's item at that position through the service
     * with autoplay off. With no item or no service only the index changes. trackTitleView is
     * cleared so updateSeekBar fetches the new title, and without a binding the play intent is
     * also used to bind.
     */
    private void playTrack(int position)
        {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        AudioItem audioItem = null;
        
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        
        if (adapter != null)
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        
        if (audioItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);
            
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.alvifen.baqara.extra.TRACK_INDEX", position);
            
            startService(playIntent);
            trackTitleView = null;
            
            if ( ! serviceBound)
                {
                serviceBindRequested = true;
                
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                }
            
            else
                {
                updateSeekBar();
                }
            }
        }
    
    /**
     * Reconciles cache entries with storage, connectivity and the player off the main thread,
     * reading the activity's fields directly, and tells onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Audio227513 activity;
        
        @Override
        protected final Object doInBackground(Object[] unused)
            {
            boolean updateAdapter = false;
            
            // Nothing is checked without a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null)
                {
                String sdState = Environment.getExternalStorageState();
                
                // Storage mounted read-only still counts as available, since the check only looks
                // for the cached file.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(sdState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState);
                
                boolean hasConnectivity = ConnectivityChecker.isConnected();
                
                if (activity.audioService != null)
                    {
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used.
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
                    
                    AudioItem currentItem;
                    
                    if (isPlayingCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    
                    else
                        currentItem = AudioItem.empty();
                    
                    int max = activity.playlist.size();
                    
                    for (int i = 0; i < max && ! isCancelled(); i++)
                        {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null)
                            {
                            String uri = audioItem.uri;
                            
                            boolean currentTrack = false;
                            
                            // Uris are normalised and compared ignoring case to decide whether
                            // this row is the player's track.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
                                currentTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            
                            if (activity.audioCacheService.isCached(uri))
                                {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // A cached file that is no longer readable is marked as not downloaded
                                if (cacheItem.downloaded && ! (externalStorageMounted && activity.isCachedFileAvailable(uri)))
                                    {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updateAdapter = true;
                                    }
                                
                                CacheItem.Status cacheStatus = cacheItem.status;
                                
                                // Queued entries start downloading once there is a connection, if
                                // the item is cacheable and not a stream.
                                if (hasConnectivity && cacheStatus == CacheItem.Status.QUEUED)
                                    {
                                    if (audioItem.isCacheable() && ! audioItem.trackType.isStream())
                                        {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                
                                else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && ( ! isPlayingCurrentPlaylist || ! currentTrack))
                                    {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updateAdapter = true;
                                    }
                                }
                            
                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isPlayingCurrentPlaylist && currentTrack)
                                {
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        updateAdapter = true;
                                        }
                                    
                                    else
                                        {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        updateAdapter = true;
                                        }
                                    }
                                
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                
                else
                    {
                    // Without a player, only the downloaded flags are checked against storage.
                    int max = activity.playlist.size();
                    
                    for (int i = 0; i < max && ! isCancelled(); i++)
                        {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null)
                            {
                            String uri = audioItem.uri;
                            
                            if (activity.audioCacheService.isCached(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && ! (externalStorageMounted && activity.isCachedFileAvailable(uri)))
                                {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            
            // The result travels as an Object because the task is a raw AsyncTask, and
            // onPostExecute casts it back.
            return new Boolean(updateAdapter);
            }
        
        @Override
        protected final void onCancelled()
            {
            }
        
        @Override
        protected final void onPostExecute(Object result)
            {
            Boolean updateAdapter = (Boolean) result;
            
            // A cancelled task or an unchanged cache skips the redraw.
            if ( ! isCancelled() && updateAdapter && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }
    
    /**
     * Starts a new reconciliation of the cache entries with storage and the player, in place of a
     * running one.
     */
    private void startCacheSync()
        {
        // A running sync is cancelled with interruption; its loops check isCancelled and stop
        // early.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through this reference, so it is set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        }
    
    /**
     * Redraws both indicators from the saved settings.
     */
    private void showIndicators()
        {
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        
        updateShuffleIndicator(shuffleMode);
        
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        
        updateRepeatIndicator(repeatMode);
        }
    
    /**
     * SEQUENTIAL resets the shuffle icon in the switched-off tint; SHUFFLE only swaps the tint to
     * the highlight colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        
        if (indicatorShuffle != null)
            {
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the highlight tint,
     * OFF in the switched-off tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        
        if (indicatorRepeat != null)
            {
            switch (repeatMode)
                {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    
    /**
     * Content of the track info dialog, set by the fetch callbacks and setTrackInfo and kept in
     * the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    
    /**
     * Clears the track info that the dialog shows.
     */
    void resetTrackInfo()
        {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
        }
    
    /**
     * Writes the track info title into an open dialog; the rows follow in onPrepareDialog.
     */
    void updateTrackInfoText()
        {
        TextView titleText = trackInfoView != null ? trackInfoView.findViewById(R.id.title_text) : null;
        
        if (titleText != null)
            titleText.setText(trackInfoTitle);
        }
    
    /**
     * Hides the stream rows of an open dialog when there is no stream info.
     */
    void updateTrackInfoControls()
        {
        if (trackInfoView != null && (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0))
            {
            trackInfoView.findViewById(R.id.shoutcast_heading).setVisibility(View.GONE);
            trackInfoView.findViewById(R.id.shoutcast_line).setVisibility(View.GONE);
            trackInfoView.findViewById(R.id.shoutcast_text).setVisibility(View.GONE);
            }
        }
    
    /**
     * Called from ShoutcastInfoTask's listener: clears the task and item, then on the main thread
     * closes the progress dialog, fills the fields from the item and stream info and opens the
     * info dialog.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutCastInfo)
        {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null)
            {
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    setTrackInfo(audioItem, shoutCastInfo);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(audioItem.uri);
                    }
                });
            }
        }
    
    /**
     * Stream info other than ShoutcastInfo.empty() appends the current song after a blank line, so
     * "Radio" and "Tune" give Radio, two line breaks, Tune, and builds five lines of status,
     * listeners, peak, maximum and bitrate, where a non-zero status reads online. Artist, album
     * and year are blanked and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutCastInfo)
        {
        if (shoutCastInfo != null && shoutCastInfo != ShoutcastInfo.empty())
            {
            String newLine = System.getProperty("line.separator");
            
            if (shoutCastInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + newLine + newLine + shoutCastInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            
            trackInfoShoutcast = (shoutCastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutCastInfo.currentListeners), Integer.valueOf(shoutCastInfo.uniqueListeners))
                    + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutCastInfo.peakListeners))
                    + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutCastInfo.maxListeners))
                    + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(shoutCastInfo.bitrate));
            }
            
        else
            {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
            }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        }
    
    /**
     * Chooses the tints: a text colour of -1 takes the toolbar theme's primary text colour when
     * the theme attribute is set, else keeps the current value. activeColor is the theme's
     * secondary text colour derived from it, or the same colour without a theme. Then the controls
     * and time texts are tinted.
     */
    private void applyColors(int textColor)
        {
        int themeId;
        
        if (textColor == -1)
            {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            
            if (themeId != 0)
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        
        else
            {
            highlightColor = textColor;
            }
        
        activeColor = highlightColor;
        
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        
        if (themeId != 0)
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
        
        ImageView image = findViewById(R.id.play);
        
        if (image != null)
            image.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.pause);
        
        if (image != null)
            image.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(highlightColor);
        
        titleText = findViewById(R.id.time_current);
        if (titleText != null)
            titleText.setTextColor(highlightColor);
        
        image = findViewById(R.id.prev);
        
        if (image != null)
            image.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.next);
        
        if (image != null)
            image.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.indicator_shuffle);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.indicator_repeat);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        titleText = findViewById(R.id.time_total);
        if (titleText != null)
            titleText.setTextColor(highlightColor);
        }
    
    /**
     * Puts a playlist skeleton with this screen's path, load type and saved modes into the
     * manager, then asks it to expand the four resource arrays, save the result to the playlist
     * file and reply with PLAYLIST_EXPANDED, showing the refresh progress meanwhile.
     */
    private void expandPlaylist()
        {
        Intent loadIntent = new Intent("com.alvifen.baqara.Audio227513.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227513_PlaylistManager.class);
        
        Playlist.Builder builder = new Playlist.Builder(this);
        
        builder.path = "Audio227513/playlist_708805_270287_227513";
        
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        
        Audio227513_PlaylistManager.setCurrentPlaylist(builder.build());
        
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227513_track_files);
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227513_track_titles);
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227513_track_descriptions);
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227513_track_types);
        
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", "Audio227513_playlist.json");
        loadIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(loadIntent);
        
        showRefreshAction();
        }
    
    /**
     * playlistExpandable comes from Playlist.isExpandable and drives loading, saving and
     * refreshing; needRefreshAction decides whether the options menu keeps the refresh item. Both
     * are saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    
    /**
     * Acts on the refresh item when it exists; otherwise it records startProgressWhenReady so
     * onCreateOptionsMenu can repeat the call.
     */
    private void showRefreshAction()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.b(refreshMenuItem);
            
            startProgressWhenReady = false;
            }
        
        else
            {
            // Shown later, once the options menu has been created
            startProgressWhenReady = true;
            }
        }
    
    /**
     * The deferred flag is cleared even without a menu item, so a later menu creation shows no
     * progress.
     */
    private void hideRefreshAction()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.a(refreshMenuItem);
            }
        
        startProgressWhenReady = false;
        }
    
    /**
     * startProgressWhenReady remembers a refresh progress requested before the menu existed and is
     * saved with the instance state; refreshPending makes the next bind or adapter refresh start
     * the first track.
     */
    private boolean startProgressWhenReady;
    private boolean refreshPending;
    }
