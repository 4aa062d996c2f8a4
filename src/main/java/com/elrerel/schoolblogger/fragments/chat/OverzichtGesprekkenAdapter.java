/*
 * Builds the list rows for ChatGesprek items in the conversations overview. getView reuses a row
 * or inflates one through getConvertView, which stores a ChatGesprekHolder in the row's tag.
 * setViewData then fills that holder from the item. The current item and holder are kept in fields
 * between those calls rather than passed along. The three colors are resolved once in the
 * constructor and reused for every row. viewHasBeenDestroyed drops the cached references when the
 * owning view goes away.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class OverzichtGesprekkenAdapter extends BaseAdapterEigen {


    private ChatGesprekHolder holder;
    private ChatGesprek chatGesprek;
    private String bericht;
    private String berichtDoor;
    private ForegroundColorSpan colorSpan;
    private int rood;
    private int lichtGrijs;

    public OverzichtGesprekkenAdapter(BlogBeheerder blogBeheerder) {
        super(blogBeheerder);

        // One span instance is shared by every row. It colors the sender prefix of the last
        // message.
        this.colorSpan = new ForegroundColorSpan(SchoolpraatBloggerModel.getColorFromResources(R.color.appZwart));
        this.rood = SchoolpraatBloggerModel.getColorFromResources(R.color.appRood);
        this.lichtGrijs = SchoolpraatBloggerModel.getColorFromResources(R.color.appGrijsLichtTekst);

    }

    /**
     * Nulls the per-row caches and the shared span. getView must not run after this, or
     * setViewData would apply a null span.
     */
    @Override
    public void viewHasBeenDestroyed() {
        this.holder = null;
        this.chatGesprek = null;
        this.bericht = null;
        this.berichtDoor = null;
        this.colorSpan = null;
        super.viewHasBeenDestroyed();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView is given convertView first. A null result means no reusable row exists, so
        // a new one is inflated below.
        View view = super.getView(position, convertView, parent);

        this.chatGesprek = (ChatGesprek) getItem(position);

        if (view == null) {
            view = getConvertView(parent);
        }

        // The holder comes from the tag set in getConvertView. A row without one is returned
        // unfilled.
        this.holder = (ChatGesprekHolder) view.getTag();

        if (this.holder != null && this.chatGesprek != null) {
            setViewData();
        }

        // The filled row goes through super.getView once more, and its result is returned.
        return super.getView(position, view, parent);

    }

    private View getConvertView(ViewGroup parent) {
        // Inflating with attachToRoot false lets the ListView add the row itself while still
        // applying the parent's layout parameters.
        View view = inflater.inflate(R.layout.listview_chat_gesprek_item, parent, false);

        this.holder = new ChatGesprekHolder();

        this.holder.badge = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewBadge);
        this.holder.groepNaam = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewGroepNaam);
        this.holder.laatsteBericht = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewBericht);
        this.holder.onderwerp = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewOnderwerp);
        this.holder.subSelectie = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewSubSelectie);
        this.holder.tijdstip = (TextView) view.findViewById(R.id.listViewChatGesprekItemTextViewTijdstip);

        // Fonts are set only once per inflated row. Recycled rows keep them.
        SchoolpraatBloggerModel.setMyriadPro(this.holder.badge);
        SchoolpraatBloggerModel.setMyriadPro(this.holder.groepNaam);
        SchoolpraatBloggerModel.setMyriadPro(this.holder.laatsteBericht);
        SchoolpraatBloggerModel.setMyriadProBold(this.holder.onderwerp);
        SchoolpraatBloggerModel.setMyriadPro(this.holder.subSelectie);
        SchoolpraatBloggerModel.setMyriadPro(this.holder.tijdstip);

        view.setTag(this.holder);

        return view;
    }

    private void setViewData() {

        if (this.holder != null && this.chatGesprek != null) {

            int nrOfUnReadMessages = this.chatGesprek.getNumberOfOngelezenBerichten();

            if (this.holder.badge != null) {

                // With unread messages the badge shows the count, for example "3". Otherwise it is
                // set to gone so it takes no space.
                if (nrOfUnReadMessages > 0) {
                    this.holder.badge.setText(String.valueOf(nrOfUnReadMessages));
                    SchoolpraatBloggerModel.setViewVisible(this.holder.badge);
                } else {
                    SchoolpraatBloggerModel.setViewInvisibleWithGone(this.holder.badge);
                }

            }

            if (this.holder.groepNaam != null) {
                this.holder.groepNaam.setText(this.chatGesprek.getGroepNaam(blogBeheerder));
            }

            if (this.holder.laatsteBericht != null) {

                this.bericht = this.chatGesprek.getLaatste_bericht();
                this.berichtDoor = this.chatGesprek.getLaatste_bericht_door();

                // A line is built when both parts are non-null and at least one is non-empty.
                // Otherwise the text is cleared so a recycled row shows no stale message.
                if (this.bericht != null && this.berichtDoor != null && (!this.bericht.isEmpty() || !this.berichtDoor.isEmpty())) {

                    SpannableString laatsteBerichtTekst = new SpannableString(this.berichtDoor + ": " + this.bericht);
                    // The span covers the sender plus the colon. For a sender "abc" and message
                    // "hi", the text is "abc: hi" and the span runs from 0 to 4, coloring "abc:".
                    // With an empty sender it colors only ":".
                    laatsteBerichtTekst.setSpan(this.colorSpan, 0, this.berichtDoor.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    this.holder.laatsteBericht.setText(laatsteBerichtTekst);

                } else {
                    this.holder.laatsteBericht.setText("");
                }

            }

            if (this.holder.onderwerp != null) {

                // A missing or empty subject hides the view with gone instead of showing a blank
                // line.
                if (this.chatGesprek.getOnderwerp() != null && !this.chatGesprek.getOnderwerp().isEmpty()) {
                    SchoolpraatBloggerModel.setViewVisible(this.holder.onderwerp);
                    this.holder.onderwerp.setText(this.chatGesprek.getOnderwerp());
                } else {
                    SchoolpraatBloggerModel.setViewInvisibleWithGone(this.holder.onderwerp);
                }

            }

            if (this.holder.subSelectie != null) {
                this.holder.subSelectie.setText(this.chatGesprek.getSub_selectieVisueel());
            }

            if (this.holder.tijdstip != null) {
                this.holder.tijdstip.setText(this.chatGesprek.getTijdstipVisueel());

                // The time is light grey when the unread count is exactly zero, and red for any
                // other count.
                if (nrOfUnReadMessages == 0) {
                    this.holder.tijdstip.setTextColor(this.lichtGrijs);
                } else {
                    this.holder.tijdstip.setTextColor(this.rood);
                }

            }

        }

    }

    /**
     * Row view cache, created once per inflated row and kept in the row's tag so recycling skips
     * findViewById.
     */
    private class ChatGesprekHolder {
        private TextView badge;
        private TextView groepNaam;
        private TextView laatsteBericht;
        private TextView onderwerp;
        private TextView subSelectie;
        private TextView tijdstip;
    }

}
