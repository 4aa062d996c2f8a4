package com.elrerel.schoolblogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** File attachments of a post, uploaded on save, opened on another device through the app's provider. */
public class BerichtBestandTest extends BerichtTestBase {

    /** A picked pdf becomes an attachment sent with the post; a wrong type (AppTekst 24) and a file over 100 MB (25) are refused. */
    @Test
    public void attachFilesToANewPost() throws Exception {
        String titel = "Rooster " + System.nanoTime();
        Activity home = newPost(titel, "Het nieuwe rooster staat in de bijlage.", "Groep 5-6");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);

        // The content includes the title, so the bytes compared at the end can only match this
        // test's upload.
        byte[] pdf = ("%PDF-1.4 rooster " + titel).getBytes("UTF-8");
        pickDocument(home, "rooster.pdf", pdf);
        waitFor("the attachment in the list", () -> listed(home, R.id.fragmentBerichtBestandItemOverzichtListView, "rooster.pdf") >= 0);
        // A .txt file is refused with AppTekst 24, which is closed with OK before the next pick.
        pickDocument(home, "notities.txt", "tekst".getBytes("UTF-8"));
        waitForTekst(home, 24);
        tapText(home, "OK");
        File groot = new File(Files.createTempDirectory("picker").toFile(), "film.pdf");
        try (RandomAccessFile f = new RandomAccessFile(groot, "rw")) {
            // 100L * 1024 * 1024 + 1 = 104,857,601 bytes, one byte past 100 MB; setLength gives
            // the file that size without the test writing any content.
            f.setLength(100L * 1024 * 1024 + 1);
        }
        pickDocument(home, groot);
        waitForTekst(home, 25);
        tapText(home, "OK");
        assertTrue(listed(home, R.id.fragmentBerichtBestandItemOverzichtListView, "film.pdf") < 0 && listed(home, R.id.fragmentBerichtBestandItemOverzichtListView, "notities.txt") < 0);

        // The attachment screen is left first, because the save button is on the post form.
        tapText(home, "Terug naar bericht");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitFor("the post on the stand-in", () -> post(titel) != null);
        int veldid = post(titel).optInt("veldid");
        // A row on its own is not enough: bestand must also be non-empty before server.file is
        // asked for the stored bytes.
        waitFor("the attachment on the stand-in", () -> children("bestanden", veldid).size() == 1
                && !children("bestanden", veldid).get(0).optString("bestand").isEmpty());
        JSONObject bestand = children("bestanden", veldid).get(0);
        assertEquals("rooster.pdf", bestand.optString("bestand_naam"));
        // The file stored under bestand_map and bestand must equal the picked bytes exactly.
        assertArrayEquals(pdf, server.file(bestand.optString("bestand_map"), bestand.optString("bestand")));
        waitFor("the module menu again", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
    }

    /**
     * On a device that never had the file: the list comes from the stand-in, a tap downloads it and
     * hands it to a viewer through the app's content provider; the attachment is then deleted (AppTekst 45).
     */
    @Test
    public void openAndDeleteAnAttachment() throws Exception {
        String titel = "Jaarkalender " + System.nanoTime();
        // The post is made on the server as another device would make it, so this device has no
        // local copy; the test expects the post to carry rooster.pdf.
        int veldid = postFromOtherDevice(titel, "2025-09-01");
        Activity home = openPost(titel);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);
        tapRow(home, R.id.fragmentBerichtBestandItemOverzichtListView, "rooster.pdf");

        Intent[] view = new Intent[1];
        // Robolectric records the started viewer intent instead of launching it, and the shadow
        // hands each intent out once.
        waitFor("a viewer to be asked", () -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // Without this read grant, a viewer in another app could not open the content address.
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view[0].getData();
        assertEquals("content", uri.getScheme());
        // Querying the address returns one row with the file's display name and size.
        try (Cursor c = home.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("rooster.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 16 is the length of "%PDF-1.4 rooster": 8 for "%PDF-1.4", 1 for the space and 7 for
            // "rooster".
            assertEquals(16, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Left open: closing a descriptor under Robolectric needs java.io opened to reflection.
        InputStream in = home.getContentResolver().openInputStream(uri);
        assertEquals("%PDF-1.4 rooster", new String(in.readAllBytes(), "UTF-8"));

        // Taps the delete button inside the row; tapping the row itself opens the file, as above.
        tapInRow(home, R.id.fragmentBerichtBestandItemOverzichtListView, "rooster.pdf", R.id.listViewBerichtBestandItemVerwijder);
        waitForTekst(home, 45);
        tapText(home, "Verwijderen");
        waitFor("the attachment gone from the stand-in", () -> children("bestanden", veldid).isEmpty());
        waitFor("the attachment gone from the list", () -> listed(home, R.id.fragmentBerichtBestandItemOverzichtListView, "rooster.pdf") < 0);
    }

    /**
     * A download that arrives damaged fails its SHA-1 check: nothing is kept and no viewer is asked. An attachment
     * replaced on the server (new bestandepoch) is fetched again: the viewer gets the new content, not the old copy.
     */
    @Test
    public void aReplacedAttachmentIsDownloadedAgain() throws Exception {
        String titel = "Overblijven " + System.nanoTime();
        int veldid = postFromOtherDevice(titel, "2025-10-01");
        Activity home = openPost(titel);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);
        Download[] failed = new Download[1];
        // fileDownloaded passes its download on to fileDownloadedButAlreadyHandled, so both paths
        // record a download that ended without isGelukt; fileDownloadFailed records nothing.
        DownloadListener watcher = new DownloadListener() {
            public void fileRegisterdToBeDownloaded(Download download) { }
            public void downloadProgress(Download download, int progress) { }
            public void fileDownloadFailed(Download download) { }
            public boolean fileDownloaded(Download download) {
                fileDownloadedButAlreadyHandled(download);
                return false;
            }
            public void fileDownloadedButAlreadyHandled(Download download) {
                if (!download.isGelukt()) failed[0] = download;
            }
        };
        // The listener is registered on DownloadHandler itself. The finally block removes it and
        // switches damaged downloads off again, so later tests are not affected even if the wait
        // times out.
        DownloadHandler.addDownloadListener(watcher);
        server.setDamageDownloads(true);
        try {
            tapRow(home, R.id.fragmentBerichtBestandItemOverzichtListView, "rooster.pdf");
            waitFor("the damaged download to be refused", () -> failed[0] != null);
        } finally {
            server.setDamageDownloads(false);
            DownloadHandler.removeDownloadListener(watcher);
        }
        // The damaged file must be gone from disk, no viewer may have been asked, and the item
        // must still count as unavailable.
        assertFalse(new File(failed[0].getFileNameAndDirectory()).exists());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(((BerichtBestandItem) Factory.getBerichtBestandItemHandler(veldid).getAllObjectsSorted().get(0)).isFileAvailable());
        assertEquals("%PDF-1.4 rooster", openedContent(home, "rooster.pdf"));

        byte[] nieuw = "%PDF-1.4 nieuw rooster".getBytes("UTF-8");
        JSONObject oud = children("bestanden", veldid).get(0);
        // The other device saves the same veldid again with new bytes and their SHA-1; the next
        // line expects this to give the row a new bestandepoch.
        otherDevice("BERICHTEN_BESTANDEN_OPSLAAN", new JSONObject().put("kindid", veldid).put("veldid", oud.optInt("veldid"))
                .put("bestand_type", "application/pdf").put("bestand_naam", "rooster.pdf").put("bestand_extensie", "pdf").put("titel", "rooster.pdf")
                .put("volgorde", 1).put("uploadData", java.util.Base64.getEncoder().encodeToString(nieuw)).put("uploadDataChecksum", sha1(nieuw)));
        assertNotEquals(oud.optInt("bestandepoch"), children("bestanden", veldid).get(0).optInt("bestandepoch"));

        tapText(home, "Terug naar bericht");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);
        // The local item must take on the server's new bestandepoch and count as not available, so
        // opening it must not return the old copy on disk.
        waitFor("the new version listed", () -> {
            BerichtBestandItem item = (BerichtBestandItem) Factory.getBerichtBestandItemHandler(veldid).getAllObjectsSorted().get(0);
            return item.getBestandepoch() == children("bestanden", veldid).get(0).optInt("bestandepoch") && !item.isFileAvailable();
        });
        assertEquals("%PDF-1.4 nieuw rooster", openedContent(home, "rooster.pdf"));
    }

    /** Taps the attachment and returns what the viewer app reads through the content address it is given. */
    static String openedContent(Activity home, String naam) throws Exception {
        // The wait lasts until the activity starts a viewer, which may come only after a download;
        // the intent's data is the content address read below.
        tapRow(home, R.id.fragmentBerichtBestandItemOverzichtListView, naam);
        Intent[] view = new Intent[1];
        waitFor("a viewer to be asked", () -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        // Left open: closing a descriptor under Robolectric needs java.io opened to reflection.
        InputStream in = home.getContentResolver().openInputStream(view[0].getData());
        return new String(in.readAllBytes(), "UTF-8");
    }

    /** The document picker returns a file with this name and content. */
    static void pickDocument(Activity activity, String naam, byte[] data) throws Exception {
        // Each call makes its own temporary directory, so the file has exactly the given name and
        // cannot clash with an earlier pick.
        File file = new File(Files.createTempDirectory("picker").toFile(), naam);
        Files.write(file.toPath(), data);
        pickDocument(activity, file);
    }

    static void pickDocument(Activity activity, File file) {
        click(activity, R.id.fragmentBerichtBestandItemOverzichtFotoToevoegen);
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor("the document picker", () -> (picker[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker[0].intent.getAction());
        shadowOf(activity).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
