/*
 * Checks how Factory's handlers turn a server reply into objects, store them and read them back. A
 * reply's group list for kindid 4 is parsed and then read through a new handler, and a null list
 * yields no objects. Local posts are edited and removed without disturbing a third. Each test
 * launches StartActivity before it uses Factory.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.handlers.BerichtHandler;
import com.elrerel.schoolblogger.handlers.GroepHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BaseObjectTest extends AppTest {

    @Test
    public void serverJsonBecomesAnObjectThatIsSavedAndLoadedBack() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // One group, veldid 77 under kindid 4; the asserts below expect its kindid, epoch, naam,
        // volgorde and scholen_algemene_groepenid to come back unchanged.
        JSONObject reply = new JSONObject("{\"kindid\":4,\"valideids\":[77],\"groepen\":[{\"veldid\":77,\"kindid\":4,\"epoch\":9,"
                + "\"naam\":\"Groep 7b\",\"volgorde\":3,\"groepsniveau_1\":2,\"scholen_algemene_groepenid\":\"5@6\",\"appid\":\"not-mine\"}]}");
        Factory.getGroepHandler(4).parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(reply, "groepen", Groep.class);

        // Retried until the group is found: each try first calls Factory.AppIsClosed, so that, as
        // the wait's name says, the lookup runs on a new handler for kindid 4.
        waitFor("the row in a new handler", () -> {
            Factory.AppIsClosed();
            return Factory.getGroepHandler(4).getObjectByID(77) != null;
        });
        Groep groep = (Groep) Factory.getGroepHandler(4).getObjectByID(77);
        assertEquals("Groep 7b", groep.getNaam());
        assertEquals(3, groep.getVolgorde());
        assertEquals(9, groep.getEpoch());
        assertEquals(4, groep.getKindid());
        assertEquals("5@6", groep.getScholen_algemene_groepenid());
        // The object id is the server's veldid, 77.
        assertEquals(77, groep.getObjectID());
        assertTrue(groep.isOnServer());
    }

    @Test
    public void aReplyWithNullInsteadOfAListLeavesNoObjects() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        GroepHandler handler = Factory.getGroepHandler(4);
        handler.parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(new JSONObject("{\"kindid\":4,\"groepen\":null}"), "groepen", Groep.class);
        // A null where the groepen list should be leaves the handler for kindid 4 with zero
        // objects.
        assertEquals(0, handler.getNumberOfObject());
    }

    @Test
    public void anObjectNotOnTheServerIsUpdatedAndRemovedWithoutTouchingAnother() {
        Robolectric.buildActivity(StartActivity.class).setup();
        BerichtHandler handler = Factory.getBerichtHandler(4);
        // Three posts made on this device only, each with its own appId, which the lookups after
        // the reload use.
        Bericht first = handler.createNewBericht();
        first.setTitel("eerste");
        handler.addObject(first);
        Bericht second = handler.createNewBericht();
        second.setTitel("tweede");
        handler.addObject(second);
        Bericht third = handler.createNewBericht();
        third.setTitel("derde");
        handler.addObject(third);

        first.setTitel("eerste, bijgewerkt");
        first.saveDataToDatabase();
        // Only the first post is changed and only the third is removed, so the second must come
        // through untouched.
        handler.removeObject(third, true);

        waitFor("the changes in a new handler", () -> {
            Factory.AppIsClosed();
            BerichtHandler reloaded = Factory.getBerichtHandler(4);
            Bericht eerste = (Bericht) reloaded.getObjectByObject(first.getAppId());
            // After the reload exactly two posts may remain, and the first must carry its new
            // title.
            return reloaded.getNumberOfObject() == 2 && eerste != null && eerste.getTitel().equals("eerste, bijgewerkt");
        });
        BerichtHandler reloaded = Factory.getBerichtHandler(4);
        assertEquals("tweede", ((Bericht) reloaded.getObjectByObject(second.getAppId())).getTitel());
        assertNull(reloaded.getObjectByObject(third.getAppId()));
    }
}
