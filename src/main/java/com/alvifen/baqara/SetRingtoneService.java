/*
 * Handles each request on the IntentService's worker thread, one at a time; the request carries
 * the track, its asset folder and the sound type, and the result goes out as one broadcast under
 * the same prefix. On Android Q and later the media store creates the entry and takes the bytes,
 * while earlier versions write the file first and then register its path.
 */
package com.alvifen.baqara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the shared
 * folder for that sound type, registers it with the media store as that kind of sound, sets it as
 * the default, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.alvifen.baqara.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A ringtone unless the request names another type.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Built first so success and failure share one intent; a failure only swaps its action.
		final Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Any type other than notification or alarm uses the ringtones folder.
			final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The last segment of the uri path, also used to guess the MIME type.
			final String name = new File(Uri.parse(item.uri).getPath()).getName();
			final String mimeType = URLConnection.guessContentTypeFromName(name);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// audio/mpeg when the name's extension gives no type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final Uri uri;
			// Asset tracks are read from the app's assets under folder; others are downloaded from
			// their uri.
			try( InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
					: new URL(item.uri).openStream() ) {
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
					// The media store places the file in the shared folder and takes the bytes.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
					if( uri == null ) {
						throw new IOException("The media store did not take " + name);
					}
					try( OutputStream out = getContentResolver().openOutputStream(uri) ) {
						copy(in, out);
					}
				}
				else {
					final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					target.getParentFile().mkdirs();
					try( OutputStream out = new FileOutputStream(target) ) {
						copy(in, out);
					}
					// The DATA column tells the media store where the copied file is.
					values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
					if( uri == null ) {
						throw new IOException("The media store did not take " + target);
					}
				}
			}
			// Reached only with an entry uri, since a null insert throws above.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
		}
		catch( final IOException | RuntimeException e ) {
			// A missing track leaves item null, and that NullPointerException lands here too;
			// String.valueOf turns a null message into the text null.
			result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Sent once per request, on success or failure.
		sendBroadcast(result);
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		// Copies until end of stream; the callers close both streams.
		for( int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
