/*
 * Supplies list rows for posts, each with a main image, title, group text, a sync-needed marker
 * and a trash icon. Row views are inflated once and reused through a holder stored in the view's
 * tag. Each bind sets the trash icon's tag to the row's Bericht, so the click listener passed in
 * from the owning fragment knows which post to delete. The placeholder drawable's minimum size
 * fixes the image dimensions used both for scaled loading and for the title's minimum height.
 */
package com.elrerel.schoolblogger.fragments.bericht;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class OverzichtAdapter extends BaseAdapterEigen {
	//Class
	private Drawable placeholder;
	//Globals
	private int afbeeldingWidth;
	private int afbeeldingHeight;
	private View.OnClickListener verwijderClickListener;

	public OverzichtAdapter(View.OnClickListener verwijderClickListener, BlogBeheerder blogBeheerder) {
		super(blogBeheerder);
		this.verwijderClickListener = verwijderClickListener;
		
		// If the placeholder cannot be loaded, afbeeldingWidth and afbeeldingHeight stay 0.
		placeholder = ImageManager.fetchDrawableResource(R.drawable.placeholder440x240);
		if(placeholder != null){
			afbeeldingWidth = placeholder.getMinimumWidth();
			afbeeldingHeight = placeholder.getMinimumHeight();
		}
	}
	
	@Override
	public void viewHasBeenDestroyed(){
		// Drops the fragment's listener and the placeholder so this adapter no longer holds them
		// once the view is gone.
		verwijderClickListener = null;
		placeholder = null;
		super.viewHasBeenDestroyed();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass result replaces convertView; only a null result leads to inflating a new
		// row.
		convertView = super.getView(position, convertView, parent);
		
		Bericht bericht = (Bericht)getItem(position);
		if(convertView == null){
			convertView = getConvertView(parent);
		}
		
		BerichtHolder holder = (BerichtHolder)convertView.getTag();
		// Rows without a holder, or positions with no post, are returned unbound.
		if(holder != null && bericht != null){
			setViewData(holder, bericht);
		}
		
		return convertView;
	}
	
	private View getConvertView(ViewGroup parent){
		//Layout van het item ophalen
		View view = inflater.inflate(R.layout.listview_bericht_item, parent, false);
		//Neiuwe holder aanmaken en alle views toevoegen
		BerichtHolder holder = new BerichtHolder();
		holder.afbeelding = (ImageView)view.findViewById(R.id.listViewBerichtItemAfbeelding);
		holder.prullenbak = (ImageView)view.findViewById(R.id.listViewBerichtItemVerwijderen);
		holder.sync = (ImageView)view.findViewById(R.id.listViewBerichtItemNietGesynchroniseert);
		holder.titel = (TextView)view.findViewById(R.id.listViewBerichtItemTitel);
		holder.groepen = (TextView)view.findViewById(R.id.listViewBerichtItemGroepen);
		//Lettter typen opstellen
		SchoolpraatBloggerModel.setMyriadPro(holder.titel);
		SchoolpraatBloggerModel.setMyriadPro(holder.groepen);
		//Overige globals instellen
		if(holder.titel != null){
			// Keeps the title at least as tall as the image area.
			holder.titel.setMinHeight(afbeeldingHeight);
		}
		//Listeners aanglazen
		if(holder.prullenbak != null){
			// Attached once per inflated row; which post to delete comes from the tag set on every
			// bind.
			holder.prullenbak.setOnClickListener(verwijderClickListener);
		}
		//Holder toewijzen en view returen
		view.setTag(holder);
		return view;
	}
	
	private void setViewData(BerichtHolder holder, final Bericht bericht){
		if(holder != null && bericht != null){
			//Synchronisatie icoontje tonen
			if(bericht.isServerSyncNeeded()){
				// The sync icon shows while the post still needs syncing with the server.
				SchoolpraatBloggerModel.setViewVisible(holder.sync);
			}else{
				SchoolpraatBloggerModel.setViewInvisible(holder.sync);
			}
			//Titel tekst instellen
			if(holder.titel != null){
				holder.titel.setText(bericht.getTitel());
			}
			//Bericht bewaren voor verwijderen
			if(holder.prullenbak != null){
				holder.prullenbak.setTag(bericht);
			}
			//Afbeelding mediaitem selecteren
			if(holder.afbeelding != null){
				//De placeholder instellen
				holder.afbeelding.setImageDrawable(placeholder);
				//De hoofdafbeelding instellen
				BerichtMediaItemHandler mediaItemHandler = Factory.getBerichtMediaItemHandler(bericht);
				// The placeholder was set just before, so a post without a main photo shows it
				// instead of a reused row's old image.
				if(mediaItemHandler != null){
					BerichtMediaItem berichtMediaItem = mediaItemHandler.getHoofdfoto();
					if(berichtMediaItem != null){
						//Server bestand specificeren
						addDownload(berichtMediaItem.getDownloadAfbeelding());
						//Loader starten
						if(berichtMediaItem.getAfbeeldingApp() != null && !berichtMediaItem.getAfbeeldingApp().isEmpty()){
							// Loaded on another thread and scaled to the placeholder's size, only
							// when a local app path is present; the server file is passed to
							// addDownload either way.
							ImageManager.fetchBitmapScaledThreaded(berichtMediaItem.getAfbeeldingApp(), 
									afbeeldingWidth, afbeeldingHeight, 
									false, holder.afbeelding);
						}
					}
				}
			}
			//De tekst instellen voor de groepen waarbij het bericht beschikbaar is.
			if(holder.groepen != null){
				// Group names are resolved against the manager kept by the superclass.
				holder.groepen.setText(bericht.getGroepenTekstueel(super.blogBeheerder));
			}
		}
	}
	
	/**
	 * Holds a row's child views so each bind avoids repeated findViewById lookups.
	 */
	private class BerichtHolder{
		public ImageView afbeelding;
		public ImageView prullenbak;
		public ImageView sync;
		public TextView titel;
		public TextView groepen;
	}
}
