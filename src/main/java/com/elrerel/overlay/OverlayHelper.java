package com.elrerel.overlay;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

/**
 * 
 * Helper voor de overlays
 *
 */
public class OverlayHelper {
	/**
	 * Static, so these are shared by all overlays and read from resources once.
	 */
	private static int 
		knopPaddingLeft,
		knopPaddingTop,
		knopPaddingRight,
		knopPaddingBottom,
		marginTop;
	
	/**
	 * 
	 * set de font van de titel
	 * 
	 * @param pTitleTextView
	 */
	public void setFontTitle(TextView pTitleTextView){
		SchoolpraatBloggerModel.setMyriadPro(pTitleTextView);
	}
	
	/**
	 * 
	 * set de font van de tekst
	 * @param pTextView
	 */
	public void setFontTekst(TextView pTextView){
		SchoolpraatBloggerModel.setMyriadPro(pTextView);
	}
	
	/**
	 * 
	 * set de font van de button
	 * @param pButton
	 */
	public void setFontButton(Button pButton){
		SchoolpraatBloggerModel.setMyriadPro(pButton);
	}

	/**
	 * 
	 * Maakt een button met opmaak.
	 * 
	 * @param pBackgroundResourceID Het id van de achtergrond
	 * @param pTextColorResourceID De kleur van de tekst
	 * @return Een Button object, welke verder op gemaakt kan worden
	 */
	public Button getButton(int pBackgroundResourceID, int pTextColorResourceID){
		setupKnop();
		Button knop = new Button(BaseModel.getContext());
		// The text appearance is applied first so that the colour and size set below override it.
		knop.setTextAppearance(BaseModel.getContext(), android.R.style.TextAppearance_Large_Inverse);
		// An id of 0 or below skips the background, keeping the Button default.
		if(pBackgroundResourceID > 0){
			knop.setBackgroundResource(pBackgroundResourceID);
		}
		if(pTextColorResourceID > 0){
			knop.setTextColor(BaseModel.getColorStateListFromResources(pTextColorResourceID));
		}
		knop.setPadding(knopPaddingLeft, knopPaddingTop, knopPaddingRight, knopPaddingBottom);
		knop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		knop.setGravity(Gravity.CENTER);
		setFontButton(knop);
		return knop;
	}
	
	/**
	 * 
	 * Maakt een button met opmaak en zorgt dat er bovenin een margin zit.
	 * (Bedoelt voor een verticale button opmaak)
	 * 
	 * @param pBackgroundResourceID Het id van de achtergrond
	 * @param pTextColorResourceID De kleur van de tekst
	 * @return Een Button object, welke verder op gemaakt kan worden
	 */
	public Button getButtonMetLinearLayoutParams(int pBackgroundResourceID, int pTextColorResourceID){
		Button knop = getButton(pBackgroundResourceID, pTextColorResourceID);
		// Full width and content height. The top margin spaces the buttons out vertically.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.topMargin = marginTop;
		knop.setLayoutParams(parms);
		return knop;
	}
	
	
	//_---------------------- main private members
	private void setupKnop(){
		// A left padding of 0 counts as not loaded yet. If that dimension really is 0, all five
		// values are read again for every button.
		if(knopPaddingLeft == 0){
			knopPaddingLeft = (int) BaseModel.getDimensionFromResource(R.dimen.overlay_knop_padding_left);
			knopPaddingTop = (int) BaseModel.getDimensionFromResource(R.dimen.overlay_knop_padding_top);
			knopPaddingRight = (int) BaseModel.getDimensionFromResource(R.dimen.overlay_knop_padding_right);
			knopPaddingBottom = (int) BaseModel.getDimensionFromResource(R.dimen.overlay_knop_padding_bottom);
			marginTop = (int) BaseModel.getDimensionFromResource(R.dimen.overlay_knop_margin_top);
		}
	}
	
}
