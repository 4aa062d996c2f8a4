/*
 * Hosts a group-choice screen. On create it loads the activity_main layout, sets the content
 * frame, wires the top-left icon to forward clicks to whichever fragment is loaded, and rebuilds
 * the group-selection options from the starting intent into a fresh Bundle for GroepsKeuze. When
 * the back action would close the app, it returns the REQUEST_GROEP_SELECTIE result code and
 * finishes, so the caller can tell the group screen was closed.
 */
package com.elrerel.schoolblogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.schoolblogger.fragments.standaard.GroepsKeuze;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class GroepSelectieActivity extends SchoolpraatBloggerActivity {
    private ImageView leftIcon;
	/**
	 * The null check covers a click that arrives while no fragment is loaded.
	 */
	private View.OnClickListener leftIconClickListener = pView -> {
		SchoolpraatBloggerFragment currentFragment = getCurrentlyLoadedFragment();
		if(currentFragment != null) {
			currentFragment.leftIconClick();
		}
	};

	@Override
	protected void backActionWantsToCloseTheApp() {
		// geef via de result code door dat het groepsscherm gesloten wordt
		setResult(DefaultValues.REQUEST_GROEP_SELECTIE);
		finish();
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
	// --------------------- main overriders ---------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The content frame is set here, before loadFragment is called at the end of onCreate.
		setContentFrameID(R.id.contentFrame);

		leftIcon = (ImageView) findViewById(R.id.defaultTopLeft);
		setListeners();

	    Intent intent = this.getIntent();
	    Bundle extras;
	    if(intent != null){
	    	// Only the seven known keys are copied. Missing string extras are stored as null, and
	    	// missing flags take the defaults given here: sub-selection false, multiple groups
	    	// false, general group true, text id 2.
	    	extras = new Bundle();
	    	extras.putString("groep_selectie_geselecteerde_groepen", intent.getStringExtra("groep_selectie_geselecteerde_groepen"));
	    	extras.putString("groep_selectie_button_naam", intent.getStringExtra("groep_selectie_button_naam"));
	    	extras.putBoolean("groep_selectie_sub_selectie_toegestaan", intent.getBooleanExtra("groep_selectie_sub_selectie_toegestaan", false));
	    	extras.putBoolean("groep_selectie_meerdere_groepen_selecteren_toegestaan", intent.getBooleanExtra("groep_selectie_meerdere_groepen_selecteren_toegestaan", false));
	    	extras.putBoolean("groep_selectie_groep_algemeen_toegestaan", intent.getBooleanExtra("groep_selectie_groep_algemeen_toegestaan", true));
	    	extras.putInt("groep_selectie_tekst_id", intent.getIntExtra("groep_selectie_tekst_id", 2));
	    	extras.putString("groep_selectie_active_module", intent.getStringExtra("groep_selectie_active_module"));
	    	loadFragment(extras, GroepsKeuze.class);
	    }
	}

	@Override
	protected void onDestroy() {
		// The fields are cleared before super.onDestroy, mirroring the order in MainActivity.
		leftIcon = null;
		leftIconClickListener = null;
		super.onDestroy();
	}

	private void setListeners(){
		setOnClickListener(leftIcon, leftIconClickListener);
	}
}
