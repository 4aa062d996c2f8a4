/*
 * Forgotten-password screen: the button closes the keyboard, checks that the e-mail field is
 * filled and then asks blogBeheerderHandler to start the reset. The outcome is picked up by a
 * listener registered on the OAuth handler under OAUTH_FORGOTTEN_PASSWORD. isCallActive blocks
 * repeat submissions and is cleared on failure, on a missing connection or on a validation error.
 * On success an OK alert navigates back, and shouldForceLogout is overridden to do nothing.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class WachtwoordVergeten extends SchoolpraatBloggerFragment
{
    private EditText email;

    private OAuthHandler oAuthHandler;

    private HandlerListener handlerListener = new HandlerListener()
    {
        @Override
        public void onActionCompleted(String action, String message, boolean success, Object object)
        {
            if(action.equals("OAUTH_FORGOTTEN_PASSWORD"))
            {
                // isCallActive is left set on success, so the form can't be sent again before the
                // OK button runs backAction.
                if (success)
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(48, (dialog, which) -> WachtwoordVergeten.this.backAction());
                else
                {
                    isCallActive = false;
                    // The failure alert is posted to the UI thread because this callback is not
                    // guaranteed to run there.
                    runOnUiThread(() -> makeAlertViewWithOnlyAnOKButtonForForgottenFields(""));
                }
            }
        }

        @Override
        public void noInternetConnection(String action)
        {
            // No alert here; only the flag is cleared so the user can try again.
            if(action.equals("OAUTH_FORGOTTEN_PASSWORD"))
                isCallActive = false;
        }
    };

    private View.OnClickListener knopClickListener = v ->
    {
        SchoolpraatBloggerModel.closeOnScreenKeyboard();
        checkFormulier();
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        showPushMessageIfavailable(false);
        setTopLeftIcon(0);

        // Without an inflated view no fields or listeners are set up, leaving email null so
        // checkFormulier does nothing.
        if (rootView != null)
        {
            setTextAndTitle(47);

            email = (EditText) findViewById(R.id.fragmentStandaardWachtwoordVergetenEmail);

            setData();
            setFonts();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_standaard_wachtwoord_vergeten, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        if(oAuthHandler != null)
        {
            oAuthHandler.removeHandlerListener(handlerListener);
            oAuthHandler = null;
        }
        handlerListener = null;
        email = null;
        knopClickListener = null;
        super.onDestroyView();
    }

    @Override
    protected void shouldForceLogout() {
        // Geen actie
    }

    private void checkFormulier()
    {
        // Skips while a request is pending, so double taps send one request.
        if(email != null && !isCallActive)
        {
            isCallActive = true;

            StringBuilder message = new StringBuilder();

            // An empty result from the check means the field passed; any text is shown to the user
            // as the problem.
            message.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(email));

            if(message.length() == 0)
            {
                if(blogBeheerderHandler != null)
                    blogBeheerderHandler.startForgottenPassword(email.getText().toString());
            }
            else
            {
                makeAlertViewWithOnlyAnOKButtonForForgottenFields(message.toString());
                // Cleared after the alert so the user can correct the field and resubmit.
                isCallActive = false;
            }
        }
    }

    private void setData()
    {
        oAuthHandler = Factory.getoAuthHandler();
        blogBeheerderHandler = Factory.getBlogBeheerderHandler();
    }

    private void setFonts()
    {
        SchoolpraatBloggerModel.setMyriadPro(email);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardWachtwoordVergetenKnop);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentStandaardWachtwoordVergetenKnopTerug);
    }

    private void setListeners()
    {
        // Must run after setData, which assigns oAuthHandler.
        oAuthHandler.setHandlerListener(handlerListener);

        setOnClickListener(R.id.fragmentStandaardWachtwoordVergetenKnop, knopClickListener);
        setOnClickListener(R.id.fragmentStandaardWachtwoordVergetenKnopTerug, onClickListenerBackAction);
    }
}
