/*
 * Shows the login form, checks that both e-mail and password are filled in, and starts a login
 * through the blog manager handler taken from Factory. onActivityCreated wires the views only when
 * the base class produced a root view, then runs setData, setFonts and setListeners in that order;
 * setListeners uses the OAuth handler that setData fetches, so it must come after it. The shared
 * isCallActive flag blocks a second submit while a login is running. The handler listener clears
 * that flag on failure or on a lost connection, and after a success inside MainActivity it sends
 * the push id and opens the pincode setup screen.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.MainActivity;
import com.elrerel.schoolblogger.PincodeInstellenActivity;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class Inloggen extends SchoolpraatBloggerFragment {
	private EditText email;
	private EditText wachtwoord;
	private OAuthHandler oAuthHandler;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showPushMessageIfavailable(false);
		setTopLeftIcon(0);
		if(rootView != null){
			setTextAndTitle(1);
			email = (EditText)findViewById(R.id.fragmentStandaardInloggenEmail);
			wachtwoord = (EditText)findViewById(R.id.fragmentStandaardInloggenWachtwoord);

			setData();
			setFonts();
			setListeners();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return super.createView(R.layout.fragment_standaard_inloggen, inflater, container);
	}

	/**
	 * Detaches the listener from the OAuth handler before handlerListener is nulled below; in the
	 * reverse order removeHandlerListener would be given null instead of this listener.
	 */
	public void onDestroyView() {
		if(oAuthHandler != null){
			oAuthHandler.removeHandlerListener(this.handlerListener);
			oAuthHandler = null;
		}

		this.handlerListener = null;
		this.email = null;
		this.wachtwoord = null;
		this.knopClickListener = null;
		this.knopWachtwoordVergetenClickListener = null;

		super.onDestroyView();
	}

	/**
	 * Both check results are appended. The form counts as valid only when the joined text is
	 * empty; otherwise that text is shown in the alert and the flag is cleared so the user can try
	 * again.
	 */
	private void checkFormulier(){
		// isCallActive keeps repeated taps from starting a second login while one is in progress.
		if(email != null && wachtwoord != null && isCallActive == false){
			isCallActive = true;
			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(email));
			stringBuilder.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(wachtwoord));

			if (stringBuilder.length() == 0) {
				if(this.blogBeheerderHandler != null){
					this.blogBeheerderHandler.startLogin(email.getText().toString(), wachtwoord.getText().toString());
				}
			} else {
				makeAlertViewWithOnlyAnOKButtonForForgottenFields(stringBuilder.toString());
				isCallActive = false;
			}
		}
	}

	private void setData(){
		this.oAuthHandler = Factory.getoAuthHandler();
		this.blogBeheerderHandler = Factory.getBlogBeheerderHandler();
	}

	private void setFonts(){
		SchoolpraatBloggerModel.setMyriadPro(email);
		SchoolpraatBloggerModel.setMyriadPro(wachtwoord);

		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardInloggenKnop);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardInloggenKnopWachtwoordVergeten);
	}

	private void setListeners(){
		this.oAuthHandler.setHandlerListener(this.handlerListener);
		setOnClickListener(R.id.fragmentStandaardInloggenKnop, this.knopClickListener);
		setOnClickListener(R.id.fragmentStandaardInloggenKnopWachtwoordVergeten, this.knopWachtwoordVergetenClickListener);
	}

	/**
	 * Left empty so that a forced logout does nothing on the login screen itself.
	 */
	@Override
	protected void shouldForceLogout() {}

	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void onActionCompleted(String action, String key, boolean success, Object object) {
			// The outcome of the login arrives as the "OAUTH_LOGIN" action on the listener
			// registered with the OAuth handler.
			if(action.equals("OAUTH_LOGIN")){
				if(success){
					// Outside MainActivity a successful login leaves the screen as it is.
					if(activity instanceof MainActivity){
						((MainActivity) activity).updatePushIdOpServer();
						// The activity switch is posted to the UI thread because this callback is
						// not tied to it.
						runOnUiThread(() -> startActivity(new Intent(activity, PincodeInstellenActivity.class)));
					}
				} else {
					// Clearing the flag lets the login button work again before the error alert is
					// shown.
					isCallActive = false;
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(5);
				}
			}
		}

		@Override
		public void noInternetConnection(String action) {
			// Without a connection only the flag is reset, so another attempt is possible.
			if(action.equals("OAUTH_LOGIN")){
				isCallActive = false;
			}
		}
	};

	private View.OnClickListener knopClickListener = (v) -> {
		SchoolpraatBloggerModel.closeOnScreenKeyboard();
		checkFormulier();
	};

	private View.OnClickListener knopWachtwoordVergetenClickListener = (v) -> {
		SchoolpraatBloggerModel.closeOnScreenKeyboard();
		nextFragment(WachtwoordVergeten.class);
	};
}
