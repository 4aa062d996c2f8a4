/*
 * Base activity for the app's screens. It tracks its lifecycle as an ordered status number, and
 * that number decides whether activity starts go through. It also hosts an optional
 * FragmentHandler and passes back presses, permission results and activity results to it. It owns
 * reusable popups: an OK-only alert, a retry alert and a default overlay, and it listens for push
 * registration broadcasts only while resumed. By default startActivity finishes the current
 * activity, so screens replace one another, and closing goes through DummyActivity. onCreate must
 * run before the popup methods, and onDestroy clears references and, once the app is marked
 * closed, runs app-wide cleanup.
 */
package com.elrerel.defaultClasses;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.DummyActivity;
import com.elrerel.schoolblogger.R;
import com.elrerel.sound.SoundManager;
import com.elrerel.upload.UploadHandler;

public class BaseActivity extends FragmentActivity implements FragmentHandler.FragmentHasLoadedListener{

	/**
	 * The values rise in lifecycle order, so the one test activityStatus <= ACTIVITY_ISRUNNING
	 * means "created, started, resumed or running"; starts are refused from pause onwards.
	 */
	public static final int ACTIVITY_ONCREATE =1;
	public static final int ACTIVITY_ONSTART  =2;
	public static final int ACTIVITY_ONRESUME =3;
	public static final int ACTIVITY_ISRUNNING=4;
	public static final int ACTIVITY_ONPAUSE  =5;
	public static final int ACTIVITY_ONSTOP   =6;
	public static final int ACTIVITY_ONDESTROY=7;


	/**
	 * Exists only after a subclass calls setContentFrameID with a positive id, so every use
	 * null-checks it.
	 */
	private FragmentHandler fragmentHandler;
	/**
	 * Set in each lifecycle callback, and to ACTIVITY_ISRUNNING when the window gains focus.
	 */
	private int activityStatus;
	/**
	 * When true, startActivity keeps this activity open instead of finishing it; onCreate,
	 * onResume and a failed start all reset it to false.
	 */
	private boolean stopTheFinishOfAnActiviy;
	/**
	 * When true, startActivity and both startActivityForResult overloads do nothing, even with the
	 * ignore flag set.
	 */
	private boolean stopTheStartOfAnActivity;

	/////////////////////////////////////////push////////////////////////////////////////////
	protected boolean isCallActive;
	/**
	 * Lets showPushMessageIfavailable show the push alert once, and stops addPushMessageToIntent
	 * from passing on a message already shown.
	 */
	protected boolean pushMessageShown;
	private BroadcastReceiver registrationBroadcastReceiver;
	/**
	 * Set only by startPushNotificationCheck; until then registering and unregistering do nothing.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Pairs registration in onResume with unregistration in onPause so the receiver is never
	 * registered twice.
	 */
	private boolean isReceiverRegistered;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected SharedPreferences sharedPreferences;

	private KnoppenOverlay alertView;
	private String OKString;

	/**
	 * Its button clicks go to opnieuwProberenButtenClickListener, which spots the retry button by
	 * its tag.
	 */
	private KnoppenOverlay opnieuwProberenView;
	private String opnieuwString;
	private RetryPopupListener retryPopupListener;

	protected OAuthHandler oAuthHandler;
	private OAuthListener oAuthListener;

	/**
	 * True from onCreate until the first focus gain, so screen dimensions are measured once per
	 * creation.
	 */
	protected boolean isFromOnCreate;

	protected KnoppenOverlay defaultOverlay;

	public BaseActivity() {
		registrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The result comes from the stored flag, not from the broadcast; after onDestroy
				// sharedPreferences is null and a late broadcast is ignored.
				if(sharedPreferences != null) {
					boolean receivedToken = sharedPreferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false);
					//check if the device has been registered for push notifications
					if (receivedToken) {
						pushIdCreated();
					}
					else {
						pushIdCreationFailed();
					}
				}
			}
		};


		// Only forced logout is passed on, to the overridable shouldForceLogout; the other two
		// events are ignored.
		oAuthListener = new OAuthListener() {
			@Override
			public void shouldStop() {
                                
			}

			@Override
			public void canProceed() {

			}

			@Override
			public void shouldForceLogout() {
				BaseActivity.this.shouldForceLogout();
			}
		};
	}

	/**
	 * Runs for every finish, including those caused by startActivity and closeTheApp, so drawables
	 * of the content view are always unbound first.
	 */
	public void finish() {
		BaseModel.unbindDrawables(findViewById(android.R.id.content));
		super.finish();
	}

	public int getActivityStatus() {
		return activityStatus;
	}

	/**
	 * If defaultOverlay holds a subclass of KnoppenOverlay, it is destroyed and replaced by a
	 * plain one; a plain one is reused and only gets new title and text from appTextID.
	 */
	public KnoppenOverlay getDefaultKnoppenOverlay(int appTextID){

		if(defaultOverlay != null && !defaultOverlay.getClass().equals(KnoppenOverlay.class)){
			defaultOverlay.instanceWillBeDestroyed();
			defaultOverlay = null;
		}

		if(defaultOverlay == null){

			defaultOverlay = new KnoppenOverlay(getLayoutInflater(),appTextID);
			defaultOverlay.setAutoReset(true);
		}
		else{

			defaultOverlay.setTitelAndTekstUseingAppTekstID(appTextID);
		}

		return defaultOverlay;
	}

	public boolean isStopTheFinishOfAnActiviy() {
		return stopTheFinishOfAnActiviy;
	}

	public boolean isStopTheStartOfAnActivity() {
		return stopTheStartOfAnActivity;
	}

	/**
	 * The popup is filled later on the UI thread, so the returned overlay may not show the text
	 * yet. If the alert is already open the request is dropped, not queued. Before onCreate or
	 * after onDestroy this returns null.
	 */
	public KnoppenOverlay makeAlertViewWithOnlyAnOKButton(final String titel, final String tekst, final String leftTekst, final DialogInterface.OnClickListener dialogOnClickListener) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if ((alertView != null)&&(!alertView.isViewOpen())) {

					alertView.setTitel(titel);
					alertView.setTekst(tekst);
					alertView.setLeftTekst(leftTekst);
					alertView.setButtonDialogClickListener(dialogOnClickListener);

					alertView.addButtonBlauw(OKString, OKString);

					alertView.onOpenSluitActie();

				}
			}
		});

		return alertView;

	}

	/**
	 * The listener is stored even when the popup is already open and the new text is dropped, so a
	 * retry tap then reaches the newest listener.
	 */
	public KnoppenOverlay makeAlertViewWithOkAndRetryButtons(final String titel, final String tekst, final String leftTekst, final RetryPopupListener retryPopupListener) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseActivity.this.retryPopupListener = retryPopupListener;

				if ((opnieuwProberenView != null)&&(!opnieuwProberenView.isViewOpen())) {

					opnieuwProberenView.setTitel(titel);
					opnieuwProberenView.setTekst(tekst);
					opnieuwProberenView.setLeftTekst(leftTekst);

					// The label doubles as the tag; opnieuwProberenButtenClickListener compares
					// tags against opnieuwString to call tryAgain.
					opnieuwProberenView.addButtonBlauw(opnieuwString, opnieuwString);
					opnieuwProberenView.addButtonRood(OKString, OKString);

					opnieuwProberenView.onOpenSluitActie();


				}
			}
		});

		return opnieuwProberenView;
	}

	public boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(BaseActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isPushMessageShown(){
		return pushMessageShown;
	}

	public void setPushMessageShown(boolean pushMessageShown){
		this.pushMessageShown = pushMessageShown;
	}

	@Override
	public void onBackPressed(){
                
		// Open popups are closed before any fragment or screen change.
		backAction();
                
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, DefaultValues.CLOSE_THE_APP, Menu.NONE, getResources().getString(R.string.CloseTheApp));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == DefaultValues.CLOSE_THE_APP) {
			menuActionWantsToCloseTheApp();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (fragmentHandler != null) {
			fragmentHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			// The content view has its laid-out size only once the window has focus, which is why
			// measuring waits until here.
			if(isFromOnCreate){
				BaseModel.setScreenDimentions(findViewById(android.R.id.content));
			}
			activityStatus = ACTIVITY_ISRUNNING;
			if(fragmentHandler != null){
				fragmentHandler.viewWidthAndHeightAreNowAvailable();
			}
			isFromOnCreate = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void openEmailForEmailAdress(String emailAdress){

		openEmailForEmailAdressSubjectAndBody(emailAdress, null, null);
	}

	/**
	 * Builds the mailto URI by hand, with nextSeparator putting ? before the first parameter and &
	 * before the second. Example: address A, subject "Hi there", body "x" gives
	 * mailto:A?subject=Hi%20there&body=x. Null or empty parts are skipped.
	 */
	public void openEmailForEmailAdressSubjectAndBody(String emailAdress, String subject, String body){

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String nextSeparator = "?";
		StringBuilder emailBuilder = new StringBuilder();
		emailBuilder.append("mailto:");
		if((emailAdress != null)&&(emailAdress.isEmpty() == false)){
			emailBuilder.append(emailAdress);
		}

		if((subject != null)&&(subject.isEmpty() == false)){
			emailBuilder.append(nextSeparator);
			nextSeparator="&";
			emailBuilder.append("subject=");
			emailBuilder.append(Uri.encode(subject));
		}

		if((body != null)&&(body.isEmpty() == false)){
			emailBuilder.append(nextSeparator);
			emailBuilder.append("body=");
			emailBuilder.append(Uri.encode(body));
		}

		intent.setData(Uri.parse(emailBuilder.toString()));

		PackageManager packageManager = getPackageManager();

		// When no app handles mailto, nothing happens and no message is shown.
		if(packageManager != null){
			if(intent.resolveActivity(packageManager) != null){
				// Keeps this activity beneath the email app; onResume clears the flag on return.
				setStopTheFinishOfAnActiviy(true);
				startActivity(intent);
			}
		}
	}

	public void setStopTheFinishOfAnActiviy(boolean stopTheFinishOfAnActiviy) {
		this.stopTheFinishOfAnActiviy = stopTheFinishOfAnActiviy;
	}

	public void setStopTheStartOfAnActivity(boolean stopTheStartOfAnActivity) {
		this.stopTheStartOfAnActivity = stopTheStartOfAnActivity;
	}

	/**
	 * Reads message and title from the launching intent, and uses the app name when the title is
	 * missing. For example, a message "Meeting moved" with no title shows as an alert titled with
	 * app_name.
	 */
	public void showPushMessageIfavailable(boolean isCallActive){
		//default implementation
		if(pushMessageShown == false) {

			Intent intent = getIntent();

			if(intent != null) {
				String pushMessage = intent.getStringExtra("PUSH_NOTIFICATION_RECEIVED_MESSAGE");
				String title = intent.getStringExtra("PUSH_NOTIFICATION_RECEIVED_TITLE");

				if ((pushMessage != null) && (pushMessage.isEmpty() == false)) {
					if ((title == null) || (title.isEmpty())) {
						title = BaseModel.getStringFromResources(R.string.app_name);
					}

					// Set before the alert opens, because the alert is built later on the UI
					// thread.
					pushMessageShown = true;

					makeAlertViewWithOnlyAnOKButton(title, pushMessage, null, null);
				}

			}

		}
	}

	@Override
	public void startActivity(Intent intent){
        // Starts only while status is create through running and starts aren't blocked. After
        // starting, and unless keep-open is set, image cache and sound are reset and this activity
        // finishes.
        if((activityStatus <= ACTIVITY_ISRUNNING)&&(stopTheStartOfAnActivity == false)) {
			try {
				addPushMessageToIntent(intent);

				super.startActivity(intent);
				if (stopTheFinishOfAnActiviy == false) {
					ImageManager.clearMemoryCache();
					SoundManager.reset();
					finish();
				}
			} catch (ActivityNotFoundException e) {
				// No handler was found, so nothing was started; the keep-open flag is cleared so
				// it can't carry over to a later start.
				e.printStackTrace();
				stopTheFinishOfAnActiviy = false;
			}
		}
	}

	public void startActivityForResultOnMainThread(final Intent intent, final int requestCode){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				startActivityForResult(intent,requestCode);

			}
		});
	}

	/**
	 * The ignore flag lets a start through after onPause or later, but not past
	 * stopTheStartOfAnActivity.
	 */
	public void startActivityForResultOnMainThread(final Intent intent, final int requestCode, final boolean ignoreStopTheSTartOfAnActivityFlag){

		runOnUiThread(() -> startActivityForResult(intent, requestCode, ignoreStopTheSTartOfAnActivityFlag));
	}

	/**
	 * The framework entry point goes through the gated overload without ignoring status.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		//default super.startActivityForResult(intent, requestCode) link
		startActivityForResult(intent, requestCode, false);

	}

	/**
	 * Unlike startActivity this never finishes the current activity, so the result can return to
	 * onActivityResult.
	 */
	public void startActivityForResult(Intent intent, int requestCode, boolean ignoreStopTheStartOfAnActivity){
		//default super.startActivityForResult(intent, requestCode) link
		if ( ((activityStatus <= ACTIVITY_ISRUNNING) || (ignoreStopTheStartOfAnActivity == true))&& (stopTheStartOfAnActivity == false) ) {
			super.startActivityForResult(intent, requestCode);
		}

	}

	public void startActivityOnMainThread(final Intent intent){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
			}
		});
	}

	/**
	 * Without a loaded fragment the request is dropped.
	 */
	public void startRequestPermission(String permission, int requestCode) {
		if ((fragmentHandler != null) && (fragmentHandler.getCurrentlyLoadedFragment() != null)) {
			fragmentHandler.getCurrentlyLoadedFragment().startRequestPermission(permission, requestCode);
		}
	}

	/**
	 * Closes at most one popup per press, in the order alert, retry, default overlay. Only when
	 * none is open does the press reach fragments; a missing handler, or one returning true, leads
	 * to the close flow.
	 */
	protected void backAction(){

		if((alertView != null)&&(alertView.isViewOpen())){

			alertView.sluitView();
		}
		else if((opnieuwProberenView != null)&&(opnieuwProberenView.isViewOpen())){

			opnieuwProberenView.sluitView();
		}
		else if((defaultOverlay != null)&&(defaultOverlay.isViewOpen())){

			defaultOverlay.sluitView();
		}
		else {

			boolean onBackPressedReturnValue = true;

			if(fragmentHandler != null){

				onBackPressedReturnValue = fragmentHandler.backAction();
			}
			if(onBackPressedReturnValue){
				backActionWantsToCloseTheApp();
			}
		}
	}

	protected BaseFragment getCurrentlyLoadedFragment(){

		if(fragmentHandler != null){
			return fragmentHandler.getCurrentlyLoadedFragment();
		}

		return null;
	}

	/**
	 * Back from any other activity starts DummyActivity, which through startActivity finishes this
	 * one; back from DummyActivity closes the app.
	 */
	protected void backActionWantsToCloseTheApp(){
		if(getClass().equals(DummyActivity.class)){

			closeTheApp();
		}
		else {
			startActivity(new Intent(this, DummyActivity.class));
		}
	}

	protected void loadFragment(Class <?> nextFragmentClass){

		loadFragment(null, nextFragmentClass);
	}

	protected void loadFragment(Bundle fragmantBundlePacket, Class <?> nextFragmentClass){

		if(fragmentHandler != null){
			fragmentHandler.nextFragment(fragmantBundlePacket, nextFragmentClass);
		}
	}

	protected void menuActionWantsToCloseTheApp(){

		closeTheApp();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Passed on after super so fragments receive results of starts made through the activity.
		if(fragmentHandler != null){
			fragmentHandler.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must come before any setContentView, which subclasses call after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Registered first so the BaseModel lookups below have this activity.
		BaseModel.setActivity(this);

		stopTheFinishOfAnActiviy = false;
		activityStatus = ACTIVITY_ONCREATE;
		isFromOnCreate = true;

		sharedPreferences = BaseModel.getSharedPreferences();
		OKString = BaseModel.getStringFromResources(R.string.ok);
		opnieuwString = BaseModel.getStringFromResources(R.string.opnieuw);

		// The popups only exist from here on, so the make-alert methods depend on onCreate having
		// run.
		alertView = new KnoppenOverlay(getLayoutInflater(), 0);
		opnieuwProberenView = new KnoppenOverlay(getLayoutInflater(), 0);
		opnieuwProberenView.setButtonClickListener(opnieuwProberenButtenClickListener);

		alertView.setAutoReset(true);
		opnieuwProberenView.setAutoReset(true);

		oAuthHandler = Factory.getoAuthHandler();
		// Removed in onDestroy so the handler no longer holds this activity.
		oAuthHandler.addOAuthListener(oAuthListener);

		defaultOverlay = null;
	}

	@Override
	protected void  onDestroy(){
		// Fragments, popups, the listener and the receiver are released before super.onDestroy.
		activityStatus = ACTIVITY_ONDESTROY;

		if (fragmentHandler != null) {
			fragmentHandler.onDestroy();
			fragmentHandler = null;
		}

		OKString = null;
		opnieuwString = null;
		retryPopupListener = null;
		opnieuwProberenButtenClickListener = null;

		if(alertView != null){
			alertView.instanceWillBeDestroyed();
			alertView = null;
		}

		if(defaultOverlay != null){
			defaultOverlay.instanceWillBeDestroyed();
			defaultOverlay = null;
		}

		if(opnieuwProberenView != null){
			opnieuwProberenView.instanceWillBeDestroyed();
			opnieuwProberenView = null;
		}

		if(oAuthHandler != null){
			oAuthHandler.removeOAuthListener(oAuthListener);
			oAuthHandler = null;
		}

		sharedPreferences = null;
		broadcastManager = null;
		registrationBroadcastReceiver = null;
		oAuthListener = null;

		// App-wide shutdown runs only when the app is marked closed and this is the activity
		// BaseModel currently holds, so only that one of several destroyed activities performs it.
		if (BaseModel.isAppIsClosed()) {
			if(equals(BaseModel.getActivity())) {
				DownloadHandler.onAppClose();
				UploadHandler.onAppClose();
				BaseModel.setActivityStillNeeded(false);
				BaseModel.setDatabaseStillNeeded(false);
				BaseModel.onAppDestroy();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onResume(){

		super.onResume();

		// An activity resumed after the app was closed finishes instead of becoming current;
		// status is still set to resumed.
		if (BaseModel.isAppIsClosed()) {
			this.finish();
		}
		else {
			BaseModel.setActivity(this);
		}
		activityStatus = ACTIVITY_ONRESUME;

		stopTheFinishOfAnActiviy = false;

		// Registers only if startPushNotificationCheck has set the broadcast manager.
		registerPushNotificationReceiver();
	}

	@Override
	protected void onPause(){
		// Unregistered before super, so broadcasts are handled only while resumed.
		unregisterPushNotificationReceiver();

		super.onPause();

		activityStatus = ACTIVITY_ONPAUSE;
	}

	@Override
	protected void  onStart() {
		activityStatus = ACTIVITY_ONSTART;
		super.onStart();
	}

	@Override
	protected void onStop() {
		activityStatus = ACTIVITY_ONSTOP;
		super.onStop();
	}

	protected void pushIdCreated() {
		//Implement this function from your activity,
		//it is called when the push id has been created and can be used to do additional actions after the creation of the push id
	}

	protected void pushIdCreationFailed() {
		//Implement this function from your activity,
		//it is called when the creation of the push id failed
	}

	protected void reloadActivity(){

		// Through startActivity the current instance finishes unless keep-open is set, so the
		// screen is replaced by a fresh one.
		startActivity(new Intent(this, getClass()));
	}

	protected void setContentFrameID(int contentFrameID){

		// Zero or negative ids leave fragment handling off; loadFragment, back and results then
		// skip fragments.
		if(contentFrameID > 0) {

			fragmentHandler = new FragmentHandler(contentFrameID,this, findViewById(android.R.id.content), getSupportFragmentManager());
		}

	}

	protected void setOnClickListener(View view, View.OnClickListener onClickListener){

		BaseModel.setOnClickListener(view,onClickListener);

	}

	protected void shouldForceLogout() {
		//overwrite implementation in child class
	}

	protected void startPushNotificationCheck(){
		if (sharedPreferences != null) {
			boolean receivedToken = sharedPreferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false);
			// Listens only while no successful registration is stored; the receiver then calls
			// pushIdCreated or pushIdCreationFailed.
			if (receivedToken == false) {
				broadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);
				registerPushNotificationReceiver();
			}
		}
	}

	/**
	 * A push message not yet shown here is forwarded to the next activity so that one can show it.
	 * The title and data extras are copied along with it, even when they are absent.
	 */
	private void addPushMessageToIntent(Intent intent) {

		// Only the message key decides forwarding; title and data are copied even when null.
		if((intent != null)&&(pushMessageShown == false)){
			Intent activityIntent = this.getIntent();

			if(activityIntent != null){
				Bundle extras = activityIntent.getExtras();

				if(extras != null){

					if(extras.containsKey("PUSH_NOTIFICATION_RECEIVED_MESSAGE")) {

						intent.putExtra("PUSH_NOTIFICATION_RECEIVED_MESSAGE", extras.getString("PUSH_NOTIFICATION_RECEIVED_MESSAGE"));
						intent.putExtra("PUSH_NOTIFICATION_RECEIVED_TITLE", extras.getString("PUSH_NOTIFICATION_RECEIVED_TITLE"));
						intent.putExtra("PUSH_NOTIFICATION_RECEIVED_DATA", extras.getString("PUSH_NOTIFICATION_RECEIVED_DATA"));
					}

				}
			}
		}
	}

	private void closeTheApp(){
		// Guarded so a second request does nothing once the app is marked closed. finish() comes
		// before the app-close calls; onDestroy later resets both still-needed flags for the
		// current activity.
		if(BaseModel.isAppIsClosed() == false) {

			BaseModel.setActivityStillNeeded(true);
			BaseModel.setDatabaseStillNeeded(true);

			ImageManager.clearMemoryCache();
			ImageManager.onAppClose();

			finish();

			BaseModel.onAppClose();
			Database.onAppClose();
			CallCollector.onAppClose();

			System.gc();
		}
	}

	private void registerPushNotificationReceiver(){
		if((isReceiverRegistered == false)&&(broadcastManager != null)) {
			broadcastManager.registerReceiver(registrationBroadcastReceiver,
					new IntentFilter("PUSH_NOTIFICATION_REGISTRATION_COMPLETE"));
			isReceiverRegistered = true;
		}
	}

	/**
	 * Ignores views without a String tag; only the retry tag calls tryAgain, so OK taps trigger
	 * nothing here.
	 */
	private View.OnClickListener opnieuwProberenButtenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view != null){

				if((view.getTag() != null)&&(view.getTag().getClass().equals(String.class))){

					if((opnieuwString.equals(view.getTag()))&&(retryPopupListener != null)){

						retryPopupListener.tryAgain();
					}
				}
			}
		}
	};

	private void unregisterPushNotificationReceiver(){
		// Clearing the flag lets onResume register again.
		if((isReceiverRegistered == true)&&(broadcastManager != null)) {
			broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
			isReceiverRegistered = false;
		}
	}

	/**
	 * Called by FragmentHandler once a fragment has loaded; empty here so subclasses override it
	 * only when they need the event.
	 */
	@Override
	public void fragmentHasLoaded(){

		//overwrite this function of you want to be notified of this event.

	}
}
