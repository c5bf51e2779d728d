/*
 * Starts the Backend, resolves the launcher activity through the package manager and builds it. It
 * then advances the main looper 2.1 seconds so that a delayed start of a following screen fires.
 * If one was started, that activity is built as well. The reached screen's visible texts are
 * printed, and its decor view is measured, laid out and drawn at 480x800 into a PNG. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. Starts the stand-in backend, launches the manifest's
 * launcher activity as Android would, lets its delay pass, prints the screen it reached with its
 * texts and writes it to target/screen.png. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void start() throws Exception {
		Backend.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obdavex.smarttt");
		Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(first, launch).setup().get();
		// The next activity can only be read after this time has passed on the main looper.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only one hop is followed; a screen started by the second activity is not built.
		if (next != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		System.out.println("screen: " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		// The decor view has no real window size here, so it gets a fixed 480x800 measure and
		// layout before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// Quality 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Views that are invisible or gone are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text views without a hint are left out; a hint is appended in parentheses.
			if (text.length() > 0 || text.getHint() != null) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
						+ (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
