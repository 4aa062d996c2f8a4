/*
 * Covers picture handling around a post: album photos and a camera shot added to a new post, a
 * post's media list managed after fetching it from the server, and two ImageManager edge cases.
 * MediaStoreStandIn, registered under the "media" authority, answers media-store queries from the
 * static ROWS list. photo() registers each photo's bytes with Robolectric's content resolver under
 * the matching media URI. Because ROWS is static, each test that uses it clears it before adding
 * rows.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Photos from the albums and the camera, and a post's media list. */
public class BerichtMediaTest extends BerichtTestBase {

    /** The device's media store: one row per photo (id, name, album), the photos' bytes given by the test. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each row is {_ID, DISPLAY_NAME, BUCKET_DISPLAY_NAME, BUCKET_ID, DATA}, in the same order
         * as the cursor's columns.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The projection, selection arguments and sort order are ignored, and every query gets
            // these five columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA});
            for (Object[] row : ROWS) {
                // A null selection lists every row. Otherwise a row is kept only when the
                // selection is exactly "bucket_id = " followed by its bucket; for example,
                // "bucket_id = 100" keeps photos 1, 2 and 3 in the first test. Any other selection
                // gives an empty cursor.
                if (selection == null || selection.equals(MediaStore.Images.Media.BUCKET_ID + " = " + row[3])) cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Every address reports image/jpeg, and the write methods change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static byte[] jpeg(int color) {
        // A 64 by 48 bitmap of one colour, compressed as JPEG at quality 90; the last test reads
        // the width of 64 back.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo in an album of the media store. */
    static void photo(long id, String naam, String album, long bucket, byte[] data) {
        // DATA gets a path built from the name. The bytes are served for EXTERNAL_CONTENT_URI with
        // the id appended.
        MediaStoreStandIn.ROWS.add(new Object[]{id, naam, album, bucket, "/sdcard/DCIM/" + naam});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), new ByteArrayInputStream(data));
    }

    /** Two album photos and one camera photo become the post's media items, uploaded when the post is saved. */
    @Test
    public void addPhotosFromAlbumsAndCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These grants let the app's checks for reading images, media location and the camera
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Rows from an earlier test are dropped. Three photos then go into bucket 100 (Vakantie)
        // and one into bucket 200.
        MediaStoreStandIn.ROWS.clear();
        photo(1, "strand.jpg", "Vakantie", 100, jpeg(Color.BLUE));
        photo(2, "bos.jpg", "Vakantie", 100, jpeg(Color.GREEN));
        // The name starts with a dot, and the wait below expects the album grid to show only two
        // of Vakantie's three photos.
        photo(3, ".verborgen.jpg", "Vakantie", 100, jpeg(Color.BLACK));
        photo(4, "klas.jpg", "Schoolfoto's", 200, jpeg(Color.RED));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without an activity registered for ACTION_IMAGE_CAPTURE, the package manager would find
        // no camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        String titel = "Excursie " + System.nanoTime();
        Activity home = newPost(titel, "Foto's van de excursie.", "Groep 1-2");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenAfbeeldingenToevoegen);
        click(home, R.id.fragmentBerichtMediaItemOverzichtFotoToevoegen);

        tapRow(home, R.id.fragmentBerichtMediaItemAlbumSelectieGridView, "Vakantie");
        android.widget.GridView grid = home.findViewById(R.id.fragmentBerichtMediaItemAlbumSelectieGridView);
        // Two grid items mean the album was opened and the dot-named photo was left out; both
        // items are then picked.
        waitFor("the album's two visible photos", () -> grid.getAdapter().getCount() == 2);
        clickItem(grid, 0);
        clickItem(grid, 1);

        click(home, R.id.defaultTopRight);
        ShadowActivity.IntentForResult[] cameraApp = new ShadowActivity.IntentForResult[1];
        waitFor("the camera app", () -> (cameraApp[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraApp[0].intent.getAction());
        // The camera app writes its photo to the file behind the given address (the app's cache-path).
        Uri output = cameraApp[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cache", output.getPathSegments().get(0));
        assertEquals("image/jpeg", app.getContentResolver().getType(output));
        // Writes a yellow JPEG into the cache directory under the address's last segment, which is
        // the file the content address is expected to resolve to.
        java.nio.file.Files.write(new java.io.File(app.getCacheDir(), output.getLastPathSegment()).toPath(), jpeg(Color.YELLOW));
        // The result carries no data, because the photo sits at the EXTRA_OUTPUT address.
        shadowOf(home).receiveResult(cameraApp[0].intent, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        tapText(home, "Toevoegen");
        // Three items: the two album photos and the camera shot.
        waitFor("the media list", () -> home.findViewById(R.id.fragmentBerichtMediaItemOverzichtListView) != null
                && ((android.widget.ListView) home.findViewById(R.id.fragmentBerichtMediaItemOverzichtListView)).getAdapter().getCount() == 3);
        tapText(home, "Terug naar bericht");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitFor("the post on the stand-in", () -> post(titel) != null);
        int veldid = post(titel).optInt("veldid");
        // A media row counts only once afbeelding holds the stored file's name.
        waitFor("three images on the stand-in", () -> children("media", veldid).stream().filter(m -> !m.optString("afbeelding").isEmpty()).count() == 3);
        for (JSONObject m : children("media", veldid)) {
            assertEquals("Foto", m.optString("soort"));
            assertNotNull(server.file(m.optString("afbeeldingmap"), m.optString("afbeelding")));
        }
        // Exactly one of the three items has volgorde -1, the value the next test expects for the
        // video chosen as main item.
        assertEquals(1, children("media", veldid).stream().filter(m -> m.optInt("volgorde") == -1).count());
        // The items made under the new post's appId now sit under its veldid.
        assertEquals(3, Factory.getBerichtMediaItemHandler(veldid).getNumberOfObject());
        // The stand-in holds a file before the app has handled the upload's reply.
        waitFor("the upload replies handled", () -> Factory.getBerichtMediaItemHandler(veldid).getAllObjectsSorted().stream().noneMatch(i -> ((BerichtMediaItem) i).isServerSyncNeeded()));
        for (Object item : Factory.getBerichtMediaItemHandler(veldid).getAllObjectsSorted()) {
            assertEquals(veldid, ((BerichtMediaItem) item).getKindid());
            assertFalse(((BerichtMediaItem) item).isServerSyncNeeded());
        }
        waitFor("the module menu again", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
    }

    /**
     * A post's media list from the stand-in: its photo downloaded and shown; a video added by URL (a
     * gallery photo the media store no longer lists left out) and refused without its URL, then
     * corrected and made the main item; the photo deleted after the question (AppTekst 17).
     */
    @Test
    public void manageTheMediaOfAPost() throws Exception {
        String titel = "Musical " + System.nanoTime();
        // The post's media include a video, since the delete below looks one up with get(). After
        // the two calls, the photo titled Podium is the only media row.
        int veldid = postFromOtherDevice(titel, "2025-06-01");
        byte[] foto = jpeg(Color.MAGENTA);
        // uploadDataChecksum is the SHA-1 of the same bytes that are sent Base64-encoded.
        otherDevice("BERICHTEN_MEDIA_OPSLAAN", new JSONObject().put("kindid", veldid).put("soort", "Foto").put("volgorde", 2).put("titel", "Podium")
                .put("videourl", "").put("uploadData", java.util.Base64.getEncoder().encodeToString(foto)).put("uploadDataChecksum", sha1(foto)));
        otherDevice("BERICHTEN_MEDIA_DELETE", new JSONObject().put("kindid", veldid)
                .put("veldid", children("media", veldid).stream().filter(m -> m.optString("soort").equals("Video")).findFirst().get().optInt("veldid")));

        Activity home = openPost(titel);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenAfbeeldingenToevoegen);
        waitFor("the photo in the list", () -> listed(home, R.id.fragmentBerichtMediaItemOverzichtListView, "Podium") >= 0);
        waitFor("the photo downloaded", () -> {
            // get(0) is Podium, the only item, and its local path must name an existing file.
            BerichtMediaItem item = (BerichtMediaItem) Factory.getBerichtMediaItemHandler(veldid).getAllObjectsSorted().get(0);
            return item.getAfbeeldingApp() != null && new java.io.File(item.getAfbeeldingApp()).isFile();
        });
        BerichtMediaItem item = (BerichtMediaItem) Factory.getBerichtMediaItemHandler(veldid).getAllObjectsSorted().get(0);
        assertArrayEquals(foto, java.nio.file.Files.readAllBytes(new java.io.File(item.getAfbeeldingApp()).toPath()));

        click(home, R.id.fragmentBerichtMediaItemOverzichtVideoToevoegen);
        waitForTekst(home, 18);
        // A photo picked in the gallery that the media store no longer lists leaves the form as it was.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        // The provider is set up again and emptied, so the id 9 that the gallery returns has no
        // row.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.ROWS.clear();
        click(home, R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenSelecteer);
        tapText(home, "Bibliotheek");
        ShadowActivity.IntentForResult[] galleryApp = new ShadowActivity.IntentForResult[1];
        waitFor("the gallery app", () -> (galleryApp[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        shadowOf(home).receiveResult(galleryApp[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Refused for its empty URL (AppTekst 8), the item is corrected and saved again.
        click(home, R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenOpslaan);
        waitForTekst(home, 8);
        tapText(home, "OK");
        type(home, R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenVideoUrl, "https://video.example/musical");
        // Option 1 of the main-picture choice; the assert below expects the saved video to get
        // volgorde -1.
        click(home, R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenHoofdafbeeldingOptie1);
        click(home, R.id.fragmentBerichtMediaItemAanmakenOfBijwerkenOpslaan);
        waitFor("the video on the stand-in", () -> children("media", veldid).stream().anyMatch(m -> m.optString("videourl").equals("https://video.example/musical")));
        JSONObject video = children("media", veldid).stream().filter(m -> m.optString("soort").equals("Video")).findFirst().get();
        assertEquals(-1, video.optInt("volgorde"));

        tapInRow(home, R.id.fragmentBerichtMediaItemOverzichtListView, "Podium", R.id.listViewBerichtMediaItemVerwijder);
        waitForTekst(home, 17);
        tapText(home, "Verwijderen");
        // The server's media must be exactly one Video, with no photo left.
        waitFor("only the video left on the stand-in", () -> children("media", veldid).stream().map(m -> m.optString("soort")).collect(Collectors.toList()).equals(List.of("Video")));
        waitFor("the photo gone from the list", () -> listed(home, R.id.fragmentBerichtMediaItemOverzichtListView, "Podium") < 0);
    }

    /** An encrypted picture that cannot be read gives no bitmap; a picture behind a content address is read whole when its stream tells nothing of its size. */
    @Test
    public void picturesThatCannotBeReadOrTellNoSize() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // No file exists at this path, and the call must return null.
        assertNull(ImageManager.fetchBitmapScaled("/sdcard/ontbreekt.jpg", 40, 30, true, false, true));
        Uri foto = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9");
        // available() is overridden to return 0, so the stream gives no hint of its length.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(foto,
                new FilterInputStream(new ByteArrayInputStream(jpeg(Color.CYAN))) {
                    @Override
                    public int available() {
                        return 0;
                    }
                });
        // A width of 64 matches the source made by jpeg(), so the picture was decoded whole.
        assertEquals(64, ImageManager.fetchBitmapScaled(foto, 0, 0, true, false, false).getWidth());
    }
}
