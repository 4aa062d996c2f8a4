/*
 * Shows the media items of the active new message in a list, with buttons to add a photo, add a
 * video or go back. When the activity is created it finds the views, builds the handler, adapter
 * and delete overlay, sets fonts and listeners, then asks the handler to fetch data from the
 * server. Deleting takes two steps: a row's delete icon stores the tagged item and opens the
 * overlay, and the overlay's delete button passes that stored item to the handler. onDestroyView
 * runs the adapter's and overlay's teardown and clears every field.
 */
package com.elrerel.schoolblogger.fragments.berichtMediaItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class Overzicht extends SchoolpraatBloggerFragment {

    private BerichtMediaItemHandler berichtMediaItemHandler;
    private OverzichtAdapter adapter;

    private Button fotoToevoegen;
    private Button videoToevoegen;
    private Button terugNaarBericht;
    private ListView listView;
    private KnoppenOverlay berichtMediaItemVerwijderen;
    private BerichtMediaItem berichtMediaItemTeVerwijderen;
    private String annuleren;
    private String verwijderen;

    @Override
    public boolean backButtonPressedActivity() {
        // While the delete overlay is showing, Back only closes it and returns false instead of
        // going to the parent's handling.
        if (berichtMediaItemVerwijderen != null && berichtMediaItemVerwijderen.isViewOpen()) {
            berichtMediaItemVerwijderen.onOpenSluitActie();
            return false;
        } else
            return super.backButtonPressedActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is inherited; when it is null, setup and the server call are all skipped.
        if (null != rootView) {
            fotoToevoegen = (Button) findViewById(R.id.fragmentBerichtMediaItemOverzichtFotoToevoegen);
            videoToevoegen = (Button) findViewById(R.id.fragmentBerichtMediaItemOverzichtVideoToevoegen);
            terugNaarBericht = (Button) findViewById(R.id.fragmentBerichtMediaItemOverzichtTerugNaarBericht);
            listView = (ListView) findViewById(R.id.fragmentBerichtMediaItemOverzichtListView);

            // setData must follow the lookups because it attaches the adapter to listView, and
            // startCall comes last because it uses the handler that setData creates.
            setData();
            setFonts();
            setListeners();

            startCall();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_bericht_media_item_overzicht, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // The adapter and overlay get their own teardown calls before their references are
        // dropped, and super.onDestroyView runs only after all fields are cleared.
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        if (berichtMediaItemVerwijderen != null) {
            berichtMediaItemVerwijderen.instanceWillBeDestroyed();
            berichtMediaItemVerwijderen = null;
        }
        berichtMediaItemHandler = null;
        berichtMediaItemTeVerwijderen = null;
        fotoToevoegen = null;
        videoToevoegen = null;
        terugNaarBericht = null;
        listView = null;
        fotoToevoegenClickListener = null;
        videoToevoegenClickListener = null;
        verwijderBerichtMediaItemClickListener = null;
        berichtMediaItemItemClickListener = null;
        berichtMediaItemVerwijderenButtenClickListener = null;
        annuleren = null;
        verwijderen = null;
        super.onDestroyView();
    }

    private void setData() {
        if (blogBeheerder != null) {
            // When blogBeheerder's handler has no active new message, the media handler stays
            // null, so no adapter is made, the list stays empty and startCall does nothing.
            Bericht bericht = Factory.getBerichtHandler(blogBeheerder.getKindid()).getActiefNieuwBericht();

            if (bericht != null)
                berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(bericht);
            // Both strings are loaded before the overlay is built because they are passed to its
            // button calls, and verwijderen is later compared with the clicked button's tag.
            annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
            verwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.verwijderen);
            if (berichtMediaItemHandler != null) {
                // verwijderBerichtMediaItemClickListener is already set here because field
                // initializers run when the fragment is constructed, before onActivityCreated.
                adapter = new OverzichtAdapter(verwijderBerichtMediaItemClickListener);
                adapter.setBaseHandlerDataChangedListener(berichtMediaItemHandler);
                adapter.setObjects(berichtMediaItemHandler.getAllObjectsSortedCloned());
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
            // The overlay is built whenever activity exists, even when there is no handler.
            if (activity != null) {
                berichtMediaItemVerwijderen = new KnoppenOverlay(activity.getLayoutInflater(), 17);
                berichtMediaItemVerwijderen.setButtonClickListener(berichtMediaItemVerwijderenButtenClickListener);
                berichtMediaItemVerwijderen.addButtonBlauw(annuleren, annuleren);
                berichtMediaItemVerwijderen.addButtonRood(verwijderen, verwijderen);
            }
        }
    }

    private void setFonts() {
        SchoolpraatBloggerModel.setMyriadPro(fotoToevoegen);
        SchoolpraatBloggerModel.setMyriadPro(videoToevoegen);
        SchoolpraatBloggerModel.setMyriadPro(terugNaarBericht);
    }

    private void setListeners() {
        setOnClickListener(fotoToevoegen, fotoToevoegenClickListener);
        setOnClickListener(videoToevoegen, videoToevoegenClickListener);
        setOnClickListener(terugNaarBericht, onClickListenerBackAction);
        if (listView != null) {
            listView.setOnItemClickListener(berichtMediaItemItemClickListener);
        }
    }

    private void startCall() {
        if (berichtMediaItemHandler != null)
            berichtMediaItemHandler.getDataFromTheServer(true);
    }

    private View.OnClickListener fotoToevoegenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextFragment(getArgumentsForNextFragment(), AfbeeldingSelectie.class);
        }
    };
    private View.OnClickListener videoToevoegenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The video button opens AanmakenOfBijwerken with only the base arguments and no media
            // item id, unlike a row click.
            nextFragment(getArgumentsForNextFragment(), AanmakenOfBijwerken.class);
        }
    };

    private AdapterView.OnItemClickListener berichtMediaItemItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                BerichtMediaItem item = (BerichtMediaItem) adapter.getItem(position);
                if (item != null) {
                    Bundle argumenten = getArgumentsForNextFragment();
                    // A new Bundle is used when there are no base arguments, so the id can still
                    // be added.
                    if (argumenten == null)
                        argumenten = new Bundle();
                    // Items on the server pass their int getVeldid and local ones their String
                    // getAppId, both under the same key, so the value's type differs between the
                    // two cases.
                    if (item.isOnServer())
                        argumenten.putInt("bericht_media_item_id", item.getVeldid());
                    else
                        argumenten.putString("bericht_media_item_id", item.getAppId());
                    nextFragment(argumenten, AanmakenOfBijwerken.class);
                }
            }
        }
    };
    private View.OnClickListener berichtMediaItemVerwijderenButtenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a String tag is handled. For any string other than verwijderen nothing happens,
            // and the item to delete is the one stored earlier by the row's delete icon.
            if (v != null && v.getTag() != null && v.getTag().getClass().equals(String.class)) {
                String actie = (String) v.getTag();
                if (verwijderen.equals(actie)) {
                    if (berichtMediaItemHandler != null) {
                        berichtMediaItemHandler.deleteObjectFromTheServer(berichtMediaItemTeVerwijderen);
                    }
                }
            }
        }
    };
    private View.OnClickListener verwijderBerichtMediaItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                Object tag = v.getTag();
                // getClass().equals also rejects subclasses of BerichtMediaItem. The tag is the
                // row's item, set by the adapter at each bind. It is kept until the overlay's
                // delete button uses it, and onOpenSluitActie then toggles the overlay.
                if (tag.getClass().equals(BerichtMediaItem.class)) {
                    berichtMediaItemTeVerwijderen = (BerichtMediaItem) tag;
                    if (berichtMediaItemVerwijderen != null) {
                        berichtMediaItemVerwijderen.onOpenSluitActie();
                    }
                }
            }
        }
    };
}
