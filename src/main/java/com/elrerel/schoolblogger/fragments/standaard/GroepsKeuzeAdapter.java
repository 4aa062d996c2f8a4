/*
 * List adapter that draws each GroepSelectieItem as a row whose colours show whether the group is
 * selectable and selected. Unselected cells alternate light grey and white by position. When
 * sub-selection is allowed and a row is selected, two extra toggles and three divider lines are
 * shown. Clicking a toggle passes its view id to the item's subSelectieActie and redraws the list.
 * Colours are read from resources once in the constructor, and each inflated row keeps its child
 * views in a holder stored as its tag.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.dataClasses.GroepSelectieItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class GroepsKeuzeAdapter extends BaseAdapterEigen {

    //--Variabelen--

    private boolean isSubSelectieToegestaan;
    private int blauw, donkerGrijs, lichtGrijs, wit, zwart;
    /**
     * setViewData tags each toggle with its current item, which is how this shared listener finds
     * the item to change; the view id tells the item which toggle was hit.
     */
    private View.OnClickListener subSelectieClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ){
            if( v != null && v.getTag() != null && v.getTag() instanceof GroepSelectieItem) {
                ((GroepSelectieItem) v.getTag()).subSelectieActie(v.getId());
                notifyDataSetChanged();
            }
        }
    };

    //--Constructor--

    public GroepsKeuzeAdapter(boolean isSubSelectieToegestaan, BlogBeheerder blogBeheerder){
        super(blogBeheerder);
        blauw = SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw);
        donkerGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsDonker);
        lichtGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsLicht);
        wit = SchoolpraatBloggerModel.getColorFromResources(R.color.white);
        zwart = SchoolpraatBloggerModel.getColorFromResources(R.color.appZwart);
        this.isSubSelectieToegestaan = isSubSelectieToegestaan;
    }

    //--Override methods--

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A new row is inflated only when the base class returns none; rows without a holder tag
        // are returned undrawn.
        View view = super.getView(pos, convertView, parent);
        GroepSelectieItem groepSelectieItem = (GroepSelectieItem) getItem(pos);
        if( view == null )
            view = getConvertView(parent);

        GroepsKeuzeHolder holder = (GroepsKeuzeHolder) view.getTag();
        if( holder != null && groepSelectieItem != null )
            setViewData(groepSelectieItem, holder, pos, view);

        return view;
    }

    //--Hulpmethoden--

    private View getConvertView(ViewGroup parent) {
        // Looks up the child views and attaches the toggle listeners once per inflated row, so
        // reused rows skip findViewById.
        View view = inflater.inflate(R.layout.listview_groepskeuze_item, parent, false);

        GroepsKeuzeHolder holder = new GroepsKeuzeHolder();
        holder.groepsnaam = (TextView)view.findViewById(R.id.listviewGroepskeuzeItemGroepsnaam);
        holder.leerlingen = (TextView)view.findViewById(R.id.listviewGroepskeuzeItemSubSelectieLeerlingen);
        holder.ouders = (TextView)view.findViewById(R.id.listviewGroepskeuzeItemSubSelectieOuders);
        holder.lijntje1 = view.findViewById( R.id.listviewGroepskeuzeItemLijntje1 );
        holder.lijntje2 = view.findViewById( R.id.listviewGroepskeuzeItemLijntje2 );
        holder.lijntje3 = view.findViewById( R.id.listviewGroepskeuzeItemLijntje3 );
        SchoolpraatBloggerModel.setMyriadPro(holder.groepsnaam);
        SchoolpraatBloggerModel.setMyriadPro(holder.leerlingen);
        SchoolpraatBloggerModel.setMyriadPro(holder.ouders);

        if( holder.leerlingen != null )
            holder.leerlingen.setOnClickListener(subSelectieClickListener);
        if( holder.ouders != null )
            holder.ouders.setOnClickListener(subSelectieClickListener);
        view.setTag(holder);
        return view;
    }

    /**
     * Text colour is dark grey for any non-selectable item, white for a selected one and black
     * otherwise. The background is blue whenever the item is selected, so a locked leftover item
     * shows dark grey on blue. The name uses the blog manager's group-level count when a manager
     * is present.
     */
    private void setViewData(GroepSelectieItem groepSelectieItem, GroepsKeuzeHolder holder, int pos, View view){
        if( groepSelectieItem != null && view != null ){
            Groep groep = groepSelectieItem.getGroep();
            if( holder != null && groep != null ){
                if( holder.groepsnaam != null ) {
                    if( blogBeheerder != null )
                        holder.groepsnaam.setText(groep.getNaamNiveauAfhankelijk(blogBeheerder.getGroepsniveau_aantal()));
                    else
                        holder.groepsnaam.setText( groep.getNaam() );
                    if( groepSelectieItem.isSelectieToegestaan() ) {
                        if (groepSelectieItem.isGeselecteerd()) {holder.groepsnaam.setTextColor(wit);} else {holder.groepsnaam.setTextColor(zwart);}
                    } else {holder.groepsnaam.setTextColor(donkerGrijs);}
                    if (groepSelectieItem.isGeselecteerd()) { holder.groepsnaam.setBackgroundColor(blauw); }
                    else { setBackgroundNietGeselecteerd(holder.groepsnaam, pos); }
                }
                // When sub-selection is off, the toggles and lines keep whatever visibility the
                // layout gives them.
                if( isSubSelectieToegestaan ){
                    if( groepSelectieItem.isGeselecteerd() ){
                        SchoolpraatBloggerModel.setViewVisible(holder.leerlingen);
                        SchoolpraatBloggerModel.setViewVisible(holder.ouders);
                        SchoolpraatBloggerModel.setViewVisible(holder.lijntje1);
                        SchoolpraatBloggerModel.setViewVisible(holder.lijntje2);
                        SchoolpraatBloggerModel.setViewVisible(holder.lijntje3);
                        if( holder.leerlingen != null ){
                            holder.leerlingen.setTag(groepSelectieItem);
                            if( groepSelectieItem.isSubSelectieLeerlingen() ){
                                holder.leerlingen.setBackgroundColor(blauw);
                                holder.leerlingen.setTextColor(wit);
                            } else {
                                // The offsets keep neighbouring cells apart: at pos 2 the name is
                                // light grey (even), leerlingen at 3 is white and ouders at 4 is
                                // light grey.
                                setBackgroundNietGeselecteerd(holder.leerlingen, pos + 1);
                                holder.leerlingen.setTextColor(zwart);
                            }
                        }
                        if( holder.ouders != null ){
                            holder.ouders.setTag(groepSelectieItem);
                            if( groepSelectieItem.isSubSelectieOuders() ){
                                holder.ouders.setBackgroundColor(blauw);
                                holder.ouders.setTextColor(wit);
                            } else {
                                setBackgroundNietGeselecteerd(holder.ouders, pos + 2);
                                holder.ouders.setTextColor(zwart);
                            }
                        }
                    } else {
                        SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.leerlingen);
                        SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.ouders);
                        SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.lijntje1);
                        SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.lijntje2);
                        SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.lijntje3);
                    }
                }
            }
        }
    }

    //Zet de juiste achtergrond van de nog niet geselecteerde items
    private void setBackgroundNietGeselecteerd( View view, int pos ){
        if( view != null ){
            if( pos % 2 == 0 )
                view.setBackgroundColor(lichtGrijs);
            else
                view.setBackgroundColor(wit);
        }
    }

    //--Houder--

    private class GroepsKeuzeHolder {
        TextView groepsnaam, leerlingen, ouders;
        View lijntje1, lijntje2, lijntje3;
    }
}
