/*
 * Screen for the last step of starting a chat: the user enters a subject and a message, may attach
 * one image or document, and sends it. onActivityCreated binds the views, reads the chat kind and
 * recipients from the fragment arguments, and registers the click, text, handler and upload
 * listeners, which onDestroyView unregisters and clears. Sending checks the required fields for
 * the chosen kind, builds a ChatGesprek with its first ChatGesprekBericht and hands both, with the
 * recipient JSON, to ChatGesprekHandler. Upload callbacks for the attached file are summed into
 * totalProgress and drawn by a coalesced UI-thread runnable, and a successful create returns to
 * the conversation overview.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AanmakenOnderwerpEnBericht extends SchoolpraatBloggerFragment {
	private EditText bericht, onderwerp;
	private ImageView afbeeldingPreview, bestandIcoon;
	private ProgressBar progressBar;
	private TextView aan, bestandNaam, bestandGrootte, progressBarProgressText, onderwerpKaraktersOver;
	private View bestandMainContainer, progressBarContainer;
	private Button bijlageToevoegenVerwijderen, verstuurChat;
	private ChatGesprekHandler chatGesprekHandler;
	private ChatGesprekBericht chatGesprekBericht;
	private String chatSoort, chatGroepen, chatDeelnemers, annulerenString, bestandString, afbeeldingCameraString, afbeeldingBibliotheekString, bijlageToevoegenString, bijlageVerwijderenString;
	/**
	 * Only filled for an individual chat, from the first selected group; it stays 0 when no group
	 * id was found, and the individual check treats 0 as a missing group.
	 */
	private int chatGroepid;
	/**
	 * Hard limit for the subject, enforced by textWatcher and used to compute the
	 * remaining-characters label.
	 */
	private final int maxAantalKarakters = 60;
	/**
	 * Running upload percentage, grown by processUploadProgress from upload threads and read by
	 * setProgressBarProgress on the UI thread.
	 */
	private float totalProgress;
	/**
	 * True while a progressRunnable is queued but has not yet run, so bursts of progress callbacks
	 * post only one UI update.
	 */
	private boolean runnableIsWaitingToRun;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without an inflated view there is nothing to bind, so every setup step is skipped.
		if (rootView != null) {
			bijlageToevoegenVerwijderen = (Button) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBijlageToevoegen);
			verstuurChat = (Button) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
			bericht = (EditText) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBericht);
			onderwerp = (EditText) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp);
			afbeeldingPreview = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtAfbeeldingPreview);
			bestandIcoon = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandIcoon);
			progressBar = (ProgressBar) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBar);
			aan = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtAan);
			bestandNaam = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandNaam);
			bestandGrootte = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandGrootte);
			progressBarProgressText = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBarProgressText);
			onderwerpKaraktersOver = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerpKaraktersOver);
			bestandMainContainer = findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandMainContainer);
			progressBarContainer = findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBarContainer);
			
			// setData runs before setListeners because it creates chatGesprekHandler, and
			// setListeners only registers handlerListener when that handler exists.
			setData();
			setListeners();
			setFonts();
			startCalls();
			// Initialises the counter from any text already in the subject, so an empty field
			// shows 60 characters left before the user types.
			setAantalKarakters(onderwerp != null ? onderwerp.getText().toString().length() : 0);
		}
	}
	
	// ===============================
    // CREATE + KILL
    // ===============================
	/* wordt aangeroepen wanneer fragment view opstart */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_chat_aanmaken_onderwerp_en_bericht, inflater, container);
	}
	
	@Override
	public void onDestroyView() {
		// Listeners are removed before the references are nulled; nulling first would leave this
		// fragment registered with the handler and with UploadHandler.
		if (chatGesprekHandler != null) {
			chatGesprekHandler.removeHandlerListener(handlerListener);
			chatGesprekHandler = null;
		}
		if (uploadListener != null) {
			UploadHandler.removeUploadListener(uploadListener);
			uploadListener = null;
		}
		// The pending message is told it is being removed before this fragment drops its
		// reference.
		if (chatGesprekBericht != null) {
			chatGesprekBericht.objectIsBeingRemoved(true);
			chatGesprekBericht = null;
		}
		if (onderwerp != null) {
			onderwerp.removeTextChangedListener(textWatcher);
			onderwerp = null;
		}
		
		bijlageToevoegenVerwijderen = null;
		verstuurChat = null;
		bericht = null;
		afbeeldingPreview = null;
		bestandIcoon = null;
		progressBar = null;
		aan = null;
		bestandNaam = null;
		bestandGrootte = null;
		progressBarProgressText = null;
		onderwerpKaraktersOver = null;
		bestandMainContainer = null;
		progressBarContainer = null;
		
		chatSoort = null;
		chatGroepen = null;
		chatDeelnemers = null;
		annulerenString = null;
		bestandString = null;
		afbeeldingCameraString = null;
		afbeeldingBibliotheekString = null;
		bijlageToevoegenString = null;
		bijlageVerwijderenString = null;
		
		bijlagenClickListener = null;
		verstuurChatClickListener = null;
		handlerListener = null;
		bijlagenPopupClickListener = null;
		progressRunnable = null;
		textWatcher = null;
		
		super.onDestroyView();
	}
	
	// ===============================
    // OVERIG
    // ===============================
	private void checkGroepChatAanmaken() {
		// isCallActive blocks a second send while validation or the server call is running; it is
		// set before validation so a double tap cannot start two creates.
		if (!isCallActive && bericht != null && onderwerp != null) {
			isCallActive = true;
			
			StringBuilder vergetenVelden = new StringBuilder();
			// check bericht text
			vergetenVelden.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(bericht, R.string.bericht));
			
			// chatGroepen is the raw JSON string from the arguments; null or empty means no group
			// was chosen, which adds a "- group" entry to the missing-fields text.
			if (chatGroepen == null || chatGroepen.isEmpty()) {
				vergetenVelden.append("- ");
				vergetenVelden.append(SchoolpraatBloggerModel.getStringFromResources(R.string.groep));
			}
			
			// An empty builder means no field was reported missing; otherwise the flag is released
			// so the user can correct the fields and try again.
			if (vergetenVelden.length() == 0) {
				createChatGesprek();
			} else {
				isCallActive = false;
				makeAlertViewWithOnlyAnOKButtonForForgottenFields(vergetenVelden.toString());
			}
		}
	}
	
	private void checkIndividueelChatAanmaken() {
		// Same guard and flow as the group check, but an individual chat needs a group id and a
		// participant list instead of a group list.
		if (!isCallActive && bericht != null && onderwerp != null) {
			isCallActive = true;
			
			StringBuilder vergetenVelden = new StringBuilder();
			// check bericht text
			vergetenVelden.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(bericht, R.string.bericht));
			
			if (chatGroepid == 0) {
				vergetenVelden.append("- ");
				vergetenVelden.append(SchoolpraatBloggerModel.getStringFromResources(R.string.groep));
			}
			if (chatDeelnemers == null || chatDeelnemers.isEmpty()) {
				vergetenVelden.append("- ");
				vergetenVelden.append(SchoolpraatBloggerModel.getStringFromResources(R.string.personen));
			}
			
			// On success isCallActive stays true until handlerListener reports the outcome of
			// CREATE_CHAT_GESPREK.
			if (vergetenVelden.length() == 0) {
				createChatGesprek();
			} else {
				isCallActive = false;
				makeAlertViewWithOnlyAnOKButtonForForgottenFields(vergetenVelden.toString());
			}
		}
	}
	
	/**
	 * Maak een nieuw chatgesprek aan op de server
	 * (inclusief chatgesprekbericht)
	 */
	private void createChatGesprek() {
		// Both EditTexts must still be bound because their text becomes the subject and the
		// message body.
		if (chatGesprekHandler != null && bericht != null && onderwerp != null) {
			ChatGesprek chatGesprek = chatGesprekHandler.createNewChatGesprek();
			
			// The message is stored in a field so uploadListener can match upload progress against
			// its attachment path.
			chatGesprekBericht = Factory.getChatGesprekBerichtHandler(0).createNewChatGesprekBericht(bericht.getText().toString());
			
			chatGesprek.setOnderwerp(onderwerp.getText().toString());
			chatGesprek.setSoort(chatSoort);
			chatGesprek.setGroep_id(chatGroepid);
			
			// A document takes precedence over an image because of the else-if; normally only one
			// is set, since fileSelected moves image files into selectedImage.
			if (isSelectedFile()) {
				chatGesprekBericht.setBestandApp(selectedFile);
				chatGesprekBericht.setBestand_extensie(selectedFileExtension);
				chatGesprekBericht.setBestand_naam(selectedFileName);
				chatGesprekBericht.setBestand_typeViaExtension();
				
				// The progress bar is only shown when there is an attachment, and it starts from
				// the current totalProgress value.
				SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
				setProgressBarProgress();
			} else if (isSelectedImage()) {
				chatGesprekBericht.setBestandApp(selectedImage);
				chatGesprekBericht.setBestand_type("afbeelding");
				chatGesprekBericht.setBestand_naam(selectedImageName);
				
				SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
				setProgressBarProgress();
			}
			
			// The group list and participant list are passed as the strings read from the
			// arguments; for a group chat chatDeelnemers is null, and for an individual chat
			// chatGroepen is null.
			chatGesprekHandler.createChatGesprekOnServer(chatGesprek, chatGesprekBericht, chatGroepen, chatDeelnemers);
		}
	}
	
	/**
	 * Controleert of de extensie behoort tot de toegestane extensies
	 * @return boolean
	 */
	private boolean isAllowedFileExtension() {
		// Comparison is exact and case-sensitive, so "pdf" passes but "PDF" or "Pdf" is rejected.
		return (selectedFileExtension != null && !selectedFileExtension.isEmpty() &&
				(selectedFileExtension.equals("pdf") ||
				selectedFileExtension.equals("doc") ||
				selectedFileExtension.equals("docx") ||
				selectedFileExtension.equals("xls") ||
				selectedFileExtension.equals("xlsx") ||
				selectedFileExtension.equals("ppt") ||
				selectedFileExtension.equals("pptx")));
	}
	
	/**
	 * Controleert of de extensie behoort tot de ondersteunde extensies voor afbeeldingen
	 * @return boolean
	 */
	private boolean isImageFileExtension() {
		// Also case-sensitive: a "JPG" extension is not treated as an image and, not being in the
		// document list either, is rejected by fileSelected.
		return (selectedFileExtension != null && !selectedFileExtension.isEmpty() &&
				(selectedFileExtension.equals("png") ||
				selectedFileExtension.equals("jpg") ||
				selectedFileExtension.equals("jpeg") ||
				selectedFileExtension.equals("gif")));
	}
	
	/**
	 * Geeft in de ui en in de totale voortgang aan wat de voortgang van de upload is
	 * @param upload
	 * @param amountUploaded
	 */
	private void processUploadProgress(Upload upload, int amountUploaded) {
		if (upload != null) {
			// huidig uploadpercentage van dit bestand toevoegen aan voortgang andere bestanden
			totalProgress += ((float) amountUploaded / (float) upload.getFileSize()) * 100f;
			// The UI is updated through the runnable because this method is called from upload
			// callbacks, not necessarily on the UI thread.
			startProgressRunnable();
		}
	}
	
	/**
	 * stel de ontvangers van de chat in
	 * @param aanData
	 */
	private void setAanData(String aanData) {
		if (aan != null) {
			aan.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.aan) + " " + aanData);
		}
	}
	
	/**
	 * het aantal karakters dat de title van het chatgesprek mag zijn wordt opgemeten.
	 * Dit wordt weergegeven in de ui, zodat de gebruiker weet hoeveel karakters hij nog kwijt kan in de titel.
	 * @param lengte
	 */
	private void setAantalKarakters(int lengte) {
		if (onderwerpKaraktersOver != null) {
			// E.g. length 58 gives 2 and the "x characters left" text with 2; length 59 gives 1
			// and the singular text; 60 or more gives 0 or less and the maximum-length text.
			int resterendeKarakters = maxAantalKarakters - lengte;
			if (resterendeKarakters <= 0) {
				onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.maximale_lengte));
			} else if (resterendeKarakters == 1) {
				onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.een_karakter_over));
			} else {
				onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.x_karakters_over, resterendeKarakters));
			}
		}
	}
	
	/**
	 * stel de benodigde, meegegeven data in
	 */
	private void setData() {
		Bundle bundle = getArguments();
		
		// Missing arguments, a missing blogBeheerder or an unknown chat kind all close the screen
		// through backAction, because sending needs all of them.
		if (bundle != null && blogBeheerder != null) {
			// The handler is obtained per child id of the current blog manager, so chats are
			// created for that child.
			chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
			
			chatSoort = bundle.getString("chat_aanmaken_soort");
			// The popup and toggle labels are only loaded for a known kind; they also serve as the
			// button tags checked in bijlagenPopupClickListener.
			if (chatSoort != null && !chatSoort.isEmpty()) {
				// teksten instellen
				afbeeldingCameraString = SchoolpraatBloggerModel.getStringFromResources(R.string.afbeeldingCamera);
				afbeeldingBibliotheekString = SchoolpraatBloggerModel.getStringFromResources(R.string.afbeeldingBibliotheek);
				bestandString = SchoolpraatBloggerModel.getStringFromResources(R.string.bestand);
				annulerenString = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
				bijlageToevoegenString = SchoolpraatBloggerModel.getStringFromResources(R.string.bijlage_toevoegen);
				bijlageVerwijderenString = SchoolpraatBloggerModel.getStringFromResources(R.string.bijlage_verwijderen);
				// data instellen per soort chat
				if (chatSoort.equals("Groep")) {
					setDataGroepsChat(bundle);
				} else if (chatSoort.equals("Individueel")) {
					setDataIndividueleChat(bundle);
				} else {
					backAction();
				}
			} else {
				backAction();
			}
		} else {
			backAction();
		}
	}
	
	/**
	 * Stel de data van de groeps-chat in
	 */
	private void setDataGroepsChat(Bundle bundle) {
		if (bundle != null) {
			// The raw JSON is kept for the server call, while the loop below only builds the
			// human-readable recipient line.
			chatGroepen = bundle.getString("groep_selectie_geselecteerde_groepen");
			
			StringBuilder groepNamen = new StringBuilder(400);
			
			JSONArray geselecteerdeGroepen = JSON.getJSONArrayFromString(chatGroepen);
			if (geselecteerdeGroepen != null && geselecteerdeGroepen.length() > 0) {
				int size = geselecteerdeGroepen.length();
				for (int i = 0; i < size; i++) {
					JSONObject groepJO = JSON.getJSONObjectFromJSONArray(geselecteerdeGroepen, i);
					
					// A separator is added only after the first name, e.g. groups A and B give "A,
					// B".
					if (groepNamen.length() > 0) {
						groepNamen.append(", ");
					}
					groepNamen.append(getGeselecteerdeGroepNaam(groepJO, true));
				}
			}
			
			setAanData(groepNamen.toString());
		}
	}
	
	/**
	 * Stel de data van de individuele-chat in
	 */
	private void setDataIndividueleChat(Bundle bundle) {
		if (bundle != null) {
			JSONObject geselecteerdeGroep;
			
			JSONArray geselecteerdeGroepen = JSON.getJSONArrayFromString(bundle.getString("groep_selectie_geselecteerde_groepen"));
			if (geselecteerdeGroepen != null && geselecteerdeGroepen.length() > 0) {
				// Only the first selected group is used for an individual chat.
				geselecteerdeGroep = JSON.getJSONObjectFromJSONArray(geselecteerdeGroepen, 0);
				if (geselecteerdeGroep != null) {
					chatGroepid = JSON.getIntFromJSONObject(geselecteerdeGroep, "groepid");
				}
			}
			// The participant selection is passed to the server as it arrives, and a separate
			// names string is used for the recipient line.
			chatDeelnemers = bundle.getString("chat_aanmaken_personen_selectie");
			setAanData(bundle.getString("chat_aanmaken_personen_selectie_namen"));
		}
	}
	
	/**
	 * stel de fonts in
	 */
	private void setFonts() {
		SchoolpraatBloggerModel.setMyriadPro(bijlageToevoegenVerwijderen);
		SchoolpraatBloggerModel.setMyriadPro(verstuurChat);
		SchoolpraatBloggerModel.setMyriadPro(bericht);
		SchoolpraatBloggerModel.setMyriadPro(onderwerp);
		SchoolpraatBloggerModel.setMyriadPro(aan);
		SchoolpraatBloggerModel.setMyriadPro(bestandNaam);
		SchoolpraatBloggerModel.setMyriadPro(bestandGrootte);
		SchoolpraatBloggerModel.setMyriadPro(progressBarProgressText);
		SchoolpraatBloggerModel.setMyriadPro(onderwerpKaraktersOver);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentChatAanmakenOnderwerpEnBerichtKopTekstOnderwerp);
		SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentChatAanmakenOnderwerpEnBerichtKopTekstBericht);
	}
	
	/**
	 * stel de listeners in
	 */
	private void setListeners() {
		setOnClickListener(bijlageToevoegenVerwijderen, bijlagenClickListener);
		setOnClickListener(verstuurChat, verstuurChatClickListener);
		if (chatGesprekHandler != null) {
			chatGesprekHandler.setHandlerListener(handlerListener);
		}
		if (onderwerp != null) {
			onderwerp.addTextChangedListener(textWatcher);
		}
		UploadHandler.addUploadListener(uploadListener);
	}
	
	/**
	 * start methoden die data van de server ophalen
	 */
	private void startCalls() {
	}
	
	private void setProgressBarProgress() {
		if (progressBar != null && progressBarProgressText != null) {
			// The float total is truncated to an int for the bar, so 25.9 shows as 25.
			progressBar.setProgress((int) totalProgress);
			// The shown percentage is relative to the bar's maximum, e.g. progress 25 on a max of
			// 100 gives 25%, while on a max of 200 it gives 12.5, rounded to 13%.
			progressBarProgressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage, Math.round((float) progressBar.getProgress() / (float) progressBar.getMax() * 100f)));
		}
	}
	
	/**
	 * Synchronized because upload callbacks may call it from several threads; the flag is cleared
	 * in run only after the UI update, so a callback arriving during the update posts a fresh run.
	 */
	private synchronized void startProgressRunnable() {
		if (!runnableIsWaitingToRun) {
			runnableIsWaitingToRun = true;
			runOnUiThread(progressRunnable);
		}
	}
	
	/**
	 * als er een afbeelding geselecteerd is dan staat die in selectedfile
	 * 
	 * maar als er een bestand geselecteerd is dan kan dit ook een afbeelding zijn
	 * deze wordt door deze methode omgezet als het ook echt een bestand is
	 * zo wordt gelijk de ui bijgewerkt
	 * 
	 * als het een bestand is dan wordt deze methode eerst gecheckt of de extensie is toegestaan en
	 * of deze niet te groot is
	 */
	@Override
    protected void fileSelected() {
		if (bijlageToevoegenVerwijderen != null) {
			if (isSelectedFile()) {
				if (!isImageFileExtension()) {
					if (isAllowedFileExtension()) {
						// The file length is read from disk at selection time, and the size shown
						// to the user is this same value.
						final int bestandGrootte = (int) new File(selectedFile).length();
						
						// The comparison is strictly less-than, so a file of exactly 10485760
						// bytes is rejected.
						if (bestandGrootte < 10485760) {
							// grootte is onder 10mb
							SchoolpraatBloggerModel.setViewVisible(bestandMainContainer);
							if (this.bestandNaam != null) {
								this.bestandNaam.setText(selectedFileName);
							}
							if (this.bestandGrootte != null) {
								this.bestandGrootte.setText(SchoolpraatBloggerModel.getBestandGrooteTekstueel(bestandGrootte));
							}
							if (bestandIcoon != null) {
								// icoon tonen op basis van de extensie
								switch (selectedFileExtension) {
								case "pdf":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_pdf));
									break;
								case "doc":
								case "docx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_word));
									break;
								case "xls":
								case "xlsx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_excel));
									break;
								case "ppt":
								case "pptx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_powerpoint));
									break;
								}
							}
							bijlageToevoegenVerwijderen.setText(bijlageVerwijderenString);
						} else {
							// grootte is boven 10mb
							deleteSelectedFile();
							SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(25);
							SchoolpraatBloggerModel.setViewInvisibleWithGone(bestandMainContainer);
							bijlageToevoegenVerwijderen.setText(bijlageToevoegenString);
						}
					} else {
						// extensie komt niet overeen met de toegestane extensies
						deleteSelectedFile();
						SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(24);
						SchoolpraatBloggerModel.setViewInvisibleWithGone(bestandMainContainer);
						bijlageToevoegenVerwijderen.setText(bijlageToevoegenString);
					}
				} else {
					// er is een afbeelding geselecteerd; bestand naar afbeelding veranderen
					selectedImage = selectedFile;
					selectedFile = null;
					selectedFileName = null;
					selectedFileExtension = null;
					imageSelected();
				}
			} else {
				// er is geen bestand geselecteerd
				SchoolpraatBloggerModel.setViewInvisibleWithGone(bestandMainContainer);
				bijlageToevoegenVerwijderen.setText(bijlageToevoegenString);
			}
		}
    }
	
	@Override
    protected void imageSelected() {
		if (bijlageToevoegenVerwijderen != null) {
			if (isSelectedImage()) {
				SchoolpraatBloggerModel.setViewVisible(afbeeldingPreview);
				// The preview is scaled to the width of the attachment button, and the height
				// keeps the media item aspect ratio; multiplying before dividing keeps integer
				// division from truncating the ratio.
				int breedte = bijlageToevoegenVerwijderen.getWidth();
				int hoogte = breedte * DefaultValues.BERICHT_MEDIA_ITEM_HOOGTE / DefaultValues.BERICHT_MEDIA_ITEM_BREEDTE;
				ImageManager.fetchBitmapScaledThreaded(selectedImage, breedte, hoogte, false, afbeeldingPreview);
				bijlageToevoegenVerwijderen.setText(bijlageVerwijderenString);
			} else {
				// er is geen afbeelding geselecteerd
				if (afbeeldingPreview != null) {
					SchoolpraatBloggerModel.setViewInvisibleWithGone(afbeeldingPreview);
					// The drawable is cleared as well as hidden, so an old preview never reappears
					// when the view is shown again.
					afbeeldingPreview.setImageDrawable(null);
				}
				bijlageToevoegenVerwijderen.setText(bijlageToevoegenString);
			}
		}
    }
	
	// ===============================
    // CLICK LISTENERS AANMAKEN
    // ===============================
	private View.OnClickListener bijlagenClickListener = view -> {
		// The button toggles: with an attachment it removes it and refreshes the matching view,
		// and without one it opens the choice popup.
		if (isSelectedImage() || isSelectedFile()) {
			if (isSelectedImage()) {
				deleteSelectedImage();
				imageSelected();
			} else if (isSelectedFile()) {
				deleteSelectedFile();
				fileSelected();
			}
			
			if (bijlageToevoegenVerwijderen != null) {
				bijlageToevoegenVerwijderen.setText(bijlageToevoegenString);
			}
		} else {
			KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(23);
			if (knoppenOverlay != null) {
				// Each button's tag equals its label, and bijlagenPopupClickListener picks the
				// action by comparing the tag with these same strings.
				knoppenOverlay.addButtonBlauw(afbeeldingCameraString, afbeeldingCameraString);
				knoppenOverlay.addButtonBlauw(afbeeldingBibliotheekString, afbeeldingBibliotheekString);
				knoppenOverlay.addButtonBlauw(bestandString, bestandString);
				knoppenOverlay.addButtonRood(annulerenString, annulerenString);
				knoppenOverlay.setButtonClickListener(this.bijlagenPopupClickListener);
				knoppenOverlay.onOpenSluitActie();
			}
		}
	};

	private View.OnClickListener bijlagenPopupClickListener = view -> {
		// The cancel button's tag matches none of the branches, so tapping it starts no picker.
		if (view != null && view.getTag() != null) {
			if (view.getTag().equals(afbeeldingCameraString)) {
				getImageFromCamera();
			} else if (view.getTag().equals(afbeeldingBibliotheekString)) {
				getImageFromLibrary();
			} else if (view.getTag().equals(bestandString)) {
				getFileFromDevice();
			}
		}
	};

	private View.OnClickListener verstuurChatClickListener = view -> {
		// Kinds other than "Groep" and "Individueel" do nothing here; setData already closes the
		// screen for them.
		if (chatSoort != null && !chatSoort.isEmpty()) {
			if (chatSoort.equals("Groep")) {
				checkGroepChatAanmaken();
			} else if (chatSoort.equals("Individueel")) {
				checkIndividueelChatAanmaken();
			}
		}
	};
	
	// ===============================
    // HANDLER LISTENER
    // ===============================
	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void noInternetConnection(String actionId) {
			switch (actionId) {
			case "CREATE_CHAT_GESPREK":
				// The in-progress flag is released so the user can retry once the connection is
				// back.
				isCallActive = false;
				
				SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
				break;
			}
		}

		@Override
		public void onActionCompleted(String actionId, String serverNotification, boolean actionSuccessFul, Object customObject) {
			switch (actionId) {
			case "CREATE_CHAT_GESPREK":
				if (actionSuccessFul) {
					// verwijder alle fragmenten tot aan het eerste OverzichtGesprekken fragment om hierop terug te kunnen komen.
					runOnUiThread(() -> {
						// Stored fragments back to the first OverzichtGesprekken are removed, so
						// the following backAction lands on that overview instead of the earlier
						// selection screens.
						removeStoredFragmentsUntilFirstOccurenceOfFragment(AanmakenOnderwerpEnBericht.this, OverzichtGesprekken.class);
						backAction();
					});
				} else {
					// On a server failure the flag is released and the server's message is shown,
					// and the entered text and attachment stay in place.
					isCallActive = false;
					
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(serverNotification);
				}
				break;
			}
		}
	};
	
	// ===============================
    // UPLOAD LISTENER
    // ===============================
	private UploadListener uploadListener = new UploadListener() {
		@Override
		public void fileRegisterdToBeUploaded(Upload upload) {}
		
		@Override
		public void uploadAboutToBegin(Upload upload, int fileSize) {}

		@Override
		public void uploadSuccesful(Upload upload) {}
		
		@Override
		public void uploadFailure(Upload upload, float progress) {}

		@Override
		public void uploadProgress(Upload upload, int amountUploaded) {
			// Only progress for the attachment of the message being sent is counted; other uploads
			// running in the app are ignored by matching the upload identifier with the message's
			// file path.
			if (upload != null && chatGesprekBericht != null && upload.getIdentifier().equals(chatGesprekBericht.getBestandApp())) {
				processUploadProgress(upload, amountUploaded);
			}
		}
	};
	
	// ===============================
    // RUNNABLES
    // ===============================
	/**
	 * runnable voor het opmeten van de totaliteit van de voortgang van het uploaden van de bestanden
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			setProgressBarProgress();
			runnableIsWaitingToRun = false;
		}
	};
	
	// ===============================
    // TEXTWATCHER
    // ===============================
	/* beperkt het onderwerp tot het maximaal aantal karakters */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable e) {
			// Text pasted or typed beyond 60 characters is cut, e.g. 65 characters lose positions
			// 60 to 64; the delete fires this watcher again, which then finds 60 characters and
			// only updates the counter.
			if (e.length() > maxAantalKarakters) {
				e.delete(maxAantalKarakters, e.length());
			}
			setAantalKarakters(e.length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
}
