/*
 * Guards the app's screens with a PIN check. A five-minute inactivity timer is posted through
 * SchoolpraatBloggerModel and restarted on every user interaction. The check also opens on resume
 * when more than thirty seconds have passed since the last pause, measured with a timestamp shared
 * by all instances. An accepted PIN restamps the time and restarts the timer, while a cancelled
 * PIN closes the app and returns to StartActivity. Closing the app by menu or back sets the ignore
 * flag and resets the timestamp to 0.
 */
package com.elrerel.schoolblogger.mainClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.elrerel.defaultClasses.AppTekst;
import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.PincodeControleActivity;
import com.elrerel.schoolblogger.StartActivity;

public class SchoolpraatBloggerActivity extends BaseActivity {

	//region variablen

	private static long timeActivityPaused;
	/**
	 * While true, no timer is posted and openPincodeControle does nothing.
	 */
	private boolean ignorePincodeControle;
	private Runnable pincodeRunnable;
	/**
	 * 5 × 60 × 1000 = 300000 ms of inactivity before the check; maxTimeAway is 30000 ms.
	 */
	private final int timeOutTime = 5 * 60 * 1000;
	private final int maxTimeAway = 30 * 1000;

	//endregion

	//region constructor

	public SchoolpraatBloggerActivity() {
		super();

		// Created once so the same instance can be removed from the handler before it is reposted.
		this.pincodeRunnable = () -> openPincodeControle();
	}

	//endregion

	//region menuaction

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Resetting the timestamp to 0 makes the next resume ask for the PIN, and the ignore flag
		// keeps the closing itself from triggering a check.
		if (item.getItemId() == DefaultValues.CLOSE_THE_APP) {
			timeActivityPaused = 0;
			this.ignorePincodeControle = true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	//endregion

	//region public

	@Override
	public void onUserInteraction() {
		// Any touch or key press pushes the inactivity deadline five minutes ahead.
		this.startPincodeRunnable();
	}

	public void openPincodeControle() {

		if (!this.ignorePincodeControle) {

			// Set while the PIN screen is open and cleared again in onActivityResult.
			this.setStopTheFinishOfAnActiviy(true);
			this.startActivityForResult(new Intent(this, PincodeControleActivity.class), DefaultValues.REQUEST_CODE_PINCODE_CONTROLE, true);
		}
	}

	public void setIgnorePincodeControle(boolean ignorePincodeControle) {
		this.ignorePincodeControle = ignorePincodeControle;
	}

	public static void setTimeActivityPaused(long timeActivityPaused) {
		SchoolpraatBloggerActivity.timeActivityPaused = timeActivityPaused;
	}

	//endregion

	@Override
	protected SchoolpraatBloggerFragment getCurrentlyLoadedFragment() {
		return (SchoolpraatBloggerFragment) super.getCurrentlyLoadedFragment();
	}

	//region verberg scherm

	@Override
	protected void menuActionWantsToCloseTheApp() {
		this.ignorePincodeControle = true;
		timeActivityPaused = 0;

		super.menuActionWantsToCloseTheApp();
	}

	@Override
	protected void backActionWantsToCloseTheApp() {
		timeActivityPaused = 0;
		this.ignorePincodeControle = true;

		super.backActionWantsToCloseTheApp();
	}

	//endregion

	//region lifecycle

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cleared for every result, not only the PIN check.
		this.setStopTheFinishOfAnActiviy(false);

		if (requestCode == DefaultValues.REQUEST_CODE_PINCODE_CONTROLE) {
			if (resultCode == Activity.RESULT_OK) {
				// A correct PIN counts as fresh activity, so a resume within 30 seconds does not
				// ask again.
				timeActivityPaused = System.currentTimeMillis();
				this.startPincodeRunnable();
			} else if (resultCode == Activity.RESULT_CANCELED) {

				timeActivityPaused = System.currentTimeMillis();

				// Posted rather than run inline, so closing the app and starting StartActivity
				// happen after onActivityResult returns.
				SchoolpraatBloggerModel.postDelayed(() -> {
					Factory.AppIsClosed();
					Intent intent = new Intent(SchoolpraatBloggerActivity.this, StartActivity.class);
					startActivity(intent);
				}, 0);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		startPincodeRunnable();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {

		// Removes the pending check so it cannot fire for a destroyed activity.
		if (this.pincodeRunnable != null) {
			SchoolpraatBloggerModel.removeCallbacks(this.pincodeRunnable);
			this.pincodeRunnable = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// When the app is being closed (ignore set, timestamp 0), the timestamp stays 0 so the
		// next launch asks for the PIN.
		if (!this.ignorePincodeControle || timeActivityPaused > 0) {
			timeActivityPaused = System.currentTimeMillis();
		}

		// The timer is not reposted in onResume; the next user interaction restarts it.
		if (this.pincodeRunnable != null) {
			SchoolpraatBloggerModel.removeCallbacks(this.pincodeRunnable);
		}

		super.onPause();

	}

	@Override
	protected void onResume() {

		// Example: paused at T and resumed at T+20 s gives T < T−10 s, which is false, so no
		// check; resumed at T+45 s gives T < T+15 s, which is true, so the check opens. A
		// timestamp of 0 always opens it.
		if (timeActivityPaused < System.currentTimeMillis() - maxTimeAway) {

			this.openPincodeControle();
		}

		super.onResume();
	}

	//endregion

	//region helper

	protected void setTitelEnText(int appTekstID, int titelViewID, int tekstViewID) {
		this.setTitelEnText(appTekstID, (TextView) this.findViewById(titelViewID), (TextView) this.findViewById(tekstViewID));
	}

	protected void setTitelEnText(int appTekstID, TextView titelTextView, TextView tekstTextView) {
		// A zero id or missing views is a no-op; an unknown text id leaves the views unchanged.
		if (appTekstID != 0 && titelTextView != null && tekstTextView != null) {
			AppTekst appTekst = (AppTekst) Factory.getAppTekstenHandler().getObjectByID(appTekstID);

			if (appTekst != null) {
				titelTextView.setText(appTekst.getTitel());
				tekstTextView.setText(appTekst.getTekst());
			}
		}
	}

	//endregion

	//region private

	private void startPincodeRunnable() {
		if (!this.ignorePincodeControle) {
			// Removing before posting keeps at most one pending check per runnable.
			SchoolpraatBloggerModel.removeCallbacks(this.pincodeRunnable);
			SchoolpraatBloggerModel.postDelayed(this.pincodeRunnable, timeOutTime);
		}
	}

	//endregion
}
