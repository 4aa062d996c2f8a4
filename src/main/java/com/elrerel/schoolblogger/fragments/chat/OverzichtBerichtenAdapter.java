/*
 * Binds the rows of a chat conversation list to views. Each item is a message, a sender-name line
 * or a header, and messages whose sender id equals the logged-in user id with sender kind "Docent"
 * get their own layout, separate from everyone else's. getView sorts the item into one of the
 * scratch fields. getConvertView keeps a recycled row only when the class of its tag holder
 * matches the layout needed, and otherwise inflates a new row. The tag is then read back to choose
 * setBericht, setBerichtNaam or the inherited header binding. Image and file rows queue downloads
 * through the inherited addDownload and share two click listeners, which find their message
 * through the clicked view's tag.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBerichtNaam;
import com.elrerel.schoolblogger.dataClasses.HeaderItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.schoolblogger.viewClasses.ChatProgressBar;

public class OverzichtBerichtenAdapter extends BaseAdapterEigen
{
	/**
	 * Per-call scratch state: getView clears all five on every call, then fills at most one item
	 * field and one holder field. The bind methods read these fields instead of taking parameters.
	 */
	private ChatGesprekBericht chatGesprekBericht;
	private ChatGesprekBerichtNaam chatGesprekBerichtNaam;
	private ChatGesprekBerichtHolder berichtHolder;
	private ChatGesprekBerichtNaamHolder berichtNaamHolder;
	private HeaderItem.HeaderItemHolder headerHolder;
	
	/**
	 * Read once, when the adapter is constructed, and used by getConvertView to decide whether a
	 * message is the user's own.
	 */
	private int eigenId = Factory.getoAuthHandler().getAccessTokenUserId();
	private int afbeeldingHoogte;
	private int afbeeldingBreedte;
	private String downloadString;
	private String openenString;
	private OverzichtBerichten.HoogsteDoorloopnummerGezienListener hoogsteDoorloopnummerGezienListener;
	
	public OverzichtBerichtenAdapter(OverzichtBerichten.HoogsteDoorloopnummerGezienListener hoogsteDoorloopnummerGezienListener)
	{
		super(null);
		
		this.downloadString = SchoolpraatBloggerModel.getStringFromResources(R.string.download);
		this.openenString = SchoolpraatBloggerModel.getStringFromResources(R.string.openen);
		// Converted to pixels once. Width is set equal to height, so images are scaled into a
		// square box of 150dp.
		this.afbeeldingHoogte = (int) SchoolpraatBloggerModel.dpToPx(150);
		this.afbeeldingBreedte = this.afbeeldingHoogte;
		this.hoogsteDoorloopnummerGezienListener = hoogsteDoorloopnummerGezienListener;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The base class builds the view first, and getConvertView below may then replace it.
		convertView = super.getView(position, convertView, parent);
		
		BaseObject baseObject = getItem(position);
		
		// headerItem is an inherited field. Resetting everything here keeps the item or holder of
		// an earlier row from leaking into this binding.
		headerItem = null;
		chatGesprekBericht = null;
		chatGesprekBerichtNaam = null;
		berichtHolder = null;
		berichtNaamHolder = null;
		headerHolder = null;
		
		if (baseObject != null)
		{
			// Classes are compared exactly, so a subclass of any of these data types matches no
			// branch and its row is left unbound.
			if (baseObject.getClass().equals(ChatGesprekBericht.class))
			{
				chatGesprekBericht = (ChatGesprekBericht) baseObject;
			}
			else if (baseObject.getClass().equals(ChatGesprekBerichtNaam.class))
			{
				chatGesprekBerichtNaam = (ChatGesprekBerichtNaam) baseObject;
			}
			else if (baseObject.getClass().equals(HeaderItem.class))
			{
				headerItem = (HeaderItem) baseObject;
			}
		}
		
		// Ensures the view's tag holder fits the item just classified, inflating a fresh row if it
		// does not.
		convertView = getConvertView(convertView, parent);
		
		if (convertView != null)
		{
			Object tagCheck = convertView.getTag();
			
			if (tagCheck != null)
			{
				// Eigen and Ander holders both derive from ChatGesprekBerichtHolder
				if (tagCheck.getClass().getSuperclass().equals(ChatGesprekBerichtHolder.class))
				{
					berichtHolder = (ChatGesprekBerichtHolder) tagCheck;
				}
				else if (tagCheck.getClass().equals(ChatGesprekBerichtNaamHolder.class))
				{
					berichtNaamHolder = (ChatGesprekBerichtNaamHolder) tagCheck;
				}
				else if (tagCheck.getClass().equals(HeaderItem.HeaderItemHolder.class))
				{
					headerHolder = (HeaderItem.HeaderItemHolder) tagCheck;
				}
			}
			
			if (tagCheck != null)
			{
				// A row is filled only when the item kind and the holder kind agree. In any other
				// case the view is returned with its old contents.
				if (chatGesprekBericht != null && berichtHolder != null)
				{
					setBericht();
				}
				else if (chatGesprekBerichtNaam != null && berichtNaamHolder != null)
				{
					setBerichtNaam();
				}
				else if (headerItem != null && headerHolder != null)
				{
					setHeaderItemData(headerHolder);
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Drops every reference this adapter holds, including both click listeners and the progress
	 * listener, and only then lets the base class release its own state.
	 */
	public void viewHasBeenDestroyed()
	{
		chatGesprekBericht = null;
		chatGesprekBerichtNaam = null;
		berichtHolder = null;
		berichtNaamHolder = null;
		headerHolder = null;
		downloadString = null;
		openenString = null;
		afbeeldingClickListener = null;
		bestandActieClickListener = null;
		hoogsteDoorloopnummerGezienListener = null;
		
		super.viewHasBeenDestroyed();
	}
	
	private View getChatGesprekBerichtNaamView(View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			// The old row is being replaced, so its holder is detached from it.
			convertView.setTag(null);
		}
		
		ChatGesprekBerichtNaamHolder chatGesprekBerichtNaamHolder = new ChatGesprekBerichtNaamHolder();	
		// attachToRoot is false because the list adds the returned row to the parent itself.
		View chatGesprekBerichtNaamView = inflater.inflate(R.layout.listview_chat_gesprek_bericht_naam_item, parent, false);
		
		chatGesprekBerichtNaamHolder.naam = (TextView) chatGesprekBerichtNaamView.findViewById(R.id.listViewChatGesprekBerichtNaam);
		SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtNaamHolder.naam);
		
		chatGesprekBerichtNaamView.setTag(chatGesprekBerichtNaamHolder);
		
		return chatGesprekBerichtNaamView;
	}	
	
	private View getChatGesprekBerichtViewAnder(View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			convertView.setTag(null);
		}
		
		ChatGesprekBerichtAnderHolder chatGesprekBerichtAnderHolder = new ChatGesprekBerichtAnderHolder();		
		View chatGesprekBerichtAnderView = inflater.inflate(R.layout.listview_chat_gesprek_bericht_ander_item, parent, false);
		
		setChatGesprekBerichtHolderItems(chatGesprekBerichtAnderHolder, chatGesprekBerichtAnderView);
		
		chatGesprekBerichtAnderView.setTag(chatGesprekBerichtAnderHolder);
	
		return chatGesprekBerichtAnderView;
	}
	
	private View getChatGesprekBerichtViewEigen(View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			convertView.setTag(null);
		}
		
		ChatGesprekBerichtEigenHolder chatGesprekBerichtEigenHolder = new ChatGesprekBerichtEigenHolder();		
		View chatGesprekBerichtEigenView = inflater.inflate(R.layout.listview_chat_gesprek_bericht_eigen_item, parent, false);
		
		setChatGesprekBerichtHolderItems(chatGesprekBerichtEigenHolder, chatGesprekBerichtEigenView);
		
		chatGesprekBerichtEigenView.setTag(chatGesprekBerichtEigenHolder);
	
		return chatGesprekBerichtEigenView;
	}
	
	private View getConvertView(View convertView, ViewGroup parent)
	{
		// A recycled row that carries a holder. Example: an own "Docent" message arriving in a row
		// tagged ChatGesprekBerichtAnderHolder gets a freshly inflated own-layout row, while the
		// same message arriving in a row tagged ChatGesprekBerichtEigenHolder keeps the row.
		if (convertView != null && convertView.getTag() != null)
		{
			Object tagCheck = convertView.getTag();
			
			if (chatGesprekBericht != null && !tagCheck.getClass().equals(ChatGesprekBerichtHolder.class))
			{
				if (chatGesprekBericht.getVerstuurd_door_id() == eigenId &&
						chatGesprekBericht.getVerstuurd_door_soort().equals("Docent") && 
						!tagCheck.getClass().equals(ChatGesprekBerichtEigenHolder.class))
				{
					convertView = getChatGesprekBerichtViewEigen(convertView, parent);
				}
				else if ((chatGesprekBericht.getVerstuurd_door_id() != eigenId || !chatGesprekBericht.getVerstuurd_door_soort().equals("Docent")) && 
						!tagCheck.getClass().equals(ChatGesprekBerichtAnderHolder.class))
				{
					convertView = getChatGesprekBerichtViewAnder(convertView, parent);
				}
			}
			else if (chatGesprekBerichtNaam != null && !tagCheck.getClass().equals(ChatGesprekBerichtNaamHolder.class))
			{
				convertView = getChatGesprekBerichtNaamView(convertView, parent);
			}
			else if (headerItem != null && !tagCheck.getClass().equals(HeaderItem.HeaderItemHolder.class))
			{
				convertView = getHeaderItemView(convertView, parent);
			}
		}
		else
		{
			// Reached when there is no view or the view has no tag. Each known item kind gets a
			// newly inflated row. An unknown item gets the view exactly as it was passed in, which
			// may be null.
			if (chatGesprekBericht != null)
			{
				if (chatGesprekBericht.getVerstuurd_door_id() == eigenId && chatGesprekBericht.getVerstuurd_door_soort().equals("Docent"))
				{
					convertView = getChatGesprekBerichtViewEigen(convertView, parent);
				}
				else
				{
					convertView = getChatGesprekBerichtViewAnder(convertView, parent);
				}
			}
			else if (chatGesprekBerichtNaam != null)
			{
				convertView = getChatGesprekBerichtNaamView(convertView, parent);
			}
			else if (headerItem != null)
			{
				convertView = getHeaderItemView(convertView, parent);
			}
		}
		
		return convertView;
	}
	
	private View.OnClickListener afbeeldingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag must be exactly a ChatGesprekBericht. setBericht leaves the tag null until
			// the image file is available, so clicks on a pending image do nothing.
			if (v != null && v.getTag() != null && v.getTag().getClass().equals(ChatGesprekBericht.class))
			{
				// The first click copies the file to the gallery, then marks the message, persists
				// it and opens the file. If the copy fails, the flag stays false, nothing opens,
				// and the next click tries again.
				if (!((ChatGesprekBericht) v.getTag()).isExternOpgeslagen())
				{
					if (SchoolpraatBloggerModel.saveFileToDeviceGallery(((ChatGesprekBericht) v.getTag()).getBestandApp()))
					{
						((ChatGesprekBericht) v.getTag()).setExternOpgeslagen(true);
						((ChatGesprekBericht) v.getTag()).saveDataToDatabase();
						SchoolpraatBloggerModel.openBestandBuitenApp(((ChatGesprekBericht) v.getTag()).getBestand_naam(), ((ChatGesprekBericht) v.getTag()).getBestandApp());
					}
				}
				else
				{
					SchoolpraatBloggerModel.openBestandBuitenApp(((ChatGesprekBericht) v.getTag()).getBestand_naam(), ((ChatGesprekBericht) v.getTag()).getBestandApp());
				}
			}
		}
	};
	
	private View.OnClickListener bestandActieClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v != null && v.getClass().equals(Button.class) && v.getTag() != null && v.getTag().getClass().equals(ChatGesprekBericht.class))
			{
				// The action follows the label setBericht put on the button, compared against the
				// same resource strings loaded in the constructor. A Button subclass fails the
				// exact class check above and is ignored.
				String actieText = ((Button) v).getText().toString();
				
				if (actieText.equals(downloadString))
				{
					addDownload(((ChatGesprekBericht) v.getTag()).getDownloadBestand());
				}
				else if (actieText.equals(openenString))
				{
					SchoolpraatBloggerModel.openBestandBuitenApp(((ChatGesprekBericht) v.getTag()).getBestand_naam(), ((ChatGesprekBericht) v.getTag()).getBestandApp());
				}
			}
		}
	};
	
	private void setBericht()
	{
		if (chatGesprekBericht != null && berichtHolder != null)
		{
			if (hoogsteDoorloopnummerGezienListener != null)
			{
				// Called on every bind, in the order the rows are drawn rather than in number
				// order. Deciding which number is the highest is left to the listener.
				hoogsteDoorloopnummerGezienListener.setHoogsteDoorloopnummerGezien(chatGesprekBericht.getDoorloopnummer());
			}
			
			if (berichtHolder.bericht != null)
			{
				if (!chatGesprekBericht.isVerwijderd())
				{
					SchoolpraatBloggerModel.setViewVisible(berichtHolder.bericht);
					berichtHolder.bericht.setText(chatGesprekBericht.getBericht());
				}
				else
				{
					SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.bericht);
				}
			}
			
			if (berichtHolder.tijdstip != null)
			{
				berichtHolder.tijdstip.setText(chatGesprekBericht.getTijdstip());
			}
			
			if (berichtHolder.progressBar != null)
			{
				// Resets the progress bar to only the container before the file branch. For files
				// not yet downloaded, that branch may then set the three-argument identifier.
				berichtHolder.progressBar.setDownloadIdentifier(berichtHolder.progressContainer);
			}
			
			if (chatGesprekBericht.isAfbeelding() && !chatGesprekBericht.isVerwijderd())
			{
				if (berichtHolder.afbeeldingClick != null && berichtHolder.afbeelding != null)
				{				
					SchoolpraatBloggerModel.setViewVisible(berichtHolder.afbeelding);
					SchoolpraatBloggerModel.setViewVisible(berichtHolder.afbeeldingClick);
					
					// The holder may come from a recycled row, so the previous image and the
					// previous click target are cleared before this message's image is set.
					berichtHolder.afbeeldingClick.setTag(null);
					
					berichtHolder.afbeelding.setImageBitmap(null);
					
					if (chatGesprekBericht.isFileAvailable())
					{
						// Loads the file scaled to the 150dp square box into the holder's
						// ImageView. Only after that does the click target get its message.
						ImageManager.fetchBitmapScaledThreaded(chatGesprekBericht.getBestandApp(), afbeeldingBreedte, afbeeldingHoogte, false, berichtHolder.afbeelding);	
						
						berichtHolder.afbeeldingClick.setTag(chatGesprekBericht);
					}	
					else
					{
						// Runs on every bind while the image is still missing, and the click
						// target stays untagged until then.
						addDownload(chatGesprekBericht.getDownloadBestand());
					}
				}
			}
			else
			{
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.afbeelding);
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.afbeeldingClick);
			}
			
			// A deleted message shows neither image nor file block, only the deleted notice below.
			if (chatGesprekBericht.isBestand() && !chatGesprekBericht.isVerwijderd())
			{
				if (berichtHolder.bestandActie != null)
				{
					// The shared bestandActieClickListener reads this tag to know which message
					// the button belongs to.
					berichtHolder.bestandActie.setTag(chatGesprekBericht);
					SchoolpraatBloggerModel.setViewVisible(berichtHolder.bestandContainer);
					SchoolpraatBloggerModel.setViewVisible(berichtHolder.bestandActie);
					
					if (berichtHolder.bestandActie != null)
					{
						if (chatGesprekBericht.isFileAvailable())
						{
							berichtHolder.bestandActie.setText(openenString);
						}
						else
						{
							berichtHolder.bestandActie.setText(downloadString);
							
							if (berichtHolder.progressBar != null)
							{
								// Links the bar to this file's identifier, with its text and
								// container, so download progress can appear in this row.
								berichtHolder.progressBar.setDownloadIdentifier(chatGesprekBericht.getBestand(), berichtHolder.progressText, berichtHolder.progressContainer);
							}
						}
					}
					
					if (berichtHolder.bestandNaam != null)
					{
						berichtHolder.bestandNaam.setText(chatGesprekBericht.getBestand_naam());
					}
					
					if (berichtHolder.bestandGrootte != null)
					{
						berichtHolder.bestandGrootte.setText(chatGesprekBericht.getBestand_grootte());
					}
					
					if (berichtHolder.bestandIcoon != null)
					{
						berichtHolder.bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(chatGesprekBericht.getBestandIcoon()));
					}
				}
			}
			else
			{
				// Hides the progress container as well as the file block, so a recycled row shows
				// no progress from an earlier file.
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.bestandContainer);
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.progressContainer);
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.bestandActie);
			}
			
			if (chatGesprekBericht.isVerwijderd())
			{
				SchoolpraatBloggerModel.setViewVisible(berichtHolder.verwijderd);
			}
			else
			{
				SchoolpraatBloggerModel.setViewInvisibleWithGone(berichtHolder.verwijderd);
			}
		}
	}
	
	private void setBerichtNaam()
	{
		if (berichtNaamHolder != null && chatGesprekBerichtNaam != null && berichtNaamHolder.naam != null)
		{
			berichtNaamHolder.naam.setText(chatGesprekBerichtNaam.getNaam());
		}
	}
	
	/**
	 * Shared by the own and other layouts, so both must use the same view ids. An id missing from
	 * a layout leaves that field null, and setBericht checks these fields for null before use.
	 */
	private void setChatGesprekBerichtHolderItems(ChatGesprekBerichtHolder chatGesprekBerichtHolder, View chatGesprekBerichtView)
	{
		if (chatGesprekBerichtHolder != null && chatGesprekBerichtView != null)
		{
			chatGesprekBerichtHolder.bestandActie = (Button) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemButtonBestandActie);
			chatGesprekBerichtHolder.afbeelding = (ImageView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemImageView);
			chatGesprekBerichtHolder.bestandIcoon = (ImageView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemImageViewBestandIcoon);
			chatGesprekBerichtHolder.progressBar = (ChatProgressBar) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemProgressBar);
			chatGesprekBerichtHolder.bericht = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBericht);
			chatGesprekBerichtHolder.bestandNaam = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBestandNaam);
			chatGesprekBerichtHolder.bestandGrootte = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBestandGrootte);	
			chatGesprekBerichtHolder.progressText = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBarProgressText);
			chatGesprekBerichtHolder.tijdstip = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewTijdstip);	
			chatGesprekBerichtHolder.verwijderd = (TextView) chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemTextViewVerwijderd);	
			chatGesprekBerichtHolder.afbeeldingClick = chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemViewAfbeeldingClick);	
			chatGesprekBerichtHolder.bestandContainer =  chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemLinearLayoutBestandMainContainer);		
			chatGesprekBerichtHolder.progressContainer =  chatGesprekBerichtView.findViewById(R.id.listviewChatGesprekBerichtItemLinearLayoutProgressBarContainer);	
			
			if (chatGesprekBerichtHolder.bestandActie != null)
			{
				// One listener instance serves every row. It tells rows apart by the view's tag,
				// not by position.
				chatGesprekBerichtHolder.bestandActie.setOnClickListener(bestandActieClickListener);
			}
			
			if (chatGesprekBerichtHolder.afbeeldingClick != null)
			{
				chatGesprekBerichtHolder.afbeeldingClick.setOnClickListener(afbeeldingClickListener);
			}
			
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.bestandActie);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.bericht);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.bestandNaam);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.bestandGrootte);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.progressText);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.tijdstip);
			SchoolpraatBloggerModel.setMyriadPro(chatGesprekBerichtHolder.verwijderd);
		}
	}
	
	/**
	 * Tag for sender-name rows. Its exact class is what getView and getConvertView test.
	 */
	private class ChatGesprekBerichtNaamHolder
	{
		public TextView naam;
	}
	
	/**
	 * Holds the views of a message row. Only its two subclasses are ever created, and getView
	 * recognises them through their superclass.
	 */
	private class ChatGesprekBerichtHolder
	{
		public Button bestandActie;
		public View bestandContainer;
		public View progressContainer;
		public View afbeeldingClick;
		public TextView bestandNaam;
		public TextView bestandGrootte;
		public TextView bericht;
		public TextView progressText;
		public TextView tijdstip;
		public TextView verwijderd;
		public ChatProgressBar progressBar;
		public ImageView afbeelding;
		public ImageView bestandIcoon;
	}
	
	/**
	 * Empty subclass whose class alone records that the row was inflated from the own-message
	 * layout.
	 */
	private class ChatGesprekBerichtEigenHolder extends ChatGesprekBerichtHolder
	{
		
	}
	
	/**
	 * Empty subclass whose class alone records that the row was inflated from the other-sender
	 * layout.
	 */
	private class ChatGesprekBerichtAnderHolder extends ChatGesprekBerichtHolder
	{
		
	}
}
