/*
 * Drives the post form through Robolectric as Jan, from the module menu tiles, and checks what
 * reaches the test server through post(titel) and what the Berichten list shows afterwards. Every
 * title gets a nanoTime suffix, so lookups by title find only the row made in this run. Posts made
 * on another device come from postFromOtherDevice, with group 13 and the article "Op het veld.".
 * The date dialog and the group screen are driven by hand: pickDateAndTime finds the dialog
 * fragment by its tag, and chooseGroups with returnFromGroups hands the group screen's result back
 * to the paused form.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import org.json.JSONObject;
import org.junit.Test;

/** Writing a post, scheduling it, choosing its groups, editing it, and the form's checks. */
public class BerichtOpslaanTest extends BerichtTestBase {

    /** A scheduled concept for two groups: the stand-in holds exactly what was filled in, and the list shows it. */
    @Test
    public void createAScheduledPost() {
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Nieuwsbericht");
        String titel = "Schoolreis " + System.nanoTime();
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, titel);
        // The counter shows 60 minus the length; "Schoolreis " alone is 11 characters, and the
        // nanoTime digits come on top of that.
        assertEquals("Nog " + (60 - titel.length()) + " karakters over", text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitelKaraktersOver));
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenBericht, "We gaan naar het bos.");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenGroepenKiezen);
        chooseGroups(home, "Groep 1-2", "Groep 3-4");
        tapText(home, "Concept");
        tapText(home, "Ja");
        tapText(home, "Middag");
        tapText(home, "Zonder geluid");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenDatumEnTijdstip);
        // DatePicker.updateDate counts months from zero, so month 1 is February; that is why the
        // server must hold 2027-02-03.
        pickDateAndTime(home, 2027, 1, 3, 14, 30);
        // The chosen date reaches the form only after the dialog's callbacks run, so saving before
        // this wait could send the form without a time.
        waitFor("the chosen date on the form", () -> text(home, R.id.fragmentBerichtAanmakenOfBijwerkenDatumEnTijdstip).contains("14:30"));
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);

        waitFor("the post on the stand-in", () -> post(titel) != null);
        JSONObject post = post(titel);
        // The two group names are expected to come back as their ids, joined by a comma.
        assertEquals("11,12", post.optString("groepen"));
        assertEquals("concept", post.optString("status"));
        assertEquals("We gaan naar het bos.", post.optString("artikel"));
        assertEquals("2027-02-03", post.optString("datum"));
        // The time is stored as minutes after midnight: 14 * 60 + 30 = 870.
        assertEquals(14 * 60 + 30, post.optInt("tijdstip"));
        assertEquals("j", post.optString("later_versturen"));
        assertEquals("middag", post.optString("dagdeel"));
        assertEquals("n", post.optString("verstuur_push_met_geluid"));
        assertEquals("", post.optString("_pushversturen"));
        // After a save the form returns to the module menu; the Berichten tile can only be tapped
        // from there.
        waitFor("the module menu again", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        tile(home, "Berichten");
        waitFor("the new post in the list", () -> listed(home, R.id.fragmentBerichtOverzichtListView, titel) >= 0);
    }

    /** Tapping a post opens it filled in; the changed title and article reach the stand-in and the list. */
    @Test
    public void editAPost() throws Exception {
        String titel = "Kerstviering " + System.nanoTime();
        // The veldid is kept to prove that the save below updates this row and does not add a new
        // one.
        int veldid = postFromOtherDevice(titel, "2025-12-01");
        Activity home = openPost(titel);
        waitFor("the form filled in", () -> titel.equals(text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel)));
        assertEquals("Op het veld.", text(home, R.id.fragmentBerichtAanmakenOfBijwerkenBericht));
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, titel + " (verplaatst)");
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenBericht, "In de aula.");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitFor("the change on the stand-in", () -> post(titel + " (verplaatst)") != null);
        // The same veldid under the new title shows the existing row was changed.
        assertEquals(veldid, post(titel + " (verplaatst)").optInt("veldid"));
        assertEquals("In de aula.", post(titel + " (verplaatst)").optString("artikel"));
        // Group 13 comes from postFromOtherDevice; the edit leaves it untouched.
        assertEquals("13", post(titel + " (verplaatst)").optString("groepen"));
        waitFor("the list with the new title", () -> listed(home, R.id.fragmentBerichtOverzichtListView, titel + " (verplaatst)") >= 0);
    }

    /**
     * The form's checks: missing title, article and groups (AppTekst 8 lists them), a title cut at 60
     * characters, no group confirmed (AppTekst 21), and leaving with changes (AppTekst 13 for a new
     * post, 14 for one on the server).
     */
    @Test
    public void formChecks() throws Exception {
        String titel = "Ouderavond " + System.nanoTime();
        // This post is only needed at the end, where a server post is opened and left unsaved.
        postFromOtherDevice(titel, "2025-11-01");
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Nieuwsbericht");
        // Nothing is filled in yet, so every required field is missing.
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitForTekst(home, 8);
        String screen = screenText(home);
        assertTrue(screen, screen.contains("- Titel") && screen.contains("- Bericht") && screen.contains("- Groep"));
        tapText(home, "OK");

        // 59 characters leave 60 - 59 = 1, which uses the singular "karakter".
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, "x".repeat(59));
        assertEquals("Nog 1 karakter over", text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitelKaraktersOver));
        // 75 characters are cut to the first 60, and the counter switches to its limit message.
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, "y".repeat(75));
        assertEquals("y".repeat(60), text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel));
        assertEquals("Maximale lengte bereikt", text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitelKaraktersOver));

        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenGroepenKiezen);
        // With no group tapped, confirming keeps the group screen open behind the message, so it
        // is not finishing yet.
        Activity groepen = chooseGroups(home);
        waitForTekst(groepen, 21);
        assertFalse(groepen.isFinishing());
        tapText(groepen, "OK");
        // Only the back press finishes the group screen; returnFromGroups then hands its result to
        // the paused form.
        groepen.onBackPressed();
        returnFromGroups(home);

        home.onBackPressed();
        // The main looper is idled so the dialog posted by the back press shows before it is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        waitForTekst(home, 13);
        tapText(home, "Verwijderen");
        waitFor("the module menu again", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        // Leaving with the discard choice saves nothing, so no row carries the 60-character title.
        assertNull(post("y".repeat(60)));

        tile(home, "Berichten");
        tapRow(home, R.id.fragmentBerichtOverzichtListView, titel);
        waitFor("the form filled in", () -> titel.equals(text(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel)));
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenBericht, "Gewijzigd maar niet bewaard.");
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        waitForTekst(home, 14);
        // Annuleren still leaves the form for the list; the article on the server keeps its first
        // text.
        tapText(home, "Annuleren");
        waitFor("the list again", () -> home.findViewById(R.id.fragmentBerichtOverzichtListView) != null);
        assertEquals("Op het veld.", post(titel).optString("artikel"));
    }

    /** A title of spaces passes the form but the stand-in refuses it (AppTekst 8); with a real title the same form saves. */
    @Test
    public void saveAgainAfterARefusal() {
        String titel = "Sportdag " + System.nanoTime();
        // Three spaces are not an empty title, so the form's own check lets the save go through to
        // the server.
        Activity home = newPost("   ", "Op het plein.", "Groep 1-2");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitForTekst(home, 8);
        tapText(home, "OK");
        // The same form stays open after the refusal, so only the title is typed again before
        // saving.
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, titel);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitFor("the post on the stand-in", () -> post(titel) != null);
    }

    /**
     * Casts to TextView, so the id must belong to a text view on the current screen.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The date and time dialog: sets the day and the time and taps OK, as a user does. */
    static void pickDateAndTime(Activity activity, int year, int month, int day, int hour, int minute) {
        // A one-element array lets the lambda store the fragment it finds, since a lambda can only
        // capture effectively final locals.
        DialogFragment[] dialog = new DialogFragment[1];
        // The wait checks both the fragment and its view, because the view is created after the
        // fragment is added.
        waitFor("the date and time dialog", () -> (dialog[0] = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(SlideDateTimePicker.TAG)) != null && dialog[0].getView() != null);
        View view = dialog[0].getView();
        ((DatePicker) find(view, DatePicker.class)).updateDate(year, month, day);
        ((TimePicker) find(view, TimePicker.class)).setHour(hour);
        ((TimePicker) find(view, TimePicker.class)).setMinute(minute);
        // OK is found by its label, as a user would see it.
        findByText(view, "OK").performClick();
        // Idling runs the click's callbacks, which pass the chosen moment back to the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, checking a view before its children, and returns the first match; null
     * if no view of that type exists.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
