/*
 * Lets the user create or edit one media item of the active new post: pick a photo from the camera
 * or the library, enter a video URL, mark the item as main picture and save it. onActivityCreated
 * finds the views, loads or creates the item through the post's BerichtMediaItemHandler and fills
 * the form. The photo overlay starts camera or picker intents; their results come back in
 * onActivityResult, which copies the picture into the cache directory and refreshes the preview.
 * Saving copies the form into the item, has the handler send it, and handlerListener reacts to the
 * outcome. Upload and download listeners on the global handlers drive the progress bar and preview
 * until onDestroyView removes them and deletes the cached copy.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.schoolblogger.viewClasses.MultipleOptions;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AanmakenOfBijwerken extends SchoolpraatBloggerFragment
{
    /**
     * The three label strings are read in setData and also serve as the tags of the overlay
     * buttons. gekozenFoto holds the absolute path of the cached copy of the chosen photo; null or
     * empty means no new photo was chosen in this screen.
     */
    private String                              annuleren, bibliotheek, camera, gekozenFoto;

    private BerichtMediaItem                    berichtMediaItem;
    /**
     * Static, so one value is shared by every instance of this fragment. createImageFile writes it
     * just before the camera is launched, and onActivityResult reads it when the camera returns,
     * because the capture result intent does not carry the file path.
     */
    private static String                       mCurrentPhotoPath;

    private Button                              afbeeldingenSelecteren;
    private BerichtMediaItemHandler             berichtMediaItemHandler;
    private ImageView                           fotoPreview, youtubeOpenen;
    private KnoppenOverlay                      fotoSelecteren;
    private MultipleOptions                     hoofdAfbeelding;
    private Button                              opslaanButton;
    /**
     * Size passed to ImageManager for scaling the preview. Both stay 0 until
     * viewWidthAndHeightAreNowAvailable stores the measured width, so a preview loaded earlier is
     * requested with width 0.
     */
    private int                                 previewBreedte, previewHoogte;
    private ProgressBar                         progressBar;
    private View                                progressBarContainer;
    private TextView                            progressBarProgressText;

    /**
     * True when no existing item was found in the arguments and a new video item was created.
     * checkFormulier adds such an item to the handler on the first save and then clears the flag,
     * so a repeated save does not add it twice.
     */
    private boolean                             videoAanmaken;

    private EditText                            videoUrl;


    //Event listeners
    private View.OnClickListener afbeeldingSelecterenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(fotoSelecteren != null)
            {
                // Toggles the camera/library/cancel overlay built in setData; it is null if no
                // activity was available then.
                fotoSelecteren.onOpenSluitActie();
            }
        }
    };

    private View.OnClickListener fotoSelecterenButtenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v != null && v.getTag() != null && activity != null)
            {
                // The overlay buttons carry their label text as tag, so comparing the tag with the
                // label strings identifies the button. The cancel button matches neither branch
                // and does nothing here.
                if(v.getTag().equals(bibliotheek))
                {
                    Intent takePictureIntent = new Intent(Intent.ACTION_PICK);
                    // The picker is only started when some app can handle ACTION_PICK; otherwise
                    // the tap has no effect.
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
                    {
                        // The same flag is set before every external activity this fragment
                        // launches.
                        activity.setStopTheFinishOfAnActiviy(true);
                        takePictureIntent.setType("image/*");
                        startActivityForResult(takePictureIntent, DefaultValues.REQUEST_IMAGE_SELECT);
                    }
                }
                else if(v.getTag().equals(camera))
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
                    {
                        File photoFile = null;
                        try
                        {
                            // Creates the empty target file and records its path in
                            // mCurrentPhotoPath. If creation fails photoFile stays null and the
                            // camera is not started.
                            photoFile = createImageFile();
                        }
                        catch (IOException ex)
                        {

                        }

                        if (photoFile != null)
                        {
                            activity.setStopTheFinishOfAnActiviy(true);
                            // The camera app writes straight into the file created above, reached
                            // through a FileProvider content URI rather than a raw file path.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.elrerel.schoolblogger.provider", photoFile));
                            startActivityForResult(takePictureIntent, DefaultValues.REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener opslaanClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Does nothing while a save is running or when the form is not fully set up.
            checkFormulier();
        }
    };

    private DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void fileRegisterdToBeDownloaded(Download download){}
        @Override
        public void downloadProgress(Download download, int readedByte){}

        @Override
        public boolean fileDownloaded(Download download)
        {
            // Download callbacks may arrive off the main thread, so the preview refresh is posted
            // to the UI thread. Every completed download triggers it, not just this item's image.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setFoto();
                }
            });
            return false;
        }

        @Override
        public void fileDownloadFailed(Download download){}

        @Override
        public void fileDownloadedButAlreadyHandled(Download download)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setFoto();
                }
            });
        }
    };

    private HandlerListener handlerListener = new HandlerListener()
    {
        @Override
        public void onActionCompleted(String action, String returnCode, boolean actionSuccessful, Object objectReturned)
        {
            // Only the save action started by checkFormulier is handled; results of other handler
            // actions are ignored.
            if(action.equals("BERICHTEN_MEDIA_OPSLAAN"))
            {
                if(actionSuccessful)
                {
                    // On success the screen closes through the thread-safe back action, since the
                    // callback may arrive off the UI thread.
                    backActionThreadSafe();
                }
                else
                {
                    // Clearing the guard on failure lets the user press save again after fixing
                    // the form.
                    isCallActive = false;

                    // A missing-required-fields code gets its own message; every other failure
                    // code falls back to the generic error text.
                    if(returnCode.equals("NOTIFICATION_VERPLICHTE_VELDEN_LEEG"))
                    {
                        SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_REQUIRED_FIELDS_NOT_FILLED_IN);
                    }
                    else
                    {
                        SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_DEFAULT_ERROR_MESSAGE);
                    }
                }
            }
        }

        @Override
        public void noInternetConnection(String action)
        {
            if(action.equals("BERICHTEN_MEDIA_OPSLAAN"))
            {
                // After the user confirms the no-connection alert, the screen is closed.
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(16, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        backAction();
                    }
                });
            }
        }
    };

    private UploadListener uploadListener = new UploadListener()
    {
        @Override
        public void fileRegisterdToBeUploaded(Upload upload)
        {
            // The upload is identified by the cached photo path that checkFormulier stored as the
            // item's afbeeldingApp, so uploads of other files leave this progress bar alone.
            if(upload != null && berichtMediaItem != null && upload.getIdentifier() != null && upload.getIdentifier().equals(berichtMediaItem.getAfbeeldingApp()))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Adding 0 leaves the progress value unchanged and only refreshes the
                        // percentage text before the container is made visible.
                        addProgressBarProgress(0);
                        SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
                    }
                });
            }
        }

        @Override
        public void uploadAboutToBegin(Upload upload, final int totalSize)
        {
            if(upload != null && berichtMediaItem != null && upload.getIdentifier() != null && upload.getIdentifier().equals(berichtMediaItem.getAfbeeldingApp()))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(progressBar != null)
                        {
                            // The total upload size becomes the bar maximum, so progress is
                            // counted in the same units as the readedByte values passed to
                            // uploadProgress.
                            progressBar.setMax(totalSize);
                        }
                    }
                });
            }
        }

        @Override
        public void uploadSuccesful(Upload upload){}
        @Override
        public void uploadFailure(Upload upload, float remainingUploadSize){}

        @Override
        public void uploadProgress(Upload upload, final int readedByte)
        {
            if(upload != null && berichtMediaItem != null && upload.getIdentifier() != null && upload.getIdentifier().equals(berichtMediaItem.getAfbeeldingApp()))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // readedByte is the amount sent since the previous callback;
                        // addProgressBarProgress adds it to the running total.
                        addProgressBarProgress(readedByte);
                    }
                });
            }
        }
    };

    private View.OnClickListener youtubeOpenenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(videoUrl != null && activity != null)
            {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                // Whatever text is in the URL field is opened as-is with ACTION_VIEW, letting the
                // system choose the app.
                launchIntent.setData(Uri.parse(videoUrl.getText().toString()));

                activity.setStopTheFinishOfAnActiviy(true);
                startActivity(launchIntent);
            }
        }
    };


    @Override
    public boolean backButtonPressedActivity()
    {
        // While the photo overlay is open, the back button only closes it; otherwise the default
        // handling applies.
        if(fotoSelecteren != null && fotoSelecteren.isViewOpen())
        {
            fotoSelecteren.onOpenSluitActie();
            //Geef false terug om aan te geven dat we de backbuttonactie niet afgehandeld hebben
            //Zo wordt de overlay eerst gesloten en is het backbutton event afgehandeld
            return false;
        }

        return super.backButtonPressedActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The order matters: views must exist before fonts, listeners and form data use them, and
        // setData must load the item and build the overlay before setFormulierData and the click
        // listeners rely on them.
        if(rootView != null)
        {
            // Sets the screen texts from a fixed text id.
            setTextAndTitle(18);
            setViews();
            setData();
            setFonts();
            setListeners();
            setFormulierData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == DefaultValues.REQUEST_IMAGE_CAPTURE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                //Casus van camera
                //We gebruiken nu de mCurrentPhotoPath. Deze veld hebben wij gevuld als we de file die de foto bevat, hebben aangemaakt
                File foto = new File(mCurrentPhotoPath);
                if(foto.isFile())
                {
                    // true: the camera file in the public pictures directory is deleted once its
                    // cache copy exists, so only the cached copy remains.
                    setGekozenAfbeelding(foto, true);
                }
            }
        }
        else if(requestCode == DefaultValues.REQUEST_IMAGE_SELECT)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Library result: the file path is resolved from the returned content URI.
                getSelectedImage(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates this screen's layout through the base fragment's createView.
        return super.createView(R.layout.fragment_bericht_media_item_aanmaken_of_bijwerken, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        // Every listener is removed from its handler before its field is cleared, so the global
        // handlers keep no reference to this view after it is gone.
        berichtMediaItem                    = null;

        if(berichtMediaItemHandler != null)
        {
            berichtMediaItemHandler.removeHandlerListener(handlerListener);
            berichtMediaItemHandler         = null;
        }

        afbeeldingenSelecteren              = null;
        opslaanButton                       = null;
        videoUrl                            = null;
        fotoPreview                         = null;
        youtubeOpenen                       = null;

        if(fotoSelecteren != null)
        {
            // Lets the overlay release its own resources before the reference is dropped.
            fotoSelecteren.instanceWillBeDestroyed();
            fotoSelecteren                  = null;
        }

        hoofdAfbeelding                     = null;
        progressBar                         = null;
        progressBarProgressText             = null;
        progressBarContainer                = null;
        handlerListener                     = null;

        if(uploadListener != null)
        {
            UploadHandler.removeUploadListener(uploadListener);
            uploadListener = null;
        }

        if(downloadListener != null)
        {
            DownloadHandler.removeDownloadListener(downloadListener);
            downloadListener = null;
        }

        annuleren                           = null;
        bibliotheek                         = null;
        camera                              = null;

        // Must run before gekozenFoto is cleared, because it deletes the file at that path;
        // clearing first would leave the cached copy on disk.
        deleteGekozenFoto();
        gekozenFoto                         = null;

        afbeeldingSelecterenClickListener   = null;
        fotoSelecterenButtenClickListener   = null;
        opslaanClickListener                = null;
        youtubeOpenenClickListener          = null;

        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable()
    {
        if(fotoPreview != null)
        {
            // Only the width is measured; previewHoogte is set to 0, and setFoto is called again
            // so a preview requested before measurement is reloaded at the real width.
            previewBreedte = fotoPreview.getWidth();
            previewHoogte = 0;
            setFoto();
        }

        super.viewWidthAndHeightAreNowAvailable();
    }

    private void addProgressBarProgress(final int readedByte)
    {
        if(progressBar != null && progressBarProgressText != null)
        {
            // Progress accumulates from the per-callback amounts. Example: with max 2000 and
            // callbacks of 500 and 300, progress becomes 800 and the text shows Math.round(800 /
            // 2000 * 100) = 40 percent.
            progressBar.setProgress(progressBar.getProgress() + readedByte);
            progressBarProgressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage, Math.round(((float) progressBar.getProgress() / progressBar.getMax()) * 100)));
        }
    }

    private void checkFormulier()
    {
        // isCallActive blocks a second save while one is running; it is set here and reset by
        // handlerListener only when the save fails.
        if (!isCallActive)
        {
            if (berichtMediaItem != null & berichtMediaItemHandler != null && hoofdAfbeelding != null && videoUrl != null)
            {
                isCallActive                            = true;

                // The main-picture option counts as selected only when its value equals the
                // localized yes string; a missing selection counts as no.
                boolean isHoofdFoto                     = hoofdAfbeelding.getSelectedValue() != null && hoofdAfbeelding.getSelectedValue().equals(SchoolpraatBloggerModel.getStringFromResources(R.string.yes));

                //video url
                berichtMediaItem.setVideourl(videoUrl.getText().toString());

                //afbeelding
                if(gekozenFoto != null && !gekozenFoto.isEmpty())
                {
                    // A new photo replaces the server image: afbeeldingApp gets the local cache
                    // path, which the upload listener also uses to match progress, and afbeelding
                    // is cleared.
                    berichtMediaItem.setAfbeeldingApp(gekozenFoto);
                    berichtMediaItem.setAfbeelding("");
                    //We reseten de foto verwijderen boolean ook meteen
                    berichtMediaItem.setAfbeeldingVerwijderen(false);
                }

                /******************************************************************************/
                // Als we een video aanmaken dan moeten we de berichtMediaItem ook aan de handler
                // hangen.
                /******************************************************************************/
                if(videoAanmaken)
                {
                    // Puts the new video item into the handler's collection so that setHoofdFoto
                    // and the server call work on an item the handler knows.
                    berichtMediaItemHandler.addObject(berichtMediaItem);
                    videoAanmaken                                       = false;
                }

                //hoofdfoto (after the add above, so a new video is among the items it orders)
                berichtMediaItemHandler.setHoofdFoto(berichtMediaItem, isHoofdFoto);

                //Sturen web service activeren
                berichtMediaItemHandler.createOrUpdateBerichtMediaItemOnServer(berichtMediaItem);
            }
        }
    }

    /**
     * Creates an imagefile and stores its full path in mCurrentPhotoPath
     *
     * @return the created image file
     * @throws IOException when the file could not be created
     */
    private File createImageFile() throws IOException
    {
        // The date-time stamp plus the random suffix added by createTempFile keeps file names
        // distinct between captures.
        String timeStamp    = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes into the shared public pictures directory so the camera app can write to
        // it through the FileProvider URI.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Stored statically for onActivityResult, which has no other way to learn the path.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void deleteGekozenFoto()
    {
        // Deletes only the private cache copy made by setGekozenAfbeelding; the result of delete
        // is not checked.
        if(gekozenFoto != null && !gekozenFoto.isEmpty())
        {
            File oldFile = new File(gekozenFoto);
            oldFile.delete();
        }
    }

    private void getSelectedImage(Intent data)
    {
        // The content URI returned by the picker; the file path itself is read from the MediaStore
        // DATA column.
        Uri selectedImage           = data.getData();
        // Only the DATA column is read below. No row, no DATA column, a row without a file path,
        // or a path that is not a file, is ignored.
        String[] filePathColumn     = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME};

        // Get the cursor
        Cursor cursor               = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

        if(cursor != null)
        {
            // Move to first row
            boolean heeftRij            = cursor.moveToFirst();

            //Get the column index of MediaStore.Images.Media.DATA
            int columnIndex             = cursor.getColumnIndex(filePathColumn[0]);
            //Gets the String value in the column
            String imgDecodableString   = heeftRij && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

            if(imgDecodableString != null)
            {
                File gekozenFotoBestand = new File(imgDecodableString);
                if(gekozenFotoBestand.isFile())
                {
                    setGekozenAfbeelding(gekozenFotoBestand, false);
                }
            }

            // Closed after reading whether or not a usable path was found.
            cursor.close();
        }
    }

    private void setData()
    {
        // The handler belongs to the active new post of the current child; without a managing user
        // or an active post no handler or item is loaded and the form stays empty.
        if(blogBeheerder != null)
        {
            Bericht actiefBericht   = Factory.getBerichtHandler(blogBeheerder.getKindid()).getActiefNieuwBericht();
            if(actiefBericht != null)
            {
                berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(actiefBericht);
                berichtMediaItemHandler.setHandlerListener(handlerListener);

                Bundle extras = getArguments();
                if(extras != null)
                {
                    if (extras.containsKey("bericht_media_item_id"))
                    {
                        // The id can come as a String or an Integer and is looked up in a
                        // different way for each. A lookup that finds nothing leaves
                        // berichtMediaItem null without creating a new item.
                        Object mediaItemId = extras.get("bericht_media_item_id");

                        if(mediaItemId != null)
                        {
                            if(mediaItemId.getClass().equals(String.class))
                            {
                                berichtMediaItem = (BerichtMediaItem) berichtMediaItemHandler.getObjectByObject(mediaItemId);
                            }
                            else if(mediaItemId.getClass().equals(Integer.class))
                            {
                                berichtMediaItem = (BerichtMediaItem) berichtMediaItemHandler.getObjectByID((Integer) mediaItemId);
                            }
                            else
                            {
                                // A missing argument bundle, a missing key, a null value or an id
                                // of any other type all mean a new video item is being created.
                                videoAanmaken = true;
                            }
                        }
                        else
                        {
                            videoAanmaken = true;
                        }
                    }
                    else
                    {
                        videoAanmaken = true;
                    }
                }
                else
                {
                    videoAanmaken = true;
                }
            }
        }

        if(videoAanmaken && berichtMediaItemHandler != null)
        {
            // Created only when a handler exists; the item is not added to the handler until the
            // first save in checkFormulier.
            berichtMediaItem = berichtMediaItemHandler.createNewBerichtMediaItemVoorVideo();
        }

        annuleren       = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
        bibliotheek     = SchoolpraatBloggerModel.getStringFromResources(R.string.bibliotheek);
        camera          = SchoolpraatBloggerModel.getStringFromResources(R.string.camera);

        if(activity != null)
        {
            // Builds the overlay with two blue buttons and a red cancel button. Label and tag are
            // the same string, which fotoSelecterenButtenClickListener relies on to tell the
            // buttons apart.
            fotoSelecteren      = new KnoppenOverlay(activity.getLayoutInflater(), 19);
            fotoSelecteren.setButtonClickListener(fotoSelecterenButtenClickListener);

            fotoSelecteren.addButtonBlauw(camera, camera);
            fotoSelecteren.addButtonBlauw(bibliotheek, bibliotheek);
            fotoSelecteren.addButtonRood(annuleren, annuleren);
        }
    }

    private void setFonts()
    {
        SchoolpraatBloggerModel.setMyriadPro(afbeeldingenSelecteren);
        SchoolpraatBloggerModel.setMyriadPro(opslaanButton);
        SchoolpraatBloggerModel.setMyriadPro(videoUrl);
        SchoolpraatBloggerModel.setMyriadPro(progressBarProgressText);

        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenKopTekstAfbeeldingen);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenKopTekstVideoUrl);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenKopTekstHoofdafbeelding);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenHoofdafbeeldingOptie1);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenHoofdafbeeldingOptie2);
    }

    private void setFormulierData()
    {
        if(berichtMediaItem != null)
        {
            if(hoofdAfbeelding != null)
            {
                // Preselects yes or no so that checkFormulier reads back the item's current
                // main-picture state if the user changes nothing.
                if(berichtMediaItem.isHoofdfoto())
                {
                    hoofdAfbeelding.setSelectedValue(SchoolpraatBloggerModel.getStringFromResources(R.string.yes));
                }
                else
                {
                    hoofdAfbeelding.setSelectedValue(SchoolpraatBloggerModel.getStringFromResources(R.string.no));
                }
            }

            if(videoUrl != null)
            {
                videoUrl.setText(berichtMediaItem.getVideourl());
            }

            // The video URL field, its heading and the open-in-YouTube button are only made
            // visible for video items; for other kinds they keep the visibility the layout gives
            // them.
            if(berichtMediaItem.getSoort().equals(DefaultValues.BERICHT_MEDIA_ITEM_SOORT_VIDEO))
            {
                SchoolpraatBloggerModel.setViewVisible(videoUrl);
                SchoolpraatBloggerModel.setViewVisible(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenKopTekstVideoUrl);
                SchoolpraatBloggerModel.setViewVisible(youtubeOpenen);
            }
        }
    }

    private void setFoto()
    {
        if(berichtMediaItem != null)
        {
            // A photo chosen in this screen takes priority and is loaded from its cache path,
            // scaled to the preview size.
            if(gekozenFoto != null && !gekozenFoto.isEmpty())
            {
                ImageManager.fetchBitmapScaledThreaded(gekozenFoto, previewBreedte, previewHoogte, false, fotoPreview);
            }
            else
            {
                //only download when we need to
                if(!berichtMediaItem.isAfbeeldingVerwijderen())
                {
                    // Unless the item's image is marked for removal, its server image is
                    // requested. When that download finishes, downloadListener calls this method
                    // again to refresh the preview.
                    DownloadHandler.downloadFile(berichtMediaItem.getDownloadAfbeelding());
                }

                if(berichtMediaItem.getAfbeeldingApp() != null && !berichtMediaItem.getAfbeeldingApp().isEmpty())
                {
                    // afbeeldingApp is a local image path of the item; it is shown when set,
                    // scaled to the preview size.
                    ImageManager.fetchBitmapScaledThreaded(berichtMediaItem.getAfbeeldingApp(), previewBreedte, previewHoogte, false, fotoPreview);
                }
            }
        }
    }

    /**
     * In deze methode gaan wij de geselecteerde afbeelding in de /cache map van de applicatie plakken ipv het hier laten.
     * @param newFoto de geselecteerde afbeelding
     * @param deleteFile of het originele bestand daarna verwijderd moet worden
     */
    private void setGekozenAfbeelding(File newFoto, boolean deleteFile)
    {
        if(newFoto != null && newFoto.isFile())
        {
            String randomUniqeID    = SchoolpraatBloggerModel.getRandomUniqeID();
            // Each chosen photo gets a fresh random file name in the app cache directory, so a new
            // choice never overwrites the copy still in use.
            String newFilePath      = BaseModel.getCacheDir() + "/" + randomUniqeID;

            try(FileInputStream inSteam = new FileInputStream(newFoto);
                FileOutputStream outSteam = new FileOutputStream(newFilePath))
            {
                // Copies in 8 KB chunks until read returns -1 at end of stream. Example: a
                // 20,000-byte photo is written as 8192, 8192 and 3616 bytes.
                byte[] buffer = new byte[8192];
                int len;
                while((len = inSteam.read(buffer)) >= 0)
                {
                    outSteam.write(buffer, 0, len);
                }

                outSteam.close();
                inSteam.close();

                //verwijder oude file
                deleteGekozenFoto();

                //update naam
                gekozenFoto = newFilePath;
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Only camera captures pass true; files picked from the library belong to the user and
            // are left alone.
            if(deleteFile)
            {
                newFoto.delete();
            }

            //maak de memory cache leeg
            ImageManager.clearMemoryCache();
            setFoto();

        }
    }

    private void setListeners()
    {
        setOnClickListener(opslaanButton, opslaanClickListener);
        setOnClickListener(afbeeldingenSelecteren, afbeeldingSelecterenClickListener);
        setOnClickListener(youtubeOpenen, youtubeOpenenClickListener);

        // Registered with the global handlers so upload progress and finished downloads reach this
        // fragment; onDestroyView removes them again.
        DownloadHandler.addDownloadListener(downloadListener);
        UploadHandler.addUploadListener(uploadListener);
    }

    private void setViews()
    {
        // Looks up each view by id and casts it to the type the layout is expected to use; any
        // view missing from the layout stays null, and the methods using it check for that.
        afbeeldingenSelecteren          = (Button) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenSelecteer);
        opslaanButton                   = (Button) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenOpslaan);
        videoUrl                        = (EditText) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenVideoUrl);
        fotoPreview                     = (ImageView) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenAfbeelding);
        youtubeOpenen                   = (ImageView) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenYouTube);
        hoofdAfbeelding                 = (MultipleOptions) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenHoofdafbeelding);
        progressBar                     = (ProgressBar) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenProgressBar);
        progressBarProgressText         = (TextView) findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenProgressBarProgressText);
        progressBarContainer            = findViewById(R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenProgressBarContainer);
    }
}
