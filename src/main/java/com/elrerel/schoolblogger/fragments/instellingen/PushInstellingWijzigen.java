/*
 * Lets the user edit one stored push time window (day, start and end time, on/off) and save it to
 * the server. onActivityCreated binds the views, then setData loads the record from the handler by
 * the id in the arguments and fills the widgets, going back if anything is missing. setListeners
 * runs after setData because it registers on the handler that setData assigns. The save click
 * sends the widget values through the handler, and handlerListener receives the result.
 * isCallActive blocks a second save while one is pending.
 */
package com.elrerel.schoolblogger.fragments.instellingen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.PushInstelling;
import com.elrerel.schoolblogger.handlers.PushInstellingenHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class PushInstellingWijzigen extends SchoolpraatBloggerFragment {
	
	private Button slaOp;
	private TextView dag;
	private TimePicker vanaf;
	private TimePicker tot;
	private ToggleButton actief;
	private PushInstelling pushInstelling;
	private PushInstellingenHandler pushInstellingenHandler;
	
	public PushInstellingWijzigen()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_instellingen_push_instelling_wijzigen, inflater, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(rootView != null)
		{
			slaOp = (Button) findViewById(R.id.fragmentInstellingenPushInstellingWijzigienButtonSlaOp);
			dag = (TextView) findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTextViewDag);
			vanaf = (TimePicker) findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerVanaf);
			tot = (TimePicker) findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerTot);
			actief = (ToggleButton) findViewById(R.id.fragmentInstellingenPushInstellingWijzigienToggleButtonActief);
			setData();
			setListeners();
			setFonts();
			startCalls();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Unregister before dropping the handler so its callbacks no longer reach this fragment
		// once its views are gone.
		if(pushInstellingenHandler != null)
		{
			pushInstellingenHandler.removeHandlerListener(handlerListener);
			pushInstellingenHandler = null;
		}
		pushInstelling = null;
		slaOp = null;
		dag = null;
		vanaf = null;
		tot = null;
		actief = null;
		handlerListener = null;
		slaOpClickListener = null;
		super.onDestroyView();
	}
	
	private void setData()
	{
		if(blogBeheerder != null)
		{
			Bundle bundle = getArguments();
			if(bundle != null)
			{
				// The handler is chosen by the blogBeheerder's veldid and kept in a field, because
				// setListeners and updatePushInstelling both use it.
				pushInstellingenHandler = Factory.getPushInstellingenHandler(blogBeheerder.getVeldid());
				// Bundle.getInt returns 0 when the key is absent. A null result falls through to
				// backAction, since there is nothing to edit.
				pushInstelling = (PushInstelling)pushInstellingenHandler.getObjectByID(bundle.getInt("push_instelling_id"));
				if(pushInstelling != null)
				{
					if(dag != null)
					{
						dag.setText(pushInstelling.getDagNaam());
					}
					if(vanaf != null)
					{
						vanaf.setCurrentHour(pushInstelling.getUrenVanaf());
						vanaf.setCurrentMinute(pushInstelling.getMinutenVanaf());
						// The pickers use 24-hour format, so a stored hour of 14 shows as 14
						// rather than 2 PM.
						vanaf.setIs24HourView(true);
					}
					if(tot != null)
					{
						tot.setCurrentHour(pushInstelling.getUrenTot());
						tot.setCurrentMinute(pushInstelling.getMinutenTot());
						tot.setIs24HourView(true);
					}
					if(actief != null)
					{
						// Any missing precondition in this method (no blogBeheerder, no arguments
						// or no record) ends in backAction, so the screen never stays open with
						// empty fields.
						actief.setChecked(pushInstelling.isActief());
					}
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
		else
		{
			backAction();
		}
	}
	
	private void setFonts()
	{
		SchoolpraatBloggerModel.setMyriadPro(slaOp);
		SchoolpraatBloggerModel.setMyriadPro(dag);
		SchoolpraatBloggerModel.setMyriadPro(actief);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentInstellingenPushInstellingWijzigienTextViewDagKop);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentInstellingenPushInstellingWijzigienTextViewVanafKop);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentInstellingenPushInstellingWijzigienTextViewTotKop);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentInstellingenPushInstellingWijzigienTextViewActiefKop);
	}
	
	private void setListeners()
	{
		if(pushInstellingenHandler != null)
		{
			pushInstellingenHandler.setHandlerListener(handlerListener);
		}
		setOnClickListener(slaOp, slaOpClickListener);
	}
	
	private View.OnClickListener slaOpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			updatePushInstelling();
		}
	};
	
	private void updatePushInstelling()
	{
		// The flag is checked and set before sending, so repeated taps while a request is pending
		// send nothing more.
		if(pushInstellingenHandler != null && pushInstelling != null && actief != null && vanaf != null && tot != null && !isCallActive)
		{
			isCallActive = true;
			// times are sent as minutes since midnight
			pushInstellingenHandler.updatePushInstellingOpDeServer(
					pushInstelling.getVeldid(), 
					actief.isChecked() ? "j" : "n", 
					vanaf.getCurrentHour() * 60 + vanaf.getCurrentMinute(), 
					tot.getCurrentHour() * 60 + tot.getCurrentMinute(), 
					pushInstelling.getDag_nummer());
		}
	}
	
	private HandlerListener handlerListener = new HandlerListener() {
		public void onActionCompleted(String action, String message, boolean success, Object extra) {
			// The handler can report several actions. Only the create-or-update result is handled
			// here.
			if(action.equals("CREATE_OR_UPDATE_PUSH_INSTELLING"))
			{
				if(success)
				{
					// The flag is not reset on success because the fragment leaves the screen.
					backActionThreadSafe();
				}
				else
				{
					// On failure the flag is cleared so the user can retry after reading the
					// server's message.
					isCallActive = false;
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
				}
			}
		}
		public void noInternetConnection(String action) {
			if(action.equals("CREATE_OR_UPDATE_PUSH_INSTELLING"))
			{
				// With no connection nothing was saved, so saving is unlocked again.
				isCallActive = false;
				SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
			}
		}
	};
	
	private void startCalls()
	{
		
	}
	
}
