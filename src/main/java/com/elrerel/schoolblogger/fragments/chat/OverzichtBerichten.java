/*
 * Shows the messages of one chat conversation, lets the user send text with an optional image or
 * document, and keeps the list current. setData loads the conversation from the "chat_gesprek_id"
 * argument and builds the adapter, then a worker thread creates the message handler, fetches
 * messages and starts 30-second polling. Local "PUSH_NOTIFICATION_RECEIVED" broadcasts trigger
 * extra fetches while the fragment is resumed, and upload callbacks drive a progress bar for the
 * message being sent. The adapter reports the highest message number seen, which is saved on the
 * conversation and sent to the server at most once per 15 seconds. onDestroyView stops polling and
 * listeners and flushes any pending seen-update.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolblogger.handlers.ChatGesprekBerichtHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.io.File;

/**
 * Depends on inherited state such as blogBeheerder, activity, isCallActive, pollingAlowedToRun and
 * the selected file and image fields filled by the picker callbacks.
 */
public class OverzichtBerichten extends SchoolpraatBloggerFragment {

	/**
	 * Set in setData from the fragment arguments and cleared in onDestroyView, so every user of it
	 * checks for null first.
	 */
	private ChatGesprek chatGesprek;

	/**
	 * Created on a worker thread in setDataChatGesprekBerichten, so it is still null for a short
	 * time after setData; every caller checks it before use.
	 */
	private ChatGesprekBerichtHandler chatGesprekBerichtHandler;
	private ChatGesprekHandler chatGesprekHandler;
	private OverzichtBerichtenAdapter adapter;

	/**
	 * Loaded from resources in setData; each string is both the label and the tag of an overlay
	 * button, and the click listeners compare view tags against these same strings with equals.
	 */
	private String berichtVerwijderen, persoonVerwijderen, afbeeldingCameraString, afbeeldingBibliotheekString,
			bestandString, annulerenString, persoonOpStilString;

	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver registrationBroadcastReceiver;	//receiver voor als er een push bericht comt
	private ImageView bijlagen, stuur, afbeeldingPreview, bestandIcoon, bijlagenVerwijderen;
	private ListView listView;
	private ProgressBar progressBar;
	private View bottomContainer, bestandContainer, progressBarContainer;

	/**
	 * The message being sent; its local attachment path doubles as the upload identifier, so
	 * upload progress for other files is ignored.
	 */
	private ChatGesprekBericht nieuwChatGesprekBericht;

	private UploadListener uploadListener;

	private EditText bericht;
	private TextView groepEnSubSelectie, onderwerp, bestandNaam, bestandGrootte, progressBarProgressText;

	/**
	 * runnableIsWaitingToRun and hoogsteDoorloopNummerRunnableIsWaitingToRun each allow only one
	 * pending post, isReceiverRegistered keeps register and unregister paired, and
	 * setLoaderInvisible makes onResume hide the loader again once the first data has arrived.
	 */
	private boolean runnableIsWaitingToRun, isReceiverRegistered, setLoaderInvisible, hoogsteDoorloopNummerRunnableIsWaitingToRun;
	private int afbeeldingBreedte, afbeeldingHoogte;
	/**
	 * Upload percentage from 0 to 100, summed from the chunk sizes reported by the upload
	 * listener.
	 */
	private float totalProgress;
	/**
	 * The message picked by the last long press; berichtActieClickListener reads it and clears it
	 * after any tagged button.
	 */
	private ChatGesprekBericht longPressChatGesprekBericht;

	private Runnable progressRunnable, chatGesprekBerichtenRunnable, hoogsteDoorloopNummerRunnable;

	/**
	 * Handles only the create, fetch and delete results for messages; other actions are ignored. A
	 * create result always clears isCallActive so another send can start, whether it succeeded or
	 * not.
	 */
	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void onActionCompleted(String action, String message, boolean succes, Object object) {

			if(action.equals("CREATE_CHAT_GESPREK_BERICHT") || action.equals("GET_CHAT_GESPREK_BERICHTEN") || action.equals("DELETE_CHAT_GESPREK_BERICHT")) {
				if(action.equals("CREATE_CHAT_GESPREK_BERICHT")) {
					isCallActive = false;
				}

				if(succes) {
					// Every UI step is handed to runOnUiThread because this callback is not
					// assumed to run on the UI thread.
					runOnUiThread(OverzichtBerichten.this::setAdapterData);
					// Only a successful create clears the typed text, scrolls to the new message
					// and drops the attachment preview; fetches and deletes only refresh the list.
					if(action.equals("CREATE_CHAT_GESPREK_BERICHT")) {
						runOnUiThread(OverzichtBerichten.this::resetBerichtData);
						runOnUiThread(OverzichtBerichten.this::scrollToBottom);
						runOnUiThread(OverzichtBerichten.this::bijlagenVerwijderen);
					}
				} else {
					// A failed create, fetch or delete shows the server's own message text.
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
				}
			}
		}

		@Override
		public void noInternetConnection(String action) {
			if(action.equals("GET_CHAT_GESPREK_BERICHTEN")) {
				SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons(DefaultValues.APP_TEXT_ID_NO_INTERNET, retryPopupListener);
			} else if(action.equals("CREATE_CHAT_GESPREK_BERICHT")) {
				isCallActive = false;
				SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
			}
		}
	};

	private RetryPopupListener retryPopupListener = this::startCalls;

	/**
	 * The send button goes straight to verstuurBericht, which holds its own guard against double
	 * sends.
	 */
	private OnClickListener stuurClickListener = v -> verstuurBericht(),
			bijlagenClickListener = v -> {
				// Buttons get their label as tag so bijlagenPopupClickListener can tell them
				// apart; the overlay may be null, in which case the tap does nothing.
				KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(23);
				if(knoppenOverlay != null) {
					knoppenOverlay.addButtonBlauw(afbeeldingCameraString, afbeeldingCameraString);
					knoppenOverlay.addButtonBlauw(afbeeldingBibliotheekString, afbeeldingBibliotheekString);
					knoppenOverlay.addButtonBlauw(bestandString, bestandString);
					knoppenOverlay.addButtonRood(annulerenString, annulerenString);
					knoppenOverlay.setButtonClickListener(this.bijlagenPopupClickListener);
					knoppenOverlay.onOpenSluitActie();
				}
			},
			bijlagenVerwijderenClickListener = v -> {
				// Only acts while the remove icon is visible; verstuurBericht makes the icon
				// invisible during an upload.
				if(v != null && v.getVisibility() == View.VISIBLE) {
					bijlagenVerwijderen();
				}
			},
			bijlagenPopupClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cancel button matches none of the tags and falls through without action.
					if(v != null && v.getTag() != null) {
						if(v.getTag().equals(afbeeldingCameraString)) {
							getImageFromCamera();
						} else if(v.getTag().equals(afbeeldingBibliotheekString)) {
							getImageFromLibrary();
						} else if(v.getTag().equals(bestandString)) {
							getFileFromDevice();
						}
					}
				}
			};

	/**
	 * Created once and registered with UploadHandler in setListeners, and unregistered in
	 * onDestroyView. Progress is counted only for the upload whose identifier equals the pending
	 * message's local path; both failure and success reset the bar.
	 */
	private UploadListener getUploadListener() {
		if(uploadListener == null) {
			uploadListener = new UploadListener() {
				@Override
				public void fileRegisterdToBeUploaded(Upload upload) {}

				@Override
				public void uploadAboutToBegin(Upload upload, int sourceSize) {}

				@Override
				public void uploadProgress(Upload upload, int progressSize) {
					// No message is pending before the first send, so uploads that start then are
					// skipped.
					if(upload != null && nieuwChatGesprekBericht != null) {
						if(upload.getIdentifier().equals(nieuwChatGesprekBericht.getBestandApp())) {
							processUploadProgress(upload, progressSize);
						}
					}
				}

				@Override
				public void uploadFailure(Upload upload, float uploadPercentage) {
					runOnUiThread(OverzichtBerichten.this::resetProgressBarProgress);
				}

				@Override
				public void uploadSuccesful(Upload upload) {
					runOnUiThread(OverzichtBerichten.this::resetProgressBarProgress);
				}
			};
		}
		return uploadListener;
	}

	/**
	 * Acts on the long-pressed message: muting or removing its sender goes through the participant
	 * handler for the message's kindid, deleting the message goes through the message handler. The
	 * stored message is cleared after any tagged button, cancel included.
	 */
	private OnClickListener berichtActieClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v != null && v.getTag() instanceof String && longPressChatGesprekBericht != null) {
				if(v.getTag().equals(persoonOpStilString)) {
					Factory.getChatGesprekDeelnemerHandler(longPressChatGesprekBericht.getKindid())
							.muteChatGesprekDeelnemerOnServer(longPressChatGesprekBericht.getVerstuurd_door_id(), longPressChatGesprekBericht.getVerstuurd_door_soort());
				} else if(v.getTag().equals(persoonVerwijderen)) {
					Factory.getChatGesprekDeelnemerHandler(longPressChatGesprekBericht.getKindid())
							.deleteObjectFromTheServer(longPressChatGesprekBericht.getVerstuurd_door_id(), longPressChatGesprekBericht.getVerstuurd_door_soort());
				} else if(v.getTag().equals(berichtVerwijderen)) {
					if(chatGesprekBerichtHandler != null) {
						chatGesprekBerichtHandler.deleteObjectFromTheServer(longPressChatGesprekBericht);
					}
				}
				longPressChatGesprekBericht = null;
			}
		}
	};

	/**
	 * Builds the action menu for a long-pressed message that is not deleted, and only when a
	 * blogBeheerder is known. The user's own Docent messages only offer delete, other Docent
	 * messages get no menu, and any other sender offers mute, remove person and delete message.
	 */
	private OnItemLongClickListener berichtLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(adapter != null) {
				BaseObject baseObject = adapter.getItem(position);
				if(baseObject instanceof ChatGesprekBericht) {
					// Stored before the checks below, so it stays set even when no menu opens.
					longPressChatGesprekBericht = (ChatGesprekBericht) baseObject;
					if(blogBeheerder != null && !longPressChatGesprekBericht.isVerwijderd()) {
						KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(30);
						knoppenOverlay.setTitel(longPressChatGesprekBericht.getVerstuurd_door_naam());
						// Both the sender id and the sender kind must match before a message
						// counts as the user's own.
						if(longPressChatGesprekBericht.getVerstuurd_door_id() == blogBeheerder.getVeldid() && longPressChatGesprekBericht.getVerstuurd_door_soort().equals("Docent")) {
							knoppenOverlay.addButtonRood(berichtVerwijderen, berichtVerwijderen);
						} else if(longPressChatGesprekBericht.getVerstuurd_door_soort().equals("Docent")) {
							// Returning false leaves the long press unconsumed, so no menu opens
							// for another Docent's message.
							return false;
						} else {
							knoppenOverlay.addButtonBlauw(persoonOpStilString, persoonOpStilString);
							knoppenOverlay.addButtonRood(persoonVerwijderen, persoonVerwijderen);
							knoppenOverlay.addButtonRood(berichtVerwijderen, berichtVerwijderen);
						}
						knoppenOverlay.addButtonGrijs(annulerenString, annulerenString);
						knoppenOverlay.setButtonClickListener(berichtActieClickListener);
						knoppenOverlay.onOpenSluitActie();
						// Returning true consumes the long press so no normal click follows.
						return true;
					}
				}
			}
			return false;
		}
	};

	/**
	 * Copies totalProgress to the bar on the UI thread and then clears the flag, so the next chunk
	 * can post a new update.
	 */
	private Runnable getProgressRunnable() {
		if(progressRunnable == null) {
			progressRunnable = new Runnable() {
				@Override
				public void run() {
					setProgressBarProgress();
					runnableIsWaitingToRun = false;
				}
			};
		}
		return progressRunnable;
	}

	/**
	 * Fetches messages and reposts itself every 30000 ms as long as pollingAlowedToRun holds; once
	 * the handler is null the chain stops. onDestroyView also removes the pending post.
	 */
	private Runnable getBerichtenRunnable() {
		if(chatGesprekBerichtenRunnable == null) {
			chatGesprekBerichtenRunnable = new Runnable() {
				@Override
				public void run() {
					if(chatGesprekBerichtHandler != null) {
						chatGesprekBerichtHandler.getDataFromTheServer(true);
						if(pollingAlowedToRun) {
							SchoolpraatBloggerModel.postDelayed(this, 30000);
						}
					}
				}
			};
		}
		return chatGesprekBerichtenRunnable;
	}

	/**
	 * Built once so onDestroyView can cancel the same instance it posted.
	 */
	private Runnable getHoogsteDoorloopNummerRunnable() {
		if(hoogsteDoorloopNummerRunnable == null) {
			hoogsteDoorloopNummerRunnable = this::updateHoogsteDoorloopNummerGezien;
		}
		return hoogsteDoorloopNummerRunnable;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showPushMessageIfavailable(false);
		setTopRightIcon(R.drawable.icon_instellingen_header);

		if(rootView != null) {
			stuur = findViewById(R.id.fragmentChatOverzichtBerichtenButtonStuur);
			bericht = findViewById(R.id.fragmentChatOverzichtBerichtenEditTextBericht);
			bijlagen = findViewById(R.id.fragmentChatOverzichtBerichtenImageViewBijlagen);
			afbeeldingPreview = findViewById(R.id.fragmentChatOverzichtBerichtenImageViewAfbeeldingPreview);
			bestandIcoon = findViewById(R.id.fragmentChatOverzichtBerichtenImageViewBestandIcoon);
			bijlagenVerwijderen = findViewById(R.id.fragmentChatOverzichtBerichtenImageViewBijlagenVerwijderen);
			listView = findViewById(R.id.fragmentChatOverzichtBerichtenListView);
			progressBar = findViewById(R.id.fragmentChatOverzichtBerichtenProgressBar);
			bottomContainer = findViewById(R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom);
			bestandContainer = findViewById(R.id.fragmentChatOverzichtBerichtenLinearLayoutBestandMainContainer);
			progressBarContainer = findViewById(R.id.fragmentChatOverzichtBerichtenProgressBarContainer);
			groepEnSubSelectie = findViewById(R.id.fragmentChatOverzichtBerichtenTextViewGroepEnSubSelectie);
			onderwerp = findViewById(R.id.fragmentChatOverzichtBerichtenTextViewOnderwerp);
			bestandNaam = findViewById(R.id.fragmentChatOverzichtBerichtenTextViewBestandNaam);
			bestandGrootte = findViewById(R.id.fragmentChatOverzichtBerichtenTextViewBestandGrootte);
			progressBarProgressText = findViewById(R.id.fragmentChatOverzichtBerichtenProgressBarProgressText);

			setData();
			setListeners();
			setFonts();
			scrollToBottom();
			SchoolpraatBloggerModel.postDelayed(this::scrollToBottom, 250);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_chat_overzicht_berichten, inflater, container);
	}

	@Override
	public void onDestroyView() {
		if(chatGesprekBerichtHandler != null) {
			chatGesprekBerichtHandler.removeHandlerListener(handlerListener);
			chatGesprekBerichtHandler = null;
		}
		if(chatGesprekBerichtenRunnable != null) {
			SchoolpraatBloggerModel.removeCallbacks(chatGesprekBerichtenRunnable);
			chatGesprekBerichtenRunnable = null;
		}
		if(uploadListener != null) {
			UploadHandler.removeUploadListener(uploadListener);
			uploadListener = null;
		}
		if(nieuwChatGesprekBericht != null) {
			nieuwChatGesprekBericht.objectIsBeingRemoved(true);
			nieuwChatGesprekBericht = null;
		}
		// A seen-update that is still waiting is sent now rather than dropped with the cancelled
		// post.
		if(hoogsteDoorloopNummerRunnableIsWaitingToRun) {
			SchoolpraatBloggerModel.removeCallbacks(hoogsteDoorloopNummerRunnable);
			updateHoogsteDoorloopNummerGezien();
		}
		if(adapter != null) {
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		chatGesprek = null;
		chatGesprekHandler = null;
		stuur = null;
		bijlagen = null;
		afbeeldingPreview = null;
		bestandIcoon = null;
		bijlagenVerwijderen = null;
		listView = null;
		progressBar = null;
		bottomContainer = null;
		bestandContainer = null;
		progressBarContainer = null;
		bericht = null;
		groepEnSubSelectie = null;
		onderwerp = null;
		bestandNaam = null;
		bestandGrootte = null;
		progressBarProgressText = null;
		annulerenString = null;
		bestandString = null;
		afbeeldingCameraString = null;
		afbeeldingBibliotheekString = null;
		persoonOpStilString = null;
		persoonVerwijderen = null;
		berichtVerwijderen = null;
		handlerListener = null;
		retryPopupListener = null;
		stuurClickListener = null;
		bijlagenClickListener = null;
		bijlagenVerwijderenClickListener = null;
		bijlagenPopupClickListener = null;
		progressRunnable = null;
		berichtLongClickListener = null;
		longPressChatGesprekBericht = null;
		berichtActieClickListener = null;
		hoogsteDoorloopNummerRunnable = null;
		hoogsteDoorloopnummerGezienListener = null;
		broadcastManager = null;
		registrationBroadcastReceiver = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Unregistering here means pushes that arrive while paused do not trigger fetches;
		// onResume registers again.
		super.onPause();
		unregisterPushNotificationReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(activity != null) {
			// Set while this screen is shown and cleared again in backButtonPressedActivity.
			activity.setStopTheFinishOfAnActiviy(true);
		}
		// Hides the loader again on resume if the first data already arrived, since the view may
		// have been recreated.
		if(setLoaderInvisible) {
			SchoolpraatBloggerModel.setViewInvisibleWithGone(R.id.fragmentChatOverzichtBerichtenProgressBarLaden);
		}
		registerPushNotificationReceiver();
	}

	@Override
	public boolean backButtonPressedActivity() {
		if(activity != null) {
			activity.setStopTheFinishOfAnActiviy(false);
		}
		return super.backButtonPressedActivity();
	}

	@Override
	public void rightIconClick() {
		// The top-right settings icon opens GesprekBeheren with this fragment's arguments.
		nextFragment(getArgumentsForNextFragment(), GesprekBeheren.class);
	}

	@Override
	protected void imageSelected() {
		if(isSelectedImage()) {
			deleteSelectedFile();

			SchoolpraatBloggerModel.setViewVisible(bijlagenVerwijderen);
			SchoolpraatBloggerModel.setViewVisible(afbeeldingPreview);
			SchoolpraatBloggerModel.setViewInvisibleWithGone(bestandContainer);

			ImageManager.fetchBitmapScaledThreaded(selectedImage, afbeeldingBreedte, afbeeldingHoogte, false, afbeeldingPreview);
		}
	}

	@Override
	protected void fileSelected() {
		// Accepts only the office and PDF extensions and files under 10 MiB; image extensions are
		// sent down the image path instead.
		if(isSelectedFile()) {
			deleteSelectedImage();
			SchoolpraatBloggerModel.setViewInvisibleWithGone(afbeeldingPreview);

			if(!isImageFileExtension()) {
				if(isAllowedFileExtension()) {
					// Example: a 5,000,000 byte file passes the check below, while a 10,485,760
					// byte file (10 × 1024 × 1024) is rejected and its selection cleared.
					int bestandGrootteNumeriek = (int) new File(selectedFile).length();
					if(bestandGrootteNumeriek >= 10485760) {	// >= 10Mb
						deleteSelectedFile();
						SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(25);
					} else {
						SchoolpraatBloggerModel.setViewVisible(bijlagenVerwijderen);
						SchoolpraatBloggerModel.setViewVisible(bestandContainer);
						if(bestandNaam != null) {
							bestandNaam.setText(selectedFileName);
						}
						if(bestandGrootte != null) {
							bestandGrootte.setText(SchoolpraatBloggerModel.getBestandGrooteTekstueel(bestandGrootteNumeriek));
						}
						if(bestandIcoon != null) {
							// No default branch is needed because isAllowedFileExtension has
							// already limited the extension to these seven values.
							switch(selectedFileExtension) {
								case "doc":
								case "docx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_word));
									break;
								case "pdf":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_pdf));
									break;
								case "ppt":
								case "pptx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_powerpoint));
									break;
								case "xls":
								case "xlsx":
									bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_excel));
									break;
							}
						}
					}
				} else {
					deleteSelectedFile();
					SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(24);
				}
			} else {	// afbeelding
				// Moves the path into the image fields and clears the file fields so the file
				// state no longer describes it, then reuses imageSelected.
				this.selectedImage = this.selectedFile;
				this.selectedFile = null;
				this.selectedFileName = null;
				this.selectedFileExtension = null;
				imageSelected();
			}
		}
	}

	/**
	 * A document is checked before an image; for an image the pending message is also marked
	 * removed. The remove icon is hidden in every case.
	 */
	private void bijlagenVerwijderen() {
		if(isSelectedFile()) {
			deleteSelectedFile();
			SchoolpraatBloggerModel.setViewInvisibleWithGone(bestandContainer);
		} else if(isSelectedImage()) {
			deleteSelectedImage();
			SchoolpraatBloggerModel.setViewInvisibleWithGone(afbeeldingPreview);
			if(nieuwChatGesprekBericht != null) {
				nieuwChatGesprekBericht.objectIsBeingRemoved(true);
			}
		}
		SchoolpraatBloggerModel.setViewInvisibleWithGone(bijlagenVerwijderen);
	}

	/**
	 * Comparisons are exact and case-sensitive, so "pdf" passes and "PDF" does not.
	 */
	private boolean isAllowedFileExtension() {
		return selectedFileExtension != null && !selectedFileExtension.isEmpty() &&
				(selectedFileExtension.equals("pdf") || selectedFileExtension.equals("doc") || selectedFileExtension.equals("docx") ||
						selectedFileExtension.equals("xls") || selectedFileExtension.equals("xlsx") ||
						selectedFileExtension.equals("ppt") || selectedFileExtension.equals("pptx"));
	}

	/**
	 * Case-sensitive like isAllowedFileExtension; "JPG" is not treated as an image.
	 */
	private boolean isImageFileExtension() {
		return selectedFileExtension != null && !selectedFileExtension.isEmpty() &&	(
				selectedFileExtension.equals("png") || selectedFileExtension.equals("jpg") ||
						selectedFileExtension.equals("jpeg") || selectedFileExtension.equals("gif"));
	}

	/**
	 * Adds each chunk's share of the file size as a percentage. Example: a 2,000,000 byte file
	 * sent in 500,000 byte chunks adds 25 per chunk and reaches 100 after four.
	 */
	private void processUploadProgress(Upload upload, int progressSize) {
		if(upload != null) {
			totalProgress += (float) progressSize / (float) upload.getFileSize() * 100f;
			startProgressRunnable();
		}
	}

	// push berichten
	private void registerPushNotificationReceiver() {
		// Needs broadcastManager, which setData only sets when an activity exists; without it the
		// flag stays false and the next onResume tries again.
		if(!isReceiverRegistered) {
			if(broadcastManager != null) {
				broadcastManager.registerReceiver(registrationBroadcastReceiver,
						new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
				isReceiverRegistered = true;
			}
		}
	}

	private void unregisterPushNotificationReceiver() {
		// Only unregisters after a successful register, so unpaired calls are avoided.
		if(isReceiverRegistered) {
			if(broadcastManager != null) {
				broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
				isReceiverRegistered = false;
			}
		}
	}

	private void resetBerichtData() {
		if(bericht != null) {
			bericht.setText("");
		}
	}

	/**
	 * Does nothing, not even zeroing totalProgress, when the bar views are already gone.
	 */
	private void resetProgressBarProgress() {
		if(progressBar != null && progressBarProgressText != null) {
			totalProgress = 0;
			progressBar.setProgress(0);
			progressBarProgressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage, 0));
			SchoolpraatBloggerModel.setViewInvisibleWithGone(progressBarContainer);
		}
	}

	/**
	 * Selects the last index, count − 1.
	 */
	private void scrollToBottom() {
		if(listView != null && adapter != null) {
			listView.setSelection(0);
			listView.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Decides before replacing the data whether the user was at the bottom, and only then scrolls
	 * down, so reading older messages is not disturbed. Example: with 20 items and last visible
	 * position 19 it scrolls; with last visible 12 it stays put. An empty adapter counts as the
	 * first load, hides the loader and scrolls.
	 */
	private void setAdapterData() {
		if(chatGesprekBerichtHandler != null && adapter != null && listView != null) {
			int count = adapter.getCount();
			boolean isAtBottom = true;
			if(count == 0) {
				setLoaderInvisible = true;
				SchoolpraatBloggerModel.setViewInvisibleWithGone(R.id.fragmentChatOverzichtBerichtenProgressBarLaden);
			} else {
				isAtBottom = listView.getLastVisiblePosition() == count - 1;
			}

			adapter.setObjects(chatGesprekBerichtHandler.getAllObjectsVoorWeergaven());
			if(isAtBottom) {
				scrollToBottom();
			}
		}
	}

	/**
	 * Needs a blogBeheerder, arguments and a positive chat_gesprek_id, otherwise it leaves with
	 * backAction. An id that matches no stored conversation sets nothing up and does not leave.
	 */
	private void setData() {
		if(bericht != null) {
			bericht.setEllipsize(null);
		}

		if(blogBeheerder != null) {
			Bundle arguments = getArguments();
			if(arguments != null) {
				int chatGesprekId = arguments.getInt("chat_gesprek_id", 0);
				if(chatGesprekId > 0) {
					chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
					chatGesprek = (ChatGesprek) chatGesprekHandler.getObjectByID(chatGesprekId);

					if(chatGesprek != null) {
						if(activity != null) {
							broadcastManager = LocalBroadcastManager.getInstance(activity);
						}
						// Preview width and height are both 150 dp converted to pixels.
						afbeeldingBreedte = afbeeldingHoogte = (int) SchoolpraatBloggerModel.dpToPx(150);

						afbeeldingCameraString = SchoolpraatBloggerModel.getStringFromResources(R.string.afbeeldingCamera);
						afbeeldingBibliotheekString = SchoolpraatBloggerModel.getStringFromResources(R.string.afbeeldingBibliotheek);
						bestandString = SchoolpraatBloggerModel.getStringFromResources(R.string.bestand);
						annulerenString = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
						persoonOpStilString = SchoolpraatBloggerModel.getStringFromResources(R.string.chat_persoon_op_stil);
						persoonVerwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.chat_persoon_verwijderen);
						berichtVerwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.chat_bericht_verwijderen);

						// A closed conversation hides the input area so nothing can be sent.
						if(chatGesprek.isAfgesloten()) {
							SchoolpraatBloggerModel.setViewInvisibleWithGone(bottomContainer);
						}

						if(chatGesprek.getOnderwerp() != null && !chatGesprek.getOnderwerp().isEmpty()) {
							if(onderwerp != null) {
								onderwerp.setText(chatGesprek.getOnderwerp());
							}
						} else {
							SchoolpraatBloggerModel.setViewInvisibleWithGone(onderwerp);
						}

						if(groepEnSubSelectie != null) {
							String groepEnSubSelectieString = chatGesprek.getGroepNaam(blogBeheerder);
							// The colour span starts after the group name plus the three
							// characters of " - ". Example: group "Groep 5" is 7 characters, so
							// the colour runs from index 10 to the end.
							SpannableString spannable = new SpannableString(groepEnSubSelectieString + " - " + chatGesprek.getSub_selectieVisueel());
							// alleen de sub selectie (na " - ") krijgt de blauwe kleur
							spannable.setSpan(new ForegroundColorSpan(SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw)),
									groepEnSubSelectieString.length() + 3,
									spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							groepEnSubSelectie.setText(spannable);
						}

						// The adapter reports the highest message number seen through
						// hoogsteDoorloopnummerGezienListener.
						adapter = new OverzichtBerichtenAdapter(hoogsteDoorloopnummerGezienListener);
						if(listView != null) {
							listView.setAdapter(adapter);
						}

						// Handler creation and the first fetch run off the UI thread.
						new Thread(this::setDataChatGesprekBerichten).start();
					}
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
	 * Runs on the worker thread: it creates the handler, attaches the listener, posts a list
	 * refresh to the UI thread, then starts the first fetch and the delayed polling.
	 */
	private void setDataChatGesprekBerichten() {
		if(chatGesprek != null) {
			chatGesprekBerichtHandler = Factory.getChatGesprekBerichtHandler(chatGesprek.getVeldid());
			chatGesprekBerichtHandler.setHandlerListener(handlerListener);
			runOnUiThread(() -> {
				setAdapterData();
				scrollToBottom();
			});
			startCalls();
			startRunnable();
		}
	}

	private void setFonts() {
		SchoolpraatBloggerModel.setMyriadPro(bericht);
		SchoolpraatBloggerModel.setMyriadPro(groepEnSubSelectie);
		SchoolpraatBloggerModel.setMyriadProBold(onderwerp);
		SchoolpraatBloggerModel.setMyriadPro(bestandNaam);
		SchoolpraatBloggerModel.setMyriadPro(bestandGrootte);
		SchoolpraatBloggerModel.setMyriadPro(progressBarProgressText);
	}

	private void setListeners() {
		// setOnClickListener is the inherited helper; the listener fields must still be set, which
		// holds until onDestroyView.
		setOnClickListener(stuur, stuurClickListener);
		setOnClickListener(bijlagen, bijlagenClickListener);
		setOnClickListener(bijlagenVerwijderen, bijlagenVerwijderenClickListener);
		UploadHandler.addUploadListener(getUploadListener());

		if(listView != null) {
			listView.setOnItemLongClickListener(berichtLongClickListener);
		}
	}

	// progress bar
	private void setProgressBarProgress() {
		// The bar gets the truncated percentage and the label is derived from the bar's own
		// progress and max. Example: totalProgress 37.8 sets the bar to 37, and with a max of 100
		// the label shows 37.
		if(progressBar != null && progressBarProgressText != null) {
			progressBar.setProgress((int) totalProgress);
			progressBarProgressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage,
					Math.round((float) progressBar.getProgress() / (float) progressBar.getMax() * 100)));
		}
	}

	/**
	 * Shared by the first load, the retry popup and the push receiver.
	 */
	private void startCalls() {
		if(chatGesprekBerichtHandler != null) {
			chatGesprekBerichtHandler.getDataFromTheServer(true);
		}
	}

	/**
	 * Synchronized because upload progress can arrive from another thread; the flag allows at most
	 * one pending UI update, so many chunks between frames merge into one redraw.
	 */
	private synchronized void startProgressRunnable() {
		if(!runnableIsWaitingToRun) {
			runnableIsWaitingToRun = true;
			runOnUiThread(getProgressRunnable());
		}
	}

	private void startRunnable() {
		if(chatGesprekBerichtHandler != null) {
			// The first poll waits 30000 ms because setDataChatGesprekBerichten has just fetched.
			SchoolpraatBloggerModel.postDelayed(getBerichtenRunnable(), 30000);
		}
	}

	// chatgesprek doorloopnummer update
	private HoogsteDoorloopnummerGezienListener hoogsteDoorloopnummerGezienListener = hoogsteDoorloopnummer -> {
		if(chatGesprek != null && chatGesprek.setHoogste_doorloopnummer_gezienEnSave(hoogsteDoorloopnummer)) {
			if(!hoogsteDoorloopNummerRunnableIsWaitingToRun) {
				hoogsteDoorloopNummerRunnableIsWaitingToRun = true;
				SchoolpraatBloggerModel.postDelayed(getHoogsteDoorloopNummerRunnable(), 15000);
			}
		}
	};

	/**
	 * Implemented here and handed to OverzichtBerichtenAdapter, which reports the highest message
	 * number seen.
	 */
	public interface HoogsteDoorloopnummerGezienListener {
		void setHoogsteDoorloopnummerGezien(int hoogsteDoorloopnummer);
	}

	/**
	 * Sends whatever value the conversation holds at run time, so changes made during the wait go
	 * with this call; clearing the flag lets the next change schedule a new one.
	 */
	private void updateHoogsteDoorloopNummerGezien() {
		if(chatGesprek != null && chatGesprekHandler != null) {
			chatGesprekHandler.setChatGesprekBerichtAlsHoogsteGezienOpDeServer(chatGesprek);
		}
		hoogsteDoorloopNummerRunnableIsWaitingToRun = false;
	}

	/**
	 * isCallActive blocks a second send until the create result or a no-internet callback clears
	 * it. A non-empty forgottenFields means the text is missing, which is only allowed when a
	 * document or image is attached.
	 */
	private void verstuurBericht() {
		if(!isCallActive && bericht != null && chatGesprekBerichtHandler != null) {
			isCallActive = true;
			StringBuilder forgottenFields = new StringBuilder();
			forgottenFields.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(bericht, R.string.bericht));

			if(forgottenFields.length() != 0 && !isSelectedFile() && !isSelectedImage()) {
				isCallActive = false;
				makeAlertViewWithOnlyAnOKButtonForForgottenFields(forgottenFields.toString());
			} else {
				// The message is built from the current text, which may be empty when an
				// attachment is present.
				nieuwChatGesprekBericht = chatGesprekBerichtHandler.createNewChatGesprekBericht(bericht.getText().toString());

				// Text only: sent at once without a progress bar.
				if(!isSelectedFile() && !isSelectedImage() && forgottenFields.length() == 0) {
					chatGesprekBerichtHandler.createChatGesprekBerichtOnServer(nieuwChatGesprekBericht);
				} else if(isSelectedFile()) {
					nieuwChatGesprekBericht.setBestandApp(selectedFile);
					nieuwChatGesprekBericht.setBestand_extensie(selectedFileExtension);
					nieuwChatGesprekBericht.setBestand_naam(selectedFileName);
					nieuwChatGesprekBericht.setBestand_typeViaExtension();

					SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
					setProgressBarProgress();

					chatGesprekBerichtHandler.createChatGesprekBerichtOnServer(nieuwChatGesprekBericht);

					// The remove icon stays hidden until a successful create clears the
					// attachment.
					SchoolpraatBloggerModel.setViewInvisible(bijlagenVerwijderen);
				} else if(isSelectedImage()) {
					nieuwChatGesprekBericht.setBestandApp(selectedImage);
					// Images get the fixed type "afbeelding" and no extension.
					nieuwChatGesprekBericht.setBestand_type("afbeelding");
					nieuwChatGesprekBericht.setBestand_naam(selectedImageName);

					SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
					setProgressBarProgress();

					chatGesprekBerichtHandler.createChatGesprekBerichtOnServer(nieuwChatGesprekBericht);

					SchoolpraatBloggerModel.setViewInvisible(bijlagenVerwijderen);
				}
			}
		}
	}

	// broadcast receiver
	{
		// Set in an instance initializer, so the receiver exists before onResume can register it;
		// each push broadcast triggers a fetch.
		registrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				startCalls();
			}
		};
	}

}
