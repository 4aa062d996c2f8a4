/*
 * Picks the start screen from the login state. With a stored access-token user id, it sends the
 * push id to the server, looks up that user's BlogBeheerder, and either loads ModuleKeuze when a
 * pincode is set or starts PincodeInstellenActivity. Without a user id it loads Inloggen. Header
 * icons forward clicks to the current fragment. The frontoffice header item queues a
 * GET_FRONTOFFICE_URL call through CallCollector, whose listener opens the returned URL or shows a
 * no-internet alert. frontofficeCallActive blocks repeat requests until one of those two callbacks
 * clears it.
 */
package com.elrerel.schoolblogger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.fragments.standaard.Inloggen;
import com.elrerel.schoolblogger.fragments.standaard.ModuleKeuze;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *
 * Hoofd activity: toont het inlogscherm, de modulekeuze of start het instellen van de pincode.
 *
 */
public class MainActivity extends SchoolpraatBloggerActivity {
	private ImageView
	    leftIcon,
	    rightIcon;

	private TextView
	    groepsnaam,
	    frontoffice,
	    helpdesk;

	/**
	 * Set when a frontoffice request is queued and cleared by either callback, so repeated taps
	 * queue only one call.
	 */
	private boolean frontofficeCallActive;

	private View.OnClickListener
	    leftIconClickListener = pView -> {
			SchoolpraatBloggerFragment currentFragment = getCurrentlyLoadedFragment();
			if(currentFragment != null) {
				currentFragment.leftIconClick();
			}
	    },

	    rightIconClickListener = pView -> {
			SchoolpraatBloggerFragment currentFragment = getCurrentlyLoadedFragment();
			if(currentFragment != null) {
				currentFragment.rightIconClick();
			}
	    },

		headerItemClickListener = pView -> {
			// One listener serves both header items, so the click is dispatched on the view id.
			if(pView == null){
				return;
			}
			if(pView.getId() == R.id.defaultTopTextViewFrontoffice){
				// A missing oAuthHandler means no request is queued and the flag stays false.
				if(!frontofficeCallActive && oAuthHandler != null){
					frontofficeCallActive = true;
					CallCollector.addAction("GET_FRONTOFFICE_URL", oAuthHandler.isLoggedIn());
				}
			}
			else if(pView.getId() == R.id.defaultTopTextViewHelpdesk){
				SchoolpraatBloggerModel.openEmailForEmailAdress("helpdesk@support.example");
			}
		};

	private CallCollectorListener callCollectorListener = new CallCollectorListener() {

		@Override
		public void onActionResponse(String pAction, String pResultString,
				JSONObject pResultObject) {
			if("GET_FRONTOFFICE_URL".equals(pAction)){
				frontofficeCallActive = false;
				// The browser is opened inside runOnUiThread, so it happens on the UI thread
				// whichever thread delivers the response.
				MainActivity.this.runOnUiThread(() -> {
                    SchoolpraatBloggerModel.openBrowserForUrl(JSON.getStringFromJSONObject(pResultObject, "frontoffice_url"));
                });
			}
		}

		@Override
		public void noInternetConnection(String pAction,
				HashMap<String, Object> pParameterMap) {
			if("GET_FRONTOFFICE_URL".equals(pAction)){
				// Clearing the flag here lets the user retry the request after the alert.
				frontofficeCallActive = false;
				SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
			}
		}
	};

	/**
	 *
	 * Zet de groep naam bovenin in de header.
	 * Bij een lege naam wordt de groep naam verborgen.
	 *
	 * @param pGroepsnaam een String
	 */
	public void setGroepsnaam(String pGroepsnaam){
		if(groepsnaam != null){
			// Null and empty names are treated alike and hidden with the gone variant. The icons
			// below are hidden with setViewInvisible instead.
			if(pGroepsnaam == null || pGroepsnaam.isEmpty()){
			    SchoolpraatBloggerModel.setViewInvisibleWithGone(groepsnaam);
			}
			else{
			    SchoolpraatBloggerModel.setViewVisible(groepsnaam);
				groepsnaam.setText(pGroepsnaam);
			}
		}
	}

	/**
	 *
	 * Zet het icoon linksboven. Bij 0 wordt het icoon verborgen.
	 *
	 * @see R
	 *
	 * @param pResourceID een int
	 */
	public void setTopLeftIcon(int pResourceID){
		if(leftIcon != null){
			if(pResourceID == 0){
			    SchoolpraatBloggerModel.setViewInvisible(leftIcon);
			}
			else{
			    SchoolpraatBloggerModel.setViewVisible(leftIcon);
				leftIcon.setImageResource(pResourceID);
			}
		}
	}

	/**
	 *
	 * Zet het icoon rechtsboven. Bij 0 wordt het icoon verborgen.
	 *
	 * @see R
	 *
	 * @param pResourceID een int
	 */
	public void setTopRightIcon(int pResourceID){
		if(rightIcon != null){
			if(pResourceID == 0){
			    SchoolpraatBloggerModel.setViewInvisible(rightIcon);
			}
			else{
			    SchoolpraatBloggerModel.setViewVisible(rightIcon);
				rightIcon.setImageResource(pResourceID);
			}
		}
	}

	// --------------------- main  ---------------------------

	public void updatePushIdOpServer(){
		SharedPreferences sp = SchoolpraatBloggerModel.getSharedPreferences();
		if(sp != null){
			// The id is sent only when registration succeeded and the stored id is non-empty. The
			// map holds exactly three entries: os, deviceID and actief set to "j".
			if(sp.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false)){
				String pushID = sp.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");
				if(!pushID.isEmpty()){
					HashMap<String, Object> hashMap = new HashMap<>(3);
					hashMap.put("os", "android");
					hashMap.put("deviceID", pushID);
					hashMap.put("actief", "j");
					CallCollector.addAction("UPDATE_PUSH", hashMap);
				}
			}
		}
	}

	// ------------------ main overriders ------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pincode check starts disabled. It is turned back on only for a user whose
		// BlogBeheerder has a pincode, and all of this is decided before super.onCreate runs.
		setIgnorePincodeControle(true);
		oAuthHandler = Factory.getoAuthHandler();
		BlogBeheerder blogBeheerder = null;
		// A user id of 0 is treated as not logged in, here and again at the screen choice below.
		if(oAuthHandler.getAccessTokenUserId() != 0) {
			updatePushIdOpServer();
			blogBeheerder = (BlogBeheerder) Factory.getBlogBeheerderHandler().getObjectByID(oAuthHandler.getAccessTokenUserId());
			if(blogBeheerder != null && blogBeheerder.isPincodeIngevuld())  {
				setIgnorePincodeControle(false);
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startPushNotificationCheck();

		setContentFrameID(R.id.contentFrame);

		leftIcon = (ImageView) findViewById(R.id.defaultTopLeft);
		rightIcon = (ImageView) findViewById(R.id.defaultTopRight);
		groepsnaam = (TextView) findViewById(R.id.defaultTopGroep);
		frontoffice = (TextView) findViewById(R.id.defaultTopTextViewFrontoffice);
		helpdesk = (TextView) findViewById(R.id.defaultTopTextViewHelpdesk);
		setListeners();
		// Decision table: id 0 loads Inloggen. A missing BlogBeheerder or an unset pincode starts
		// PincodeInstellenActivity. Otherwise ModuleKeuze is loaded.
		if(oAuthHandler.getAccessTokenUserId() != 0) {
			if(blogBeheerder != null){
				if(blogBeheerder.isPincodeIngevuld()){
					loadFragment(ModuleKeuze.class);
				}
				else{
					startActivity(new Intent(this, PincodeInstellenActivity.class));
				}
			}
			else{
				startActivity(new Intent(this, PincodeInstellenActivity.class));
			}
		}
		else{
			loadFragment(Inloggen.class);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering has to happen before the field is nulled, because afterwards the
		// registered instance can no longer be passed to removeCallCollectorListener.
		CallCollector.removeCallCollectorListener(callCollectorListener);
		callCollectorListener = null;
		leftIcon = null;
		rightIcon = null;
		groepsnaam = null;
		frontoffice = null;
		helpdesk = null;
		leftIconClickListener = null;
		rightIconClickListener = null;
		headerItemClickListener = null;
		super.onDestroy();
	}

	// ------------------ main private members -----------------------------

	private void setListeners(){
		setOnClickListener(leftIcon, leftIconClickListener);
		setOnClickListener(rightIcon, rightIconClickListener);
		// This registration pairs with the removal in onDestroy.
		CallCollector.addCallCollectorListener(callCollectorListener);
		if(frontoffice != null){
			frontoffice.setOnClickListener(headerItemClickListener);
		}
		if(helpdesk != null){
			helpdesk.setOnClickListener(headerItemClickListener);
		}
	}
}
