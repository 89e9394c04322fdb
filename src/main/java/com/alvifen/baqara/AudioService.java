/*
 * Holds at most one MediaPlayer at a time. play() releases the old player, builds a new one with
 * this service as its prepared, completion and error listener, and playback begins in onPrepared.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED. On creation the service binds AudioCacheService, and until that binding connects,
 * every remote track streams from its uri.
 */
package com.alvifen.baqara;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it with a MediaPlayer. Screens bind it through LocalBinder and
 * drive it with start intents; it reports its state, track text, position and errors as
 * broadcasts. A track the audio cache holds plays from its file, any other remote track streams.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.alvifen.baqara.audio.action.";
	private static final String BROADCAST = "com.alvifen.baqara.broadcast.";
	private static final String EXTRA = "com.alvifen.baqara.extra.";

	/** Where the next prepared track starts, in milliseconds. */
	int startPosition;
	/**
	 * When set, handing over a playlist while stopped starts playback at once.
	 */
	private boolean autoplay;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	/**
	 * True only between onPrepared and the next release; the position, the duration and seeking
	 * all depend on it.
	 */
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private AudioCacheService cacheService;

	/**
	 * cacheService stays null until this connection fires and becomes null again after a
	 * disconnect, so play() checks it before use.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// BIND_AUTO_CREATE starts the cache service if it is not running; onDestroy undoes the
		// binding.
		bindService(new Intent("com.alvifen.baqara.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// The player is released first, so no MediaPlayer keeps its resources after the service is
		// gone.
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	String getPlayAction() { return ACTION + "PLAY"; }
	String getPauseAction() { return ACTION + "PAUSE"; }
	String getStopAction() { return ACTION + "STOP"; }
	String getPreviousAction() { return ACTION + "PREVIOUS"; }
	String getNextAction() { return ACTION + "NEXT"; }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent gives a null action, which matches no branch.
		final String action = intent != null ? intent.getAction() : null;
		if( getPlayAction().equals(action) ) {
			// With no current track, play starts at the first track of the play order.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// The fallback applies only when the extra is missing or out of range; if moveToNext
			// fails, the invalid index makes play() return without effect.
			if( playlist != null && !playlist.isValidIndex(index) && playlist.moveToNext(Playlist.AdvanceType.MANUAL) ) {
				index = playlist.getCurrentIndex();
			}
			play(index);
		}
		else if( getPauseAction().equals(action) ) {
			pause();
		}
		else if( getStopAction().equals(action) ) {
			stop();
		}
		else if( getPreviousAction().equals(action) ) {
			// Nothing happens when the playlist cannot move back or forward.
			if( playlist != null && playlist.moveToPrevious() ) {
				play(playlist.getCurrentIndex());
			}
		}
		else if( getNextAction().equals(action) ) {
			if( playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL) ) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** Takes a playlist; with autoplay on, a stopped player starts its current track. */
	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if( autoplay && state == State.Stopped && playlist != null && playlist.size() > 0 ) {
			// A current index below zero is clamped to 0, the first track.
			play(Math.max(0, playlist.getCurrentIndex()));
		}
	}

	void setAutoplay(final boolean autoplay) {
		this.autoplay = autoplay;
	}

	State getState() { return state; }
	boolean isPlaying() { return state == State.Playing; }
	boolean isPaused() { return state == State.Paused; }
	boolean isStopped() { return state == State.Stopped; }
	boolean isPrepared() { return prepared; }
	/** True while the current track plays from its uri rather than from a file. */
	boolean isStreaming() { return streaming; }
	AudioItem getCurrentItem() { return currentItem; }

	String getNowPlayingText() {
		if( currentItem == null ) {
			return "";
		}
		// A null or empty title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	int getCurrentPosition() {
		// -1 means there is no prepared player; getDuration behaves the same way.
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(final Playlist.RepeatMode mode) {
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void seekTo(final int position) {
		if( prepared ) {
			player.seekTo(position);
			// The requested position is broadcast at once, without waiting for the seek to finish.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** Prepares the playlist's track at index and plays it once prepared. */
	private void play(final int index) {
		if( playlist == null || !playlist.isValidIndex(index) ) {
			return;
		}
		// A paused player that is still prepared, for the same index and the same item, resumes in
		// place instead of being rebuilt; any other case starts over.
		if( state == State.Paused && prepared && playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getItem(index)) ) {
			player.start();
			setState(State.Playing);
			return;
		}
		// The old player is released and prepared is cleared before a new player is built.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			// A cached copy counts only when the map has a path for the uri and marks it
			// downloaded; the file must also still exist below, or the track streams.
			final String cachedPath = cacheService != null && cacheService.isCached(currentItem.uri) && cacheService.getItem(currentItem.uri).downloaded
					? cacheService.getPath(currentItem.uri) : null;
			// Assets are checked first, so an asset uri never consults the cache.
			if( currentItem.isAsset() ) {
				// The descriptor is closed on leaving this block, right after setDataSource has
				// taken it.
				try( AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.folder)) ) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else if( cachedPath != null && new File(cachedPath).exists() ) {
				player.setDataSource(cachedPath);
			}
			else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			// The state, track and now-playing broadcasts go out before prepareAsync, so listeners
			// see Preparing before onPrepared starts the audio.
			setState(State.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch( final IOException | RuntimeException e ) {
			// Some exceptions carry no message, so toString() supplies one.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void pause() {
		if( state == State.Playing ) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		prepared = false;
		if( player != null ) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		prepared = true;
		// A pending start position is applied once and then cleared, so the next track starts from
		// 0.
		if( startPosition > 0 ) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(State.Playing);
	}

	/** A finished track moves on as the playlist's repeat mode says, or playback stops. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if( playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC) ) {
			final int index = playlist.getCurrentIndex();
			releasePlayer();
			// The state is set directly, without setState, so listeners see the next Preparing
			// without a Stopped broadcast in between.
			state = State.Stopped;
			play(index);
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(final String message) {
		// Playback stops before ERROR is broadcast, so receivers already see the Stopped state.
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(final State newState) {
		state = newState;
		if( playlist != null ) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
