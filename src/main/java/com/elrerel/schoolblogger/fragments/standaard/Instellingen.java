/*
 * Settings screen that lists push notification settings as rows, each with a day, a start time, an
 * end time and an active toggle. onActivityCreated finds the container views and resolves colors
 * and texts; it builds the rows only when the "blog_chat" module is allowed. It then registers its
 * listener with the blog manager handler and asks that handler to fetch data from the server. A
 * successful "GEBRUIKER_GET_INFO" result rebuilds the rows on the UI thread. The toggles cannot be
 * changed here, and tapping a row opens PushInstellingWijzigen with that row's id.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrerel.defaultClasses.AppTekst;
import com.elrerel.defaultClasses.AppTekstenHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.PushInstelling;
import com.elrerel.schoolblogger.fragments.instellingen.PushInstellingWijzigen;
import com.elrerel.schoolblogger.handlers.PushInstellingenHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class Instellingen extends SchoolpraatBloggerFragment {
	private LinearLayout pushInstellingenMainContainer;
	private TextView pushInstellingenTitel;
	private TextView pushInstellingenTekst;
	/**
	 * Row background colors, resolved once in setData and alternated from row to row.
	 */
	private int lichtGrijs;
	private int wit;
	private AppTekstenHandler appTekstenHandler;
	private PushInstellingenHandler pushInstellingenHandler;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(rootView != null){
			pushInstellingenMainContainer = (LinearLayout)findViewById(R.id.fragmentStandaardInstellingenLinearLayoutPushInstellingenContainer);
			pushInstellingenTitel = (TextView)findViewById(R.id.fragmentStandaardInstellingenTextViewPushInstellingenTitel);
			pushInstellingenTekst = (TextView)findViewById(R.id.fragmentStandaardInstellingenTextViewPushInstellingenTekst);

			setData();
			// setListeners runs before startCalls, so the listener is already registered when the
			// server reply arrives.
			setListeners();
			setFonts();
			startCalls();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return super.createView(R.layout.fragment_standaard_instellingen, inflater, container);
	}

	public void onDestroyView() {
		// Unregisters before handlerListener is nulled below, so the handler is given the real
		// listener to remove.
		if(this.blogBeheerderHandler != null){
			this.blogBeheerderHandler.removeHandlerListener(handlerListener);
		}

		pushInstellingenMainContainer = null;
		pushInstellingenTitel = null;
		pushInstellingenTekst = null;
		appTekstenHandler = null;

		handlerListener = null;
		checkedChangeListener = null;
		pushInstellingClickListener = null;

		super.onDestroyView();
	}

	private void setData(){
		this.lichtGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsLicht);
		this.wit = SchoolpraatBloggerModel.getColorFromResources(R.color.white);
		this.appTekstenHandler = Factory.getAppTekstenHandler();

		// oAuthHandler and blogBeheerder are inherited fields. When the module is not allowed, no
		// push rows are added and the section keeps its layout defaults.
		if(oAuthHandler != null && oAuthHandler.isModuleAllowed("blog_chat")){
			setDataPushInstellingen();
		}
	}

	private void setDataPushInstellingen(){
		// The handler is created at most once per view. While blogBeheerder is null the handler
		// stays null and no rows are built; the next call, for example after the server reply,
		// tries again.
		if(this.pushInstellingenHandler == null){
			setTitelEnText(38, pushInstellingenTitel, pushInstellingenTekst);
			if(blogBeheerder != null){
				this.pushInstellingenHandler = Factory.getPushInstellingenHandler(blogBeheerder.getVeldid());
			}
		}

		// Rows from an earlier call are removed first so that a refresh does not duplicate them.
		// The loop runs backwards because each removal shifts the indexes of the children after
		// it.
		if(pushInstellingenMainContainer != null && pushInstellingenHandler != null){
			// Remove the previously added rows, keeping the static header views
			for (int i = pushInstellingenMainContainer.getChildCount() - 1; i >= 0; i--) {
				View child = pushInstellingenMainContainer.getChildAt(i);

				if(child != null && child.getTag() instanceof PushInstelling){
					pushInstellingenMainContainer.removeViewAt(i);
				}
			}

			int counter = 0;
			// Each object is cast to PushInstelling below, so the handler must hold only that
			// type; the sorted order becomes the row order.
			for (BaseObject object : pushInstellingenHandler.getAllObjectsSorted()) {
				// Inflated with attachToRoot set to false so that the container's layout params
				// apply; the row is added by hand once its tag and listeners are set.
				View newView = inflater.inflate(R.layout.listview_push_instelling_item, pushInstellingenMainContainer, false);

				if(newView != null){
					TextView textViewDag = newView.findViewById(R.id.listViewPushInstellingItemTextViewDag);

					if(textViewDag != null){
						textViewDag.setText(((PushInstelling) object).getDagNaam());
						SchoolpraatBloggerModel.setMyriadPro(textViewDag);
					}

					TextView textViewVanaf = newView.findViewById(R.id.listViewPushInstellingItemTextViewVanaf);

					if(textViewVanaf != null){
						textViewVanaf.setText(((PushInstelling) object).getVanafTijdstipTekstueel());
						SchoolpraatBloggerModel.setMyriadPro(textViewVanaf);
					}

					TextView textViewTot = newView.findViewById(R.id.listViewPushInstellingItemTextViewTot);

					if(textViewTot != null){
						textViewTot.setText(((PushInstelling) object).getTotTijdstipTekstueel());
						SchoolpraatBloggerModel.setMyriadPro(textViewTot);
					}

					ToggleButton toggleButton = newView.findViewById(R.id.listViewPushInstellingItemToggleButtonActief);

					if(toggleButton != null){
						// The state is set before the listener is attached; otherwise
						// checkedChangeListener would revert this initial value as well.
						toggleButton.setChecked(((PushInstelling) object).isActief());
						toggleButton.setOnCheckedChangeListener(checkedChangeListener);
						SchoolpraatBloggerModel.setMyriadPro(toggleButton);
					}

					// counter grows only for rows that were inflated. The first row gets light
					// grey, the second white and the third grey again.
					if(counter % 2 == 0){
						newView.setBackgroundColor(lichtGrijs);
					} else {
						newView.setBackgroundColor(wit);
					}

					newView.setOnClickListener(this.pushInstellingClickListener);
					// The tag marks the view as a row for the removal loop and carries the object
					// to the click listener.
					newView.setTag(object);
					pushInstellingenMainContainer.addView(newView);

					counter++;
				}
			}
		}
	}

	private void setFonts(){
		SchoolpraatBloggerModel.setMyriadPro(pushInstellingenTitel);
		SchoolpraatBloggerModel.setMyriadPro(pushInstellingenTekst);

		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardInstellingenTextViewPushInstellingenHeaderDag);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardInstellingenTextViewPushInstellingenHeaderVan);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardInstellingenTextViewPushInstellingenHeaderTot);
	}

	private void setListeners(){
		if(this.blogBeheerderHandler != null){
			this.blogBeheerderHandler.setHandlerListener(this.handlerListener);
		}
	}

	/**
	 * Does nothing when the id is 0, when either view or the handler is missing, or when no text
	 * has that id; the views then keep their current text.
	 */
	private void setTitelEnText(int appTekstID, TextView textViewTitel, TextView textViewTekst){
		if(appTekstID != 0 && textViewTitel != null && textViewTekst != null && this.appTekstenHandler != null){
			AppTekst appTekst = (AppTekst)appTekstenHandler.getObjectByID(appTekstID);

			if(appTekst != null){
				textViewTitel.setText(appTekst.getTitel());
				textViewTekst.setText(appTekst.getTekst());
			}
		}
	}

	private void startCalls(){
		if(this.blogBeheerderHandler != null){
			this.blogBeheerderHandler.getDataFromTheServer(true);
		}
	}

	// The toggles are display-only here: every change is reverted immediately
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
		// isChecked holds the new state, so setting its inverse puts back the value shown before
		// the tap.
		if(buttonView != null){
			buttonView.setChecked(!isChecked);
		}
	};

	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void onActionCompleted(String action, String key, boolean success, Object object) {
			// Other actions and failed results are ignored, which leaves the rows from the
			// previous build on screen.
			if(action.equals("GEBRUIKER_GET_INFO") && success){
				// The rebuild is posted to the UI thread because it removes, inflates and adds
				// views.
				runOnUiThread(() -> setDataPushInstellingen());
			}
		}

		@Override
		public void noInternetConnection(String action) {}
	};

	private View.OnClickListener pushInstellingClickListener = (v) -> {
		if(v != null && v.getTag() instanceof PushInstelling){
			// The id travels under "push_instelling_id" in the arguments passed to
			// PushInstellingWijzigen.
			Bundle bundle = getArgumentsForNextFragment();
			bundle.putInt("push_instelling_id", ((PushInstelling) v.getTag()).getVeldid());
			nextFragment(bundle, PushInstellingWijzigen.class);
		}
	};
}
