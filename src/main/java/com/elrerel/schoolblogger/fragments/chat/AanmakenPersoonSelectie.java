/*
 * Lets the user pick one or more school accounts from a single chosen group while creating an
 * individual chat. On activity creation it reads the chosen group and any earlier chosen ids from
 * the arguments, registers its listeners and asks CallCollector for the group's accounts. The
 * response is parsed into a sorted master list, and each account whose id was chosen before is
 * marked selected. The search field builds a filtered list from the master list, a tap toggles the
 * selected flag on the shared account object, and the continue button passes the selected ids and
 * names on to the subject and message screen. setData has to run before startCalls and before any
 * response, because it creates the adapter, the group string and the id set used during parsing.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ScholenAccount;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AanmakenPersoonSelectie extends SchoolpraatBloggerFragment{
	//---------------------------------------------------------------------------Data large--------------------------------------------------------------------------------
	private Button gaVerder;
	private EditText zoeken;
	private ListView listView;
	private TextView geenResultaten;
    private AanmakenPersoonSelectieAdapter adapter;
    /**
     * Master list built from the server response in sorted order; filtering never changes it, and
     * it is the list walked when the selection is collected.
     */
    private ArrayList<ScholenAccount> scholenAccountsVanServer;
    /**
     * List shown in the adapter: either a copy of the master list or the subset that matches the
     * search text. It holds the same account objects, so a selection made here also shows in the
     * master list.
     */
    private ArrayList<BaseObject> scholenAccountsVoorLijst;
    /**
     * Ids of accounts chosen earlier, read from the arguments; only the keys are looked up, and
     * each id is stored as both key and value.
     */
    private SparseIntArray gekozenScholenAccounts;
    
    /**
     * JSON array string of the selected groups as received in the arguments, sent unchanged as the
     * groepen field of the server call.
     */
    private String gekozenGroep;
	//---------------------------------------------------------------------------Fragment structuur------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_chat_aanmaken_persoon_selectie, inflater, container);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(rootView != null){
			gaVerder = (Button) findViewById(R.id.fragmentChatAanmakenPersoonSelectieButtonGaVerder);
			zoeken = (EditText) findViewById(R.id.fragmentChatAanmakenPersoonSelectieEditTextZoeken);
			listView = (ListView) findViewById(R.id.fragmentChatAanmakenPersoonSelectieListView);
			geenResultaten = (TextView) findViewById(R.id.fragmentChatAanmakenPersoonSelectieTextViewGeenResultaten);
			// setData runs first because the listeners, the call and the response parsing all
			// depend on the adapter, group string and chosen id set it creates.
			setData();
			setListeners();
			setFonts();
			startCalls();
		}
	}
	@Override
	public void onDestroyView() {
		if(adapter != null){
			// Lets the adapter drop its cached account and row holder before the fragment releases
			// it.
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		if(zoeken != null)
			zoeken.removeTextChangedListener(zoekenTextWatcher);
		if(callCollectorListener != null){
			// Unregistering stops server responses from reaching parseScholenAccounts after the
			// views are gone.
			CallCollector.removeCallCollectorListener(callCollectorListener);
			callCollectorListener = null;
		}
		gaVerder = null;
		zoeken = null;
		listView = null;
		geenResultaten = null;
		gaVerderClickListener = null;
		zoekenTextWatcher = null;
		retryPopupListener = null;
		setAdapterDataRunnable = null;
		itemClickListener = null;
		scholenAccountsVanServer = null;
		scholenAccountsVoorLijst = null;
		gekozenScholenAccounts = null;
		gekozenGroep = null;
		super.onDestroyView();
	}
	//---------------------------------------------------------------------------Own methods-------------------------------------------------------------------------------
	private void filterScholenAccount(String searchString){
		// With no server data the list is left unchanged. setAdapterData still runs so the empty
		// state is shown.
		if(scholenAccountsVanServer != null && scholenAccountsVanServer.size() > 0){
			// A non-empty search keeps, in master order, only the accounts that
			// matchesSearchCriteria accepts; an empty search shows the whole master list again.
			if(searchString != null && !searchString.isEmpty()){
				scholenAccountsVoorLijst = new ArrayList<BaseObject>(scholenAccountsVanServer.size());
				for(BaseObject baseAccount : scholenAccountsVanServer){
					ScholenAccount account = (ScholenAccount) baseAccount;
					if(account.matchesSearchCriteria(searchString))
						scholenAccountsVoorLijst.add(baseAccount);
				}
			}else{
				// A new copy, so later filtering never touches the master list.
				scholenAccountsVoorLijst = new ArrayList<BaseObject>(scholenAccountsVanServer);
			}
		}
		setAdapterData();
	}

	/**
	 * Entries that are not JSON objects are skipped. A null or empty array leaves both lists as
	 * they were, but the adapter is still refreshed so the no-results text can appear.
	 */
	private void parseScholenAccounts(final JSONArray jsonAccounts){
		if(jsonAccounts != null && jsonAccounts.length() > 0){
			int aantalScholenAccounts = jsonAccounts.length();
			scholenAccountsVanServer = new ArrayList<ScholenAccount>(aantalScholenAccounts);
			ScholenAccount tmpAccount = null;
			JSONObject jsonAccount = null;
			for(int i = 0; i < aantalScholenAccounts; i++){
				jsonAccount = JSON.getJSONObjectFromJSONArray(jsonAccounts, i);
				if(jsonAccount != null){
					tmpAccount = new ScholenAccount(jsonAccount);
					// Restores an earlier selection: an account is marked when its veldid is a key
					// in gekozenScholenAccounts, so ids 7 and 12 from the arguments mark exactly
					// those two accounts.
					tmpAccount.setGeselecteerd(gekozenScholenAccounts.indexOfKey(tmpAccount.getVeldid()) >= 0);
					scholenAccountsVanServer.add(tmpAccount);
				}
			}
			// Sorts by the natural order of ScholenAccount; the order of ids collected later
			// follows this order.
			Collections.sort(scholenAccountsVanServer);
			scholenAccountsVoorLijst = new ArrayList<BaseObject>(scholenAccountsVanServer);
		}
		// The adapter and the no-results text are updated through the runnable on the UI thread,
		// not in place here.
		runOnUiThread(setAdapterDataRunnable);
	}

	/**
	 * The no-results text is shown when there is no adapter or no list yet, or when the list is
	 * empty, for example after a search that matches nothing. Otherwise the text is hidden and the
	 * list is handed to the adapter.
	 */
	private void setAdapterData(){
		if(adapter != null && scholenAccountsVoorLijst != null){
			if(scholenAccountsVoorLijst.size() > 0)
				setGeenResultatenOnzichtbaar();
			else
				setGeenResultatenZichtbaar();
			adapter.setObjects(scholenAccountsVoorLijst);
		}else{
			setGeenResultatenZichtbaar();
		}
	}

	private void setData(){
		Bundle arguments = getArguments();
		if(arguments != null){
			// A missing or empty group argument, an unreadable or empty array, or a first element
			// that is not an object each end in backAction, and nothing else is set up.
			gekozenGroep = arguments.getString("groep_selectie_geselecteerde_groepen");
			if(gekozenGroep != null && !gekozenGroep.isEmpty()){
				final JSONArray jsonGroepen = JSON.getJSONArrayFromString(gekozenGroep);
				//Er wordt hier maar naar de eerste groep gekeken omdat maar een groep geselecteerd mag worden bij aanmaken persoonselectie
				if(jsonGroepen != null && jsonGroepen.length() > 0){
					final JSONObject jsonGroep = JSON.getJSONObjectFromJSONArray(jsonGroepen, 0);
					if(jsonGroep != null){
						// The title shows the name of the first group only.
						setTextAndTitle(SchoolpraatBloggerModel.getStringFromResources(R.string.selecteer_een_of_meerdere_personen), getGeselecteerdeGroepNaam(jsonGroep, true));
						adapter = new AanmakenPersoonSelectieAdapter();
						if(listView != null)
							listView.setAdapter(adapter);
						final String geselecteerdeScholenAccounts = arguments.getString("chat_aanmaken_personen_selectie", "");
						// For example 12,,7 splits into 12, an empty piece and 7; the empty piece
						// is skipped, so the set holds 7 and 12. The default empty string gives
						// one empty piece and therefore an empty set.
						final String[] scholenAccountIds = geselecteerdeScholenAccounts.split(",");
						gekozenScholenAccounts = new SparseIntArray(scholenAccountIds.length);
						int gekozenScholenId = 0;
						for(String scholenAccountId : scholenAccountIds){
							if(!scholenAccountId.isEmpty()){
								// A piece that is not a number is ignored instead of stopping the
								// screen.
								try{
									gekozenScholenId = Integer.valueOf(scholenAccountId);
									gekozenScholenAccounts.put(gekozenScholenId, gekozenScholenId);
								}catch(NumberFormatException ex){
								}
							}
						}
					}else{
						backAction();
					}
				}else{
					backAction();
				}
			}else{
				backAction();
			}
		}else{
			backAction();
		}
	}
	
	private void setFonts(){
		SchoolpraatBloggerModel.setMyriadPro(gaVerder);
		SchoolpraatBloggerModel.setMyriadPro(zoeken);
		SchoolpraatBloggerModel.setMyriadPro(geenResultaten);
	}
	
	private void setGeenResultatenZichtbaar(){
		SchoolpraatBloggerModel.setViewVisible(geenResultaten);
	}
	
	private void setGeenResultatenOnzichtbaar(){
		SchoolpraatBloggerModel.setViewInvisibleWithGone(geenResultaten);
	}
	
	private void setListeners(){
		setOnClickListener(gaVerder, gaVerderClickListener);
		if(zoeken != null)
			zoeken.addTextChangedListener(zoekenTextWatcher);
		if(listView != null)
			listView.setOnItemClickListener(itemClickListener);
		// Registered here and removed in onDestroyView; the accounts arrive through
		// callCollectorListener.
		CallCollector.addCallCollectorListener(callCollectorListener);
	}

	private void startCalls(){
		final HashMap<String, Object> actionData = new HashMap<String, Object>(1);
		actionData.put("groepen", gekozenGroep);
		CallCollector.addAction("GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN", actionData);
	}

	/**
	 * Walks the full master list, not the filtered one, so accounts that are selected but hidden
	 * by the current search are still included.
	 */
	private void verwerkPersoonSelectie(){
		final StringBuilder accountsIds = new StringBuilder(200);
		final StringBuilder accountsNamen = new StringBuilder(400);
		if(scholenAccountsVanServer != null && scholenAccountsVanServer.size() > 0){
			for(BaseObject baseAccount : scholenAccountsVanServer){
				ScholenAccount account = (ScholenAccount) baseAccount;
				if(account.isGeselecteerd()){
					// A separator goes before every entry except the first: ids are joined by a
					// comma and names by a comma and space. Ids 7 and 12 named Bob and Ann give
					// 7,12 and Bob, Ann.
					if(accountsIds.length() > 0){
						accountsIds.append(",");
						accountsNamen.append(", ");
					}
					accountsIds.append(String.valueOf(account.getVeldid()));
					accountsNamen.append(account.getNaam());
				}
			}
		}
		if(accountsIds.length() > 0){
			final Bundle arguments = getArguments();
			final Bundle nextFragmentArguments = getArgumentsForNextFragment();
			nextFragmentArguments.putString("chat_aanmaken_personen_selectie", accountsIds.toString());
			nextFragmentArguments.putString("chat_aanmaken_personen_selectie_namen", accountsNamen.toString());
			// Also stored in this fragment's own arguments, which setData reads, so coming back to
			// this screen brings back the selection.
			if(arguments != null){
				arguments.putString("chat_aanmaken_personen_selectie", accountsIds.toString());
			}
			nextFragment(nextFragmentArguments, AanmakenOnderwerpEnBericht.class);
		}else{
			// With nothing selected an alert is shown and the screen stays where it is.
			SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(22);
		}
	}
	//---------------------------------------------------------------------------on click listener-------------------------------------------------------------------------
	private View.OnClickListener gaVerderClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			verwerkPersoonSelectie();
		}
	};
	//---------------------------------------------------------------------------Text watcher listener----------------------------------------------------------------------
	private TextWatcher zoekenTextWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s){
			filterScholenAccount(s.toString());
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){}
	};
	//---------------------------------------------------------------------------Call collector listener-------------------------------------------------------------------
	private CallCollectorListener callCollectorListener = new CallCollectorListener() {
		@Override
		public void onActionResponse(String action, String receivedAnswer, JSONObject data) {
			// Responses for other actions are ignored, and any answer other than ok is shown to
			// the user as a server notification.
			if(action.equals("GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN")){
				if(receivedAnswer.equals("ok")){
					parseScholenAccounts(JSON.getJSONArrayFromData(data, "scholen_accounts"));
				}else{
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(receivedAnswer);
				}
			}
		}
		@Override
		public void noInternetConnection(String action, HashMap<String, Object> actionData) {
			// Offers a retry, which reruns startCalls through retryPopupListener.
			if(action.equals("GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN"))
				SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons(DefaultValues.APP_TEXT_ID_NO_INTERNET, retryPopupListener);
		}
	};
	private RetryPopupListener retryPopupListener = this::startCalls;
	//---------------------------------------------------------------------------Runnables----------------------------------------------------------------------------------
	private Runnable setAdapterDataRunnable = new Runnable() {
		@Override
		public void run() {
			setAdapterData();
		}
	};
	//---------------------------------------------------------------------------On click listener adapter------------------------------------------------------------------
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(adapter != null){
				final ScholenAccount account = (ScholenAccount) adapter.getItem(position);
				if(account != null){
					// The flag lives on the account object that both lists share;
					// notifyDataSetChanged redraws the row in its new colours.
					account.setGeselecteerd(!account.isGeselecteerd());
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
