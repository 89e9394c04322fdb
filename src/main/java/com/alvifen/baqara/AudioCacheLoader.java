/*
 * Runs on the IntentService worker thread. It opens the private app file named by the FILENAME
 * extra, reads the whole file, parses it through AudioCacheMap.fromJson and broadcasts the result.
 * The reply carries FILENAME in every case, so receivers can match it to their request.
 */
package com.alvifen.baqara;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache index from the app file FILENAME and answers LOADED with it under
 * AUDIO_CACHE, or ERROR. A file not yet written loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
		// The reply is built before reading, so both outcomes share the FILENAME extra; on failure
		// only the action is changed to ERROR.
		final Intent reply = new Intent("com.alvifen.baqara.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.alvifen.baqara.extra.FILENAME", fileName);
		try( InputStream in = openFileInput(fileName) ) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// Reads until the stream reports no more bytes, then decodes them as UTF-8, the
			// charset AudioCacheSaver writes.
			for( int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			reply.putExtra("com.alvifen.baqara.extra.AUDIO_CACHE", AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8"))));
		}
		catch( final FileNotFoundException e ) {
			reply.putExtra("com.alvifen.baqara.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch( final IOException | JSONException | RuntimeException e ) {
			reply.setAction("com.alvifen.baqara.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
