/*
 * Shows the file attachments of the active new message and lets the user add, open, download and
 * delete them. onActivityCreated finds the views, then setData builds the attachment handler, the
 * list adapter and the delete-confirmation overlay. setListeners registers the global download
 * listener and the click handlers, and startCall then asks the handler to load data from the
 * server. Tapping a row opens the file if it is available locally, and otherwise starts a download
 * and remembers the row so the download listener can open it when the matching download finishes.
 * Deleting takes two taps: the row's delete icon stores the item and opens the overlay, and the
 * overlay's delete button passes that item to the handler.
 */
package com.elrerel.schoolblogger.fragments.berichtBestandItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;
import com.elrerel.schoolblogger.handlers.BerichtBestandItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.io.File;

public class Overzicht extends SchoolpraatBloggerFragment
{
    private Button bestandToevoegen;
    private Button terugNaarBericht;

    private ListView listView;

    private OverzichtAdapter adapter;

    private BerichtBestandItemHandler berichtBestandItemHandler;

    /**
     * Confirmation overlay for deleting. onOpenSluitActie is the call that opens it from a row's
     * delete icon and also the call that closes it on back.
     */
    private KnoppenOverlay berichtBestandItemVerwijderen;

    /**
     * Item waiting for confirmation. It is set when a row's delete icon is tapped and read when
     * the overlay's delete button is pressed.
     */
    private BerichtBestandItem berichtBestandItemTeVerwijderen;

    /**
     * The two strings serve as both the label and the tag of the overlay buttons. The overlay
     * click listener tells the buttons apart by comparing the tag with verwijderen.
     */
    private String annuleren;
    private String verwijderen;

    /**
     * Only one pending download target is kept. Every row tap clears it, so a download started by
     * an earlier tap no longer opens a file when it finishes.
     */
    private BerichtBestandItem lastSelectedItemForDownload;

    @Override
    public boolean backButtonPressedActivity()
    {
        // While the confirmation overlay is open, back closes it and returns false instead of
        // leaving the screen.
        if(berichtBestandItemVerwijderen != null && berichtBestandItemVerwijderen.isViewOpen())
        {
            berichtBestandItemVerwijderen.onOpenSluitActie();
            return false;
        }
        else
        return super.backButtonPressedActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without a root view none of the views, listeners or data are set up, and the server call
        // is not made.
        if(rootView != null)
        {
            bestandToevoegen = (Button) findViewById(R.id.fragmentBerichtBestandItemOverzichtFotoToevoegen);
            terugNaarBericht = (Button) findViewById(R.id.fragmentBerichtBestandItemOverzichtTerugNaarBericht);

            listView = (ListView) findViewById(R.id.fragmentBerichtBestandItemOverzichtListView);

            // startCall runs last, after setData has linked the adapter to the handler as its
            // data-changed listener.
            setData();
            setFonts();
            setListeners();
            startCall();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_bericht_bestand_item_overzicht, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        // DownloadHandler is static and holds the listener, so it is removed here to stop
        // callbacks into a fragment whose view is gone.
        if(adapter != null)
        {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }

        if(downloadListener != null)
        {
            DownloadHandler.removeDownloadListener(downloadListener);
            downloadListener = null;
        }

        if(berichtBestandItemVerwijderen != null)
        {
            berichtBestandItemVerwijderen.instanceWillBeDestroyed();
            berichtBestandItemVerwijderen = null;
        }

        berichtBestandItemHandler = null;

        berichtBestandItemTeVerwijderen = null;

        bestandToevoegen = null;
        terugNaarBericht = null;

        listView = null;

        bestandToevoegenClickListener = null;
        verwijderBerichtBestandItemClickListener = null;
        berichtBestandItemItemClickListener = null;
        berichtBestandItemVerwijderenButtenClickListener = null;

        annuleren = null;
        verwijderen = null;

        lastSelectedItemForDownload = null;

        super.onDestroyView();
    }

    /**
     * Every branch that has a selected file deletes it once it has been checked or used.
     */
    @Override
    protected void fileSelected()
    {
        if(isSelectedFile() && berichtBestandItemHandler != null)
        {
            // kijken of de extensie past
            if(isAllowedFileExtension())
            {
                long size = new File(selectedFile).length();

                // The limit is 1024 * 1024 * 100 = 104,857,600 bytes. For example, a 150 MB file
                // is 157,286,400 bytes, which is over the limit, so the file is deleted and alert
                // 25 is shown.
                if(size > 1024 * 1024 * 100) // 100 mb
                {
                    deleteSelectedFile();

                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(25);
                }
                else
                {
                    // The name and extension are set before setBestand_typeViaExtension derives
                    // the type. The item is processed and saved before the handler is notified
                    // that a file was added. The (int) cast cannot overflow, because size is at
                    // most 104,857,600 here.
                    BerichtBestandItem berichtBestandItem = berichtBestandItemHandler.createNewBerichtBestandItem();

                    berichtBestandItem.setBestandApp(selectedFile);
                    berichtBestandItem.setBestand_extensie(selectedFileExtension);
                    berichtBestandItem.setBestand_naam(selectedFileName);
                    berichtBestandItem.setBestand_grootte((int) size);
                    berichtBestandItem.setBestand_typeViaExtension();
                    berichtBestandItem.processFile();
                    berichtBestandItem.saveDataToDatabase();

                    berichtBestandItemHandler.notifyFileAdded();

                    deleteSelectedFile();
                }
            }
            else
            {
                deleteSelectedFile();

                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(24);
            }
        }
    }

    /**
     * The match is exact and case-sensitive, so "PDF" or "Jpg" is rejected, as are a null or empty
     * extension.
     */
    private boolean isAllowedFileExtension()
    {
        return selectedFileExtension != null && !selectedFileExtension.isEmpty() && (selectedFileExtension.equals("pdf")
                || selectedFileExtension.equals("doc") || selectedFileExtension.equals("docx")
                || selectedFileExtension.equals("xls") || selectedFileExtension.equals("xlsx")
                || selectedFileExtension.equals("ppt") || selectedFileExtension.equals("pptx")
                || selectedFileExtension.equals("png") || selectedFileExtension.equals("jpg")
                || selectedFileExtension.equals("jpeg") || selectedFileExtension.equals("gif"));
    }

    private void openBerichtBestandItem(BerichtBestandItem berichtBestandItem)
    {
        if(berichtBestandItem == null)
        {
            return;
        }

        // The file is opened outside the app, using its display name and its local path.
        SchoolpraatBloggerModel.openBestandBuitenApp(berichtBestandItem.getBestand_naam(), berichtBestandItem.getBestandApp());
    }

    private View.OnClickListener bestandToevoegenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getFileFromDevice();
        }
    };

    private AdapterView.OnItemClickListener berichtBestandItemItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            if(adapter != null)
            {
                BerichtBestandItem berichtBestandItem = (BerichtBestandItem) adapter.getItem(position);

                if(berichtBestandItem != null)
                {
                    // The previous target is cleared first, so only this tap's download can
                    // trigger an open.
                    lastSelectedItemForDownload = null;

                    if(berichtBestandItem.isFileAvailable()) // de file is beschikbaar open de file
                    {
                        openBerichtBestandItem(berichtBestandItem);
                    }
                    else // de file is niet beschikbaar download hem
                    {
                        lastSelectedItemForDownload = berichtBestandItem;
                        // The item is remembered before the download starts, so a completion
                        // callback can find it.
                        DownloadHandler.downloadFile(berichtBestandItem.getDownloadBestand());
                    }
                }
            }
        }
    };

    /**
     * Both the fresh and the already-handled download callbacks are sent to the same matching
     * logic. Progress, failure and registration are ignored, so after a failed download the item
     * stays pending until the next tap.
     */
    private DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public boolean fileDownloaded(Download download)
        {
            Overzicht.this.fileDownloaded(download);

            return false;
        }

        @Override
        public void fileDownloadedButAlreadyHandled(Download download)
        {
            Overzicht.this.fileDownloaded(download);
        }

        @Override
        public void downloadProgress(Download download, int downloadProgress)
        {

        }

        @Override
        public void fileDownloadFailed(Download download)
        {

        }

        @Override
        public void fileRegisterdToBeDownloaded(Download download)
        {

        }
    };

    /**
     * A download is matched to the pending item by comparing its identifier with the item's
     * getBestand value, which is the same identifier the adapter gives to the row's progress bar.
     * For example, if the user taps item X and a download with identifier X completes, X opens and
     * the pending item is cleared; a download with identifier Y is ignored.
     */
    private void fileDownloaded(Download download)
    {
        if(download != null && lastSelectedItemForDownload != null)
        {
            if (download.getIdentifier() == null)
                return;

            if (download.getIdentifier().equals(lastSelectedItemForDownload.getBestand()))
            {
                openBerichtBestandItem(lastSelectedItemForDownload);

                lastSelectedItemForDownload = null;
            }
        }
    }

    private View.OnClickListener berichtBestandItemVerwijderenButtenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Only a tag whose exact class is String is accepted. Pressing annuleren matches
            // nothing here, so no delete is sent.
            if(view != null && view.getTag() != null && view.getTag().getClass().equals(String.class))
            {
                if(verwijderen.equals(view.getTag()) && berichtBestandItemHandler != null)
                {
                    berichtBestandItemHandler.deleteObjectFromTheServer(berichtBestandItemTeVerwijderen);
                }
            }
        }
    };

    private View.OnClickListener verwijderBerichtBestandItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view != null && view.getTag() != null)
            {
                Object tag = view.getTag();

                // The tag is the row's item, set by the adapter on each bind. Subclasses of
                // BerichtBestandItem are rejected by the exact class check.
                if(tag.getClass().equals(BerichtBestandItem.class))
                {
                    berichtBestandItemTeVerwijderen = (BerichtBestandItem) view.getTag();

                    // vraag bevestiging om het weg te doen
                    if(berichtBestandItemVerwijderen != null)
                    {
                        berichtBestandItemVerwijderen.onOpenSluitActie();
                    }
                }
            }
        }
    };

    private void setData()
    {
        // The handler exists only if there is an active new message. Without one there is no
        // adapter, the list stays empty and startCall does nothing, but the overlay is still
        // built.
        if(blogBeheerder != null)
        {
            Bericht nieuwBericht = Factory.getBerichtHandler(blogBeheerder.getKindid()).getActiefNieuwBericht();

            if (nieuwBericht != null)
            {
                berichtBestandItemHandler = Factory.getBerichtBestandItemHandler(nieuwBericht);
            }

            annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
            verwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.verwijderen);

            if(berichtBestandItemHandler != null)
            {
                adapter = new OverzichtAdapter(verwijderBerichtBestandItemClickListener);
                adapter.setBaseHandlerDataChangedListener(berichtBestandItemHandler);
                // The adapter gets the handler's cloned, sorted list rather than the list itself.
                adapter.setObjects(berichtBestandItemHandler.getAllObjectsSortedCloned());

                // stop de adapter in de listview
                if(listView != null)
                {
                    listView.setAdapter(adapter);
                }
            }

            // maak het knoppen overlay aan
            if(activity != null)
            {
                // The button strings are loaded just above, before the overlay buttons are added,
                // because each button uses them as both label and tag.
                berichtBestandItemVerwijderen = new KnoppenOverlay(activity.getLayoutInflater(), 45);
                berichtBestandItemVerwijderen.setButtonClickListener(berichtBestandItemVerwijderenButtenClickListener);
                berichtBestandItemVerwijderen.addButtonBlauw(annuleren, annuleren);
                berichtBestandItemVerwijderen.addButtonRood(verwijderen, verwijderen);
            }
        }
    }

    private void setFonts()
    {
        SchoolpraatBloggerModel.setMyriadPro(bestandToevoegen);
        SchoolpraatBloggerModel.setMyriadPro(terugNaarBericht);
    }

    private void setListeners()
    {
        // This registration is undone in onDestroyView.
        DownloadHandler.addDownloadListener(downloadListener);

        setOnClickListener(bestandToevoegen, bestandToevoegenClickListener);
        setOnClickListener(terugNaarBericht,onClickListenerBackAction);

        if(listView != null)
        {
            listView.setOnItemClickListener(berichtBestandItemItemClickListener);
        }
    }

    private void startCall()
    {
        // With no handler, because there is no active new message, no server call is made.
        if(berichtBestandItemHandler != null)
        {
            berichtBestandItemHandler.getDataFromTheServer(true);
        }
    }
}
