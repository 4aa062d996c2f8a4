/*
 * Static helpers shared by the blogger screens. They cover Base64 string conversion, word-wise
 * case-insensitive search and mapping server notification codes to app text ids for alerts with
 * only an OK button. They also start outside apps for files, URLs and e-mail through the current
 * activity from getActivity(). The two MyriadPro typefaces are loaded lazily from that activity's
 * assets and cached in static fields, so the first font call needs a current activity.
 */
package com.elrerel.schoolblogger.mainClasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;

import java.util.regex.Pattern;

public class SchoolpraatBloggerModel extends BaseModel
{
    /**
     * Shared by all calls; filled once by setTypefaces and then reused.
     */
    private static Typeface myriadPro;
    private static Typeface myriadProBold;

    /**
     * Returns null for null or empty input; bytes are converted with the platform default charset
     * in both directions.
     */
    public static String base64DecodeString(String waarde)
    {
        if (waarde != null && !waarde.isEmpty())
        {
            return new String(Base64.decode(waarde.getBytes(), Base64.DEFAULT));
        }

        return null;
    }

    /**
     * NO_WRAP keeps the output on one line, which matters when openBestandBuitenApp puts it into a
     * URI path.
     */
    public static String base64EncodeString(String waarde)
    {
        if (waarde != null && !waarde.isEmpty())
        {
            return new String(Base64.encode(waarde.getBytes(), Base64.NO_WRAP));
        }

        return null;
    }

    /**
     * True when any space-separated word of containsTekst occurs in tekst, ignoring case. For
     * example, "7b zon" against "Groep 7B" builds the pattern \Q7b\E|\Qzon\E and matches. Null
     * input on either side gives false.
     */
    public static boolean containsCaseInsensitive(String tekst, String containsTekst)
    {
        boolean contains = false;

        if (containsTekst != null && tekst != null)
        {
            String[] delen = containsTekst.split(" ");
            StringBuilder zoekCriteria = new StringBuilder(containsTekst.length() + delen.length);

            for (String deel : delen)
            {
                if (!deel.isEmpty())
                {
                    if (zoekCriteria.length() > 0)
                    {
                        zoekCriteria.append("|");
                    }

                    // Pattern.quote makes regex characters in a word match literally, so "a.b"
                    // does not match "axb".
                    zoekCriteria.append(Pattern.quote(deel));
                }
            }

            // When containsTekst is empty or only spaces the pattern is empty, and an empty
            // pattern finds a match in any text.
            Pattern pattern = Pattern.compile(zoekCriteria.toString(), Pattern.CASE_INSENSITIVE);
            contains = pattern.matcher(tekst).find(0);
        }

        return contains;
    }

    /**
     * Maps a server notification or error code to an app text id; null, empty or unknown codes
     * return 0.
     */
    public static int getAppTextForNotificationOrError(String notificationOrError)
    {
        int id = 0;

        if (notificationOrError != null && !notificationOrError.isEmpty())
        {
            switch (notificationOrError)
            {
                case "NOTIFICATION_OBJECT_NIET_GEVONDEN":
                case "nok":
                {
                    //Object/record niet gevonden
                    id = DefaultValues.APP_TEXT_ID_DEFAULT_ERROR_MESSAGE;
                    break;
                }
                case "NOTIFICATION_VERPLICHTE_VELDEN_LEEG":
                {
                    //Verplichte velden zijn leeg gelaten
                    id = DefaultValues.APP_TEXT_ID_REQUIRED_FIELDS_NOT_FILLED_IN;
                    break;
                }
                case "NOTIFICATION_GESPREK_NIET_GEVONDEN":
                {
                    //Gesprek kon niet worden gevonden
                    id = 41;
                    break;
                }
                case "NOTIFICATION_DEELNEMER_MUTED":
                {
                    //Gebruiker is gemuted
                    id = 40;
                    break;
                }
                case "NOTIFICATION_GEEN_DEELNEMER_GESPREK":
                {
                    //Gebruiker is geen deelnemer van het gesprek
                    id = 39;
                    break;
                }
                case "NOTIFICATION_GESPREK_AFGESLOTEN":
                {
                    //Gesprek is afgesloten
                    id = 42;
                    break;
                }
                case "NOTIFICATION_GEEN_BEHEERDER_VAN_GROEP":
                {
                    //Gebruiker is geen beheerder van de groep
                    id = 43;
                    break;
                }
            }
        }

        return id;
    }

    public static void makeAlertViewWithOnlyAnOKButtonForServerNotification(String serverNotificatie)
    {
        makeAlertViewWithOnlyAnOKButtonForServerNotification(serverNotificatie, null);
    }

    /**
     * Does nothing for a null or empty notification; otherwise shows the app text mapped from the
     * code, with an optional OK listener.
     */
    public static void makeAlertViewWithOnlyAnOKButtonForServerNotification(String serverNotificatie, DialogInterface.OnClickListener okListener)
    {
        if (serverNotificatie != null && !serverNotificatie.isEmpty())
        {
            int appTekstId = getAppTextForNotificationOrError(serverNotificatie);
            makeAlertViewWithOnlyAnOKButton(appTekstId, okListener);
        }
    }

    public static void openBestandBuitenApp(String naamBestand, String type)
    {
        BaseActivity activity = getActivity();

        if (naamBestand != null && type != null && !naamBestand.isEmpty() && !type.isEmpty() && activity != null)
        {
            // The MIME type is Base64-encoded and "/" is turned into "-" so that it fits into a
            // single path segment of the content URI.
            type = base64EncodeString(type);

            if (type != null)
            {
                type = type.replace("/", "-");
                Uri uri = Uri.parse("content://" + activity.getApplicationContext().getPackageName() + "/" + type + "/" + naamBestand);
                // The MIME type for the intent is taken back from the content resolver, not from
                // the type argument.
                String mimeType = activity.getContentResolver().getType(uri);

                Intent downloadIntent = new Intent();
                downloadIntent.setAction(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(uri, mimeType);
                // Lets the receiving app read the content URI.
                downloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.setStopTheFinishOfAnActiviy(true);

                activity.startActivity(downloadIntent);
            }
        }
    }

    public static void openBrowserForUrl(String url)
    {
        if (url != null && !url.isEmpty())
        {
            BaseActivity activity = getActivity();

            if (activity != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                activity.setStopTheFinishOfAnActiviy(true);

                activity.startActivity(intent);
            }
        }
    }

    public static void openEmailForEmailAdress(String emailAdress)
    {
        openEmailForEmailAdressSubjectAndBody(emailAdress, null, null);
    }

    public static void openEmailForEmailAdressSubjectAndBody(String emailAdress, String subject, String body)
    {
        BaseActivity activity = getActivity();

        if (activity != null)
        {
            activity.openEmailForEmailAdressSubjectAndBody(emailAdress, subject, body);
        }
    }

    /**
     * Finds the view in the current activity; a missing view gives null, which
     * setMyriadPro(TextView) ignores.
     */
    public static void setMyriadPro(int textViewId)
    {
        BaseActivity activity = getActivity();

        if (activity != null)
        {
            TextView textView = (TextView) activity.findViewById(textViewId);
            setMyriadPro(textView);
        }
    }

    public static void setMyriadPro(TextView textView)
    {
        if (myriadPro == null)
        {
            setTypefaces();
        }

        if (textView != null)
        {
            textView.setTypeface(myriadPro);
        }
    }

    public static void setMyriadProBold(TextView textView)
    {
        if (myriadProBold == null)
        {
            setTypefaces();
        }

        if (textView != null)
        {
            textView.setTypeface(myriadProBold);
        }
    }

    /**
     * Each typeface is created only while its field is still null, so repeated calls reuse the
     * cached fonts.
     */
    private static void setTypefaces()
    {
        if (myriadPro == null)
        {
            myriadPro = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro.ttf");
        }

        if (myriadProBold == null)
        {
            myriadProBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-Semibold.ttf");
        }
    }


}
