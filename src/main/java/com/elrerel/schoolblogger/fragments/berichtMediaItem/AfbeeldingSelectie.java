/*
 * Lets the user pick pictures from the device's photo albums, or take one with the camera, and
 * attach them to the active new post (Bericht) through a BerichtMediaItemHandler. One GridView
 * serves two modes: ALBUM shows the AlbumAdapter in two columns, and tapping an album switches to
 * AFBEELDINGEN, which shows that album's pictures in four columns with a fresh
 * AlbumAfbeeldingenAdapter. Ticked pictures collect in geselecteerdOpDezePagina and are copied
 * into randomly named files in the cache directory, listed in gekozenItems, when the user leaves
 * the album or presses the add button. The add button then creates one post media item per copied
 * path. Album data is only loaded once startSelection finds every needed read permission granted,
 * possibly after several rounds through permissionsResult.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.sound.SoundManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AfbeeldingSelectie extends SchoolpraatBloggerFragment {

    /**
     * Set once the add button has created at least one media item; backButtonPressedActivity then
     * routes to Overzicht instead of using the default back handling.
     */
    private boolean afbeeldingenToegevoegd;
    /**
     * Grid tap handler whose meaning depends on actieveModus: in ALBUM it opens the tapped album,
     * and in AFBEELDINGEN it toggles the tick on the tapped picture.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (actieveModus == MODUES.ALBUM) {
                if (albumAdapter != null) {
                    switchToAfbeeldingenModus((AlbumAdapter.FotoAlbum) albumAdapter.getItem(position));
                }
            } else if (actieveModus == MODUES.AFBEELDINGEN) {
                if (albumAfbeeldingenAdapter != null && geselecteerdOpDezePagina != null) {
                    MediaItem mediaItem = (MediaItem) albumAfbeeldingenAdapter.getItem(position);
                    if (mediaItem != null) {
                        // The item's flag and its membership in geselecteerdOpDezePagina are
                        // changed together, so a second tap on the same picture unticks and
                        // removes it; the sound plays only when ticking.
                        if (mediaItem.isAangevinkt()) {
                            mediaItem.setAangevinkt(false);
                            geselecteerdOpDezePagina.remove(mediaItem);
                        } else {
                            mediaItem.setAangevinkt(true);
                            geselecteerdOpDezePagina.add(mediaItem);
                            SoundManager.playSound(R.raw.selectie);
                        }
                    }
                    // Redraws the grid so the adapter shows or hides the tick mark of the changed
                    // picture.
                    albumAfbeeldingenAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Add button: first copies the still-ticked pictures of the open album, then creates a post
     * media item for every path in gekozenItems, including copies made while leaving earlier
     * albums.
     */
    private View.OnClickListener toevoegenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (gekozenItems != null && berichtMediaItemHandler != null) {
                addGeselecteerdAanGekozen();
                for (String bestandsPad : gekozenItems) {
                    // Set inside the loop, so an empty gekozenItems or a missing handler leaves
                    // the flag unchanged.
                    afbeeldingenToegevoegd = true;
                    berichtMediaItemHandler.createNewBerichtMediaItemVoorAfbeelding(bestandsPad);
                }
            }
            // Resetten naar Album overzicht
            actieveModus = MODUES.ALBUM;
            backAction();
        }
    };
    /**
     * Pictures ticked in the album that is currently open; emptied each time
     * addGeselecteerdAanGekozen copies them.
     */
    private ArrayList<MediaItem> geselecteerdOpDezePagina;
    /**
     * Cache-directory paths of the copies made so far, in copy order; read by the add button.
     */
    private ArrayList<String> gekozenItems;
    /**
     * Every path in this list is deleted from disk in onDestroyView.
     */
    private ArrayList<String> gemaakteCameraFotos;
    private Button toevoegen;
    private GridView gridView;
    private MODUES actieveModus;
    private AlbumAdapter albumAdapter;
    private AlbumAfbeeldingenAdapter albumAfbeeldingenAdapter;
    private BerichtMediaItemHandler berichtMediaItemHandler;
    /**
     * Holds the absolute path of the last file made by createImageFile; being static, it is shared
     * by all instances.
     */
    private static String mCurrentPhotoPath;

    /**
     * In AFBEELDINGEN the back press only returns to the album list. In ALBUM, if pictures were
     * added and no Overzicht is in the backlog, it opens Overzicht with this fragment's arguments
     * and removes itself. Otherwise the base class decides.
     */
    @Override
    public boolean backButtonPressedActivity() {
        if (actieveModus == MODUES.AFBEELDINGEN) {
            switchToAlbumModus();
            return false;
        } else {
            if (afbeeldingenToegevoegd && !hasFragmentLoadedInBacklog(Overzicht.class)) {
                previousFragmentAndRemoveSelf(getArgumentsForNextFragment(), Overzicht.class);
                return false;
            } else {
                return super.backButtonPressedActivity();
            }
        }
    }

    /**
     * After the base class records the picked image, only camera shots are handled here: the image
     * is saved to the device gallery, then copied to the cache, and the source is deleted because
     * the second argument is true.
     */
    @Override
    protected void imageSelected() {
        super.imageSelected();

        if (isSelectedImage() && isSelectedImageFromCamera()) {
            SchoolpraatBloggerModel.saveFileToDeviceGallery(selectedImage);
            verwerkGekozenAfbeelding(selectedImage, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All setup is skipped when no layout was inflated.
        if (rootView != null) {

            //<editor-fold desc="views verzamelen">
            toevoegen = (Button) findViewById(R.id.fragmentBerichtMediaItemAlbumSelectieToevoegen);
            gridView = (GridView) findViewById(R.id.fragmentBerichtMediaItemAlbumSelectieGridView);
            //</editor-fold>

            setData();
            setFonts();
            // Listeners are attached after setData has created the lists and adapter they use, and
            // before switchToAlbumModus puts the album adapter into the grid.
            setListeners();

            // Start in de modus ALBUM
            switchToAlbumModus();
            // The camera icon's tap is handled by rightIconClick.
            setTopRightIcon(R.drawable.icon_camera);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_bericht_media_item_afbeelding_selectie, inflater, container);
    }

    /**
     * Drops view, adapter and listener references and lets both adapters release their own, then
     * deletes every file listed in gemaakteCameraFotos. All fields are cleared before the base
     * class tears down the view.
     */
    @Override
    public void onDestroyView() {
        actieveModus = null;
        toevoegen = null;
        gridView = null;
        berichtMediaItemHandler = null;
        itemClickListener = null;
        toevoegenClickListener = null;

        if (albumAdapter != null) {
            albumAdapter.viewHasBeenDestroyed();
            albumAdapter = null;
        }
        if (albumAfbeeldingenAdapter != null) {
            albumAfbeeldingenAdapter.viewHasBeenDestroyed();
            albumAfbeeldingenAdapter = null;
        }

        if (gemaakteCameraFotos != null) {
            for (String pad : gemaakteCameraFotos) {
                File bestand = new File(pad);
                // The result of delete is not checked, so a file that cannot be removed simply
                // stays.
                bestand.delete();
            }
            gemaakteCameraFotos = null;
        }

        gekozenItems = null;
        geselecteerdOpDezePagina = null;

        super.onDestroyView();
    }

    /**
     * Only the photo-selection request code is handled here. On a grant, startSelection runs again
     * and may ask for the next permission in its chain; an empty or denied result leaves the grid
     * without album data. Other codes go to the base class.
     */
    @Override
    protected void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DefaultValues.REQUEST_READ_EXTERNAL_STORAGE_FOR_PHOTO_SELECTION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSelection();
            }
        } else {
            super.permissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void rightIconClick() {
        getImageFromCamera();
    }

    /**
     * Copies each ticked picture through its content Uri into the cache and appends the copies to
     * gekozenItems, then empties the selection so a later call cannot copy the same pictures
     * twice.
     */
    private void addGeselecteerdAanGekozen() {
        if (geselecteerdOpDezePagina != null && geselecteerdOpDezePagina.size() > 0) {
            for (MediaItem mediaItem : geselecteerdOpDezePagina) {
                verwerkGekozenAfbeelding(mediaItem.getMediaAlbumPreviewImageUri());
            }
            geselecteerdOpDezePagina.clear();
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the public Pictures directory; the name is
     * JPEG_, a yyyyMMdd_HHmmss stamp and an underscore, followed by a random part that
     * createTempFile adds before .jpg.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Creates the working lists and the album adapter, then looks up the active new post for the
     * blog manager's child id. Without a manager or an active post, berichtMediaItemHandler stays
     * null and the add button creates nothing. Ends by starting the permission check and album
     * loading.
     */
    private void setData() {
        // The numbers are initial capacities only; the lists grow as needed.
        gekozenItems = new ArrayList<>(50);
        gemaakteCameraFotos = new ArrayList<>(20);
        geselecteerdOpDezePagina = new ArrayList<>(20);
        albumAdapter = new AlbumAdapter(SchoolpraatBloggerModel.getApplicationContext());

        if (blogBeheerder != null) {
            Bericht bericht = Factory.getBerichtHandler(blogBeheerder.getKindid()).getActiefNieuwBericht();
            if (bericht != null) {
                berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(bericht);
            }
        }

        // Loading the sound here means it is ready before the first tick plays it.
        SoundManager.loadSound(R.raw.selectie);
        startSelection();
    }

    private void setFonts() {
        SchoolpraatBloggerModel.setMyriadPro(toevoegen);
    }

    /**
     * Requests at most one missing permission per call and then returns; permissionsResult calls
     * back here after each grant. On API 33 and up the chain is READ_MEDIA_IMAGES then
     * ACCESS_MEDIA_LOCATION; on API 29 to 32 it is READ_EXTERNAL_STORAGE then
     * ACCESS_MEDIA_LOCATION; below 29 it is only READ_EXTERNAL_STORAGE. All requests use the same
     * code, so each grant leads back here.
     */
    private void startSelection() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Permission nodig
            if (!isPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES)) {
                startRequestPermission(Manifest.permission.READ_MEDIA_IMAGES, DefaultValues.REQUEST_READ_EXTERNAL_STORAGE_FOR_PHOTO_SELECTION);
                return;
            }
        } else {
            // Permission nodig
            if (!isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, DefaultValues.REQUEST_READ_EXTERNAL_STORAGE_FOR_PHOTO_SELECTION);
                return;
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Permission nodig
            if (!isPermissionGranted(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                startRequestPermission(Manifest.permission.ACCESS_MEDIA_LOCATION, DefaultValues.REQUEST_READ_EXTERNAL_STORAGE_FOR_PHOTO_SELECTION);
                return;
            }
        }
        // Permission al gegeven
        if (albumAdapter != null) {
            albumAdapter.setAlbumData();
        }
    }

    /**
     * Copies a file path into a new randomly named file in the cache directory and records the
     * copy in gekozenItems; paths that are not regular files are ignored. With
     * sourceDeleteAfterHandling the source is deleted afterwards, whether or not the copy threw an
     * IOException.
     */
    private void verwerkGekozenAfbeelding(String filename, boolean sourceDeleteAfterHandling) {
        // Bestand opzoeken
        File sourceFile = new File(filename);
        // Controleren of het ook een bestand en geen map is
        if (sourceFile.isFile()) {
            // Random ID als eindbestand naam
            String randomID = SchoolpraatBloggerModel.getRandomUniqeID();
            String newFilename = BaseModel.getCacheDir() + "/" + randomID;

            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(newFilename)) {
                byte[] buf = new byte[8192];
                int bytesRead;
                // read returns -1 only at end of stream, so the loop copies 8 KB chunks until
                // then.
                while ((bytesRead = in.read(buf)) >= 0) {
                    out.write(buf, 0, bytesRead);
                }
                out.close();
                in.close();
                // The path is recorded only after the whole stream has been written without an
                // exception.
                if (gekozenItems != null) {
                    gekozenItems.add(newFilename);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (sourceDeleteAfterHandling) {
                sourceFile.delete();
            }
        }
    }

    /**
     * Same copy as above, but reads a content Uri through the content resolver and never deletes
     * the source. It returns without copying when there is no application context or the resolver
     * gives no stream.
     */
    private void verwerkGekozenAfbeelding(Uri sourceFileUri) {
        Context context = SchoolpraatBloggerModel.getApplicationContext();
        if (context == null) return;

        // Random ID als eindbestand naam
        String randomID = SchoolpraatBloggerModel.getRandomUniqeID();
        String newFilename = BaseModel.getCacheDir() + "/" + randomID;

        try (InputStream in = context.getContentResolver().openInputStream(sourceFileUri);
             FileOutputStream out = in == null ? null : new FileOutputStream(newFilename)) {
            if (in == null) return;
            byte[] buf = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buf)) >= 0) {
                out.write(buf, 0, bytesRead);
            }
            out.close();
            in.close();
            if (gekozenItems != null) {
                gekozenItems.add(newFilename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        // <editor-fold desc="Toevoegen button">
        setOnClickListener(toevoegen, toevoegenClickListener);
        // </editor-fold>

        // <editor-fold desc="GridView">
        if (gridView != null) {
            gridView.setOnItemClickListener(itemClickListener);
        }
        // </editor-fold>
    }

    /**
     * Clears the image memory cache, then, for a non-null album and an existing grid, shows the
     * album name as the title, releases the previous picture adapter, and shows a new one for the
     * album's bucket in four columns. The mode changes only when both album and grid exist.
     */
    private void switchToAfbeeldingenModus(AlbumAdapter.FotoAlbum album) {
        ImageManager.clearMemoryCache();
        if (album != null) {
            if (gridView != null) {
                setTitle(album.getDisplayName());
                setText(SchoolpraatBloggerModel.getStringFromResources(R.string.selecteer_fotos));
                actieveModus = MODUES.AFBEELDINGEN;

                if (albumAfbeeldingenAdapter != null) {
                    albumAfbeeldingenAdapter.viewHasBeenDestroyed();
                }
                albumAfbeeldingenAdapter = new AlbumAfbeeldingenAdapter(album.getBucketID());
                gridView.setNumColumns(4);
                gridView.setAdapter(albumAfbeeldingenAdapter);
            }
        }
    }

    /**
     * Copies the ticked pictures of the album being left first, so selections survive switching
     * between albums. Then it shows the album list in two columns with an empty subtitle. It also
     * runs at startup, when there is nothing to copy yet.
     */
    private void switchToAlbumModus() {
        addGeselecteerdAanGekozen();
        ImageManager.clearMemoryCache();
        actieveModus = MODUES.ALBUM;
        setTitle(SchoolpraatBloggerModel.getStringFromResources(R.string.selecteer_album));
        setText("");

        if (gridView != null) {
            gridView.setNumColumns(2);
            gridView.setAdapter(albumAdapter);
        }
    }

    //<editor-fold desc="Modus">
    private enum MODUES {
        ALBUM,
        AFBEELDINGEN
    }
    //</editor-fold>
}
