package com.elrerel.overlay;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.AppTekst;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.R;

/**
 *
 * Een overlay welke voorzien is van een aantal knoppen in deze overlay welke verticaal onder 
 * elkaar gevoegd worden.
 */
public class KnoppenOverlay extends Overlay {
	/**
	 * Defaults to false, so a button press closes the overlay unless this is set before the press.
	 */
	private boolean blokkeerSluitenNaKnopDruk;
	private boolean autoReset;
	
	private LinearLayout buttonContainer;
	
	private TextView leftTekstView;
	
	private View.OnClickListener buttonClickListener;
	
	private DialogInterface.OnClickListener buttonDialogClickListener;

	/**
	 * Runs for every button. It closes the overlay first unless closing is blocked, then calls the
	 * view listener and then the dialog listener. Finally it clears the block flag, so a block
	 * covers one press only.
	 */
	private View.OnClickListener echteButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View pView) {
			// sluitView runs before either listener. With autoReset on, the buttons are already
			// removed from the container when the listeners run, and the sluit listener has
			// already fired.
			if(!blokkeerSluitenNaKnopDruk){
				sluitView();
			}
			if(buttonClickListener != null){
				buttonClickListener.onClick(pView);
			}
			if(buttonDialogClickListener != null){
				// The dialog listener gets a null DialogInterface and always 0, so it cannot tell
				// buttons apart. Use the view listener and the button tag for that.
				buttonDialogClickListener.onClick(null, 0);
			}
			// This is cleared after the listeners, so a listener that blocks closing during this
			// click has no effect on the next press.
			blokkeerSluitenNaKnopDruk = false;
		}
	};
	
	/**
	 * 
	 * Nieuw KnoppenOverlay object. <br>
	 * Maakt een nieuwe overlay dmv een overlay_knoppen.xml
	 * 
	 * @param pInflater een LayoutInflater object
	 * @param pAppTekstID het nummer van de te gebruiken applicatie tekst
	 */
	public KnoppenOverlay(LayoutInflater pInflater, int pAppTekstID){
		super(pInflater);
		setup(pAppTekstID);
		
	}
	
	/**
	 * 
	 * Nieuw KnoppenOverlay object. <br>
	 * 
	 * Maakt een nieuwe overlay dmv een overlay_knoppen.xml
	 * 
	 * @param pInflater een LayoutInflater object
	 * @param pAppTekstId het nummer van de te gebruiken applicatie tekst
	 * @param pContentLayoutID het layout id van de te inflaten overlay
	 */
	public KnoppenOverlay(LayoutInflater pInflater, int pAppTekstId, int pContentLayoutID){
		super(pInflater, pContentLayoutID);
		setup(pAppTekstId);
	}
	
	/**
	 * 
	 * Voeg een nieuwe knop toe aan de overlay. <br><br>
	 * Maakt gebruik van R.drawable.knop_blauw als de achtergrond van de knop. <br>
	 * De tekst wordt van wit gezet.
	 * 
	 * @param pTekst een String
	 * @param pObject een object welke aan de te gebruiken knop gekoppeld moet worden
	 * @return Een nieuw Button object welke je verder kan (laten) opmaken
	 */
	public Button addButtonBlauw(String pTekst, Object pObject){
		return addButton(pTekst, pObject, R.drawable.knop_blauw, R.color.white);
	}
	
	/**
	 * 
	 * Voeg een nieuwe knop toe aan de overlay. <br><br>
	 * Maakt gebruik van R.drawable.knop_grijs_donker als de achtergrond van de knop. <br>
	 * De tekst wordt van wit gezet.
	 * 
	 * @param pTekst een String
	 * @param pObject een object welke aan de te gebruiken knop gekoppeld moet worden
	 * @return Een nieuw Button object welke je verder kan (laten) opmaken
	 */
	public Button addButtonGrijs(String pTekst, Object pObject){
		return addButton(pTekst, pObject, R.drawable.knop_grijs_donker, R.color.white);
	}
	
	/**
	 * 
	 * Voeg een nieuwe knop toe aan de overlay. <br><br>
	 * Maakt gebruik van R.drawable.knop_rood als de achtergrond van de knop. <br> 
	 * De tekst wordt van wit gezet.
	 * 
	 * @param pTekst een String
	 * @param pObject een object welke aan de te gebruiken knop gekoppeld moet worden
	 * @return Een nieuw Button object welke je verder kan (laten) opmaken
	 */
	public Button addButtonRood(String pTekst, Object pObject){
		return addButton(pTekst, pObject, R.drawable.knop_rood, R.color.white);
	}
	
	/**
	 * 
	 * Voeg een nieuwe knop toe aan de overlay.
	 * 
	 * @param pTekst een String
	 * @param pObject een object welke aan de te gebruiken knop gekoppeld moet worden
	 * @param pBackgroundResourceID het resource id in de vorm van int
	 * @param pTextColorResourceID het resource id in de vorm van int
	 * @return Een nieuw Button object welke je verder kan (laten) opmaken
	 */
	public Button addButton(String pTekst, Object pObject, int pBackgroundResourceID, int pTextColorResourceID){
		// Stays null when there is no context, so callers must check the result before styling it.
		Button knop = null;
		if(BaseModel.getContext() != null){
			knop = getButtonMetLinearLayoutParams(pBackgroundResourceID, pTextColorResourceID);
			knop.setText(pTekst);
			// The tag carries pObject, so the one shared listener can tell which button was
			// pressed.
			knop.setTag(pObject);
			if(echteButtonClickListener != null){
				knop.setOnClickListener(echteButtonClickListener);
			}
			// Without a container the button is still created and returned, but it is not shown.
			if(buttonContainer != null){
				buttonContainer.addView(knop);	
			}
		}
		return knop; 
	}

	@Override
	public void instanceWillBeDestroyed() {
		// After this, buttons added later get no click listener because of the null check in
		// addButton.
		buttonClickListener = null;
		buttonContainer = null;
		buttonDialogClickListener = null;
		echteButtonClickListener = null;
		leftTekstView = null;
		super.instanceWillBeDestroyed();
	}

	@Override
	public void onOpenSluitActie() {
		super.onOpenSluitActie();
		// This runs after super has toggled the open state. The line under the title is shown only
		// while the left text is visible.
		if(leftTekstView != null && leftTekstView.getVisibility() == View.VISIBLE){
			setLijntjeAan();
		}
		else{
			setLijntjeUit();
		}
	}
	/**
	 * 
	 * Haalt alle knoppen weg uit de overlay.
	 */
	public void reset(){
		if(buttonContainer != null){
			// removeAllViews also drops the left text view, so it is put back as the first child
			// and hidden until setLeftTekst shows it again.
			buttonContainer.removeAllViews();
			buttonContainer.addView(leftTekstView);
			BaseModel.setViewInvisibleWithGone(leftTekstView);
		}
	}
	
	/**
	 * 
	 * Bepaald of de overlay automatisch schoongeveegd moet worden bij het sluiten van de overlay.
	 * Default is false, dus de overlay wordt niet automatisch schoongeveegd.
	 * @param pBool
	 */
	public void setAutoReset(boolean pBool){
		autoReset = pBool;
	}
	
	/**
	 * 
	 * Bepaald of de onClick actie van een knop de overlay ook mag sluiten.
	 * Default is false, dus de overlay sluits als er op een knop gedrukt wordt. <br><br>
	 * Let op, zet je deze op true, dan moet je zelf de overlay sluiten dmv <br>
	 * {@link #sluitView()}
	 * 
	 * @param pBool
	 */
	public void setBlokkeerSluitenNaKnopDruk(boolean pBool){
		blokkeerSluitenNaKnopDruk = pBool;
	}
	
	/**
	 * 
	 * Zet de algemene buttonClickListener. Deze listener wordt gebruikt voor alle knoppen!
	 * 
	 * @param pListener een View.OnClickListener
	 */
	public void setButtonClickListener(View.OnClickListener pListener){
		buttonClickListener = pListener;
	}
	
	/**
	 * 
	 * Zet de algemene buttonDialogClickListener. Deze listener wordt gebruikt voor alle knoppen!
	 * 
	 * @param pListener een DialogInterface.OnClickListener
	 */
	public void setButtonDialogClickListener(DialogInterface.OnClickListener pListener){
		buttonDialogClickListener = pListener;
	}
	
	/**
	 * 
	 * Set een optionele linker tekst in de knoppen container.
	 * 
	 * @param pTekst een String
	 */
	public void setLeftTekst(String pTekst){
		// Null or empty text leaves the previous text and its visibility unchanged. Only reset
		// hides it.
		if(leftTekstView != null && pTekst != null && !pTekst.isEmpty()){
			leftTekstView.setText(pTekst);
			BaseModel.setViewVisible(leftTekstView);
		}
	}
	
	@Override
	public void setTitel(String pTekst) {
		super.setTitel(pTekst);
	}
	
	@Override
	public void setTekst(String pTekst) {
		super.setTekst(pTekst);
	}
	
	/**
	 * 
	 * Vervang de titel en tekst adhv de juiste appTekstID. 
	 * <br>
	 * De poging wordt ondernomen dmv de AppTekstenHandler
	 * @param pAppTekstID
	 */
	public void setTitelAndTekstUseingAppTekstID(int pAppTekstID){
		setTitelAndTekst(pAppTekstID);
	}
	
	@Override
	public void sluitView() {
		super.sluitView();
		// The buttons are cleared only after super has removed the view and notified the sluit
		// listener.
		if(autoReset){
			reset();
		}
	}
	
	private void setTitelAndTekst(int pAppTekstID){
		// With an unknown id the current title and text stay unchanged.
		AppTekst appTekst = (AppTekst)Factory.getAppTekstenHandler().getObjectByID(pAppTekstID);
		if(appTekst != null){
			setTitel(appTekst.getTitel());
			setTekst(appTekst.getTekst());
		}
	}
	
	private void setup(int pAppTekstID){
		setTitelAndTekst(pAppTekstID);
		// This must come before the two lookups below. It inflates overlay_knoppen into
		// contentView, and without it both views would be null.
		setLayoutID(R.layout.overlay_knoppen);
		buttonContainer = (LinearLayout) contentView.findViewById(R.id.buttonContainer);
		leftTekstView = (TextView) contentView.findViewById(R.id.knoppenOverlayLeftTekst);
		setFontTekst(leftTekstView);
	}

}
