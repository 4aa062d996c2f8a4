package com.elrerel.schoolblogger;

import android.os.Bundle;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;

// Voert kort na het starten direct een back action uit.
public class DummyActivity extends SchoolpraatBloggerActivity {
	private Runnable runnable = ()-> {backAction();};

	// --------------------- main overriders ---------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must be set before super.onCreate, which checks it, so no pin code is asked here.
		setIgnorePincodeControle(true);
		super.onCreate(savedInstanceState);
		// The back action runs 500 ms after creation.
		BaseModel.postDelayed(runnable, 500);
	}

	@Override
	protected void onDestroy() {
		// Nulling the field alone would leave the posted back action queued.
		BaseModel.removeCallbacks(runnable);
		runnable = null;
		super.onDestroy();
	}

}
