/*
 * Works a screen the way a user would, for screen tests. The constructor opens the screen through
 * ScreenRunner and keeps the DeviceHost and the activity's controller. Each action acts on a view
 * and then calls device.run, so the work the action posted is done before the test looks at the
 * screen. rotate and restart replace the controller, so screen always returns the current
 * activity. close must be called last to destroy the activity and the device's services.
 */
package com.mivorio.dev473781.app884054;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Works a screen as its user does: taps, long presses, menus; the device runs after each step. */
final class ScreenDriver {
	final DeviceHost device;
	ActivityController<? extends Activity> controller;

	ScreenDriver(String screen) throws Exception {
		this(screen, null);
	}

	/** Opens the screen from its launcher entry, with extras when given. */
	ScreenDriver(String screen, Intent extras) throws Exception {
		device = new DeviceHost();
		// launcherIntent throws IllegalArgumentException when no launcher entry ends with the
		// screen's name.
		Intent intent = ScreenRunner.launcherIntent(screen);
		if (extras != null) {
			// Only the extras are copied; the launcher's action, category and class stay as found.
			intent.putExtras(extras);
		}
		controller = ScreenRunner.launch(device, intent);
	}

	Activity screen() {
		return controller.get();
	}

	/** The row at the position, laid out first when it is not shown yet. */
	View row(int position) {
		RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
		// A row has no view holder until the list has been laid out. For a list that has never
		// been measured, the width and height fall back to 480 by 800.
		if (list.findViewHolderForAdapterPosition(position) == null) {
			int width = list.getWidth() > 0 ? list.getWidth() : 480;
			int height = list.getHeight() > 0 ? list.getHeight() : 800;
			list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, width, height);
		}
		// A position still not laid out, for example one past what fits in the height, gives null
		// here and a NullPointerException.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(int position) {
		row(position).performClick();
		device.run();
	}

	/** Long-presses the row and picks the context menu entry with that label. */
	void choose(int position, String label) {
		row(position).performLongClick();
		// The long press is expected to show the context menu as the latest dialog, and as an
		// AlertDialog with a list.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (label.equals(entries.getItemAtPosition(i).toString())) {
				// Entries are matched by the text of their item; the click passes no view and id
				// 0, so the dialog's listener gets only the position.
				entries.performItemClick(null, i, 0);
				device.run();
				return;
			}
		}
		// A label missing from the menu fails the test with its name.
		throw new AssertionError("no entry " + label);
	}

	/** The labels of the row's context menu. */
	String entries(int position) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Labels are joined with ", ", so a menu with entries A, B and C gives "A, B, C".
			labels.append(i > 0 ? ", " : "").append(menu.getListView().getItemAtPosition(i));
		}
		// The menu is dismissed so the screen is left as it was before the long press.
		menu.dismiss();
		return labels.toString();
	}

	void click(int id) {
		screen().findViewById(id).performClick();
		device.run();
	}

	void menu(int id) {
		// Picks the options menu item with that id, as if chosen from the action bar.
		shadowOf(screen()).clickMenuItem(id);
		device.run();
	}

	String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	boolean visible(int id) {
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a view inside a dialog or a row. */
	static String text(Object within, int id) {
		// within must be a Dialog or a View; anything else throws ClassCastException.
		View view = within instanceof Dialog ? ((Dialog) within).findViewById(id) : ((View) within).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** A frame passes, so the screen is laid out again. */
	void frame() {
		// Advances the main looper's clock by 20 ms and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A rotation: the screen is torn down and recreated with its saved state. */
	void rotate() {
		// recreate gives the controller of the new activity, which the field must hold so that
		// screen returns it.
		controller = controller.recreate();
		device.run();
		frame();
	}

	/** Leaves the screen and opens it again from the launcher. */
	void restart() throws Exception {
		controller.pause().stop().destroy();
		// The device is kept, so its services live on across the restart. The screen is found
		// again by the destroyed activity's simple class name.
		controller = ScreenRunner.launch(device, ScreenRunner.launcherIntent(screen().getClass().getSimpleName()));
	}

	/** Closes the screen and ends the device's services, so nothing outlives the test. */
	void close() {
		controller.pause().stop().destroy();
		device.destroy();
	}

	AudioService player() {
		// The AudioService instance that the device holds.
		return device.get(AudioService.class);
	}
}
