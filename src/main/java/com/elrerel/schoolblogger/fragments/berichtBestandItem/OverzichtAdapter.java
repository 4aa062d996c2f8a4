/*
 * Binds attachment items to list rows, using a view holder stored in each row's tag. getView uses
 * the view the base class returns; if that is null, getConvertView inflates a row, looks up its
 * child views once, attaches the delete listener and sets the fonts. setViewData then fills the
 * row for the current item: the name, size and icon, a progress bar tied to the item's download
 * identifier, and the item as the delete icon's tag. The fragment's delete listener reads that tag
 * to know which item to remove. viewHasBeenDestroyed drops the listener reference.
 */
package com.elrerel.schoolblogger.fragments.berichtBestandItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.schoolblogger.viewClasses.ChatProgressBar;

public class OverzichtAdapter extends BaseAdapterEigen
{
    private View.OnClickListener verwijderClickListener;

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        // A non-null view from the base class is treated as a row that already carries a Holder
        // tag. Only a null result leads to a new inflated row.
        View view = super.getView(index, convertView, parent);

        Holder holder;

        BerichtBestandItem item = (BerichtBestandItem)getItem(index);

        if(view != null)
        {
            holder = (Holder) view.getTag();
        }
        else
        {
            view = getConvertView(parent);

            holder = (Holder) view.getTag(); // holder terug ophalen
        }

        // A row without a Holder tag, or a null item, is returned without being filled.
        if (holder != null && item != null)
            setViewData(holder, item);

        return view;
    }

    /**
     * Caches a row's child views so each bind skips the findViewById lookups.
     */
    private class Holder
    {
        public ImageView bestandIcoon;
        public ChatProgressBar progressBar;
        public TextView bestandNaam;
        public TextView bestandGrootte;

        public TextView progressText;
        public View progressContainer;

        public ImageView verwijderIcon;
    }

    public OverzichtAdapter(View.OnClickListener verwijderClickListener)
    {
        super(null);

        this.verwijderClickListener = verwijderClickListener;
    }

    @Override
    public void viewHasBeenDestroyed()
    {
        // The fragment's listener is dropped before the base cleanup runs, so the adapter no
        // longer holds a reference to it.
        verwijderClickListener = null;

        super.viewHasBeenDestroyed();
    }

    private View getConvertView(ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.listview_bericht_bestand_item, parent, false);

        Holder holder = new Holder();

        holder.bestandIcoon = (ImageView) view.findViewById(R.id.listViewBerichtBestandItemImageViewBestandIcoon);
        holder.progressBar = (ChatProgressBar) view.findViewById(R.id.listViewBerichtBestandItemProgressBar);
        holder.bestandNaam = (TextView) view.findViewById(R.id.listViewBerichtBestandItemTextViewBestandNaam);
        holder.bestandGrootte = (TextView) view.findViewById(R.id.listViewBerichtBestandItemTextViewBestandGrootte);

        holder.progressText = (TextView) view.findViewById(R.id.listViewBerichtBestandItemTextViewBarProgressText);
        holder.progressContainer = view.findViewById(R.id.listViewBerichtBestandItemLinearLayoutProgressBarContainer);

        holder.verwijderIcon = (ImageView) view.findViewById(R.id.listViewBerichtBestandItemVerwijder);

        if(holder.verwijderIcon != null)
        {
            // The listener is attached once, when the row is inflated. The item it acts on comes
            // from the icon's tag, which is reset on each bind, so reused rows need no new
            // listener.
            holder.verwijderIcon.setOnClickListener(verwijderClickListener);
        }

        SchoolpraatBloggerModel.setMyriadPro(holder.bestandNaam);
        SchoolpraatBloggerModel.setMyriadPro(holder.bestandGrootte);

        SchoolpraatBloggerModel.setMyriadPro(holder.progressText);

        view.setTag(holder); // element aan view binden

        return view;
    }

    private void setViewData(Holder holder, BerichtBestandItem item)
    {
        if (holder != null && item != null)
        {
            if(holder.progressBar != null) // progressbar is beschikbaar
            {
                // The bar is tied to getBestand, the same identifier the fragment compares with a
                // finished download.
                holder.progressBar.setDownloadIdentifier(item.getBestand(), holder.progressText, holder.progressContainer);
            }

            if(holder.bestandNaam != null) // bestandnaam tonen
            {
                holder.bestandNaam.setText(item.getBestand_naam());
            }

            if(holder.bestandGrootte != null)
            {
                holder.bestandGrootte.setText(item.getBestand_grootteString());
            }

            if(holder.bestandIcoon != null)
            {
                holder.bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(item.getBestandIcoon()));
            }

            if(holder.verwijderIcon != null) // verwijder icoontje
            {
                // The tag is set again on every bind because rows are reused for different items.
                holder.verwijderIcon.setTag(item);
            }
        }
    }
}
