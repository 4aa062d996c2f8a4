/*
 * Checks that CallCollector packs queued actions into one HTTP request and hands each action's
 * status and result to registered listeners, and that an action queued around an app close and
 * reopen still goes out. The first test puts a local HTTP handler in place of the server fixture;
 * it records each request body and answers with fixed JSON. The second test runs against the
 * server fixture and judges the outcome by the text handler's object count.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.AppTekstenHandler;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallCollectorTest extends AppTest {

    @Test
    public void actionsAddedTogetherGoInOneRequestAndEachReplyReachesTheListeners() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        List<JSONObject> requests = new ArrayList<>();
        // The handler runs on the HTTP server's thread while the assertions run on the test
        // thread, so the shared list is guarded with synchronized.
        withServerInsteadOfTheStandIn(exchange -> {
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (requests) {
                requests.add(request);
            }
            // notificationsOrErrors maps each action to its status array, and each action name
            // maps to its result array; the asserted strings below show that the listener gets the
            // first status and the first result.
            String reply = "{\"notificationsOrErrors\":{\"GET_FRONTOFFICE_URL\":[\"ok\"],\"GET_APP_TEKSTEN\":[\"NOTIFICATION_VERPLICHTE_VELDEN_LEEG\"]},"
                    + "\"GET_FRONTOFFICE_URL\":[{\"frontoffice_url\":\"http://127.0.0.1/fo\"}],\"GET_APP_TEKSTEN\":[{\"kindid\":0}]}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }, () -> {
            Map<String, String> responses = new ConcurrentHashMap<>();
            CallCollector.addCallCollectorListener(new CallCollectorListener() {
                @Override
                public void onActionResponse(String action, String status, JSONObject result) {
                    responses.put(action, status + " " + result);
                }

                @Override
                public void noInternetConnection(String action, HashMap<String, Object> data) {
                }
            });
            HashMap<String, Object> params = new HashMap<>();
            params.put("epoch", 7);
            // Both actions are queued one after the other; the assertion on requests.size() below
            // expects them to travel in a single request.
            CallCollector.addAction("GET_APP_TEKSTEN", params, 5, false, false);
            CallCollector.addAction("GET_FRONTOFFICE_URL", null, 0, true, false);

            // Counting requests only after both replies arrived means a second request, if one
            // were sent, would already be recorded.
            waitFor("both replies", () -> responses.size() == 2);
            assertEquals(1, requests.size());
            JSONObject request = requests.get(0);
            assertEquals("ANDROID", request.getString("os"));
            assertTrue(request.has("huidigeversie") && request.has("appnaam") && request.has("device"));
            assertEquals(7, request.getJSONArray("GET_APP_TEKSTEN").getJSONObject(0).getInt("epoch"));
            assertEquals(1, request.getJSONArray("GET_FRONTOFFICE_URL").length());
            // JSONObject.toString escapes forward slashes as \/, so the expected URL carries them
            // escaped.
            assertEquals("ok {\"frontoffice_url\":\"http:\\/\\/127.0.0.1\\/fo\"}", responses.get("GET_FRONTOFFICE_URL"));
            assertEquals("NOTIFICATION_VERPLICHTE_VELDEN_LEEG {\"kindid\":0}", responses.get("GET_APP_TEKSTEN"));
        });
    }

    @Test
    public void aDelayedActionIsSentWhenTheAppWasClosedWithAFlushPendingAndOpenedAgain() {
        Robolectric.buildActivity(StartActivity.class).setup();
        AppTekstenHandler teksten = Factory.getAppTekstenHandler();
        // The start activity loads the texts on startup; waiting until the count matches the
        // server's list makes the later removal and reload measurable.
        waitFor("the texts of the start", () -> teksten.getNumberOfObject() == server.list("teksten").size());
        CallCollector.addAction("GET_APP_TEKSTEN", 5, false);
        // The close and reopen happen while an action is still queued; the reload checked at the
        // end shows the queue keeps working afterwards.
        CallCollector.onAppClose();
        CallCollector.onAppActive();

        // With the handler emptied, the final wait can pass only if the re-queued GET_APP_TEKSTEN
        // reply loads every text again.
        teksten.removeAllObjects();
        CallCollector.addAction("GET_APP_TEKSTEN", teksten.getActionDataWithOnlyEpoch(), 5, false, false);
        // Moving the main looper's clock five seconds ahead runs the delayed work that is due on
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the texts again", () -> teksten.getNumberOfObject() == server.list("teksten").size());
    }
}
