/*
 * Offers two buttons for the kind of chat to create, group or individual, and both lead to the
 * shared group choice screen GroepsKeuze. One click listener serves both buttons and tells them
 * apart by view id. The chosen kind decides which fragment GroepsKeuze loads next and whether more
 * than one group may be picked.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.fragments.standaard.GroepsKeuze;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class AanmakenSoortKeuze extends SchoolpraatBloggerFragment{
	//---------------------------------------------------------------------------Data large--------------------------------------------------------------------------------
	private Button groep, individueel;
	//---------------------------------------------------------------------------Fragment structuur------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_chat_aanmaken_soort_keuze, inflater, container);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(rootView != null){
			groep = (Button) findViewById(R.id.fragmentChatAanmakenSoortKeuzeButtonGroep);
			individueel = (Button) findViewById(R.id.fragmentChatAanmakenSoortKeuzeButtonIndividueel);
			setListeners();
			setFonts();
		}
	}
	@Override
	public void onDestroyView() {
		groep = null;
		individueel = null;
		buttonClickListener = null;
		super.onDestroyView();
	}
	//---------------------------------------------------------------------------Own methods-------------------------------------------------------------------------------
	private void setFonts(){
		SchoolpraatBloggerModel.setMyriadPro(groep);
		SchoolpraatBloggerModel.setMyriadPro(individueel);
	}
	
	private void setListeners(){
		setOnClickListener(groep, buttonClickListener);
		setOnClickListener(individueel, buttonClickListener);
	}
	//---------------------------------------------------------------------------Button on click listeners-----------------------------------------------------------------
	private View.OnClickListener buttonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Clicks are ignored once onDestroyView has cleared the buttons.
			if(v != null && groep != null && individueel != null){
				final Bundle arguments = new Bundle();
				String fragmentNaam = "";
				// A group chat allows several groups and goes straight to the subject and message
				// screen after the group choice. An individual chat allows one group and goes to
				// person selection first, which only looks at the first group.
				if(v.getId() == groep.getId()){
					arguments.putString("chat_aanmaken_soort", "Groep");
					// The next fragment is passed by canonical class name as a string under the
					// fragment_to_load key.
					fragmentNaam = AanmakenOnderwerpEnBericht.class.getCanonicalName();
					arguments.putBoolean("groep_selectie_meerdere_groepen_selecteren_toegestaan", true);
				}else if(v.getId() == individueel.getId()){
					arguments.putString("chat_aanmaken_soort", "Individueel");
					fragmentNaam = AanmakenPersoonSelectie.class.getCanonicalName();
					arguments.putBoolean("groep_selectie_meerdere_groepen_selecteren_toegestaan", false);
				}
				// The remaining settings are the same for both kinds: a continue button label, sub
				// selection allowed, the general group not allowed, a text id and the active
				// module.
				arguments.putString("groep_selectie_fragment_to_load", fragmentNaam);
				arguments.putString("groep_selectie_button_naam", SchoolpraatBloggerModel.getStringFromResources(R.string.ga_verder));
				arguments.putBoolean("groep_selectie_sub_selectie_toegestaan", true);
				arguments.putBoolean("groep_selectie_groep_algemeen_toegestaan", false);
				arguments.putInt("groep_selectie_tekst_id", 37);
				arguments.putString("groep_selectie_active_module", "blog_chat");
				nextFragment(arguments, GroepsKeuze.class);
			}
		}
	};
}
