/*
 * Builds the picker's album list from MediaStore, with one entry per image bucket that holds the
 * bucket name, a picture count and a preview picture. setAlbumData queries all external images,
 * skips names beginning with a dot, groups rows by BUCKET_ID and then notifies the grid. getView
 * reuses item views and keeps each view's child views in a FotoAlbumView tag. After
 * viewHasBeenDestroyed the list is null and getCount returns 0.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.viewClasses.GridViewImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AlbumAdapter extends BaseAdapter {

    /**
     * Filled from HashMap.values(), so the order is the map's order, not the query's sort order.
     */
    private ArrayList<FotoAlbum> albums;
    private LayoutInflater inflater;
    private Context context;

    //<editor-fold desc="Override">

    public AlbumAdapter(Context context) {
        // The inflater comes from the activity; the context argument is used only by
        // checkAfbeelding(Uri).
        this.inflater = LayoutInflater.from(BaseModel.getActivity());
        this.albums = new ArrayList<>(0);
        this.context = context;
    }

    @Override
    public int getCount() {
        if (albums != null) {
            return albums.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        if (albums != null) {
            return albums.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // Every album reports id 0.
        return 0;
    }
    //</editor-fold>

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FotoAlbum album = (FotoAlbum) getItem(position);

        if (view == null) {
            view = getConvertView();
        }

        if (view != null) {
            AlbumAdapter.FotoAlbumView albumView = (AlbumAdapter.FotoAlbumView) view.getTag();
            if (album != null && albumView != null) {
                albumView.naam.setText(album.getDisplayName());
                albumView.afbeelding.setBitmapFileLocation(album.getMediaAlbumPreviewImageUri());
            }
        }

        return view;
    }

    /**
     * The first kept row of each bucket creates a FotoAlbum from the cursor, and its _ID becomes
     * the preview; later rows of that bucket only raise aantal. For example, rows A1, A2 and B1
     * give album A with count 2 and preview A1, and album B with count 1 and preview B1.
     */
    public void setAlbumData() {
        HashMap<Long, FotoAlbum> map = new HashMap<>();

        String[] projectie = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME , MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA};
        // Sorting is by bucket name only, so an album's preview is whichever of its rows the
        // provider returns first.
        String sortering = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " DESC";
        Cursor query = BaseModel.getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectie, null, null, sortering);

        if (query != null) {
            // On an empty cursor, isAfterLast is already true, so the loop does not run and the
            // list ends up empty.
            query.moveToFirst();
            int columnDiplayName = query.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int columnBucketId = query.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int columnUrl = query.getColumnIndex(MediaStore.Images.Media.DATA);

            while(!query.isAfterLast()) {
                // Verborgen bestanden overslaan
                String filename = query.getString(columnDiplayName);
                // Hidden names that begin with a dot are skipped; an empty name is kept and a null
                // name is dropped.
                if (filename != null && (filename.length() < 1 || filename.charAt(0) != '.')) {
                    long bucketID = query.getLong(columnBucketId);
                    if (!map.containsKey(bucketID)) {
                        map.put(bucketID, new FotoAlbum(query));
                    } else {
                        FotoAlbum album = map.get(bucketID);
                        if (album != null) {
                            album.verhoogAantalMet1();
                        }
                    }
                }
                query.moveToNext();
            }
            query.close();
        }
        // Replaces any earlier list completely rather than merging.
        albums = new ArrayList<>(map.values());
        notifyDataSetChanged();
    }

    public void viewHasBeenDestroyed() {
        albums = null;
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
     * Inflates one item with no parent and stores its child views in the tag, so getView can fill
     * reused views without looking them up again.
     */
    private View getConvertView() {
        View v = inflater.inflate(R.layout.gridview_album_item, null);
        if (v != null) {
            FotoAlbumView albumView = new FotoAlbumView();
            albumView.naam = (TextView) v.findViewById(R.id.gridViewAlbumItemNaam);
            albumView.afbeelding = (GridViewImageView) v.findViewById(R.id.gridViewAlbumItemAfbeelding);

            v.setTag(albumView);
        }
        return v;
    }

    /**
     * One MediaStore bucket, built from the cursor row of its first kept picture.
     */
    public class FotoAlbum {
        private long ID;
        private long bucketID;
        private String displayName;
        /**
         * Number of kept pictures in the bucket, starting at 1 for the row that created the album.
         */
        private int aantal;
        private String afbeeldingURL;

        public FotoAlbum(Cursor data) {
            this.ID = data.getLong(data.getColumnIndex(MediaStore.Images.Media._ID));
            this.bucketID = data.getLong(data.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            this.displayName = data.getString(data.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            this.afbeeldingURL = data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA));
            this.aantal = 1;
        }

        public int getAantal() {
            return aantal;
        }

        public long getLongID() {
            return ID;
        }

        public long getBucketID() {
            return bucketID;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void verhoogAantalMet1() {
            aantal ++;
        }

        public String getAfbeeldingURL() {
            return afbeeldingURL;
        }

        public void setAfbeeldingURL(String afbeeldingURL) {
            this.afbeeldingURL = afbeeldingURL;
        }

        /**
         * Builds the preview's content Uri from the first picture's _ID; for example, ID 42
         * appends /42 to the external images Uri.
         */
        public Uri getMediaAlbumPreviewImageUri() {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ID);
        }
    }

    private class FotoAlbumView {
        public TextView naam;
        public GridViewImageView afbeelding;
    }
}
