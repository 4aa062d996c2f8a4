/*
 * Loads the pictures of one MediaStore bucket into MediaItem objects in its constructor, skipping
 * names that begin with a dot, and shows them in a grid. A tick mark is visible on each item whose
 * isAangevinkt is true. The tick state lives in each MediaItem: the selection fragment toggles it
 * and calls notifyDataSetChanged, and getView reads it back. Without an activity, or after
 * viewHasBeenDestroyed, the adapter has no items.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.viewClasses.GridViewImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class AlbumAfbeeldingenAdapter extends BaseAdapter {

    private ArrayList<MediaItem> fotos;
    private LayoutInflater inflater;
    private BaseActivity activity;
    private Context context;

    //<editor-fold desc="Override">

    public AlbumAfbeeldingenAdapter(long bucketID) {
        // The list is created before the activity check, so without an activity getCount returns
        // 0.
        this.fotos = new ArrayList<>();
        activity = BaseModel.getActivity();

        if (activity != null) {
            context = activity.getApplicationContext();
            inflater = activity.getLayoutInflater();

            String[] projectie = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID , MediaStore.Images.Media.DATA};
            // The numeric bucket id is concatenated straight into the selection clause.
            String filter = MediaStore.Images.Media.BUCKET_ID + " = " + bucketID;
            // Every row shares one bucket, so this sort gives the pictures no defined order among
            // themselves.
            String sortering = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " DESC";
            Cursor query = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectie, filter, null, sortering);

            if (query != null) {
                query.moveToFirst();
                int columnDiplayName = query.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                query.getColumnIndex(MediaStore.Images.Media.DATA);

                while(!query.isAfterLast()) {
                    // Verborgen bestanden overslaan
                    String filename = query.getString(columnDiplayName);
                    // Same hidden-file rule as AlbumAdapter: a leading dot skips the row, and a
                    // null name is dropped.
                    if (filename != null && (filename.length() < 1 || filename.charAt(0) != '.')) {
                        // MediaItem is built from the cursor's current row, so it must be created
                        // before moveToNext.
                        MediaItem item = new MediaItem(query);
                        fotos.add(item);
                    }
                    query.moveToNext();
                }
                query.close();
            }
        }
    }

    @Override
    public int getCount() {
        if (fotos != null) {
            return fotos.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        if (fotos != null) {
            return fotos.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    //</editor-fold>

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MediaItem afbeelding = (MediaItem) getItem(position);

        if (view == null) {
            view = getConvertView();
        }

        // The tag holds the child views set by getConvertView, so reused views are filled without
        // another lookup.
        AlbumAfbeeldingenAdapter.FotoView fotoView = (AlbumAfbeeldingenAdapter.FotoView) view.getTag();
        if (afbeelding != null && fotoView != null) {
            // Laden afbeelding
            fotoView.afbeelding.setBitmapFileLocation(afbeelding.getMediaAlbumPreviewImageUri());

            // Tonen vinkje?
            if (afbeelding.isAangevinkt()) {
                // A hidden tick uses GONE, so an unticked item takes no space for it.
                BaseModel.setViewVisible(fotoView.vinkje);
            } else {
                BaseModel.setViewInvisibleWithGone(fotoView.vinkje);
            }
        }

        return view;
    }

    /**
     * Drops the list and the activity references; after this getCount returns 0 and getItem
     * returns null.
     */
    public void viewHasBeenDestroyed() {
        fotos = null;
        activity = null;
        inflater = null;
        context = null;
    }

    /**
     * True only for an existing regular file that has at least one byte.
     */
    private boolean checkAfbeelding(String bestandsPad) {
        if (bestandsPad == null || bestandsPad.isEmpty()) return false;
        File bestand = new File(bestandsPad);
        return bestand.isFile() && bestand.length() > 0;
    }

    @SuppressWarnings("unused")
    private boolean checkAfbeelding(Uri uri) {
        if (context == null) return false;
        try {
            Objects.requireNonNull(context.getContentResolver().openInputStream(uri)).close();
            return true;
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when there is no inflater; otherwise it inflates one item with no parent and
     * attaches a FotoView holding its picture and tick views.
     */
    private View getConvertView() {
        View v = null;
        if (inflater != null) {
            v = inflater.inflate(R.layout.gridview_album_afbeelding_item, null);
            AlbumAfbeeldingenAdapter.FotoView fotoView = new AlbumAfbeeldingenAdapter.FotoView();
            fotoView.afbeelding = (GridViewImageView) v.findViewById(R.id.gridViewAlbumAfbeeldingAfbeelding);
            fotoView.vinkje = (ImageView) v.findViewById(R.id.gridViewAlbumAfbeeldingVinkje);
            v.setTag(fotoView);
        }
        return v;
    }

    private class FotoView {
        public GridViewImageView afbeelding;
        public ImageView vinkje;
    }
}
