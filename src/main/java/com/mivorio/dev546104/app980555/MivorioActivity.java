/*
 * Sets up the shared screen frame: each subclass answers the abstract hooks, and onCreate calls
 * setContentView() before it looks up the toolbar. The up arrow, when shown, opens the first
 * parent class with CLEAR_TOP and finishes this screen. ActivityHelper lets a screen base its
 * isParentReachable answer on its theme.
 */
package com.mivorio.dev546104.app980555;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through its setContentView() hook and,
 * when the screen has a toolbar, makes the layout's toolbar its action bar. The up arrow, shown
 * while the parent is reachable, returns to the first of the screen's parent classes.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place first, since the toolbar is found in it.
		setContentView();
		if (isToolbarEnabled()) {
			// With the toolbar enabled, the layout must hold a view with id toolbar, or there is
			// no action bar to configure.
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Hook for a toolbar colour and its text colour; -1 means none. Nothing here picks a swatch.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/**
	 * Hook for loading ads after the screen is up; ads are not rebuilt (see AdManager).
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu; the screens pass false, and the base adds no items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home presses on a screen with no reachable parent fall through to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// A reachable parent needs at least one class name in the array. CLEAR_TOP returns to
			// an existing instance of that screen rather than stacking a new one.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells the screens whether their parent is reachable: only under a "material" theme, one that
	 * sets colorPrimary as AppCompat's themes do, whose toolbar carries the up arrow.
	 */
	public static class ActivityHelper {
		public boolean isParentReachable(Activity activity, String theme) {
			// resolveAttribute is true only when the current theme defines colorPrimary, so any
			// other theme name, or a theme without it, yields false.
			return "material".equals(theme)
					&& activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
		}
	}
}
