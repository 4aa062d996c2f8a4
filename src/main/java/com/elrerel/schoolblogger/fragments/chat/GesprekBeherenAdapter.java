/*
 * Shows the participants of a chat conversation as list rows with a name, a mute icon and a remove
 * icon. Each row view is inflated once, with a Holder of its child views kept in the view's tag,
 * and recycled rows reuse it. The mute and remove icons share the one click listener passed in by
 * the fragment. On each bind the icons are tagged with that row's participant, so the listener
 * knows which participant was tapped. Row backgrounds alternate, and the mute icon follows the
 * participant's muted state.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekDeelnemer;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class GesprekBeherenAdapter extends BaseAdapterEigen {
/*-------------------------------------------------------------------------------------------------
private final-vars
-----------------------------------------------------------------------------------------------*/
    private final int lichtGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsLicht);
    private final int wit = SchoolpraatBloggerModel.getColorFromResources(R.color.white);
/*-------------------------------------------------------------------------------------------------
private-vars
-----------------------------------------------------------------------------------------------*/
    private Drawable canChat = ImageManager.fetchDrawableResource(R.drawable.icon_sound_on);
    private Drawable cantChat = ImageManager.fetchDrawableResource(R.drawable.icon_sound_off);

    private View.OnClickListener clickListener;

    /**
     * Holds the participant of the row being bound; getView sets it and setData reads it.
     */
    private ChatGesprekDeelnemer chatGesprekDeelnemer;

    private Holder holder;



public GesprekBeherenAdapter(View.OnClickListener clickListener){
    // Null is passed to the base constructor; the fragment supplies the rows later through
    // setObjects.
    super(null);
    this.clickListener = clickListener;
}



/*-------------------------------------------------------------------------------------------------
override-methoden
-----------------------------------------------------------------------------------------------*/
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // The base class's getView runs first; when it gives no view, the row is inflated here.
        convertView = super.getView(position, convertView, viewGroup);
        chatGesprekDeelnemer = (ChatGesprekDeelnemer) getItem(position);

        if (convertView == null) {
            convertView = getConvertView(viewGroup);
        }
        // The holder comes from the view's tag, so recycled rows skip the findViewById lookups.
        holder = (Holder) convertView.getTag();

        if(chatGesprekDeelnemer != null && holder != null){
            setData(position);
        }

        return convertView;
    }



    @Override
    public void viewHasBeenDestroyed() {
        // The cached references and the fragment's listener are dropped before the base class
        // cleans up.
        chatGesprekDeelnemer = null;
        holder = null;
        canChat = null;
        cantChat = null;
        clickListener = null;
        super.viewHasBeenDestroyed();
    }
/*-------------------------------------------------------------------------------------------------
support-methoden
-----------------------------------------------------------------------------------------------*/
    private View getConvertView(ViewGroup viewGroup){
        View view = inflater.inflate(R.layout.listview_chat_gesprek_beheren_deelnemer_item, viewGroup, false);
        holder = new Holder();

        holder.naam = (TextView) view.findViewById(R.id.listViewChatGesprekBeherenDeelnemerItemTextViewNaam);
        holder.mute = (ImageView) view.findViewById(R.id.listViewChatGesprekBeherenDeelnemerItemImageViewMute);
        holder.verwijder = (ImageView) view.findViewById(R.id.listViewChatGesprekBeherenDeelnemerItemImageViewVerwijder);
        holder.container = view.findViewById(R.id.listViewChatGesprekBeherenDeelnemerItemRelativeLayout);

        SchoolpraatBloggerModel.setMyriadPro(holder.naam);
        if(holder.mute != null){
            // The listener is attached once, when the row is inflated; it finds its participant
            // through the tag set in setData.
            holder.mute.setOnClickListener(clickListener);
        }

        if(holder.verwijder != null){
            holder.verwijder.setOnClickListener(clickListener);
        }

        view.setTag(holder);
        return view;
    }



    private void setData(int position){
        if(chatGesprekDeelnemer != null && holder != null){
            if(holder.naam != null){
                holder.naam.setText(chatGesprekDeelnemer.getNaam());
            }

            if(holder.container != null){
                //alternatie 1x wit, één keer licht grijs
                if(position % 2 == 0){
                    holder.container.setBackgroundColor(lichtGrijs);
                }
                else{
                    holder.container.setBackgroundColor(wit);
                }
            }

            if(holder.mute != null){
                // A muted participant shows the sound-off icon, anyone else the sound-on icon.
                holder.mute.setImageDrawable(chatGesprekDeelnemer.isMuted() ? cantChat : canChat);
            }

            if(holder.mute != null){
                // The tag is set again on every bind because a recycled row may now show a
                // different participant.
                holder.mute.setTag(chatGesprekDeelnemer);
            }

            if(holder.verwijder != null){
                holder.verwijder.setTag(chatGesprekDeelnemer);
            }
        }
    }
/*-------------------------------------------------------------------------------------------------
private-classes
-----------------------------------------------------------------------------------------------*/
    private class Holder{
        public TextView naam;
        public ImageView mute;
        public ImageView verwijder;
        public View container;
    }
}
