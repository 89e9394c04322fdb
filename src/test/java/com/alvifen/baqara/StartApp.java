/*
 * Opens the audio screen and waits until its list has items, since the playlist arrives after
 * setup. It then measures and lays out the window by hand at exactly 480 by 800 pixels, because
 * RecyclerView only creates row views during layout. Finally it reads the visible rows' titles and
 * draws the window into a bitmap of the same size.
 */
package com.alvifen.baqara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the app as the launcher would, in Robolectric, prints the
 * screen's title and track rows, and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		final ActivityController<Audio227513> controller = Robolectric.buildActivity(Audio227513.class).setup();
		final Audio227513 screen = controller.get();
		// A non-null adapter is not enough; it must hold at least one track before layout.
		Host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() > 0);
		System.out.println("Screen: " + screen.getTitle());
		final View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		final RecyclerView list = screen.recyclerView;
		// getChildCount counts only the rows laid out within the 800-pixel height, not every
		// track.
		for( int i = 0; i < list.getChildCount(); i++ ) {
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		}
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		try( FileOutputStream out = new FileOutputStream("target/screen.png") ) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
