package com.elrerel.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;

/**
 * De ImageRunnable laadt een geschaalde {@link Bitmap} via de {@link ImageManager} en zet deze op de UI thread in de {@link android.widget.ImageView}, zolang de tag van de view nog bij dit bestand hoort
 */
public class ImageRunnable implements Runnable {
    private String filePath;
    private Uri imageUri;
    private int reqHeight;
    private int reqWidth;
    private boolean keepAspectRatio;
    private boolean storeInCache;
    private ImageView imageView;
    private boolean encrypted;


    /**
     * Basis constructor
     * @param filePath de filepath
     * @param reqWidth de image width
     * @param reqHeight de image height
     * @param keepAspectRatio ratio
     * @param storeInCache of je het image in de cache wilt bijhouden
     * @param imageView je image view
     * @param encrypted of het bestand encrypted is
     */
    public ImageRunnable(String filePath, int reqWidth, int reqHeight, boolean keepAspectRatio, boolean storeInCache, ImageView imageView, boolean encrypted){
        this.filePath = filePath;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.keepAspectRatio = keepAspectRatio;
        this.storeInCache = storeInCache;
        this.imageView = imageView;
        this.encrypted = encrypted;
    }


    /**
     * Secundaire constructor
     */
    public ImageRunnable(Uri imageUri, int reqWidth, int reqHeight, boolean keepAspectRatio, boolean storeInCache, ImageView imageView, boolean encrypted){
        // A null imageUri leaves every field at its default, so run() loads nothing.
        if(imageUri==null){
            return;
        }
        this.imageUri = imageUri;
        // The view's tag must equal this string for the image to be set.
        this.filePath = imageUri.toString();
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.keepAspectRatio = keepAspectRatio;
        this.storeInCache = storeInCache;
        this.imageView = imageView;
        this.encrypted = encrypted;
    }



    public void run(){
        // The key joins path, width and height with no separator; "a.jpg", 200 and 100 give
        // "a.jpg200100". The same key is removed from the load queue at the end.
        String fileIdentifier = getFilePath() + reqWidth + reqHeight;


        // Loading is skipped when the view's tag no longer equals this path, so a recycled view is
        // not filled with the wrong image.
        if(getImageView()!=null && getImageView().getTag()!=null && getImageView().getTag().equals(getFilePath())) {
            Bitmap bitmapToSet = null;
            if(imageUri!=null){
                bitmapToSet = ImageManager.fetchBitmapScaled(imageUri, reqWidth, reqHeight, keepAspectRatio, storeInCache, encrypted);
            } else {
                //Normale situatie
                bitmapToSet = ImageManager.fetchBitmapScaled(getFilePath(), reqWidth, reqHeight, keepAspectRatio, storeInCache, encrypted);
            }
            // The tag is checked again after the slow fetch, because the view may have been
            // rebound to another file in the meantime.
            if(getImageView()!=null && getImageView().getTag()!=null && getImageView().getTag().equals(getFilePath())) {
                if( BaseModel.getActivity() != null && BaseModel.getActivity().getActivityStatus() <= BaseActivity.ACTIVITY_ISRUNNING ) {
                    BaseModel.getActivity().runOnUiThread(new ImageViewSetterRunnable(bitmapToSet, getImageView(), getFilePath(), fileIdentifier));
                }
            }
        }
        System.gc();
        // This runs on every path, so the same file and size can be queued again.
        ImageManager.getFilesAlreadyInQueue().remove(fileIdentifier);
        filePath = null;
        imageView = null;
    }

    private ImageView getImageView() {
        return imageView;
    }

    private String getFilePath() {
        return filePath;
    }
}
