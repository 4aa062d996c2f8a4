package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaItem {

    private String displayName;
    private long ID;
    private String afbeeldingURL;
    private boolean isAangevinkt;

    /**
     * Reads the row at the cursor's current position. The cursor must include the _ID,
     * DISPLAY_NAME and DATA columns.
     */
    public MediaItem(Cursor cursor) {
        ID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        displayName = cursor.getString(cursor.getColumnIndex((MediaStore.Images.Media.DISPLAY_NAME)));
        afbeeldingURL = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    }

    /**
     * ID stays 0 here, so equals matches these items with each other by afbeeldingURL.
     */
    public MediaItem(String afbeeldingURL) {
        this.afbeeldingURL = afbeeldingURL;
    }

    public long getLongID() {
        return ID;
    }

    public String getDisplayName() {
        return displayName;
    }
    public String getAfbeeldingURL(){
        return afbeeldingURL;
    }
    public boolean isAangevinkt(){return isAangevinkt;}
    public void setAangevinkt(boolean aangevinkt){isAangevinkt = aangevinkt;}
    public void setAfbeeldingURL(String afbeeldingURL) {
        this.afbeeldingURL = afbeeldingURL;
    }
    @Override
    public boolean equals(Object mediaItem) {
        // A nonzero ID marks an item read from the media store, so when either has one they are
        // matched by ID. When both have ID 0 the image paths are compared instead.
        if (ID != 0 || ((MediaItem) mediaItem).getLongID() != 0) {
            return ID == ((MediaItem) mediaItem).getLongID();
        } else
            return afbeeldingURL.equals(((MediaItem) mediaItem).getAfbeeldingURL());
    }
    /**
     * Appends ID to the external images URI. It is only meaningful for items built from a cursor.
     */
    public Uri getMediaAlbumPreviewImageUri() {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ID);
    }
}
