/*
 * Composes a push message of at most 100 characters for groups picked on an earlier screen and
 * sends it. setData reads the selection from the arguments, converts it to ids and adds one
 * TextView per chosen group. A TextWatcher trims the text and updates the characters-left label.
 * The send button queues a "PUSH_SEND" action on the static CallCollector. The listener registered
 * in setListeners and removed in onDestroyView handles the reply. isCallActive keeps a second send
 * from starting while one is pending.
 */
package com.elrerel.schoolblogger.fragments.push;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.fragments.standaard.ModuleKeuze;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Versturen extends SchoolpraatBloggerFragment {

	private EditText text;
	private TextView karaktersOver;
	/**
	 * Used both by the watcher to trim input and by the counter label.
	 */
	private final int maxAantalKarakters = 100;
	private LinearLayout groepenContainer;
	/**
	 * Read once in setData and applied to every group label that addGekozenGroep creates.
	 */
	private int gekozenGroepLeftMargin, gekozenGroepRightMargin, gekozenGroepTopMargin;
	/**
	 * Holds the raw selection at first. After setData it holds the string returned by
	 * getGeselecteerdeGroepenIds, which is sent as the "groep" parameter.
	 */
	private String gekozenGroepen;
	
	public Versturen()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_push_versturen, inflater, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTextAndTitle(3);
		if(rootView != null)
		{
			text = (EditText) findViewById(R.id.fragmentPushVersturenText);
			karaktersOver = (TextView) findViewById(R.id.fragmentPushVersturenPushKataktersOver);
			groepenContainer = (LinearLayout) findViewById(R.id.fragmentPushVersturenGroepenContainer);
			setData();
			setFonts();
			setListeners();
			// Starts the label at 100 characters left before anything is typed.
			setAantalKarakters(0);
		}
	}

	@Override
	public void onDestroyView()
	{
		if(text != null)
		{
			// The static CallCollector keeps listeners beyond this view, so the listener is
			// removed before the reference is dropped.
			text.removeTextChangedListener(textWatcher);
			text = null;
		}
		if(callCollectorListener != null)
		{
			CallCollector.removeCallCollectorListener(callCollectorListener);
			callCollectorListener = null;
		}
		karaktersOver = null;
		geluktCickListener = null;
		textWatcher = null;
		knopClickListener = null;
		super.onDestroyView();
	}
	
	private void setData()
	{
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			gekozenGroepen = bundle.getString("groep_selectie_geselecteerde_groepen");
			// Without a selection there are no recipients, so the screen goes back instead of
			// showing the form.
			if(gekozenGroepen != null && !gekozenGroepen.isEmpty())
			{
				gekozenGroepen = getGeselecteerdeGroepenIds(gekozenGroepen);
				// The margins must be set before setGekozenGroepen, because addGekozenGroep reads
				// them for each label.
				gekozenGroepLeftMargin = (int)SchoolpraatBloggerModel.getDimensionFromResource(R.dimen.appStandaardPaddingLinks);
				gekozenGroepRightMargin = (int)SchoolpraatBloggerModel.getDimensionFromResource(R.dimen.appStandaardPaddingRechts);
				gekozenGroepTopMargin = (int)SchoolpraatBloggerModel.getDimensionFromResource(R.dimen.appStandaardPaddingTussenSamenhorendeItems);
				setGekozenGroepen();
			}
			else
			{
				backAction();
			}
		}
		else
		{
			backAction();
		}
	}
	
	private void setFonts()
	{
		SchoolpraatBloggerModel.setMyriadPro(text);
		SchoolpraatBloggerModel.setMyriadPro(karaktersOver);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentPushVersturenKnop);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentPushVersturenGekozenGroepenText);
	}
	
	private void setGekozenGroepen()
	{
		if(gekozenGroepen != null && !gekozenGroepen.isEmpty())
		{
			if(groepHandler != null)
			{
				if(groepenContainer != null)
				{
					// Looks up the group objects for the id string. Each entry is cast to Groep
					// when it is added.
					ArrayList<BaseObject> gekozenGroepenLijst = groepHandler.getGekozenGroepen(gekozenGroepen);
					if(gekozenGroepenLijst != null && gekozenGroepenLijst.size() > 0)
					{
						for(BaseObject object:gekozenGroepenLijst)
						{
							addGekozenGroep((Groep)object);
						}
					}
				}
			}
		}
	}
	
	private void addGekozenGroep(Groep groep)
	{
		if(groep != null)
		{
			if(groepenContainer != null)
			{
				if(activity != null)
				{
					TextView tekst = new TextView(activity, null, R.attr.standaardTekstKleinStyle);
					// When a blogBeheerder is present, the shown name depends on its group-level
					// count; otherwise the plain name is used.
					if(blogBeheerder != null)
					{
						tekst.setText("- " + groep.getNaamNiveauAfhankelijk(blogBeheerder.getGroepsniveau_aantal()));
					}
					else
					{
						tekst.setText("- " + groep.getNaam());
					}
					SchoolpraatBloggerModel.setMyriadPro(tekst);
					LinearLayout.LayoutParams tekstParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tekstParams.leftMargin = gekozenGroepLeftMargin;
					tekstParams.rightMargin = gekozenGroepRightMargin;
					tekstParams.topMargin = gekozenGroepTopMargin;
					tekst.setLayoutParams(tekstParams);
					groepenContainer.addView(tekst);
				}
			}
		}
	}
	
	private void setListeners()
	{
		if(text != null)
		{
			text.addTextChangedListener(textWatcher);
		}
		setOnClickListener(R.id.fragmentPushVersturenKnop, knopClickListener);
		CallCollector.addCallCollectorListener(callCollectorListener);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {
			// When 120 characters are pasted, delete(100, 120) keeps the first 100. Changing the
			// Editable here runs the watcher again, which then sees 100 and only updates the
			// label.
			if(s.length() > maxAantalKarakters)
			{
				s.delete(maxAantalKarakters, s.length());
			}
			setAantalKarakters(s.length());
		}
	};
	
	private View.OnClickListener knopClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			checkFormulier();
		}
	};
	
	private void checkFormulier()
	{
		if(!isCallActive && text != null && gekozenGroepen != null && !gekozenGroepen.isEmpty())
		{
			// The flag is set before validation and cleared again below if a field is missing, so
			// only a queued send keeps it set.
			isCallActive = true;
			// An empty returned message means the field passed the check. Otherwise the message
			// names what is missing and is shown in an alert.
			String message = SchoolpraatBloggerModel.checkEditTextIfItHasAValue(text);
			if(message.isEmpty())
			{
				HashMap<String, Object> parameters = new HashMap<String, Object>(2);
				parameters.put("bericht", text.getText().toString());
				parameters.put("groep", gekozenGroepen);
				CallCollector.addAction("PUSH_SEND", parameters);
			}
			else
			{
				isCallActive = false;
				makeAlertViewWithOnlyAnOKButtonForForgottenFields(message);
			}
		}
	}
	
	private void setAantalKarakters(int lengte)
	{
		if(karaktersOver != null)
		{
			// With 100 characters the maximum-length text is shown. With 99 the singular text is
			// shown. With 40, for example, the formatted text gets 100 - 40 = 60.
			if(lengte >= maxAantalKarakters)
			{
				karaktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.maximale_bericht_lengte));
			}
			else if(lengte == maxAantalKarakters - 1)
			{
				karaktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.een_karakter_over));
			}
			else
			{
				karaktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.x_karakters_over, maxAantalKarakters - lengte));
			}
		}
	}
	
	private CallCollectorListener callCollectorListener = new CallCollectorListener() {
		public void onActionResponse(String action, String result, JSONObject jsonObject) {
			if(action.equals("PUSH_SEND"))
			{
				// Only the result "ok" counts as success. The flag stays set then, because the
				// dialog's OK leaves the screen. Any other result unlocks sending again.
				if(result.equals("ok"))
				{
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(10, geluktCickListener);
				}
				else
				{
					isCallActive = false;
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(11);
				}
			}
		}
		public void noInternetConnection(String action, HashMap<String, Object> parameters) {
			if(action.equals("PUSH_SEND"))
			{
				isCallActive = false;
				SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
			}
		}
	};
	
	private DialogInterface.OnClickListener geluktCickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// This fragment and ModuleKeuze are passed as the bounds for clearing stored fragments
			// before navigating back.
			removeStoredFragmentsUntilFirstOccurenceOfFragment(Versturen.this, ModuleKeuze.class);
			backAction();
		}
	};
	
}
