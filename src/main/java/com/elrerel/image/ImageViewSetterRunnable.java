package com.elrerel.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * De ImageViewSetterRunnable zet op de UI thread een geladen {@link Bitmap} in de {@link ImageView} en in de views die
 * bij de {@link ImageManager} op hetzelfde bestand wachten, zolang hun tag nog bij dit bestand hoort
 */
public class ImageViewSetterRunnable implements Runnable {
    private Bitmap bitmap;
    private ImageView imageView;
    private String filePath;
    private String fileIdentifier;


    /**
     * Basis constructor
     * @param bitmap de geladen bitmap
     * @param imageView je image view
     * @param filePath de filepath, de tag die de view moet hebben
     * @param fileIdentifier de sleutel (filepath + breedte + hoogte) waaronder wachtende views zijn geparkeerd
     */
    public ImageViewSetterRunnable(Bitmap bitmap, ImageView imageView, String filePath, String fileIdentifier){
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.filePath = filePath;
        this.fileIdentifier = fileIdentifier;
    }


    public void run(){
        setBitmapInImageView(imageView);

        // Views that asked for the same file while it was loading are served once; the list is
        // taken out of the ImageManager.
        ArrayList<ImageView> imageViewsInQueue = ImageManager.getImageViewsForFileIdentifier(fileIdentifier);
        if(imageViewsInQueue!=null){
            for(ImageView imageView : imageViewsInQueue){
                setBitmapInImageView(imageView);
            }
        }

        bitmap = null;
        imageView = null;
    }

    /**
     * A view whose tag no longer equals this path was reused for another file and is skipped.
     */
    private void setBitmapInImageView(ImageView imageView) {
        if(imageView!=null && imageView.getTag()!=null && imageView.getTag().equals(filePath)) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
