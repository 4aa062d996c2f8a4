/*
 * Draws each school account as a single name row in the person selection list, coloured by whether
 * the account is selected. The four colours are read once in the constructor. getView reuses or
 * inflates a row and keeps the current account and the row's holder in fields, and setViewData
 * then paints the row from those fields. The fragment supplies the items through setObjects.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ScholenAccount;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class AanmakenPersoonSelectieAdapter extends BaseAdapterEigen{
	//---------------------------------------------------------------------------Data large--------------------------------------------------------------------------------
    private int blauw, lichtGrijs, wit, zwart;
	private ScholenAccount account;
	private ScholenAccountHolder holder;
	//---------------------------------------------------------------------------Constructor-------------------------------------------------------------------------------
	public AanmakenPersoonSelectieAdapter(){
		super(null);
		blauw = SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw);
		lichtGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsLicht);
		wit = SchoolpraatBloggerModel.getColorFromResources(R.color.white);
		zwart = SchoolpraatBloggerModel.getColorFromResources(R.color.appZwart);
	}
	//---------------------------------------------------------------------------Adapter structuur-------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class may hand back a recycled row; a new row is inflated only when it returns
		// null.
		View view = super.getView(position, convertView, parent);
		account = (ScholenAccount) getItem(position);
		if(view == null)
			view = getConvertView(parent);
		// The holder comes from the row's tag, which getConvertView sets when it inflates the row.
		holder = (ScholenAccountHolder) view.getTag();
		if(holder != null && account != null)
			setViewData(position);
		return view;
	}
	@Override
	public void viewHasBeenDestroyed() {
		holder = null;
		account = null;
		super.viewHasBeenDestroyed();
	}
	//---------------------------------------------------------------------------Own methods-------------------------------------------------------------------------------
	private View getConvertView(ViewGroup parent){
		View view = inflater.inflate(R.layout.listview_scholen_account_item, parent, false);
		holder = new ScholenAccountHolder();
		holder.naam = (TextView) view.findViewById(R.id.listviewScholenAccountItemNaam);
		SchoolpraatBloggerModel.setMyriadPro(holder.naam);
		view.setTag(holder);
		return view;
	}
    
    private void setBackgroundNietGeselecteerd(View view, int position){
    	if(view != null){
            // Unselected rows alternate colours: even positions get light grey and odd positions
            // white, so position 3 is white.
            if(position%2 == 0){
            	view.setBackgroundColor(lichtGrijs);
            }else{
            	view.setBackgroundColor(wit);
            }
    	}
    }
	
	private void setViewData(int position){
		if(holder != null && account != null && holder.naam != null){
			holder.naam.setText(account.getNaam());
			// A selected account shows white text on blue; an unselected one shows black text on
			// the alternating background. Both colours are set on the name TextView, not on the
			// row.
			if(account.isGeselecteerd())
				holder.naam.setTextColor(wit);
			else
				holder.naam.setTextColor(zwart);
			if(account.isGeselecteerd())
				holder.naam.setBackgroundColor(blauw);
			else
				setBackgroundNietGeselecteerd(holder.naam, position);
		}
	}
	//---------------------------------------------------------------------------Holder------------------------------------------------------------------------------------
	private class ScholenAccountHolder{
		private TextView naam;
	}
}
