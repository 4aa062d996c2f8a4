/*
 * Shows the posts of the current blog manager's child in a list and lets the user open, create or
 * delete them. onActivityCreated builds everything in order: setData creates the handler, adapter
 * and delete overlay, setListeners registers callbacks on them, and startCalls asks the handler to
 * fetch from the server. Handler callbacks refill the adapter on the UI thread after a fetch or
 * delete succeeds. Deleting takes two steps: a row's trash icon stores the post in
 * berichtTeVerwijderen and toggles the overlay, whose red button then passes that post to the
 * handler. onDestroyView unregisters the handler listeners and drops every reference.
 */
package com.elrerel.schoolblogger.fragments.bericht;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.handlers.BerichtHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.List;

public class Overzicht extends SchoolpraatBloggerFragment {
	//Class
	private BerichtHandler berichtHandler;
	private OverzichtAdapter adapter;
	/**
	 * Post chosen through a row's trash icon; it stays set after the overlay closes and is what
	 * the delete button sends to the handler.
	 */
	private Bericht berichtTeVerwijderen;
	//Views
	private ListView listView;
	private KnoppenOverlay berichtVerwijderen;
	//Globals
	private String annuleren;
	private String verwijderen;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 setTopRightIcon(R.drawable.icon_nieuwbericht_header);
		// Without a root view none of the handler, adapter, overlay or listeners is created.
		// setData must run before setListeners and startCalls, because both act only on the
		// handler that setData creates.
		if(rootView != null){
			listView = (ListView) findViewById(R.id.fragmentBerichtOverzichtListView);
			setData();
			setListeners();
			startCalls();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_bericht_overzicht, inflater, container);
	}
	
	@Override
	public void onDestroyView() {
		// Listeners are removed before the handler reference is dropped, so the handler no longer
		// calls back into this destroyed view.
		if(berichtHandler != null){
			berichtHandler.removeHandlerListener(handlerListener);
			berichtHandler.removeBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
			berichtHandler = null;
		}
		if(berichtVerwijderen != null){
			berichtVerwijderen.instanceWillBeDestroyed();
			berichtVerwijderen = null;
		}
		if(adapter != null){
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		berichtTeVerwijderen = null;
		berichtItemClickListener = null;
		listView = null;
		handlerListener = null;
		baseHandlerDataChangedListener = null;
		berichtVerwijderenButtenClickListener = null;
		verwijderBerichClickListener = null;
		annuleren = null;
		verwijderen = null;
		super.onDestroyView();
	}
	
	@Override
	public boolean backButtonPressedActivity() {
    	// While the delete overlay is open, back only closes it and returns false instead of going
    	// to the superclass.
    	if(berichtVerwijderen != null && berichtVerwijderen.isViewOpen()){
    		berichtVerwijderen.onOpenSluitActie();
    		return false;
    	}
    	return super.backButtonPressedActivity();
	}
	
	@Override
	public void rightIconClick() {
		// The header icon opens AanmakenOfBijwerken with the current arguments and no bericht_id.
		nextFragment(getArgumentsForNextFragment(), 
				AanmakenOfBijwerken.class);
	}
	
	////////////////////////////////////////////
	//Helper methoden
	////////////////////////////////////////////
	/** Invullen van de views gebaseerd op eht huidige kind. */
	private void setData(){
		// Everything depends on blogBeheerder; when it is null no handler, adapter or overlay
		// exists and the list stays empty.
		if(blogBeheerder != null){
			//De tekst voor de buttons in de overlay
			annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
			verwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.verwijderen);
						
			//Class initialiseren
			berichtHandler = Factory.getBerichtHandler(blogBeheerder.getKindid());
			//Adapter initialiseren
			adapter = new OverzichtAdapter(verwijderBerichClickListener, blogBeheerder);
			//Adapter toevoegen aan de listview
			if(listView != null){
				listView.setAdapter(adapter);
				// Fills the list right away from the posts the handler already holds, before the
				// server fetch in startCalls returns.
				setListViewData();
			}
			//De button overlay initialiseren
			if(activity != null){
				berichtVerwijderen = new KnoppenOverlay(activity.getLayoutInflater(), 12);
				berichtVerwijderen.setButtonClickListener(berichtVerwijderenButtenClickListener);
				berichtVerwijderen.addButtonBlauw(annuleren, annuleren);
				// The delete button's click listener recognises it by a String tag equal to
				// verwijderen; any other tag, such as annuleren, does nothing there.
				berichtVerwijderen.addButtonRood(verwijderen, verwijderen);
			}
		}
	}
	
	private void setListeners(){
		if(berichtHandler != null){
			berichtHandler.setHandlerListener(handlerListener);
			berichtHandler.setBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
		}
		if(listView != null){
			listView.setOnItemClickListener(berichtItemClickListener);
		}
	}
	
	/** Ophalen van de berichten en invullen van de listview. */
	private void setListViewData(){
		if(adapter != null && berichtHandler != null && blogBeheerder != null){
			// Replaces the adapter's items with the handler's sorted clone of this manager's
			// posts, keyed by blog_berichten; runs on first fill and after each relevant change.
			adapter.setObjects(berichtHandler.getAllObjectsSortedClonedViaBlogBeheerder(
					blogBeheerder, "blog_berichten"));
		}
	}
	
	private void startCalls(){
		if(berichtHandler != null){
			berichtHandler.getDataFromTheServer(true);
		}
	}
	
	////////////////////////////////////////////
	//Listeners and callbacks
	////////////////////////////////////////////	
	private BaseHandlerDataChangedListener baseHandlerDataChangedListener = new BaseHandlerDataChangedListener() {
		@Override
		public void objectArrayHasChanged(List<BaseObject> objects) {
			// Adapter data backing a ListView must change on the main thread, so the refresh is
			// posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setListViewData();
				}
			});
		}
	};
	
	private AdapterView.OnItemClickListener berichtItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(adapter != null){
				Bericht bericht = (Bericht)adapter.getItem(position);
				if(bericht != null){
					Bundle bun = getArgumentsForNextFragment();
					if(bun == null){bun = new Bundle();}
					//Bericht opvragen via 1 van beide id's up basis van de connectie
					// met de server
					if(bericht.isOnServer()){
						bun.putInt("bericht_id", bericht.getVeldid());
					}else{
						bun.putString("bericht_id", bericht.getAppId());
					}
					nextFragment(bun, AanmakenOfBijwerken.class);
				}
			}
		}
	};
	
	private View.OnClickListener berichtVerwijderenButtenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view != null && view.getTag() != null && 
					view.getTag().getClass().equals(String.class)){
				// Only the red delete button acts here.
				if(verwijderen.equals(view.getTag())){
					if(berichtHandler != null){
						berichtHandler.deleteObjectFromTheServer(berichtTeVerwijderen);
					}
				}
			}
		}
	};
	
	private HandlerListener handlerListener = new HandlerListener() {     
		@Override
		public void onActionCompleted(String command, String notification, boolean success,
				Object object) {
			// Only successful fetch and delete results refresh the list; failures and other
			// commands are ignored.
			if( command.equals("BERICHTEN_GET") ||
					command.equals("BERICHTEN_DELETE")){
				
				if(success){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setListViewData();
						}
					});
				}
			}
		}

		@Override
		public void noInternetConnection(String command) {
			
		}
	};
	
	private View.OnClickListener verwijderBerichClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view != null && view.getTag() != null){
				Object object = view.getTag();
				// Exact class match: the adapter tags each trash icon with its Bericht, and a
				// subclass of Bericht would not pass this check.
				if(object.getClass().equals(Bericht.class)){
					berichtTeVerwijderen = (Bericht)object;
					if(berichtVerwijderen != null){
						berichtVerwijderen.onOpenSluitActie();
					}
				}
			}
		}
	};
}
