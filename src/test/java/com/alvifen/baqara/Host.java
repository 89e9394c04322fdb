/*
 * Stands in for the Android system under Robolectric so tests can run services end to end. Each
 * service class is created at most once and kept in a static map that start clears, so every test
 * begins with fresh instances. serve loops, taking each intent the app started and handing it to
 * its service's onStartCommand, idling the main looper between deliveries until none is left.
 * IntentService workers are drained by idling their private looper. await repeats serve while real
 * background threads run, and savePlaylist writes the file the screen reads when opened.
 */
package com.alvifen.baqara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out: services the app starts are created once and get
 * their intents (an IntentService's worker is waited for), and the bound services are connected.
 */
final class Host {
	/**
	 * One instance per service class, shared by binds and deliveries, so both see the same state.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static Application app;
	/**
	 * Increased on every delivery, so each onStartCommand call gets a new start id.
	 */
	private static int startId;

	private Host() {
	}

	/** Sets up the host for a new application: bindable services and a player that plays anything. */
	static Application start() {
		app = RuntimeEnvironment.getApplication();
		services.clear();
		// Every data source reports 3000 ms of media and no preparation delay, so any uri plays
		// for three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Registering the bind replies creates both services here, before any screen binds them.
		bindable(AudioCacheService.class, "com.alvifen.baqara.AudioCache.action.START");
		bindable(AudioService.class, "com.alvifen.baqara.audio.action.START");
		// Discards intents started while the services were created, so the first serve begins from
		// an empty queue.
		shadowOf(app).clearStartedServices();
		return app;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(final Class<T> cls) {
		// computeIfAbsent creates the service and runs onCreate only on the first request for each
		// class.
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
	}

	/** Lets binds with this action reach the service, which is created once. */
	private static void bindable(final Class<? extends Service> cls, final String action) {
		final Intent intent = new Intent(action, null, app, cls);
		// The binder is taken once here, so every later bind with this intent gets the same
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** Opens the screen as the launcher does and lets it fill its list. */
	static ActivityController<Audio227513> open() {
		final ActivityController<Audio227513> controller = Robolectric.buildActivity(Audio227513.class).setup();
		serve();
		return controller;
	}

	/** The entry of a row's context menu with this title, as a long press builds it; null when absent. */
	static MenuItem contextItem(final Audio227513 screen, final int row, final int titleRes) {
		// The menu is built directly from the row view instead of through a real long press.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.recyclerView.getChildAt(row).createContextMenu(menu);
		for( int i = 0; i < menu.size(); i++ ) {
			// Matches on the title text, so an entry is found only if its title equals the
			// resource's string.
			if( menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes)) ) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Lets the main thread's clock run on. */
	static void advance(final long millis) {
		// Runs main-thread tasks that fall due within this time, then serves the intents they
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		serve();
	}

	/** Delivers every started intent until none is left and the main thread is idle. */
	static void serve() {
		shadowOf(Looper.getMainLooper()).idle();
		// Each delivery can start more intents and post main-thread work, so the loop goes on
		// until the queue stays empty.
		for( Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void deliver(final Intent intent) {
		try {
			// Only explicit intents can be delivered, since the target is found from the
			// component's class name.
			final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			service.onStartCommand(intent, 0, ++startId);
			if( service instanceof IntentService ) {
				// An IntentService handles intents on its own looper; idling that private looper
				// through reflection runs the handler before deliver returns.
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
		}
		catch( final ReflectiveOperationException e ) {
			// A missing class or field turns into a test failure.
			throw new AssertionError(e);
		}
	}

	/** Saves the screen's playlist file as a user's earlier visit would have left it, with these tracks. */
	static void savePlaylist(final long savedAgoMillis, final AudioItem... tracks) throws Exception {
		// Four parallel columns indexed by track: uri, title, description and type name.
		final String[][] columns = new String[4][tracks.length];
		for( int i = 0; i < tracks.length; i++ ) {
			columns[0][i] = tracks[i].uri;
			columns[1][i] = tracks[i].title;
			columns[2][i] = tracks[i].description;
			columns[3][i] = tracks[i].trackType.name();
		}
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio227513/playlist_708805_270287_227513";
		builder.ownerClassName = Audio227513.class.getName();
		builder.setTracks(columns[0], columns[1], columns[2], columns[3]);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Playlist.Loader(builder.build()).write(new DataOutputStream(bytes));
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// savedAt is moved back by savedAgoMillis, so a test can write a playlist that appears
		// that old.
		json.put("savedAt", json.getLong("savedAt") - savedAgoMillis);
		try( OutputStream out = app.openFileOutput("Audio227513_playlist.json", 0) ) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Serves and lets background work run until the condition holds, for ten seconds at most. */
	static void await(final BooleanSupplier condition) {
		// 500 rounds with a 20 ms sleep make the ten-second limit; serve runs before each check so
		// main-thread results count.
		for( int i = 0; i < 500; i++ ) {
			serve();
			if( condition.getAsBoolean() ) {
				return;
			}
			try {
				Thread.sleep(20);
			}
			catch( final InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not met in time");
	}
}
