/*
 * Runs on the IntentService worker thread. It takes the map parcelled in AUDIO_CACHE, writes its
 * JSON as UTF-8 to the private app file FILENAME, and broadcasts the outcome with FILENAME
 * attached.
 */
package com.alvifen.baqara;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE index to the app file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.alvifen.baqara.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.alvifen.baqara.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces the file's earlier content rather than appending to it.
		try( OutputStream out = openFileOutput(fileName, MODE_PRIVATE) ) {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
		catch( final IOException | JSONException | RuntimeException e ) {
			result = "ERROR";
		}
		sendBroadcast(new Intent("com.alvifen.baqara.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.alvifen.baqara.extra.FILENAME", fileName));
	}
}
