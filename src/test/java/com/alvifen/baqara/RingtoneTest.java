/*
 * Drives the track list's context menu for setting a ringtone, notification sound or alarm sound,
 * through to SetRingtoneService's broadcasts, the media store row and the system settings. setUp
 * first turns write-settings off and then on, checking that canWrite really flips
 * Settings.System.canWrite. It then mounts storage, grants the storage permission and opens the
 * screen, so each test starts with every requirement met and takes one away. choose() picks a menu
 * entry on a row and calls Host.serve; press() clicks a button on the newest dialog. System
 * screens are answered by handing the started activity's intent back through receiveResult.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix for the service's extras and broadcast actions. This file's lastBroadcast returns the
	 * full action, so comparisons add SERVICE themselves.
	 */
	private static final String SERVICE = "com.alvifen.baqara.SetRingtoneService.";
	private Application app;
	private Audio227513 screen;

	@Before
	public void setUp() {
		app = Host.start();
		// Asserting the "off" state before the "on" state shows that the app-op mode set by
		// canWrite is what Settings.System.canWrite reads. The messages name the step that failed.
		canWrite(false);
		assertTrue("off", !Settings.System.canWrite(app));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(true);
		assertTrue("on", Settings.System.canWrite(app));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = Host.open().get();
	}

	/** What the user allows on the system's write-settings screen. */
	private void canWrite(final boolean allowed) {
		// Settings.System.canWrite reads the OP_WRITE_SETTINGS app-op for this uid and package, so
		// setting that mode models the user's choice.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String lastBroadcast() {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Returns the whole action, prefix included; it throws if nothing has been broadcast.
		return sent.get(sent.size() - 1).getAction();
	}

	private void choose(final int row, final int entry) {
		final MenuItem item = Host.contextItem(screen, row, entry);
		// Host.serve runs after the selection so the tests can check the outcome once choose
		// returns.
		screen.onContextItemSelected(item);
		Host.serve();
	}

	/** The user's answer on the system's permission screen, as the system hands it back. */
	private void answerStoragePermission(final int result) {
		// A grant is recorded before the result arrives, so the permission state already matches
		// the answer handed back; a denial only appears in the result array.
		if( result == PackageManager.PERMISSION_GRANTED ) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The request is taken off the started-activity queue and answered with RESULT_OK and
		// matching name and result arrays, the form the system uses for permission results.
		shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private static void press(final int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.serve();
	}

	@Test
	public void eachSoundTypeIsCopiedRegisteredAndMadeTheDefault() throws Exception {
		// The four arrays are read by one index: entry i must set type i, land in folder i and
		// carry only flag i.
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		final int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		final byte[] noon;
		// The asset's bytes are read once, to compare with each copy the service makes.
		try( InputStream in = app.getAssets().open("Audio227513/playlist_708805_270287_227513/noon.wav") ) {
			noon = in.readAllBytes();
		}
		for( int i = 0; i < types.length; i++ ) {
			choose(1, entries[i]);
			// The message argument is the last broadcast's ERROR_MESSAGE extra, so a failure shows
			// the service's own reason.
			assertEquals(shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getStringExtra(SERVICE + "ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", lastBroadcast());
			// RINGTONE_URI in the RINGTONE_SET broadcast points at the new media store entry; the
			// file and row checks below both use it.
			final Uri uri = Uri.parse(shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getStringExtra(SERVICE + "RINGTONE_URI"));
			try( InputStream in = app.getContentResolver().openInputStream(uri) ) {
				assertArrayEquals(noon, in.readAllBytes());
			}
			try( Cursor row = app.getContentResolver().query(uri, null, null, null, null) ) {
				assertTrue(row.moveToFirst());
				// RELATIVE_PATH ends in a slash, so for i = 0 it must read DIRECTORY_RINGTONES
				// followed by "/".
				assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
				assertEquals("Noon Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				for( int j = 0; j < flags.length; j++ ) {
					// Only the chosen type's flag is 1. For i = 1, IS_NOTIFICATION must be 1 while
					// IS_RINGTONE and IS_ALARM are 0.
					assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
				}
			}
			// The index maps to a system setting: 0 to RINGTONE, 1 to NOTIFICATION_SOUND and 2 to
			// ALARM_ALERT. Each must now hold the new uri.
			assertEquals(uri.toString(), Settings.System.getString(app.getContentResolver(), i == 0 ? Settings.System.RINGTONE
					: i == 1 ? Settings.System.NOTIFICATION_SOUND : Settings.System.ALARM_ALERT));
		}
	}

	@Test
	public void theWriteSettingsScreenResumesTheRequestOnlyWhenGranted() {
		// With write-settings refused, choosing an entry shows a dialog; its positive button opens
		// the system's write-settings screen.
		canWrite(false);
		choose(2, R.string.audio_context_menu_notification_sound);
		press(DialogInterface.BUTTON_POSITIVE);
		final Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Coming back from that screen while still refused must start no service.
		shadowOf(screen).receiveResult(settings, 0, null);
		Host.serve();
		assertNull(shadowOf(app).peekNextStartedService());

		choose(2, R.string.audio_context_menu_notification_sound);
		press(DialogInterface.BUTTON_POSITIVE);
		// This time write-settings is allowed before the result comes back. The pending request
		// resumes, and the service carries TYPE_NOTIFICATION and row 2's item.
		canWrite(true);
		shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), 0, null);
		final Intent set = shadowOf(app).peekNextStartedService();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
		assertEquals("Evening Tone", ((AudioItem) set.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
		Host.serve();
		assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
	}

	@Test
	public void theStoragePermissionIsAskedForWithARationaleAfterADenial() {
		// With the permission denied and no rationale flag, the first choice asks for the
		// permission directly, without a dialog.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		answerStoragePermission(PackageManager.PERMISSION_DENIED);
		assertNull(shadowOf(app).peekNextStartedService());

		// Once the rationale flag is set, the choice shows a dialog first. Its positive button
		// asks again, with request code 3.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(0, R.string.audio_context_menu_alarm_sound);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		answerStoragePermission(PackageManager.PERMISSION_GRANTED);
		// After the grant the request resumes, and the alarm type reaches the service.
		assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).peekNextStartedService().getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
	}

	@Test
	public void streamsMissingStorageMissingTelephonyAndAFailedCopyAreRefused() throws Exception {
		// Row 0 is a stream and row 1 is a FILE item whose asset does not exist.
		Host.savePlaylist(0, new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.TrackType.STREAM),
				new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE));
		// The screen is opened again so its list shows this saved playlist instead of the one
		// setUp opened.
		screen = Host.open().get();
		choose(0, R.string.audio_context_menu_alarm_sound);
		// Streams are refused on the screen with a toast naming the sound type, and no service is
		// involved.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		choose(1, R.string.audio_context_menu_alarm_sound);
		// A missing file still reaches the service, which answers with its ERROR broadcast.
		assertEquals(SERVICE + "ERROR", lastBroadcast());

		// With storage unmounted the screen refuses with a toast. Storage is mounted again so the
		// next check fails only on telephony.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(1, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The ringtone item is taken while the phone type still allows it, because without
		// telephony the menu leaves that entry out, as the next assert shows.
		final MenuItem ringtone = Host.contextItem(screen, 1, R.string.audio_context_menu_ringtone);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(Host.contextItem(screen, 1, R.string.audio_context_menu_ringtone));
		// Selecting the kept item anyway shows the wifi toast and starts no service, so the
		// handler checks telephony itself rather than relying on the menu.
		screen.onContextItemSelected(ringtone);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).peekNextStartedService() == null);
	}
}
