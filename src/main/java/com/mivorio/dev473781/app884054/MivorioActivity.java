/*
 * Gives every screen one onCreate that calls overridable hooks in a fixed order: the subclass's
 * setContentView first, then, only when isToolbarEnabled is true, the toolbar lookup and the Up
 * decision from isParentReachable. Every hook defaults to off, empty, or the activity's own title
 * and class name, so a subclass overrides only what it uses. ParentChecker can answer
 * isParentReachable by asking the package manager about each name from getParentClassNamesArray.
 */
package com.mivorio.dev473781.app884054;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: it sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, and shows Up navigation when a parent screen is reachable.
 */
public class MivorioActivity extends AppCompatActivity {

	/** Finds out once whether any of an activity's parent screens is part of this app. */
	public static class ParentChecker {
		/**
		 * Null until the first isReachable call; after that the answer is kept, even if a later
		 * call passes another activity.
		 */
		private Boolean reachable;

		public ParentChecker() {
		}

		public boolean isReachable(Activity activity, String theme) {
			if (reachable == null) {
				reachable = false;
				PackageManager packageManager = activity.getPackageManager();
				// The activity must be a MivorioActivity or the cast throws ClassCastException. An
				// empty array leaves the answer false, and one class this app declares is enough
				// to make it true.
				for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
					try {
						packageManager.getActivityInfo(new ComponentName(activity, className), 0);
						reachable = true;
					} catch (PackageManager.NameNotFoundException e) {
						// Not a screen of this app.
					}
				}
			}
			return reachable;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar is looked up by id.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// Up shows only when the subclass reports a reachable parent; the default is false.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** The screen sets its layout here. */
	protected void setContentView() {
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Class names of the screens that lead to this one. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called when an ad may be loaded after the screen has started. */
	public void onDelayedAdLoad() {
	}

	/** background and icon are colours for the toolbar's surroundings; -1 stands for none. */
	protected void onToolbarSwatchReady(int background, int icon) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Ends the inflated options menu; the boolean is unused here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}
}
