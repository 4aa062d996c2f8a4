/*
 * Binds each BerichtMediaItem to a list row that shows a thumbnail, a title, a video marker, a
 * main-photo marker and a delete icon. A row is inflated once with a Holder of its child views
 * stored as its tag, and each bind fills that Holder from the item. The placeholder image's size,
 * read in the constructor, sets both the scaled thumbnail size and the text area's minimum height.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class OverzichtAdapter extends BaseAdapterEigen {


    private Drawable placeholder;
    private int placeholderWidth;
    private int placeholderHeight;
    private View.OnClickListener verwijderClickListener;

    public OverzichtAdapter(View.OnClickListener verwijderClickListener) {
        super(null);
        this.verwijderClickListener = verwijderClickListener;
        placeholder = ImageManager.fetchDrawableResource(R.drawable.placeholder440x240);
        if (placeholder != null) {
            placeholderWidth = placeholder.getMinimumWidth();
            // When the placeholder resource cannot be loaded, both sizes stay 0.
            placeholderHeight = placeholder.getIntrinsicHeight();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's getView result is used when it returns a row; a new row is inflated only
        // when it returns null.
        convertView = super.getView(position, convertView, parent);
        BerichtMediaItem item = (BerichtMediaItem) getItem(position);
        if (convertView == null) {
            convertView = getConvertView(parent);
        }
        Holder holder = (Holder) convertView.getTag();
        if (holder != null && item != null) {
            setViewData(holder, item);
        }
        return convertView;
    }

    private View getConvertView(ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.listview_bericht_media_item, parent, false);
        Holder holder = new Holder();
        holder.afbeelding = (ImageView) convertView.findViewById(R.id.listViewBerichtMediaItemAfbeelding);
        holder.titel = (TextView) convertView.findViewById(R.id.listViewBerichtMediaItemTitelText);
        holder.videoIcon = convertView.findViewById(R.id.listViewBerichtMediaItemAfbeeldingVideo);
        holder.verwijderIcon = convertView.findViewById(R.id.listViewBerichtMediaItemVerwijder);
        holder.hoofdfotoText = convertView.findViewById(R.id.listViewBerichtMediaItemHoofdfotoText);
        holder.textContainer = convertView.findViewById(R.id.listViewBerichtMediaItemTextContainer);
        // Gives the text area at least the placeholder's height, so the text side is as tall as
        // the image.
        if (holder.textContainer != null)
            holder.textContainer.setMinimumHeight(placeholderHeight);
        // The delete listener is set once per inflated row, while the item it acts on is put in
        // the icon's tag at every bind, so a recycled row deletes the item it now shows.
        if (holder.verwijderIcon != null)
            holder.verwijderIcon.setOnClickListener(verwijderClickListener);
        convertView.setTag(holder);
        return convertView;
    }

    private void setViewData(Holder holder, BerichtMediaItem item) {
        if (holder != null && item != null) {
            // The video icon shows only when getSoort equals the video constant; a null soort
            // hides it.
            if (item.getSoort() != null && item.getSoort().equals(DefaultValues.BERICHT_MEDIA_ITEM_SOORT_VIDEO)) {
                SchoolpraatBloggerModel.setViewVisible(holder.videoIcon);
            } else
                SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.videoIcon);
            if (item.isHoofdfoto()) {
                SchoolpraatBloggerModel.setViewVisible(holder.hoofdfotoText);
            } else
                SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.hoofdfotoText);

            if (holder.afbeelding != null) {
                // The placeholder is set first so a recycled row does not keep the previous item's
                // picture. The local image, when its path is non-empty, is then loaded through
                // fetchBitmapScaledThreaded at the placeholder's size.
                holder.afbeelding.setImageDrawable(placeholder);
                addDownload(item.getDownloadAfbeelding());
                if (item.getAfbeeldingApp() != null && !item.getAfbeeldingApp().isEmpty()) {
                    ImageManager.fetchBitmapScaledThreaded(item.getAfbeeldingApp(), placeholderWidth, placeholderHeight, false, holder.afbeelding);
                }
            }
            if (holder.titel != null) {
                holder.titel.setText(item.getTitel());
                // A null or empty title hides the text view with gone, so it takes no space in the
                // row.
                if (item.getTitel() != null && !item.getTitel().isEmpty())
                    SchoolpraatBloggerModel.setViewVisible(holder.titel);
                else
                    SchoolpraatBloggerModel.setViewInvisibleWithGone(holder.titel);
            }
            if (holder.verwijderIcon != null) {
                holder.verwijderIcon.setTag(item);
            }
        }
    }

    @Override
    public void viewHasBeenDestroyed() {
        // Drops the placeholder and listener before the parent's teardown; Overzicht nulls the
        // adapter right after this call.
        placeholder = null;
        verwijderClickListener = null;
        super.viewHasBeenDestroyed();
    }

    private class Holder {
        ImageView afbeelding;
        TextView titel;
        View videoIcon;
        View verwijderIcon;
        View hoofdfotoText;
        View textContainer;
    }
}
