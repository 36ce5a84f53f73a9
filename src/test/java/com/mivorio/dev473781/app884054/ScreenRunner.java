/*
 * Opens a screen the way the launcher does and, in run, shows what it displays. launcherIntent
 * finds the screen's launcher entry by class name, and launch starts it and lets the device run.
 * ScreenDriver also relies on both of these. run waits for the screen's list to get its adapter
 * and lays out the whole window at 480 by 800. It then prints the title, each row's texts and the
 * controls, and draws the window into a bitmap saved as a PNG.
 */
package com.mivorio.dev473781.app884054;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: opens a screen from its launcher entry, with Robolectric as the device, and
 * prints what the screen shows, then writes a PNG of it under target/. Surefire runs it only when
 * asked: mvn -B -q test -Dtest=ScreenRunner -Dscreen=Audio457040
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

	/** The launcher entry whose activity is the named screen. */
	static Intent launcherIntent(String screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Limiting the query to this application's package keeps other apps' launcher entries out
		// of the match.
		main.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			// The "." before the name requires a whole class name, so "Audio457040" matches
			// ".Audio457040" but not ".XAudio457040".
			if (entry.activityInfo.name.endsWith("." + screen)) {
				// The copy keeps MAIN and LAUNCHER, and the class name makes the intent explicit
				// for buildActivity.
				return new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		throw new IllegalArgumentException("no launcher entry for " + screen);
	}

	/** Starts the screen the launcher entry names, and lets the device settle. */
	static ActivityController<? extends Activity> launch(DeviceHost device, Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible before
		// the device runs.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		device.run();
		return controller;
	}

	@Test
	public void run() throws Exception {
		DeviceHost device = new DeviceHost();
		String screen = System.getProperty("screen", "Audio457040");
		Activity activity = launch(device, launcherIntent(screen)).get();
		// A list that the screen's playlist manager loads or expands arrives from its worker thread.
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// The loop runs the device every 10 ms until the list has an adapter or 5000 ms pass. On
		// timeout the run goes on, and an empty list prints no rows.
		for (long end = System.currentTimeMillis() + 5000; rows.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			device.run();
		}
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out at the bitmap's size, since nothing else gives it a
		// size to draw at.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getTitle());
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels because the class runs under the NATIVE graphics mode.
		root.draw(new Canvas(bitmap));
		// The path is relative, so the file lands in target/ under the working directory.
		String png = "target/" + screen + ".png";
		try (OutputStream out = new FileOutputStream(png)) {
			// For PNG the quality value is ignored, since the format is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png);
	}

	/** The texts a view shows, and the words of its visible buttons. */
	private static String texts(View view) {
		// A view that is not visible yields nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		} else if (view instanceof TextView) {
			// TextView is checked before ViewGroup, so a Button's text is printed in brackets. For
			// example, a group with a TextView showing Bells and an ImageButton described as Play
			// gives "[Bells] (Play) ".
			return "[" + ((TextView) view).getText() + "] ";
		} else if (view instanceof ImageButton) {
			return "(" + view.getContentDescription() + ") ";
		} else if (view instanceof ViewGroup) {
			StringBuilder texts = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
			return texts.toString();
		}
		return "";
	}
}
