/*
 * Shows the home grid of modules the signed-in blog manager may open, and routes a tapped tile to
 * the matching fragment. onActivityCreated runs setData, setListeners and startCall in that order:
 * handlers and the adapter are created first, then handlerListener is attached to them, and only
 * then are server calls started, so no callback is missed. Manager-specific work (chat, groups,
 * group levels) is repeated from handlerListener once a GEBRUIKER_GET_INFO result yields a
 * BlogBeheerder. Chat data is also refreshed by a self-rescheduling runnable and by local push
 * broadcasts, and onDestroyView detaches every listener before clearing the fields.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.defaultClasses.SyncNeededHandler;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.fragments.bericht.AanmakenOfBijwerken;
import com.elrerel.schoolblogger.fragments.bericht.Overzicht;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;
import com.elrerel.schoolblogger.fragments.push.Versturen;
import com.elrerel.schoolblogger.handlers.BlogBeheerderHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.handlers.GroepNiveauHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.ArrayList;

public class ModuleKeuze extends SchoolpraatBloggerFragment {

    private String annuleren;
    private BlogBeheerderHandler blogBeheerderHandler;
    private ChatGesprekHandler chatGesprekHandler;
    private GroepNiveauHandler groepNiveauHandler;
    private GridView gridView;
    private ModuleKeuzeAdapter adapter;
    private KnoppenOverlay uitloggenAlert;
    private LocalBroadcastManager broadcastManager;
    private boolean isReceiverRegistered;
    private SyncNeededHandler syncNeededHandler;
    private String uitloggen;
    private TextView versionAndBuild;

    /**
     * Tile tags: each Module carries one of these so itemClickListener can pick the target
     * fragment without relying on grid position.
     */
    private final int MODULE_BERICHTEN_OVERZICHT = 1;
    private final int MODULE_BERICHTEN_NIEUW_BERICHT = 2;
    private final int MODULE_PUSH_VERSTUREN_VERSTUREN = 3;
    private final int MODULE_CHAT = 4;
    private final int MODULE_INSTELLINGEN = 99;


    //region override fragment lifecycle events
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showPushMessageIfavailable(true);

        //iconen bovenaan instellen
        setTopLeftIcon(0);
        setTopRightIcon(R.drawable.icon_loguit);

        // rootView can be null if createView did not inflate; then no data, listeners or calls are
        // set up at all.
        if (rootView != null) {
            gridView = (GridView) findViewById(R.id.fragmentStandaardModuleKeuzeGridView);
            if (activity != null) {
                versionAndBuild = (TextView) activity.findViewById(R.id.defaultTopVersionAndBuild);
            }
            setData();
            setListeners();
            startCall();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_standaard_module_keuze, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the fields are nulled so shared handlers stop calling back
        // into this destroyed view; super runs last because the base class may still use the
        // fields cleared here.
        if (oAuthHandler != null) {
            oAuthHandler.removeHandlerListener(handlerListener);
        }

        if (syncNeededHandler != null) {
            syncNeededHandler.removeHandlerListener(handlerListener);
            syncNeededHandler = null;
        }
        if (blogBeheerderHandler != null) {
            blogBeheerderHandler.removeHandlerListener(handlerListener);
            blogBeheerderHandler = null;
        }
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }

        if (chatGesprekHandler != null) {
            chatGesprekHandler.removeHandlerListener(handlerListener);
            chatGesprekHandler = null;
        }

        // Cancels any pending chat poll; without this the runnable would keep rescheduling itself
        // after the view is gone.
        if (chatGesprekkenRunnable != null) {
            SchoolpraatBloggerModel.removeCallbacks(chatGesprekkenRunnable);
            chatGesprekkenRunnable = null;
        }

        groepNiveauHandler = null;
        gridView = null;
        itemClickListener = null;
        handlerListener = null;
        retryPopupListener = null;
        if (uitloggenAlert != null) {
            uitloggenAlert.instanceWillBeDestroyed();
            uitloggenAlert = null;
        }

        annuleren = null;
        uitloggen = null;
        uitloggenClickListeners = null;
        broadcastManager = null;
        registrationBroadcastReceiver = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause and registered again on resume, so push broadcasts only trigger a
        // chat refresh while the fragment is visible.
        unregisterPushNotificationReceiver();

    }

    @Override
    public void onResume() {
        super.onResume();
        // broadcastManager is created in setData during onActivityCreated, which runs before
        // onResume, so it is normally set by this point.
        registerPushNotificationReceiver();
    }
    //endregion

    @Override
    public void rightIconClick() {
        // The logout overlay is built in setData, so before that a tap on the right icon does
        // nothing.
        if (uitloggenAlert != null) {
            uitloggenAlert.onOpenSluitActie();
        }
    }

    //region private methods
    private void blogBeheerderAanwezigSetData() {
        // All three handlers are keyed by the manager's kindid, so they can only be obtained once
        // blogBeheerder is known; otherwise this is a no-op and handlerListener calls it again
        // later.
        if (blogBeheerder != null) {
            chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
            groepHandler = Factory.getGroepHandler(blogBeheerder.getKindid());
            groepNiveauHandler = Factory.getGroepNiveauHandler(blogBeheerder.getKindid());

        }
    }

    private void blogBeheerderAanwezigSetListeners() {
        if (blogBeheerder != null) {
            if (chatGesprekHandler != null) {
                chatGesprekHandler.setHandlerListener(handlerListener);
            }
        }
    }

    private void blogBeheerderAanwezigStartCall() {
        if (blogBeheerder != null) {
            if (oAuthHandler != null) {
                oAuthHandler.isAccessTokenValid();

                // Chat is fetched and polling started only if the token grants blog_chat; group
                // and group-level data are fetched regardless.
                if (oAuthHandler.isModuleAllowed("blog_chat")) {
                    if (chatGesprekHandler != null) {
                        chatGesprekHandler.getDataFromTheServer(true);
                        // Schedules the first poll; chatGesprekkenRunnable then reschedules itself
                        // with the same delay.
                        SchoolpraatBloggerModel.postDelayed(chatGesprekkenRunnable, DefaultValues.CHAT_GESPREKKEN_POLLING_TIME * 1000);
                    }
                }
            }

            if(groepHandler != null){
                groepHandler.getDataFromTheServer(true);
            }

            if (groepNiveauHandler != null) {
                groepNiveauHandler.getDataFromTheServer(true);
            }
        }
    }


    private void registerPushNotificationReceiver() {
        // The flag keeps register and unregister paired, so repeated resume or pause calls neither
        // register the receiver twice nor unregister one that is not registered.
        if (!isReceiverRegistered) {
            if (broadcastManager != null) {
                broadcastManager.registerReceiver(registrationBroadcastReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
                isReceiverRegistered = true;
            }
        }
    }

    private void unregisterPushNotificationReceiver() {
        if (isReceiverRegistered) {
            if (broadcastManager != null) {
                broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
                isReceiverRegistered = false;
            }
        }
    }

    private void setData() {


        //de adapter
        if (gridView != null) {
            // Filled right away, before blogBeheerderAanwezigSetData runs below, so on this first
            // pass the chat badge is 0; the grid is rebuilt when handler callbacks arrive.
            adapter = new ModuleKeuzeAdapter();
            gridView.setAdapter(adapter);
            setAdapterData();
        }


        if (activity != null) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        syncNeededHandler = Factory.getSyncNeededHandler();
        blogBeheerderHandler = Factory.getBlogBeheerderHandler();

        blogBeheerderAanwezigSetData();

        annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
        uitloggen = SchoolpraatBloggerModel.getStringFromResources(R.string.uitloggen);

        // Each button gets its own label as tag, which uitloggenClickListeners compares against to
        // tell logout from cancel.
        uitloggenAlert = new KnoppenOverlay(this.inflater, 20);
        uitloggenAlert.addButtonBlauw(uitloggen, uitloggen);
        uitloggenAlert.addButtonRood(annuleren, annuleren);

        uitloggenAlert.setButtonClickListener(uitloggenClickListeners);

        BaseModel.setViewVisible(R.id.defaultTopConstraintLayoutHeaderContainer); //header tonen
        BaseModel.setViewVisible(versionAndBuild);
        if (versionAndBuild != null) {

            // Example: with versionCode 12 the text becomes "versie: " plus the app_version string
            // plus " (build: 12)"; if the package lookup throws, only the version part is shown.
            String versieTekst = "versie: " + SchoolpraatBloggerModel.getStringFromResources(R.string.app_version);
            //build nummer opvragen en toevoegen
            try {
                if (activity != null) {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    if (pInfo != null) {
                        versieTekst += " (build: " + pInfo.versionCode + ")";
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionAndBuild.setText(versieTekst);
        }
    }

    /**
     * Rebuilds the full tile list each time from the current permissions and handler state; with
     * no oAuthHandler or no blogBeheerder the grid is set to an empty list.
     */
    private void setAdapterData() {
        if (adapter != null) {
            ArrayList<BaseObject> modules = new ArrayList<>(3);
            Module module;

            if (oAuthHandler != null && blogBeheerder != null) {
                if (oAuthHandler.isModuleAllowed("blog_berichten")) {
                    module = new Module("Berichten", R.drawable.icon_berichten, MODULE_BERICHTEN_OVERZICHT);
                    // The sync indicator on the Berichten tile comes from the message handler for
                    // this manager's kindid.
                    module.setServerSyncNeeded(Factory.getBerichtHandler(blogBeheerder.getKindid()).isServerSyncNeededForGroep());
                    modules.add(module);

                    modules.add(new Module("Nieuwsbericht", R.drawable.icon_nieuwbericht, MODULE_BERICHTEN_NIEUW_BERICHT));
                }
                if (oAuthHandler.isModuleAllowed("blog_push_versturen")) {
                    modules.add(new Module("Pushbericht", R.drawable.icon_pushbericht, MODULE_PUSH_VERSTUREN_VERSTUREN));
                }

                if (oAuthHandler.isModuleAllowed("blog_chat")) {
                    // Badge is the unread chat count, or 0 when the chat handler is not yet
                    // available.
                    module = new Module("Chatbericht", R.drawable.icon_chat_open, MODULE_CHAT, (chatGesprekHandler != null) ? chatGesprekHandler.getNumberOfOngelezenBerichten() : 0);
                    modules.add(module);
                }

                // The Instellingen tile is added under the same blog_chat permission check as the
                // chat tile.
                if (oAuthHandler.isModuleAllowed("blog_chat")) {
                    module = new Module("Instellingen", R.drawable.icon_instellingen_home, MODULE_INSTELLINGEN);
                    modules.add(module);
                }
            }

            adapter.setObjects(modules);
        }
    }

    private void setListeners() {

        if (gridView != null) {
            // The listener fields are assigned at construction by their initializers, so they are
            // non-null here and are only cleared in onDestroyView.
            gridView.setOnItemClickListener(itemClickListener);
        }
        if (blogBeheerderHandler != null) {
            blogBeheerderHandler.setHandlerListener(handlerListener);
        }

        if (syncNeededHandler != null) {
            syncNeededHandler.setHandlerListener(handlerListener);
        }

        if (oAuthHandler != null) {
            oAuthHandler.setHandlerListener(handlerListener);
        }

        // Attaches to the chat handler only if blogBeheerder is already known; otherwise
        // handlerListener does it after GEBRUIKER_GET_INFO.
        blogBeheerderAanwezigSetListeners(); // doet niks als blogbeheerder nog niet gevuld is

    }


    /**
     * Also used as the retry action from the no-internet popup, so it must be safe to run again.
     */
    private void startCall() {
        if (syncNeededHandler != null) {

            syncNeededHandler.startSync();
        }
        if (blogBeheerderHandler != null) {
            blogBeheerderHandler.getDataFromTheServer(true);
        }

        blogBeheerderAanwezigStartCall(); // kijkt of de beheerder bekend is, zo ja start call
    }


    /**
     * Push broadcasts only refresh the chat conversations, and only when blog_chat is allowed.
     */
    private void startCallFromPushMessage() {
        if (oAuthHandler != null) {
            if (oAuthHandler.isModuleAllowed("blog_chat")) {
                if (chatGesprekHandler != null) {
                    chatGesprekHandler.getDataFromTheServer(true);
                }
            }
        }
    }
    //endregion

    //region inner class
    public class Module extends BaseObject {

        /**
         * badge is shown as a number when above 0; tag is one of the MODULE_ constants.
         */
        private int badge;
        private int icon;
        private String naam;
        private int tag;

        public Module(String naam, int icon, int tag) {
            setup(naam, icon, tag, 0);
        }

        public Module(String naam, int icon, int tag, int badge) {
            setup(naam, icon, tag, badge);
        }

        public int getBadge() {
            return badge;
        }

        public int getIcon() {
            return icon;
        }

        public String getNaam() {
            return naam;
        }

        public int getTag() {
            return tag;
        }

        private void setup(String naam, int icon, int tag, int badge) {
            this.naam = naam;
            this.icon = icon;
            this.tag = tag;
            this.badge = badge;
        }
    }
    //endregion

    //region listeners
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Module module;
            Bundle extras;
            Class fragmentClass = null;

            if (adapter != null) {
                module = (Module) adapter.getItem(position);
                if (module != null) {
                    extras = getArgumentsForNextFragment();
                    if (extras != null) {
                        switch (module.getTag()) {
                            case MODULE_BERICHTEN_OVERZICHT:
                                fragmentClass = Overzicht.class;
                                break;

                            case MODULE_BERICHTEN_NIEUW_BERICHT:
                                fragmentClass = AanmakenOfBijwerken.class;

                                break;

                            case MODULE_PUSH_VERSTUREN_VERSTUREN:

                                // Push sending goes through GroepsKeuze first; these extras tell
                                // it which fragment to open next, that several groups may be
                                // picked, and which module is active.
                                extras.putString("groep_selectie_fragment_to_load", Versturen.class.getCanonicalName());

                                extras.putBoolean("groep_selectie_meerdere_groepen_selecteren_toegestaan", true);
                                extras.putInt("groep_selectie_tekst_id", 2);

                                extras.putString("groep_selectie_active_module", "blog_push_versturen");

                                fragmentClass = GroepsKeuze.class;
                                break;
                            case MODULE_CHAT:
                                fragmentClass = OverzichtGesprekken.class;
                                break;
                            case MODULE_INSTELLINGEN:
                                fragmentClass = Instellingen.class;
                                break;

                        }
                        if (fragmentClass != null) {
                            nextFragment(extras, fragmentClass);
                        }

                    }
                }
            }
        }
    };

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String errorMessage, boolean success, Object data) {
            // Only these four actions change what the grid shows; all others are ignored.
            if (action.equals("SYNC_ON_A_OBJECT") || action.equals("GEBRUIKER_GET_INFO")
                    || action.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN") || action.equals("GET_CHAT_GESPREKKEN")) {
                if (action.equals("GEBRUIKER_GET_INFO")) {
                    //kijkt of er niet reeds een een BlogBeheerder is ... zo niet neemt die deze

                    if (blogBeheerder == null) {
                        if (blogBeheerderHandler != null) {
                            // The manager is looked up by the user id in the access token; when
                            // found, the manager-dependent set-up that was skipped earlier runs
                            // now in the same data, listeners, call order.
                            blogBeheerder = (BlogBeheerder) blogBeheerderHandler.getObjectByID(oAuthHandler.getAccessTokenUserId());
                            if (blogBeheerder != null) {
                                blogBeheerderAanwezigSetData();
                                blogBeheerderAanwezigSetListeners();
                                blogBeheerderAanwezigStartCall();
                            }
                        }
                    }
                }

                // The grid rebuild is posted to the UI thread, since it changes adapter contents.
                runOnUiThread(() -> setAdapterData());
            }
        }

        @Override
        public void noInternetConnection(String action) {
            if (blogBeheerderHandler != null && oAuthHandler != null) {
                // The retry popup is shown only when no manager is stored for the current user;
                // with stored data the screen keeps working offline without an alert.
                if (blogBeheerderHandler.getObjectByID(oAuthHandler.getAccessTokenUserId()) == null) {
                    SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons(DefaultValues.APP_TEXT_ID_NO_INTERNET, retryPopupListener);
                }
            }
        }
    };

    private RetryPopupListener retryPopupListener = () -> startCall();


    private View.OnClickListener uitloggenClickListeners = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the button tagged with the uitloggen label logs out; the cancel button matches
            // nothing here.
            if (view != null && view.getTag() != null && view.getTag().equals(uitloggen)) {
                if (oAuthHandler != null) {
                    oAuthHandler.logOut();
                }
            }
        }
    };


    private Runnable chatGesprekkenRunnable = new Runnable() {
        @Override
        public void run() {
            if (chatGesprekHandler != null) {
                chatGesprekHandler.getDataFromTheServer(true);
                // Rescheduling stops once pollingAlowedToRun is false or the chat handler has been
                // cleared.
                if (pollingAlowedToRun) {
                    SchoolpraatBloggerModel.postDelayed(this, DefaultValues.CHAT_GESPREKKEN_POLLING_TIME * 1000);
                }
            }
        }
    };

    private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCallFromPushMessage();
        }
    };
//endregion

}
