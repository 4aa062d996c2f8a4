package com.elrerel.overlay;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseListener;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.R;

/**
 * 
 * Basis overlay met een titel, tekst, sluitknop en een content gedeelte.
 * 
 */
public class Overlay extends OverlayHelper {
	/**
	 * This is 0 until the first setLayoutID. Setting the same id again does not inflate a second
	 * copy.
	 */
	private int layoutID;
	
	private BaseListener sluitListener; 

	protected LayoutInflater inflater;
	private RelativeLayout mainView;
	
	protected FrameLayout contentView;
	
	private ViewGroup rootView;
	
	private TextView
	    title,
	    tekst,
	    sluit;
	
	private View lijntje;
	
	/**
	 * True while mainView is attached to the root view.
	 */
	private boolean isViewOpen;
	
	/**
	 * 
	 * Nieuw Overlay object.
	 * 
	 * @param pInflater een LayoutInflater object
	 */
	public Overlay(LayoutInflater pInflater){
		setup(pInflater, R.layout.overlay);
	}
	
	/**
	 * 
	 * Nieuw Overlay object.
	 * 
	 * @param pInflater een LayoutInflater object
	 * @param pContentLayoutID het layout id van de te inflaten overlay
	 */
	public Overlay(LayoutInflater pInflater, int pContentLayoutID){
		setup(pInflater, pContentLayoutID);
	}
	
	/**
	 * 
	 * Meestal voor de eigen onDestroy implementatie dmv super.
	 */
	public void instanceWillBeDestroyed(){
		title = null;
		tekst = null;
		sluit = null;
		lijntje = null;
		rootView = null;
		mainView = null;
		contentView = null;
		inflater = null;
		sluitListener = null;
	}
	
	/**
	 * 
	 * Is de view al open?
	 * 
	 * @return een boolean
	 */
	public boolean isViewOpen(){
		return isViewOpen;
		
	}
	
	/**
	 * 
	 * Voert automatisch de standaard open of sluiten acties uit. 
	 */
	public void onOpenSluitActie(){
		// Acts as a toggle: it closes an open overlay, or adds mainView on top of the activity
		// content. With no root view nothing happens and the overlay stays closed.
		if(rootView != null){
			if(isViewOpen){
				sluitView();
			}
			else {
				isViewOpen = true;
				rootView.addView(mainView);
				mainView.bringToFront();
			}
		}
	}
	
	/**
	 * 
	 * Stel een BaseListener in welke opgeroepen gaat worden wanneer de overlay
	 * gesloten is.
	 * 
	 * @param pListener een BaseListener
	 */
	public void setSluitListener(BaseListener pListener){
		sluitListener = pListener;
	}
	
	/**
	 * 
	 * Sluit overlay, verwijder overlay uit de root.
	 */
	public void sluitView(){
		// The overlay is marked closed and the listener is notified on every call, even if it was
		// never open.
		isViewOpen = false;
		if(rootView != null){
			rootView.removeView(mainView);
		}
		if(sluitListener != null){
			sluitListener.onActionCompleted(this);
		}
	}
	
	/**
	 * 
	 * Maak de lijntje onder de titel zichtbaar.
	 */
	protected void setLijntjeAan(){
		BaseModel.setViewVisible(lijntje);
	}
	
	/**
	 * 
	 * Verwijder het lijntje onder de titel.
	 */
	protected void setLijntjeUit(){
		BaseModel.setViewInvisibleWithGone(lijntje);
	}
	
	/**
	 * 
	 * Set de titel van de overlay.
	 * 
	 * @param pTekst een String
	 */
	protected void setTitel(String pTekst){
		// Must not be called after instanceWillBeDestroyed, because title is null then.
		title.setText(pTekst);
	}
	
	/**
	 * 
	 * Set de tekst van de overlay.
	 * @param pTekst een String
	 */
	protected void setTekst(String pTekst){
		tekst.setText(pTekst);
	}
	
	/**
	 * 
	 * Set het layout id van de layout welke aan de content van deze overlay toegevoegd wordt.
	 * <br>De root van deze layout moet een RelativeLayout zijn.
	 * 
	 * @param pLayoutID een int
	 */
	protected void setLayoutID(int pLayoutID){
		if(layoutID != pLayoutID){
			layoutID = pLayoutID;
			loadLayout();
		}
		
	}
	
	private void loadLayout(){
		// The layout root must be a RelativeLayout, otherwise the cast throws ClassCastException.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(layoutID, null);
		// A new layout replaces the one loaded before.
		contentView.removeAllViews();
		contentView.addView(layout);
	}
	
	private void setListeners(){
		sluit.setOnClickListener(pView -> {
			sluitView();
		});
		
		// Returning true consumes every touch on the overlay, so nothing reaches the views
		// underneath. ACTION_UP is passed on as a click.
		mainView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View pView, MotionEvent pEvent) {
				if(pEvent.getAction() == MotionEvent.ACTION_UP){
					pView.performClick();
				}
				return true;
			}
		});
		
				
	}

	private void setup(LayoutInflater pInflater, int pContentLayoutID){
		inflater = pInflater;
		// Needs the current activity. The overlay is attached to that activity's content view.
		rootView = (ViewGroup) BaseModel.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		// This layout is the whole overlay and must contain the content, text, title and close ids
		// looked up below.
		mainView = (RelativeLayout) inflater.inflate(pContentLayoutID, null);
		contentView = (FrameLayout) mainView.findViewById(R.id.content);
		
		tekst = (TextView) mainView.findViewById(R.id.overlayTekst);
		title = (TextView) mainView.findViewById(R.id.overlayTitel);
		sluit = (TextView) mainView.findViewById(R.id.sluiten);
		
		lijntje = mainView.findViewById(R.id.overlayLijntje);
		
		setFontTekst(tekst);
		setFontTitle(title);
		setListeners();
	} 
}
