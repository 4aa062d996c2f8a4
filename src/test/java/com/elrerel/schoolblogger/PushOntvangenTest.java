/*
 * Checks how the app handles received push data messages: each test logs in with its own device
 * token, has the server queue a chat message, delivers it, and checks the notification, its
 * channel, the launcher badge broadcast, the local broadcast and where a tap leads. A tap is
 * replayed by taking the last saved Intent from the notification's PendingIntent and building
 * StartActivity with it, then following each started activity, through the PIN screen when needed.
 * The helpers read everything from Robolectric shadows: notifications from NotificationManager,
 * badge counts from broadcasts the application sent, and screens from the support fragment
 * manager. Badge checks need installBadgeLauncher first, so that a launcher with a badge receiver
 * is registered.
 */
package com.elrerel.schoolblogger;

import static com.elrerel.schoolblogger.PushSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.fragments.chat.OverzichtBerichten;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;
import com.elrerel.schoolblogger.fragments.standaard.ModuleKeuze;

import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A message from the stand-in's outbox reaches FrisbeeFcmListenerService; its notification, badge, broadcast and tap. */
public class PushOntvangenTest extends AppTest {

    /**
     * Action of the badge broadcast; badgeCount filters sent broadcasts by it and the registered
     * launcher's receiver listens for it.
     */
    private static final String BADGE_ACTION = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

    @Test
    public void aChatPushShowsANotificationSetsTheBadgeAndRefreshesTheChatTile() {
        // nanoTime keeps each token and message unique, so outbox entries and screen texts from
        // other tests in the same run cannot match.
        String token = "ontvangen-" + System.nanoTime();
        Activity home = PushSteps.logIn(token, JAN, JAN_PW);
        installBadgeLauncher();
        // Read before the message arrives so the final check can require exactly one more.
        String before = chatBadge(home);
        String text = "Vraagje " + System.nanoTime();
        server.addChatMessageFromAccount(301, 501, text);

        Map<String, String> message = deliver(token).get(0);
        Notification notification = onlyNotification();
        assertEquals("SchoolBlogger", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daan Bakker: " + text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SchoolBlogger_CHAT", notification.getChannelId());
        // The message's badge field must equal the count in the latest badge broadcast.
        assertEquals(Integer.parseInt(message.get("badge")), badgeCount());
        // The tile refreshes asynchronously, so this polls until the text changes; then it must
        // have gone up by one, for example "2" to "3".
        waitFor("the chat tile to refresh", () -> !chatBadge(home).equals(before));
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(chatBadge(home)));
    }

    @Test
    public void tappingAChatPushOpensTheConversationAfterThePinAndOnlyOnce() {
        String token = "tik-" + System.nanoTime();
        Activity home = PushSteps.logIn(token, JAN, JAN_PW);
        String text = "Bent u er? " + System.nanoTime();
        server.addChatMessageFromAccount(301, 501, text);
        deliver(token);
        Intent tap = tapIntent(onlyNotification());

        home.onBackPressed(); // the user leaves the app
        follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until BaseModel reports the app closed, so the tap starts fresh and passes through
        // MainActivity and the PIN check.
        waitFor("the app to close", BaseModel::isAppIsClosed);

        Robolectric.buildActivity(StartActivity.class, tap).setup();
        Activity main = follow();
        Activity pin = follow();
        assertEquals(PincodeControleActivity.class, pin.getClass());
        enterPin(pin, PIN);
        assertTrue(pin.isFinishing());
        // Robolectric does not return results on its own; RESULT_OK from the PIN screen is what
        // lets MainActivity go on to open the conversation.
        shadowOf(main).receiveResult(pin.getIntent(), Activity.RESULT_OK, null);
        waitFor("the conversation", () -> shows(main, OverzichtBerichten.class) && screenText(main).contains("Werkstuk"));

        // Back from the conversation must reach the conversation list and then the menu, without
        // the conversation opening again.
        main.onBackPressed();
        waitFor("the conversations", () -> shows(main, OverzichtGesprekken.class));
        main.onBackPressed();
        waitFor("the module menu", () -> shows(main, ModuleKeuze.class));
    }

    @Test
    public void routesByModuleAndShowsOtherTextsOnce() {
        String token = "route-" + System.nanoTime();
        PushSteps.logIn(token, JAN, JAN_PW);
        server.addChatMessageFromAccount(301, 501, "Dag " + System.nanoTime());
        // takeOutbox hands back the queued message without delivering it, to serve as a template
        // for a message of another module.
        Map<String, String> chat = server.takeOutbox(token).get(0);

        // A message of another module: its text in a plain alert, once.
        Map<String, String> push = new HashMap<>(chat);
        push.put("message", "Studiedag " + System.nanoTime());
        push.put("sound", "push.wav");
        // Module blog_push_versturen instead of blog_chat chooses the plain alert instead of a
        // conversation.
        push.put("extraData", "{\"module\":\"blog_push_versturen\",\"data\":{}}");
        Activity main = openFromNotification(push);
        // screenText joins the alert's title, close button and message with newlines.
        waitFor("the push text", () -> screenText(main).contains("SchoolBlogger\nSluiten\n" + push.get("message")));
        assertTrue(shows(main, ModuleKeuze.class));
        tapText(main, "OK");
        tapItem(main, R.id.fragmentStandaardModuleKeuzeGridView, "Instellingen");
        main.onBackPressed();
        waitFor("the module menu", () -> shows(main, ModuleKeuze.class));
        // After leaving for Instellingen and coming back, the menu no longer shows the alert text.
        assertFalse(screenText(main).contains(push.get("message")));
    }

    @Test
    public void choosesTheChannelBySoundKeepsEachMessageForItsTapAndShowsNothingWithoutText() {
        installBadgeLauncher();
        // Pairs of sound and expected channel: "chat" with or without extension goes to the chat
        // channel, any other sound or none to the fixed one; null leaves the sound key out.
        String[][] cases = {{"chat.wav", "SchoolBlogger_CHAT"}, {"chat", "SchoolBlogger_CHAT"}, {"push.wav", "SchoolBlogger_fixed"},
                {"onbekend.mp3", "SchoolBlogger_fixed"}, {null, "SchoolBlogger_fixed"}};
        for (String[] c : cases) {
            Map<String, String> data = message("Tekst " + c[0], 1);
            if (c[0] != null) data.put("sound", c[0]);
            receive(data);
            List<Notification> all = shadowOf(notifications()).getAllNotifications();
            // String.valueOf(c[0]) names the failing case in the assertion message, "null" for the
            // missing sound.
            assertEquals(String.valueOf(c[0]), c[1], all.get(all.size() - 1).getChannelId());
        }
        // Each of the five messages leaves its own notification; none replaces another.
        assertEquals(cases.length, shadowOf(notifications()).size());
        // Each notification's tap carries its own message, not the latest one.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            assertEquals(n.extras.getString(Notification.EXTRA_TEXT), tapIntent(n).getStringExtra("PUSH_NOTIFICATION_RECEIVED_MESSAGE"));

        // An empty message with an alertBody field shows the alertBody as text.
        Map<String, String> alertBody = message("", 3);
        alertBody.put("alertBody", "Uit alertBody");
        receive(alertBody);
        assertEquals("Uit alertBody", last().extras.getString(Notification.EXTRA_TEXT));

        // One-element array so the anonymous receiver can count.
        int[] broadcasts = {0};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts[0]++;
                    }
                }, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
        // An empty message without alertBody adds no notification, since the count stays
        // cases.length + 1, yet the local broadcast fires once and the badge becomes 7.
        receive(message("", 7));
        waitFor("the broadcast", () -> broadcasts[0] == 1);
        assertEquals(cases.length + 1, shadowOf(notifications()).size());
        assertEquals(7, badgeCount());
    }

    // ------------------------------------------------------------------ device parts

    /** A data message as the stand-in queues it (StandInServer's outbox format). */
    private static Map<String, String> message(String text, int badge) {
        Map<String, String> data = new HashMap<>();
        data.put("message", text);
        data.put("badge", String.valueOf(badge));
        data.put("extraData", "{\"module\":\"blog_chat\",\"data\":{\"id\":301}}");
        return data;
    }

    /** The push arrives and the user taps its notification while the app is running: the activity that shows the result. */
    private static Activity openFromNotification(Map<String, String> data) {
        receive(data);
        // The user taps it at once, well within the 30 s after which the app asks for the PIN again.
        SchoolpraatBloggerActivity.setTimeActivityPaused(System.currentTimeMillis());
        Robolectric.buildActivity(StartActivity.class, tapIntent(last())).setup();
        return follow();
    }

    /** The launcher that ShortcutBadger's default badger supports, with its badge receiver. */
    private static void installBadgeLauncher() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // HOME and DEFAULT categories make the package manager resolve this activity as the
        // launcher.
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName receiver = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        packages.addReceiverIfNotPresent(receiver);
        // Gives the badge broadcast a receiver in the launcher's package.
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_ACTION));
    }

    private static int badgeCount() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // reduce((a, b) -> b) keeps the last matching broadcast, so the latest count is read;
        // get() fails the test when none was sent.
        Intent badge = sent.stream().filter(i -> BADGE_ACTION.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("com.elrerel.schoolblogger", badge.getStringExtra("badge_count_package_name"));
        // -1 when the extra is missing, which no expected count matches.
        return badge.getIntExtra("badge_count", -1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification onlyNotification() {
        assertEquals(1, shadowOf(notifications()).size());
        return last();
    }

    private static Notification last() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private static Intent tapIntent(Notification notification) {
        // The PendingIntent may hold a back stack before the tapped screen, so the last saved
        // Intent is the one the tap opens.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent tap = stack[stack.length - 1];
        // Every tap must enter through StartActivity.
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private static String chatBadge(Activity home) {
        String[] badge = {null};
        // Tiles are added asynchronously, so this polls until the Chatbericht tile exists and its
        // badge text can be read.
        waitFor("the chat tile", () -> {
            GridView grid = home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                if (findByText(tile, "Chatbericht") != null) badge[0] = ((TextView) tile.findViewById(R.id.gridViewModuleKeuzeItemBadgeNumber)).getText().toString();
            }
            return badge[0] != null;
        });
        return badge[0];
    }

    private static boolean shows(Activity activity, Class<?> fragment) {
        // Only a resumed fragment counts, so a fragment still in the manager but not active does
        // not.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getClass() == fragment && f.isResumed());
    }
}
