/*
 * Drives the push-settings flow end to end: it logs in, opens the Instellingen tile, edits the
 * Woensdag window through the two time pickers and the active toggle, then checks both the list
 * row and the record the server keeps. edit opens the edit screen only when it is not already
 * showing, so it works from the list or straight after a row click. row and rowView poll the list
 * container until a row matches both day and from time, which waits out the list's asynchronous
 * refresh. stored reads the pushinstellingen record by veldid, so each check covers what was saved
 * as well as what is shown.
 */
package com.elrerel.schoolblogger;

import static com.elrerel.schoolblogger.PushSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Test;

/** The push time windows per day, from the Instellingen tile through PushInstellingWijzigen to the stand-in. */
public class PushInstellingenTest extends AppTest {

    /**
     * veldid of Marieke's Wednesday record on the server; stored looks the record up by this
     * field.
     */
    private static final int WOENSDAG_MARIEKE = 213;

    @Test
    public void changesAPushWindowOnTheStandInAndListsIt() {
        Activity home = logIn(MARIEKE, MARIEKE_PW, PIN);
        tapItem(home, R.id.fragmentStandaardModuleKeuzeGridView, "Instellingen");
        assertEquals("Woensdag 0:00 uur 23:59 uur aan", row(home, "Woensdag", "0:00 uur"));

        edit(home, 7, 30, 21, 15, false);
        assertEquals("Woensdag 7:30 uur 21:15 uur uit", row(home, "Woensdag", "7:30 uur"));
        // Times are stored as minutes since midnight: 7:30 gives 7 × 60 + 30 = 450 and 21:15 gives
        // 21 × 60 + 15 = 1275, the toggle off gives "n", and the day number stays 3.
        assertEquals("n 450 1275 3", stored(WOENSDAG_MARIEKE));

        // Opened again, the window is split back into hours and minutes; then it is restored.
        rowView(home, "Woensdag", "7:30 uur").performClick();
        waitFor("the edit screen", () -> home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienButtonSlaOp) != null);
        assertEquals("Woensdag 7:30 21:15 uit", editScreen(home));
        edit(home, 0, 0, 23, 59, true);
        assertEquals("Woensdag 0:00 uur 23:59 uur aan", row(home, "Woensdag", "0:00 uur"));
        // Restoring the whole day stores 0 and 23 × 60 + 59 = 1439, active as "j".
        assertEquals("j 0 1439 3", stored(WOENSDAG_MARIEKE));
    }

    /** On the edit screen (opened from the Woensdag row if needed): set the window as a user turns the pickers, and save. */
    private static void edit(Activity home, int fromHour, int fromMinute, int toHour, int toMinute, boolean active) {
        // A missing save button means the list is showing, so the row is clicked; an empty from
        // prefix matches the Woensdag row whatever its times are.
        if (home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienButtonSlaOp) == null) {
            rowView(home, "Woensdag", "").performClick();
            waitFor("the edit screen", () -> home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienButtonSlaOp) != null);
        }
        TimePicker from = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerVanaf);
        TimePicker to = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerTot);
        from.setHour(fromHour);
        from.setMinute(fromMinute);
        to.setHour(toHour);
        to.setMinute(toMinute);
        CompoundButton toggle = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienToggleButtonActief);
        // performClick runs the toggle's listeners as a user tap would; it is clicked only when
        // the state differs, since each click flips it.
        if (toggle.isChecked() != active) toggle.performClick();
        click(home, R.id.fragmentInstellingenPushInstellingWijzigienButtonSlaOp);
        // Waiting for the list container keeps the next row lookup from running against the edit
        // screen.
        waitFor("the settings list", () -> home.findViewById(R.id.fragmentStandaardInstellingenLinearLayoutPushInstellingenContainer) != null);
    }

    private static String editScreen(Activity home) {
        TimePicker from = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerVanaf);
        TimePicker to = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTimePickerTot);
        TextView day = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienTextViewDag);
        CompoundButton toggle = home.findViewById(R.id.fragmentInstellingenPushInstellingWijzigienToggleButtonActief);
        // Minutes are padded to two digits and hours are not: hour 7 and minute 30 give "7:30",
        // hour 0 and minute 0 give "0:00".
        return day.getText() + " " + from.getHour() + ":" + String.format("%02d", from.getMinute()) + " "
                + to.getHour() + ":" + String.format("%02d", to.getMinute()) + " " + (toggle.isChecked() ? "aan" : "uit");
    }

    /** The row of the day once it shows the from time: day, from, to and whether it is active. */
    private static String row(Activity home, String day, String from) {
        View row = rowView(home, day, from);
        return text(row, R.id.listViewPushInstellingItemTextViewDag) + " " + text(row, R.id.listViewPushInstellingItemTextViewVanaf) + " "
                + text(row, R.id.listViewPushInstellingItemTextViewTot) + " "
                + (((CompoundButton) row.findViewById(R.id.listViewPushInstellingItemToggleButtonActief)).isChecked() ? "aan" : "uit");
    }

    private static View rowView(Activity home, String day, String from) {
        View[] found = new View[1];
        // The condition reruns until it holds, so found is reset on each pass; when several rows
        // match, the last one wins.
        waitFor(day + " " + from, () -> {
            android.view.ViewGroup list = home.findViewById(R.id.fragmentStandaardInstellingenLinearLayoutPushInstellingenContainer);
            found[0] = null;
            // While the container is not there yet the loop does nothing and the poll tries again.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // startsWith lets "7:30 uur" or the empty string match the from time, while the
                // day text may be anywhere in the row.
                if (findByText(child, day) != null && text(child, R.id.listViewPushInstellingItemTextViewVanaf).startsWith(from)) found[0] = child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A row without the view reads as an empty string rather than throwing, so a partly built
        // row simply fails to match.
        return view == null ? "" : view.getText().toString();
    }

    private static String stored(int veldid) {
        // findFirst().get() throws when no record has this veldid, failing the test at once.
        JSONObject window = server.list("pushinstellingen").stream().filter(p -> p.optInt("veldid") == veldid).findFirst().get();
        return window.optString("actief") + " " + window.optInt("vanaf_tijdstip") + " " + window.optInt("tot_tijdstip") + " " + window.optInt("dag_nummer");
    }
}
