/*
 * Shows a list of groups to choose from and hands the chosen groups on as a JSON array, either to
 * a fragment named in the arguments or back to the calling GroepSelectieActivity. The groups come
 * from groepHandler and are merged with an earlier selection passed in as a JSON string, so
 * earlier choices show as already selected. Setup runs in a fixed order in onActivityCreated: find
 * views, read arguments and build the adapter and logout overlay, register listeners, then ask the
 * server for groups. When a successful "GROEPEN_GET" arrives, the list is rebuilt on the UI
 * thread. onDestroyView unregisters the handler listener and drops the view-bound references.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.GroepSelectieActivity;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.dataClasses.GroepSelectieItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroepsKeuze extends SchoolpraatBloggerFragment {

    //--Variabelen--

    private boolean isMeerdereGroepenSelectieToegestaan, isSubselectieToegestaan, isGroepAlgemeenToegestaan, isSelectieActivity;
    private ListView listView;
    private GroepsKeuzeAdapter adapter;
    /**
     * The list last handed to the adapter; the single-selection click logic clears selection on
     * every item in it.
     */
    private List<BaseObject> groepen;
    private Button verwerkSelectie;
    /**
     * geselecteerdeGroepen is the earlier selection as a JSON array string from the arguments, in
     * the same groepid/sub_selectie shape that verwerkGroepSelectie produces.
     */
    private String fragmentToLoad, geselecteerdeGroepen, activeModule;
    private String annuleren, uitloggen;
    private KnoppenOverlay uitloggenAlert;

    //--Override methoden--

    @Override
    public boolean backButtonPressedActivity(){
        // An open logout overlay takes the back press and is closed, so the press is not handed on
        // to the superclass handling.
        if(uitloggenAlert!= null && uitloggenAlert.isViewOpen()){
            uitloggenAlert.onOpenSluitActie();
            return false;
        }
        else return super.backButtonPressedActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before setData so the adapter can be attached and the button text
        // set, and startCall runs last so handlerListener is already registered when the server
        // answer comes in.
        if(rootView != null) {
            listView = (ListView)findViewById(R.id.fragmentStandaardGroepskeuzeListView);
            verwerkSelectie = (Button)findViewById(R.id.fragmentGroepsKeuzeVerwerkSelectie);
            setData();
            setListeners();
            setFonts();
            startCall();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_standaard_groepskeuze, inflater, container);
    }

    @Override
    public void onDestroyView(){
        // The adapter is told first so it can release its own view state before the reference is
        // dropped.
        if( adapter != null ){
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        // Unregistering keeps later handler callbacks from rebuilding the list of a view that no
        // longer exists.
        if( groepHandler != null )
            groepHandler.removeHandlerListener(handlerListener);
        verwerkSelectie = null;
        listView = null;
        itemClickListener = null;
        handlerListener = null;
        if( uitloggenAlert != null ){
            uitloggenAlert.instanceWillBeDestroyed();
            uitloggenAlert = null;
        }
        annuleren = null;
        uitloggen = null;
        uitloggenClickListeners = null;
        verwerkSelectieClickListener = null;
        super.onDestroyView();
    }

    @Override
    public void rightIconClick(){
        if( uitloggenAlert != null )
            uitloggenAlert.onOpenSluitActie();
    }

    //--Databehandelingsmethoden--

    private SparseArray<JSONObject> getGeselecteerdeGroepenIds(){
        SparseArray<JSONObject> geselecteerdeGroepen = null;
        if( this.geselecteerdeGroepen != null && !this.geselecteerdeGroepen.isEmpty() ) {
            JSONArray jsonArray = JSON.getJSONArrayFromString(this.geselecteerdeGroepen);
            if (jsonArray != null) {
                int length = jsonArray.length();
                geselecteerdeGroepen = new SparseArray<>(jsonArray.length());
                for (int i = 0; i < length; i++) {
                    JSONObject jsonGroepDetail = JSON.getJSONObjectFromJSONArray(jsonArray, i);
                    if (jsonGroepDetail != null)
                        geselecteerdeGroepen.put(JSON.getIntFromJSONObject(jsonGroepDetail, "groepid"), jsonGroepDetail);
                }
            }
        }
        // An empty map rather than null is returned for a missing, empty or unparseable string, so
        // getGroepen can look up ids without null checks.
        if( geselecteerdeGroepen == null )
            geselecteerdeGroepen = new SparseArray<>(0);
        return geselecteerdeGroepen;
    }

    /**
     * Builds the selectable items by walking the handler's filtered, sorted groups and marking
     * each one selected if its id was in the earlier selection. Matched ids are removed, and any
     * ids left over (earlier selected but not in the filtered list) are looked up by id and added
     * as selected but not selectable. Example: earlier ids {3, 7}, handler returns groups 3 and 5;
     * items become 3 selected, 5 unselected, 7 selected but locked. Returns null if blogBeheerder,
     * groepHandler or the handler's list is missing.
     */
    private List<BaseObject> getGroepen(){
        List<BaseObject> groepsKeuze = null;
        if( blogBeheerder != null && groepHandler != null ){
            SparseArray<JSONObject> geselecteerdeGroepenPerId = getGeselecteerdeGroepenIds();
            List<BaseObject> groepenOrigineel = groepHandler.getAllObjectsSortedClonedViaBlogBeheerder(blogBeheerder, isGroepAlgemeenToegestaan, activeModule);
            if( groepenOrigineel != null ){
                // The handler's object count only sets the initial capacity; the list grows if
                // more items are added.
                groepsKeuze = new ArrayList<>(groepHandler.getNumberOfObject());
                for (BaseObject groep : groepenOrigineel){
                    JSONObject geselecteerdeGroepData = geselecteerdeGroepenPerId.get(groep.getVeldid());
                    // The index has to be taken before removal, because removeAt works on the
                    // position and not on the key.
                    int index = geselecteerdeGroepenPerId.indexOfKey(groep.getVeldid());
                    groepsKeuze.add(new GroepSelectieItem((Groep)groep, geselecteerdeGroepData != null, true, geselecteerdeGroepData != null? JSON.getStringFromJSONObject(geselecteerdeGroepData, "sub_selectie") : ""));
                    if( index >= 0 )
                        geselecteerdeGroepenPerId.removeAt(index);
                }
                // Only ids that matched no listed group remain here; if getObjectByID cannot find
                // one, it is left out of the list entirely.
                int restantGroepenSize = geselecteerdeGroepenPerId.size();
                if( restantGroepenSize > 0 )
                    for (int i = 0 ; i < restantGroepenSize ; i++){
                        JSONObject geselecteerdeGroepData = geselecteerdeGroepenPerId.valueAt(i);
                        if( geselecteerdeGroepData != null ){
                            Groep groep = (Groep)groepHandler.getObjectByID(JSON.getIntFromJSONObject(geselecteerdeGroepData, "groepid"));
                            if( groep != null )
                                groepsKeuze.add(new GroepSelectieItem(groep, true, false, JSON.getStringFromJSONObject(geselecteerdeGroepData, "sub_selectie")));
                        }
                    }
                // Sorting after the merge places the locked leftover items among the others
                // according to GroepSelectieItem's ordering instead of at the end.
                Collections.sort(groepsKeuze);
            }
        }
        return groepsKeuze;
    }

    /**
     * Marks the current fragment bundle as "geladen" before leaving, then opens ModuleKeuze with
     * the group's id; with a null group only the marker is stored.
     */
    private void goToNext(Groep groep){
        Bundle volgendeFragmentBundle = new Bundle(1);
        volgendeFragmentBundle.putBoolean("geladen", true);
        setCurrentFragmentBundle(volgendeFragmentBundle);
        if( groep != null ){
            Bundle argumenten = new Bundle(10);
            argumenten.putInt("groep_id", groep.getID());
            nextFragment(argumenten, ModuleKeuze.class);
        }
    }

    //--Hulpmethoden--

    private void setData(){
        // Nothing is read or built unless oAuthHandler is present, and adapter and uitloggenAlert
        // then stay null, which every later use checks for. Missing arguments fall back to an
        // empty Bundle, which gives the defaults: single selection, no sub-selection, general
        // group allowed, text id 2.
        if( oAuthHandler != null ) {
            Bundle argumenten = getArguments();
            if (argumenten == null)
                argumenten = new Bundle();
            fragmentToLoad = argumenten.getString("groep_selectie_fragment_to_load");
            geselecteerdeGroepen = argumenten.getString("groep_selectie_geselecteerde_groepen");
            isMeerdereGroepenSelectieToegestaan = argumenten.getBoolean("groep_selectie_meerdere_groepen_selecteren_toegestaan", false);
            isSubselectieToegestaan = argumenten.getBoolean("groep_selectie_sub_selectie_toegestaan", false);
            isGroepAlgemeenToegestaan = argumenten.getBoolean("groep_selectie_groep_algemeen_toegestaan", true);
            activeModule = argumenten.getString("groep_selectie_active_module");
            setTextAndTitle(argumenten.getInt("groep_selectie_tekst_id", 2));

            // Groepsselectie uit de selectieactivity?
            isSelectieActivity = (activity != null && activity.getClass().equals(GroepSelectieActivity.class));

            if( verwerkSelectie != null )
                verwerkSelectie.setText(argumenten.getString("groep_selectie_button_naam", SchoolpraatBloggerModel.getStringFromResources(R.string.verder)));
            // The adapter must exist before setListViewData, which does nothing without it.
            adapter = new GroepsKeuzeAdapter(isSubselectieToegestaan, blogBeheerder);
            if( listView != null )
                listView.setAdapter(adapter);
            // Fills the list from groups the handler already holds; the server answer from
            // startCall replaces it later.
            setListViewData();

            annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
            uitloggen = SchoolpraatBloggerModel.getStringFromResources(R.string.uitloggen);

            // The click listener recognises the logout button by comparing the clicked view's tag
            // with the uitloggen string, so only that button logs out and the annuleren button
            // does nothing there.
            uitloggenAlert = new KnoppenOverlay(inflater, 20);
            uitloggenAlert.addButtonBlauw(uitloggen, uitloggen);
            uitloggenAlert.addButtonRood(annuleren, annuleren);
            uitloggenAlert.setButtonClickListener(uitloggenClickListeners);
        }
    }

    private void setFonts(){
        SchoolpraatBloggerModel.setMyriadPro(verwerkSelectie);
    }

    private void setListeners(){
        if( listView != null )
            listView.setOnItemClickListener(itemClickListener );
        if( groepHandler != null )
            groepHandler.setHandlerListener(handlerListener);
        setOnClickListener(verwerkSelectie, verwerkSelectieClickListener);
    }

    /**
     * Each call builds new items from the argument-based selection, so taps made since the last
     * build are replaced when server data arrives.
     */
    private void setListViewData(){
        if( adapter != null && blogBeheerder != null && groepHandler != null ) {
            groepen = getGroepen();
            adapter.setObjects(groepen);
        }
    }

    private void startCall(){
        if( groepHandler != null )
            groepHandler.getDataFromTheServer(true);
    }

    /**
     * Collects the selected items into a JSON array of {"groepid", "sub_selectie"}. When
     * sub-selection is allowed, an item also needs isSubSelectie() to count. With nothing
     * collected an alert is shown. Otherwise the array goes to the fragment class named by
     * fragmentToLoad, or, inside GroepSelectieActivity, back as the RESULT_OK intent extra. If
     * neither applies, nothing happens.
     */
    private void verwerkGroepSelectie(){
        if( adapter != null ){
            JSONArray geselecteerdeGroepen = new JSONArray();
            int lengte = adapter.getCount();
            for (int i = 0 ; i < lengte ; i++){
                GroepSelectieItem groepSelectieItem = (GroepSelectieItem) adapter.getItem(i);
                if( groepSelectieItem != null && groepSelectieItem.isGeselecteerd() && ( !isSubselectieToegestaan || groepSelectieItem.isSubSelectie() ) ){
                    JSONObject currentJSONObject = new JSONObject();
                    try {
                        currentJSONObject.put("groepid", groepSelectieItem.getGroepId());
                        currentJSONObject.put("sub_selectie", groepSelectieItem.getSubSelectie());
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    geselecteerdeGroepen.put(currentJSONObject);
                }
            }

            if( geselecteerdeGroepen.length() > 0 ){
                if( fragmentToLoad != null && !fragmentToLoad.isEmpty() ){
                    Bundle bundel = getArgumentsForNextFragment();
                    Bundle currentBundle = getArguments();
                    try {
                        bundel.putString("groep_selectie_geselecteerde_groepen", geselecteerdeGroepen.toString());
                        if( currentBundle != null )
                            currentBundle.putString("groep_selectie_geselecteerde_groepen", geselecteerdeGroepen.toString());
                        // The next fragment is resolved by class name at run time; an unknown name
                        // is only logged and no navigation takes place.
                        nextFragment(bundel, Class.forName(fragmentToLoad));
                    } catch (ClassNotFoundException e){
                        e.printStackTrace();
                    }
                } else if( isSelectieActivity && activity != null ){
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("groep_selectie_geselecteerde_groepen", geselecteerdeGroepen.toString());
                    activity.setResult(Activity.RESULT_OK, dataIntent );
                    activity.finish();
                }
            } else {
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(21);
            }
        }
    }

    //---Listeners---

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if( adapter != null ) {
                GroepSelectieItem groepSelectieItem = (GroepSelectieItem) adapter.getItem(position);
                if( groepSelectieItem != null && groepSelectieItem.isSelectieToegestaan() ) {
                    if( isMeerdereGroepenSelectieToegestaan )
                        groepSelectieItem.setGeselecteerd(!groepSelectieItem.isGeselecteerd());
                    else {
                        if( groepen != null ) {
                            if (groepSelectieItem.isGeselecteerd())
                                groepSelectieItem.setGeselecteerd(false);
                            else {
                                for (BaseObject groepsSelectieItemLoop : groepen) {
                                    GroepSelectieItem currentGroepSelectieItem = (GroepSelectieItem) groepsSelectieItemLoop;
                                    currentGroepSelectieItem.setGeselecteerd(false);
                                }
                                groepSelectieItem.setGeselecteerd(true);
                            }
                        }
                    }
                    // Redraws the rows so the colours follow the new selection state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String notification, boolean allesGoed, Object data ) {
            // Only a successful group fetch rebuilds the list, and the rebuild is posted to the UI
            // thread because Android adapter changes must happen there.
            if( action.equals("GROEPEN_GET") && allesGoed ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListViewData();
                    }
                });
            }
        }

        @Override
        public void noInternetConnection(String actie){
        }
    };

    private View.OnClickListener uitloggenClickListeners = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v != null && v.getTag() != null && v.getTag().equals(uitloggen) && oAuthHandler != null )
                oAuthHandler.logOut();
        }
    };

    private View.OnClickListener verwerkSelectieClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            verwerkGroepSelectie();
        }
    };

}
