/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intent actions. CANCEL is caught in onStartCommand on the main thread, so it can reach
 * a job that is still running. The working playlist lives in a static field that LOAD and EXPAND
 * replace and SAVE writes out, so EXPAND needs an earlier load or setCurrentPlaylist. Each status
 * change is also committed to shared preferences, so the static getters can report progress to
 * other components. Results and failures go out as broadcasts.
 */
package com.alvifen.baqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227513_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it; it
	 * mirrors the persisted STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset here, so every later job handled by this instance sees
	 * the cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the current job, replaced for each job and kept so that cancel and
	 * onDestroy can mark them.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private static Playlist currentPlaylist;

	public Audio227513_PlaylistManager() {
		super("Audio227513_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
	 * null. A cancelled or FAILED read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMSecs) {
		Playlist retval = null;
		playlistLoader = new Playlist.Loader();
		if( playlistLoader != null ) {
			try {
				final long start = System.currentTimeMillis();
				playlistLoader.read(this, fileName);
				if( (playlistLoader.isCancelled()) || (playlistLoader.state == Playlist.Loader.State.FAILED) ) {
					// NOTE: retval stays null
				}
				else {
					// A negative age (saved after start) counts as stale, and maxAgeMSecs <= 0
					// turns the check off. For example, with a one-day limit of 86,400,000 ms, an
					// age of 90,000,000 ms gives STALE.
					final long age = start - playlistLoader.savedAtMillis;
					if( (maxAgeMSecs > 0) && ((age < 0) || (age > maxAgeMSecs)) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						retval = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch( final FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( final IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}
	
	/**
	 * Reads the persisted status, or UNKNOWN if none is stored; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.alvifen.baqara.Audio227513.PlaylistManager", Context.MODE_PRIVATE);
		if( (sharedPreferences != null) && (sharedPreferences.contains("STATUS")) ) {
			final String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusString);
		}
		
		return returnStatus;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if( (playlist != null) && (fileName != null) && (!"".equals(fileName)) ) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.Loader(playlist);
			try {
				if( playlistLoader != null ) {
					
					playlistLoader.state = Playlist.Loader.State.WRITING;
					
					DataOutputStream outStream = null;
					try {
						// openFileOutput in MODE_PRIVATE replaces any existing app-private file
						// with this name.
						outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						playlistLoader.write(outStream);
						playlistLoader.state = Playlist.Loader.State.DONE;
					}
					catch( IOException e ) {
						playlistLoader.state = Playlist.Loader.State.FAILED;
						throw e;
					}
					finally {
						// The stream is flushed and closed even after a failed write or flush; a
						// flush or close error propagates like a write error.
						if( outStream != null ) {
							try {
								outStream.flush();
							}
							catch( final IOException e ) {
								throw e;
							}
							finally {
								outStream.close();
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				}
				// Returning here skips the error status and broadcast below; an IOException from
				// the write, flush or close falls through to them instead.
				return;
			}
			catch( final IOException e ) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is set first, then the value is written with commit, which is synchronous, so a
	 * getStatus call made right after this returns the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences("com.alvifen.baqara.Audio227513.PlaylistManager", Context.MODE_PRIVATE);
		if( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name; the file name and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvifen.baqara.PlaylistManager.extra.STATUS", status.name());
		if( fileName != null ) {
			intent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", fileName);
		}
		if( playlistId != null ) {
			intent.putExtra("com.alvifen.baqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean retval = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if( status == PlaylistStatus.EXPANDING ) {
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean retval = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ) {
			retval = true;
		}
		
		return retval;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		boolean retval = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ) {
			retval = true;
		}
		
		return retval;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, a write in progress is not marked cancelled, so a save can
		// finish even as the service is destroyed.
		if( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (
				(playlistLoader.state == Playlist.Loader.State.READING) || (playlistLoader.state == Playlist.Loader.State.WRITING)) ) {
			playlistLoader.state = Playlist.Loader.State.CANCELLED;
		}
		if( (playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING)) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( "com.alvifen.baqara.Audio227513.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no maximum age.
				final long maxAgeMSecs = intent.getLongExtra("com.alvifen.baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", (DateUtils.DAY_IN_MILLIS));
				if( (fileName != null) && (!"".equals(fileName)) ) {

					Intent broadcastIntent;
					final Playlist retval = loadPlaylist(fileName, maxAgeMSecs);
					// Cancellation is checked before the result, so a playlist loaded just as
					// CANCEL arrived is thrown away.
					if( cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if( retval != null ) {
						if( retval != null ) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(retval);
							broadcastIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if( "com.alvifen.baqara.Audio227513.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final String playlistId;
				final Playlist oldPlaylist = getCurrentPlaylist();
				if( oldPlaylist != null ) {
					
					playlistId = oldPlaylist.id;
					// Resource ids default to 0; getStringArray(0) throws
					// Resources.NotFoundException, so callers must pass all four.
					final int inputFilesId = intent.getIntExtra("com.alvifen.baqara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int inputTitlesId = intent.getIntExtra("com.alvifen.baqara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int inputDescriptionsId = intent.getIntExtra("com.alvifen.baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int inputTrackTypesId = intent.getIntExtra("com.alvifen.baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME");
					// A missing file name is not the empty string, so it can still enable saving;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveWhenDone = (
							((!"".equals(fileName)) && (intent.getBooleanExtra("com.alvifen.baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))));
					
					Playlist retval;
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						retval = null;
					}
					else {
						retval = null;
						if( oldPlaylist != null ) {
							final Resources resources = getResources();
							if( resources != null ) {

								// The new playlist keeps the old id and metadata and is built from
								// four parallel resource arrays.
								playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);
								if( playlistExpander != null ) {
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.album = oldPlaylist.album;
									playlistExpander.artist = oldPlaylist.artist;
									playlistExpander.artworkUrl = oldPlaylist.artworkUrl;
									retval = playlistExpander
											.addTracks(resources.getStringArray(inputFilesId), resources.getStringArray(inputTitlesId),
											resources.getStringArray(inputDescriptionsId),
											resources.getStringArray(inputTrackTypesId))
											.build();
								}
							}
						}
					}
					
					if( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( retval != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent;

						if( retval != null ) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.alvifen.baqara.Audio227513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that read getCurrentPlaylist see it.
                            setCurrentPlaylist(retval);
                            broadcastIntent.putExtra("com.alvifen.baqara.PlaylistManager.extra.PLAYLIST_ID", retval.id);
							sendBroadcast(broadcastIntent);
						}
						
						if( saveWhenDone ) {
							savePlaylist(retval, fileName);
						}
					}
					else if( !cancelled ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( "com.alvifen.baqara.Audio227513.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra("com.alvifen.baqara.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if( "com.alvifen.baqara.Audio227513.PlaylistManager.action.CANCEL".equals(action) ) {
				// NOTE: Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can flag a job already
		// running on the worker thread.
		if( (intent != null) && ("com.alvifen.baqara.Audio227513.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {
			cancelled = true;
			
			if( playlistLoader != null ) {
				playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}
			if( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
