/*
 * Builds the home list from two string arrays kept in step by position and opens the screen whose
 * class name shares the tapped row's index.
 */
package com.mivorio.dev546104.app980555;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home (activity 000, which R.array.activity_000_classes names): lists the screens by
 * their titles and opens the chosen one by its class name.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView screens = findViewById(R.id.screens);
		screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
		screens.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's position indexes the class array, so both arrays need the same order
		// and length.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * As the root screen it shows no up arrow, so the empty parent array below is never indexed.
	 */
	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}
}
