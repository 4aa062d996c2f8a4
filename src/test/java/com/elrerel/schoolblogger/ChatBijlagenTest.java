/*
 * Tests chat attachments end to end: picking a document or a gallery image, sending it with a
 * message and comparing the stored file on the server fixture. Files sent from a second session
 * are downloaded and handed to a viewer app through a content URI, whose bytes are compared with
 * what was sent. Further tests check the type and size limits on attachments, a progress bar that
 * is detached and attached again, and the download and upload queues with entries without
 * identifier, empty replies, queuing from inside a listener and UTF-8 replies. A Robolectric
 * shadow of BitmapFactory.decodeFile adds the MIME type to the decode options.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolblogger.viewClasses.ChatProgressBar;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Attachments sent with a message, and files from the stand-in downloaded and opened in another app. */
@Config(shadows = ChatBijlagenTest.DecoderWithMimeType.class)
public class ChatBijlagenTest extends ChatScreens {

    /** The device's image decoder also tells the type of the picture, as Android's does (Robolectric's legacy one leaves it out). */
    @Implements(BitmapFactory.class)
    public static class DecoderWithMimeType extends ShadowBitmapFactory {
        /**
         * Decodes with Robolectric's default first, then sniffs the file's first bytes only when a
         * positive width was set; guessContentTypeFromStream needs mark support, hence the
         * BufferedInputStream, and a read error leaves the type null.
         */
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            Bitmap bitmap = ShadowBitmapFactory.decodeFile(path, options);
            if (options != null && options.outWidth > 0) {
                try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(path))) {
                    options.outMimeType = java.net.URLConnection.guessContentTypeFromStream(in);
                } catch (IOException e) {
                    options.outMimeType = null;
                }
            }
            return bitmap;
        }
    }

    /**
     * Message list of the open conversation.
     */
    static final int LIST = R.id.fragmentChatOverzichtBerichtenListView;

    /**
     * Each file gets a new directory named by nanoTime, so equal names from separate calls cannot
     * clash. Byte i is i * 31 cut to a byte, for example i = 9 gives 279, stored as 23, making a
     * repeating, non-constant pattern of exactly size bytes. deleteOnExit deletes in reverse order
     * of registration, so the file goes before its directory.
     */
    static File file(String naam, int size) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "chat-" + System.nanoTime());
        dir.mkdirs();
        File file = new File(dir, naam);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        file.deleteOnExit();
        dir.deleteOnExit();
        return file;
    }

    static byte[] read(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The attachment menu, then the document picker returns the file. */
    static void attachFile(Activity home, File file) {
        click(home, R.id.fragmentChatOverzichtBerichtenImageViewBijlagen);
        tapText(home, home.getString(R.string.bestand));
        ShadowActivity.IntentForResult picker = awaitPicker(home);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static ShadowActivity.IntentForResult awaitPicker(Activity home) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the next recorded start, so the array keeps the
        // one found outside the lambda.
        waitFor("the picker", () -> (started[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** What a viewer app gets when the app hands it a file: the intent and the bytes it reads through the content URI. */
    static byte[] viewerReads(Activity home, String mime) throws IOException {
        Intent[] view = new Intent[1];
        // Each poll takes the next recorded start and drops any that is not ACTION_VIEW.
        waitFor("the viewer app", () -> (view[0] = shadowOf(home).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()));
        // The authority must be the app's own package, so the file is served by the app's
        // provider, and the read-permission flag lets the viewer open it.
        assertEquals(home.getPackageName(), view[0].getData().getAuthority());
        assertEquals(mime, view[0].getType());
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read through the descriptor the provider hands out (closing one needs JDK internals under Robolectric).
        ParcelFileDescriptor descriptor = home.getContentResolver().openFileDescriptor(view[0].getData(), "r");
        return new FileInputStream(descriptor.getFileDescriptor()).readAllBytes();
    }

    @Test
    public void sendsFilesAndImagesAndOpensTheOnesFromTheStandIn() throws Exception {
        String onderwerp = "Bijlagen " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Hier komt het rooster.").optInt("veldid");
        openConversation(home, onderwerp);

        // At 30000 bytes the PDF is under the size limit; the server's stored bytes must equal the
        // local file exactly.
        File pdf = file("rooster.pdf", 30000);
        attachFile(home, pdf);
        assertShows(home, "rooster.pdf");
        type(home, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "Het rooster van volgende week");
        click(home, R.id.fragmentChatOverzichtBerichtenButtonStuur);
        waitFor("the pdf on the stand-in", () -> chatbericht(id, "Het rooster van volgende week") != null);
        JSONObject bericht = chatbericht(id, "Het rooster van volgende week");
        assertEquals("pdf", bericht.optString("bestand_type"));
        assertEquals("rooster.pdf", bericht.optString("bestand_naam"));
        assertArrayEquals(read(pdf), server.file(bericht.optString("bestand_map"), bericht.optString("bestand")));

        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registering an activity for ACTION_PICK makes a gallery resolvable, so the image library
        // option can start it.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, "klassenfoto.jpg");
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri foto = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        // The registered stream is what the content resolver returns for the inserted media URI: a
        // JPEG from BerichtMediaTest.
        shadowOf(home.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(BerichtMediaTest.jpeg(0xff3366cc)));
        click(home, R.id.fragmentChatOverzichtBerichtenImageViewBijlagen);
        tapText(home, home.getString(R.string.afbeeldingBibliotheek));
        ShadowActivity.IntentForResult pick = awaitPicker(home);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        type(home, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "De klassenfoto");
        click(home, R.id.fragmentChatOverzichtBerichtenButtonStuur);
        waitFor("the image on the stand-in", () -> chatbericht(id, "De klassenfoto") != null);
        JSONObject afbeelding = chatbericht(id, "De klassenfoto");
        assertEquals("afbeelding", afbeelding.optString("bestand_type"));
        assertEquals("klassenfoto.jpg", afbeelding.optString("bestand_naam"));
        // For the image only the stored file's presence is checked, not its bytes.
        assertNotNull(server.file(afbeelding.optString("bestand_map"), afbeelding.optString("bestand")));

        // Jan's tablet sends a file and a picture; this phone downloads them and opens them in another app.
        OtherDevice tablet = new OtherDevice("j.devries@regenboog.example", "Welkom-123");
        byte[] verslag = read(file("verslag.pdf", 20000));
        assertEquals("ok", tablet.sendFile(id, "Het verslag", "verslag.pdf", "pdf", "pdf", verslag).optString("status"));
        byte[] plaatje = BerichtMediaTest.jpeg(0xff3366cc);
        assertEquals("ok", tablet.sendFile(id, "Een plaatje", "plaatje.jpg", "jpg", "afbeelding", plaatje).optString("status"));
        // Thirty-one seconds of main-looper time lets the conversation's timed refresh fetch the
        // two new messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View row = awaitRow(home, LIST, "verslag.pdf");
        assertEquals(home.getString(R.string.download), text(row, R.id.listviewChatGesprekBerichtItemButtonBestandActie));
        // 20000 bytes is 20000 / 1024 = 19.53 kB, shown as "19 kB", so the size is rounded down.
        assertEquals("19 kB", text(row, R.id.listviewChatGesprekBerichtItemTextViewBestandGrootte));
        row.findViewById(R.id.listviewChatGesprekBerichtItemButtonBestandActie).performClick();
        // The button's label turns from download to open once the file is on the device.
        waitFor("the downloaded file", () -> text(awaitRow(home, LIST, "verslag.pdf"), R.id.listviewChatGesprekBerichtItemButtonBestandActie)
                .equals(home.getString(R.string.openen)));
        awaitRow(home, LIST, "verslag.pdf").findViewById(R.id.listviewChatGesprekBerichtItemButtonBestandActie).performClick();
        assertArrayEquals(verslag, viewerReads(home, "application/pdf"));

        View[] image = new View[1];
        // The picture's click area gets a tag once the image is downloaded, and the array keeps
        // the view found at that moment.
        waitFor("the downloaded picture", () -> (image[0] = awaitRow(home, LIST, "Een plaatje").findViewById(R.id.listviewChatGesprekBerichtItemViewAfbeeldingClick)).getTag() != null);
        image[0].performClick();
        idle();
        File galleryDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "SchoolBlogger");
        // Tapping the picture saves it into a SchoolBlogger folder under the public Pictures
        // directory before opening it, and exactly one file must be there.
        assertTrue("saved to the gallery", galleryDir.listFiles() != null && galleryDir.listFiles().length == 1);
        assertArrayEquals(plaatje, viewerReads(home, "image/jpeg"));
    }

    /** A row's progress bar that the list detaches and attaches again, as it does with recycled rows, still shows the next download. */
    @Test
    public void aReattachedProgressBarShowsTheNextDownload() {
        // Removing and adding the bar again detaches and attaches it; a download registered after
        // that must still make the container visible once the main looper has run.
        Activity home = startApp();
        ViewGroup content = home.findViewById(android.R.id.content);
        ChatProgressBar bar = new ChatProgressBar(home);
        content.addView(bar);
        content.removeView(bar);
        content.addView(bar);
        View container = new View(home);
        bar.setDownloadIdentifier("rooster.pdf", null, container);
        bar.fileRegisterdToBeDownloaded(new Download("rooster.pdf", "ChatGesprekBericht", "GET_CHAT_GESPREK_BERICHT_BESTAND", null, "rooster.pdf", null));
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void refusesAnotherTypeAndFilesOf10MBOrMore() {
        String onderwerp = "Grote bijlagen " + System.nanoTime();
        Activity home = logInJan();
        newGroupChat(home, onderwerp, "Stuur maar.");
        openConversation(home, onderwerp);

        // A .txt file raises alert 24, and exactly 10 * 1024 * 1024 = 10485760 bytes raises alert
        // 25 and is not listed; one byte less is accepted.
        attachFile(home, file("notities.txt", 100));
        awaitAlert(home, 24);
        attachFile(home, file("groot.pdf", 10 * 1024 * 1024));
        awaitAlert(home, 25);
        assertTrue(screenText(home).indexOf("groot.pdf") < 0);
        attachFile(home, file("bijna.pdf", 10 * 1024 * 1024 - 1));
        assertShows(home, "bijna.pdf");
    }

    /**
     * A download and an upload without identifier wait on a late server while ones with an identifier are queued
     * behind them; then an empty body ends the downloads, a listener queues a download from its callback while
     * another thread queues one, and a reply in UTF-8 reaches the listeners whole.
     */
    @Test
    public void transfersWithoutIdentifierAndRepliesEmptyOrInUtf8() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Every reply waits on this latch, so the queue assertions below see the transfers still
        // pending.
        CountDownLatch answer = new CountDownLatch(1);
        withServerInsteadOfTheStandIn(exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only upload requests get a JSON reply, with a non-ASCII name; downloads get an empty
            // body.
            byte[] reply = (request.contains("UPLOAD_TEST") ? "{\"OAuthStatus\":\"ok\",\"notificationsOrErrors\":{\"UPLOAD_TEST\":[\"ok\"]},"
                    + "\"UPLOAD_TEST\":[{\"naam\":\"Café\"}]}" : "").getBytes(StandardCharsets.UTF_8);
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // HttpExchange reads a length of -1 as no body, while 0 would mean a chunked body of
            // any length.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        }, () -> {
            try {
                List<String> names = new CopyOnWriteArrayList<>();
                CallCollector.addCallCollectorListener(new CallCollectorListener() {
                    @Override
                    public void onActionResponse(String action, String status, JSONObject result) {
                        if (action.equals("UPLOAD_TEST")) names.add(result.optString("naam"));
                    }

                    @Override
                    public void noInternetConnection(String action, HashMap<String, Object> data) {
                    }
                });
                CountDownLatch inCallback = new CountDownLatch(1);
                DownloadHandler.addDownloadListener(new DownloadListener() {
                    @Override public void fileRegisterdToBeDownloaded(Download download) { }
                    @Override public void downloadProgress(Download download, int progress) { }
                    @Override public boolean fileDownloaded(Download download) { return false; }
                    @Override public void fileDownloadedButAlreadyHandled(Download download) { }

                    @Override
                    public void fileDownloadFailed(Download download) {
                        // Only b.jpg's failure is handled: counting down lets the test thread
                        // start another thread while this callback parks for half a second and
                        // then queues c.jpg from inside the callback.
                        if (!"b.jpg".equals(download.getIdentifier())) return;
                        inCallback.countDown();
                        LockSupport.parkNanos(500_000_000L);
                        DownloadHandler.downloadFile(new Download("c.jpg", "test", "GET_AFBEELDING_PHPIMG", new HashMap<>(), "c.jpg", null, false));
                    }
                });
                // a.jpg has no identifier and b.jpg has one; the queue must already report b.jpg
                // as pending while the server is held.
                DownloadHandler.downloadFile(new Download("a.jpg", "test", "GET_AFBEELDING_PHPIMG", new HashMap<>(), null, null, false));
                DownloadHandler.downloadFile(new Download("b.jpg", "test", "GET_AFBEELDING_PHPIMG", new HashMap<>(), "b.jpg", null, false));
                assertTrue(DownloadHandler.isDownloadInQueueWithDownloadIdentifier("b.jpg"));
                File pdf = file("rooster.pdf", 100);
                UploadHandler.uploadFile(new Upload(pdf, "uploadData", "UPLOAD_TEST", new HashMap<>(), null, null, false));
                Upload upload = new Upload(pdf, "uploadData", "UPLOAD_TEST", new HashMap<>(), "rooster.pdf", null, false);
                UploadHandler.uploadFile(upload);
                assertTrue(UploadHandler.isUploadInQueueWithUploadIdentifier(upload));

                answer.countDown();
                assertTrue(inCallback.await(60, TimeUnit.SECONDS));
                // d.jpg is queued from another thread while the callback is parked, and that
                // thread must finish within five seconds, so queuing must not wait for the running
                // callback.
                Thread other = new Thread(() -> DownloadHandler.downloadFile(new Download("d.jpg", "test", "GET_AFBEELDING_PHPIMG", new HashMap<>(), "d.jpg", null, false)));
                other.start();
                other.join(5000);
                assertFalse("queued while a listener queues", other.isAlive());
                // Both uploads must be answered, and each name arrives as "Café", so the two-byte
                // UTF-8 é is decoded whole.
                waitFor("all four reported", () -> !DownloadHandler.isDownloadInQueueWithDownloadIdentifier("b.jpg")
                        && !UploadHandler.isUploadInQueueWithUploadIdentifier(upload) && names.size() == 2);
                assertEquals(List.of("Café", "Café"), names);
            } finally {
                // The handler waits for this, and the server stops only when its handlers are done.
                answer.countDown();
            }
        });
    }
}
