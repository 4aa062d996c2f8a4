/*
 * Base fragment for the blogger screens. On activity creation it takes the shared OAuth handler
 * from Factory and registers a listener whose force-logout callback sends the user to
 * StartActivity. When logged in, it also loads the BlogBeheerder for the token's user id and a
 * GroepHandler for that beheerder's kindid. onDestroyView undoes all of this and unregisters the
 * listener, so the two calls must stay paired. Subclasses get helpers to fill the default text and
 * title views, set the top icons on the host activity, open group selection and turn a
 * group-selection JSON array into ids or names; push messages go through the overridable
 * handlePushMessage hook first.
 */
package com.elrerel.schoolblogger.mainClasses;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.AppTekst;
import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.GroepSelectieActivity;
import com.elrerel.schoolblogger.MainActivity;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.StartActivity;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;
import com.elrerel.schoolblogger.handlers.BlogBeheerderHandler;
import com.elrerel.schoolblogger.handlers.GroepHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolpraatBloggerFragment extends BaseFragment
{
    /**
     * True from onActivityCreated until onDestroyView; subclasses can read it to stop repeating
     * work once the view is gone.
     */
    protected boolean pollingAlowedToRun;
    /**
     * Filled in onActivityCreated and cleared in onDestroyView, together with the handler and
     * beheerder fields below.
     */
    protected OAuthHandler oAuthHandler;
    /**
     * Stays null when the user is not logged in or no beheerder exists for the token's user id,
     * and then groepHandler stays null too.
     */
    protected BlogBeheerder blogBeheerder;
    protected GroepHandler groepHandler;
    protected BlogBeheerderHandler blogBeheerderHandler;

    private TextView text;
    private TextView title;

    public void rightIconClick()
    {
        //voorlopig geen inhoud
        //override indien gewenst
    }

    /**
     * onActivityCreated sets the top-left icon to the back arrow, so a click on it runs
     * backAction.
     */
    public void leftIconClick()
    {
        backAction();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        pollingAlowedToRun = true;

        oAuthHandler = Factory.getoAuthHandler();
        // Registered here and removed again in onDestroyView; without the removal the shared
        // handler would keep calling this fragment after its view is gone.
        oAuthHandler.addOAuthListener(oAuthListener);

        setTopLeftIcon(R.drawable.terug);
        setTopRightIcon(0);

        if (oAuthHandler != null && oAuthHandler.isLoggedIn())
        {
            blogBeheerderHandler = Factory.getBlogBeheerderHandler();
            // The beheerder is looked up by the user id that belongs to the current access token.
            blogBeheerder = (BlogBeheerder)blogBeheerderHandler.getObjectByID(oAuthHandler.getAccessTokenUserId());

            if (blogBeheerder != null)
            {
                // Groups are kept per kindid, so this handler holds only the beheerder's own
                // groups.
                groepHandler = Factory.getGroepHandler(blogBeheerder.getKindid());
            }
        }

        // Without a root view the two TextViews stay null, and setText and setTitle then do
        // nothing.
        if (rootView != null)
        {
            text = (TextView) findViewById(R.id.defaultTekst);
            title = (TextView) findViewById(R.id.defaultTitel);

            SchoolpraatBloggerModel.setMyriadPro(text);
            SchoolpraatBloggerModel.setMyriadPro(title);
        }

        // Hides the default header container and the version and build line on every screen built
        // on this fragment.
        BaseModel.setViewInvisibleWithGone(R.id.defaultTopConstraintLayoutHeaderContainer);
        BaseModel.setViewInvisibleWithGone(R.id.defaultTopVersionAndBuild);
    }

    @Override
    public void onDestroyView()
    {
        // Polling is stopped first so that a running loop sees the flag before the fields it uses
        // are cleared.
        pollingAlowedToRun = false;

        text = null;
        title = null;

        blogBeheerder = null;
        groepHandler = null;
        blogBeheerderHandler = null;

        if (oAuthHandler != null)
        {
            oAuthHandler.removeOAuthListener(oAuthListener);
            oAuthHandler = null;
        }

        // The base class is called only after this class has released its own views, handlers and
        // listener.
        super.onDestroyView();
    }

    /**
     * Reads the push data from the activity's intent only when central is true and the message was
     * not shown yet. A non-empty module that the OAuth handler allows goes to handlePushMessage
     * first; every other case falls back to the base class with central set to false.
     */
    @Override
    public void showPushMessageIfavailable(boolean central)
    {
        if (activity != null && !activity.isPushMessageShown())
        {
            if (central)
            {
                Intent intent = activity.getIntent();

                if (intent != null)
                {
                    String compleetBericht = intent.getStringExtra("PUSH_NOTIFICATION_RECEIVED_DATA");

                    if (compleetBericht != null && !compleetBericht.isEmpty())
                    {
                        JSONObject jsonObject = JSON.getJSONObjectFromString(compleetBericht);
                        String module = JSON.getStringFromJSONObject(jsonObject, "module");

                        // An empty or missing module, or one the OAuth handler does not allow,
                        // skips the module routing and takes the base class path.
                        if (module != null && !module.isEmpty() && oAuthHandler != null && oAuthHandler.isModuleAllowed(module))
                        {
                            String bericht = intent.getStringExtra("PUSH_NOTIFICATION_RECEIVED_MESSAGE");
                            JSONObject moduleData = JSON.getJSONObjectFromData(jsonObject, "data");

                            // A subclass that handles the module returns true and so bypasses the
                            // default routing below.
                            if (!handlePushMessage(module, bericht, moduleData))
                            {
                                switch (module)
                                {
                                    // Chat pushes open the conversation overview; any other module
                                    // uses the base handling.
                                    case "blog_chat":
                                    {
                                        nextFragment(OverzichtGesprekken.class);
                                        break;
                                    }
                                    default:
                                    {
                                        super.showPushMessageIfavailable(false);
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            super.showPushMessageIfavailable(false);
                        }
                    }
                    else
                    {
                        super.showPushMessageIfavailable(false);
                    }
                }
            }
            else
            {
                super.showPushMessageIfavailable(false);
            }
        }
    }

    /**
     * Returns null when the fragment has no activity.
     */
    protected KnoppenOverlay getDefaultKnoppenOverlay(int keuze)
    {
        if (activity != null)
        {
            return activity.getDefaultKnoppenOverlay(keuze);
        }

        return null;
    }

    /**
     * Joins the "groepid" values of the JSON array with commas, e.g. [{"groepid":3},{"groepid":7}]
     * gives "3,7". Null, empty or unparsable input gives "".
     */
    protected String getGeselecteerdeGroepenIds(String completeGroepSelectieString)
    {
        StringBuilder builder = new StringBuilder(400);

        if (completeGroepSelectieString != null && !completeGroepSelectieString.isEmpty())
        {
            JSONArray groepenJSONArray = JSON.getJSONArrayFromString(completeGroepSelectieString);

            if (groepenJSONArray != null && groepenJSONArray.length() > 0)
            {
                int aantal = groepenJSONArray.length();

                for (int x = 0; x < aantal; x++)
                {
                    JSONObject object = JSON.getJSONObjectFromJSONArray(groepenJSONArray, x);

                    // A comma is added only before the second and later ids, so the result never
                    // starts or ends with a separator.
                    if (builder.length() > 0)
                    {
                        builder.append(",");
                    }

                    builder.append(JSON.getIntFromJSONObject(object, "groepid"));
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns the group's name. When subSelectieMeenemen is set, a space and the sub_selectie
     * labels in parentheses follow, e.g. both labels joined by " + " for "alles". A null group, no
     * beheerder or an unknown group id gives "".
     */
    protected String getGeselecteerdeGroepNaam(JSONObject groep, boolean subSelectieMeenemen)
    {
        StringBuilder builder = new StringBuilder(100);

        if (groep != null)
        {
            // Without a beheerder there is no school to look the group up in.
            GroepHandler groepHandler = blogBeheerder != null ? Factory.getGroepHandler(blogBeheerder.getKindid()) : null;
            // Uses a GroepHandler created here for the beheerder's kindid rather than the field;
            // an unknown groepid gives no Groep and so an empty result.
            Groep theGroep = groepHandler != null ? (Groep)groepHandler.getObjectByID(JSON.getIntFromJSONObject(groep, "groepid")) : null;

            if (theGroep != null)
            {
                if (blogBeheerder != null)
                {
                    // With a beheerder the name depends on its number of group levels
                    // (getGroepsniveau_aantal).
                    builder.append(theGroep.getNaamNiveauAfhankelijk(blogBeheerder.getGroepsniveau_aantal()));
                }
                else
                {
                    builder.append(theGroep.getNaam());
                }

                if (subSelectieMeenemen)
                {
                    builder.append(" ");

                    String subSelectieWaarde = JSON.getStringFromJSONObject(groep, "sub_selectie");

                    if (subSelectieWaarde != null && !subSelectieWaarde.isEmpty())
                    {
                        builder.append("(");

                        // Any other non-empty value leaves the parentheses empty.
                        if (subSelectieWaarde.equals("alles"))
                        {
                            builder.append(SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_leerlingen));
                            builder.append(" + ");
                            builder.append(SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_ouders));
                        }
                        else if (subSelectieWaarde.equals("leerling"))
                        {
                            builder.append(SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_leerlingen));
                        }
                        else if (subSelectieWaarde.equals("ouder"))
                        {
                            builder.append(SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_ouders));
                        }

                        builder.append(")");
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Looks up the app text by id; when none is found both views keep their current text.
     */
    protected void setTextAndTitle(int defaultTekstEnTitelid)
    {
        AppTekst defaultTekst = getAppTekst(defaultTekstEnTitelid);

        if (defaultTekst != null)
        {
            setText(defaultTekst.getTekst());
            setTitle(defaultTekst.getTitel());
        }
    }

    protected void setTextAndTitle(String tekst, String titel)
    {
        setText(tekst);
        setTitle(titel);
    }

    /**
     * Does nothing before the views are found, after onDestroyView, or when there was no root
     * view.
     */
    protected void setText(String tekst)
    {
        if (text != null)
        {
            text.setText(tekst);
        }
    }

    protected void setTitle(String titel)
    {
        if (title != null)
        {
            title.setText(titel);
        }
    }

    @SuppressWarnings("unused")
    private void setGroepsnaam(String groepsnaam)
    {
        if (activity != null && activity.getClass().equals(MainActivity.class))
        {
            ((MainActivity) activity).setGroepsnaam(groepsnaam);
        }
    }

    /**
     * getClass().equals matches the exact class, so only MainActivity and GroepSelectieActivity
     * themselves get the icon, not their subclasses.
     */
    protected void setTopLeftIcon(int iconId)
    {
        if (activity != null && activity.getClass().equals(MainActivity.class))
        {
            ((MainActivity) activity).setTopLeftIcon(iconId);
        }
        else if (activity != null && activity.getClass().equals(GroepSelectieActivity.class))
        {
            ((GroepSelectieActivity) activity).setTopLeftIcon(iconId);
        }
    }

    /**
     * Only MainActivity shows a right icon; other activities are skipped.
     */
    protected void setTopRightIcon(int iconId)
    {
        if (activity != null && activity.getClass().equals(MainActivity.class))
        {
            ((MainActivity) activity).setTopRightIcon(iconId);
        }
    }

    /**
     * Reached through the OAuth listener's shouldForceLogout callback; subclasses may override it.
     */
    protected void shouldForceLogout()
    {
        if (activity != null)
        {
            //Forceer logout: stuur de gebruiker naar StartActivity
            startActivity(new Intent(activity, StartActivity.class));
        }
    }

    /**
     * Passes the current selection to GroepSelectieActivity as a JSON string extra, together with
     * the multi-select flag, text id and module. The result comes back under
     * REQUEST_GROEP_SELECTIE. Nothing happens without an activity or a selection array.
     */
    protected void startGroepenSelectie(JSONArray huidigeGeselecteerdeGroepen, boolean meerdereGroepenMogenGeselecteerdWorden, int tekstEnTitelId, String activeModule)
    {
        if (activity != null && huidigeGeselecteerdeGroepen != null)
        {
            // Like the other places that start another screen, this sets the activity's flag
            // before it is left.
            activity.setStopTheFinishOfAnActiviy(true);

            Intent groepSelectieIntent = new Intent(activity, GroepSelectieActivity.class);
            groepSelectieIntent.putExtra("groep_selectie_geselecteerde_groepen", huidigeGeselecteerdeGroepen.toString());
            groepSelectieIntent.putExtra("groep_selectie_meerdere_groepen_selecteren_toegestaan", meerdereGroepenMogenGeselecteerdWorden);
            groepSelectieIntent.putExtra("groep_selectie_tekst_id", tekstEnTitelId);
            groepSelectieIntent.putExtra("groep_selectie_active_module", activeModule);
            startActivityForResult(groepSelectieIntent, DefaultValues.REQUEST_GROEP_SELECTIE);
        }
    }

    /**
     * Subclasses return true when they handled the push themselves.
     */
    protected boolean handlePushMessage(String module, String bericht, JSONObject moduleData)
    {
        //Standaard niets. Override dit in subklasses
        return false;
    }

    /**
     * Only the force-logout callback acts; it forwards to the fragment's own method so that
     * subclasses can override it.
     */
    private OAuthListener oAuthListener = new OAuthListener()
    {
        @Override
        public void shouldStop()
        {

        }

        @Override
        public void shouldForceLogout()
        {
            SchoolpraatBloggerFragment.this.shouldForceLogout();
        }

        @Override
        public void canProceed()
        {

        }
    };
}
