/*
 * Drives the photo screens end to end under Robolectric: sign in, go from a profile tab to the
 * photo overview, open an album's thumbnail grid and its full-screen viewer, and upload an image
 * taken from the gallery picker or from a share intent. The helpers chain together: photosOf
 * reaches the overview, album opens one album in the photo_thumbnails tab, shown reads the
 * full-screen text, and upload fills in the title, answers the visibility dialog when one is
 * expected and waits for the confirmation toast. Loading is asynchronous, so steps call app.next()
 * after starting an activity and app.waitFor before reading the screen.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import net.obveno.android.dialogs.PhotoVisibilityDialog;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Utils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos: a user's albums and linked photos from a profile, thumbnails page by page and a photo full
 * screen, an upload (gallery, share) into the mobile album.
 */
@RunWith(Harness.Runner.class)
public class PhotosTest {

    /**
     * The rule gives each test the sign-in, navigation, tab lookup and waiting helpers that all
     * steps below go through.
     */
    @Rule
    public Harness app = new Harness();

    /**
     * Shadowed below to catch started activities and to serve image bytes from its content
     * resolver, and used to start the share intent.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void overviewFromAProfile() {
        app.signIn("anna@example.org", "anna123");
        String photos = text(photosOf("u3"));
        // Passing the whole screen text as the message makes a failed check print what was
        // actually shown.
        assertTrue(photos, photos.startsWith("Clara Vogel\n"));
        assertTrue(photos, photos.contains("Verlinkungen\n1 Verlinkungen\n"));
        assertTrue(photos, photos.contains("Fotoalben\nKonzerte\n12 Fotos\n2012-05-01 19:20:00\n"));
    }

    @Test
    public void thumbnailsPageByPageAndFullScreen() {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        PhotoViewerActivity viewer = album(photosOf("u3"), "Konzerte");
        GridView grid = (GridView) viewer.findViewById(R.id.thumbnails_grid);
        app.waitFor(() -> grid.getCount() == 12); // two pages: 10, then 2
        assertTrue(text(viewer).startsWith("Konzerte\n"));

        // Position 9 is the tenth thumbnail, the last of the first page of 10, which the viewer
        // titles "Konzert 10".
        grid.performItemClick(null, 9, 9);
        app.next();
        // The full-screen photo hides the tab bar, and the first back press brings it back.
        assertEquals(View.GONE, root.getTabWidget().getVisibility());
        assertEquals("Zurück\nKonzert 10\nWeiter\n", shown(viewer));
        viewer.findViewById(R.id.photo_next).performClick();
        viewer.findViewById(R.id.photo_next).performClick();
        // From photo 10, two steps forward reach 12, the last of the 12, so the "Weiter" arrow is
        // no longer shown.
        assertEquals("Zurück\nKonzert 12\n", shown(viewer));
        viewer.findViewById(R.id.photo_prev).performClick();
        assertEquals("Zurück\nKonzert 11\nWeiter\n", shown(viewer));

        // Back: first the thumbnails with the tab bar, then the photos of the profile
        app.back();
        assertEquals(View.VISIBLE, root.getTabWidget().getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.photo_thumbnails_container).getVisibility());
        app.back();
        // Clicking the content view of the overview opens the linked photos in the same
        // photo_thumbnails tab.
        root.getCurrentActivity().findViewById(R.id.content).performClick();
        app.next();
        PhotoViewerActivity links = (PhotoViewerActivity) app.tab("photo_thumbnails");
        GridView linked = (GridView) links.findViewById(R.id.thumbnails_grid);
        // Waiting for the loading count as well as the grid size ensures the grid holds its final
        // items before they are clicked.
        app.waitFor(() -> linked.getCount() == 1 && links.getLoadingCount() == 0);
        assertTrue(text(links).startsWith("Verlinkungen\n"));
        linked.performItemClick(null, 0, 0);
        app.next();
        assertEquals("Strand\n", shown(links));
    }

    @Test
    public void uploadFromTheGalleryIntoANewPrivateAlbum() throws Exception {
        SplashActivity root = app.signIn("anna@example.org", "anna123");
        root.startActivity(Utils.getTabSwitchIntent("grapevine"));
        app.next();
        Activity grapevine = app.tab("grapevine");
        grapevine.findViewById(R.id.photoButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_selectPhoto).performClick();
        // The gallery intent is needed so that receiveResult can route the picked image back to
        // the request that started it.
        Intent gallery = shadowOf(context).getNextStartedActivity();
        shadowOf(grapevine).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image()));
        app.next();
        PhotoUploadActivity upload = (PhotoUploadActivity) app.tab("photo_upload");
        // A drawable in the preview shows that the bytes registered by image() were read through
        // the returned URI.
        assertNotNull(((ImageView) upload.findViewById(R.id.photo_preview)).getDrawable());
        upload("Mensa", R.id.btn_photo_visibility_private);
        // After the upload, the app returns to the screen it was started from.
        assertSame(grapevine, root.getCurrentActivity());

        // The upload goes into the signed-in user's own "Handy-Fotos" album, so the own profile
        // (null) is opened.
        PhotoViewerActivity viewer = album(photosOf(null), "Handy-Fotos");
        GridView grid = (GridView) viewer.findViewById(R.id.thumbnails_grid);
        app.waitFor(() -> grid.getCount() == 1 && viewer.getLoadingCount() == 0);
        grid.performItemClick(null, 0, 0);
        app.next();
        assertEquals("Mensa\n", shown(viewer));

        // private: a friend sees the other albums only
        root.startActivity(Utils.getTabSwitchIntent("more"));
        app.next();
        ListView more = (ListView) app.view("more", R.id.more_list);
        // The last entry of the "more" list, confirmed with OK, signs out; waitStarted then waits
        // for the login screen, where another user signs in.
        more.performItemClick(null, more.getCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        app.waitStarted();
        app.logIn((LoginActivity) app.next(), "ben@example.org", "ben123");
        app.next();
        // u1 is the uploader, so the private album must be missing from this view while the other
        // albums still show.
        String photos = text(photosOf("u1"));
        assertTrue(photos, photos.contains("Semesterferien"));
        assertFalse(photos, photos.contains("Handy-Fotos"));
    }

    @Test
    public void shareIntoTheMobileAlbum() throws Exception {
        app.signIn("anna@example.org", "anna123");
        // Opening the own overview first makes it the current activity again after each share,
        // which is where overview() reads.
        photosOf(null);

        // a share without an image is refused
        share(null);
        assertEquals("Das Foto wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
        app.next();
        // After a refused share, the app returns to the overview unchanged.
        assertTrue(overview().contains("Semesterferien\n"));

        // the first upload creates the mobile album, the second finds it; the photos show them
        share(image());
        upload("Mensa", R.id.btn_photo_visibility_friends);
        assertTrue(overview().contains("Handy-Fotos\n1 Fotos\n"));
        share(image());
        // Visibility 0 tells upload not to expect a dialog; with the album already in place, the
        // count goes from 1 to 2.
        upload("", 0);
        assertTrue(overview().contains("Handy-Fotos\n2 Fotos\n"));
    }

    /** The photos of a profile, the screen shown, once loaded. */
    private String overview() {
        // Reads whatever activity the root currently shows, so the caller must have left the
        // overview in front.
        PhotoOverviewActivity overview = (PhotoOverviewActivity) app.root.getCurrentActivity();
        app.waitFor(() -> overview.getLoadingCount() == 0);
        return text(overview);
    }

    /** From the profile of the user (null: the own) to the photos. */
    private PhotoOverviewActivity photosOf(String userID) {
        // The own profile lives in the "profile" tab, and any other user's profile lives in
        // "friend_profile".
        String tab = userID == null ? "profile" : "friend_profile";
        app.root.startActivity(userID == null ? Utils.getTabSwitchIntent(tab) : Utils.getViewProfileInTabIntent(userID));
        app.next();
        // app.tab may return null until the activity starts, so that check comes before the cast.
        app.waitFor(() -> app.tab(tab) != null && ((LoadingActivity) app.tab(tab)).getLoadingCount() == 0);
        app.view(tab, R.id.btn_photos).performClick();
        app.next();
        app.waitFor(() -> ((LoadingActivity) app.tab("photo_overview")).getLoadingCount() == 0);
        return (PhotoOverviewActivity) app.tab("photo_overview");
    }

    private PhotoViewerActivity album(PhotoOverviewActivity overview, String name) {
        ListView albums = (ListView) overview.findViewById(android.R.id.list);
        for (int i = 0; i < albums.getCount(); i++) {
            Object album = albums.getItemAtPosition(i);
            // Rows whose item is not a JSONObject are skipped, optString yields "" when there is
            // no name, and every matching row is clicked.
            if (album instanceof JSONObject && ((JSONObject) album).optString("name").equals(name)) {
                albums.performItemClick(null, i, i);
            }
        }
        app.next();
        return (PhotoViewerActivity) app.tab("photo_thumbnails");
    }

    /** The full-screen photo once the web view has loaded it: arrows and title. */
    private static String shown(PhotoViewerActivity viewer) {
        WebView photo = (WebView) viewer.findViewById(R.id.photo);
        // The shadow web view only records the loaded URL and fires no client callbacks, so
        // onPageFinished is called by hand to make the viewer show its arrows and title.
        shadowOf(photo).getWebViewClient().onPageFinished(photo, shadowOf(photo).getLastLoadedUrl());
        return Harness.text(viewer.findViewById(R.id.photo_fullscreen));
    }

    /** An image in the gallery (a stand-in's picture). */
    private Uri image() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The bytes are read into memory so the HTTP stream can close at the end of the try block
        // and the content resolver serves a copy.
        try (InputStream in = new URL("http://" + app.api.url() + "img/e63946.png").openStream()) {
            shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(in.readAllBytes()));
        }
        return uri;
    }

    /** Another app shares the image (or none) with the launcher. */
    private void share(Uri image) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the Application
        // rather than an Activity; the stream extra is added only when there is an image.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(image == null ? share : share.putExtra(Intent.EXTRA_STREAM, image));
        app.next();
    }

    /** Uploads the photo shown with a title, picking the visibility if asked; back at the screen before. */
    private void upload(String title, int visibility) {
        PhotoUploadActivity upload = (PhotoUploadActivity) app.tab("photo_upload");
        ((EditText) upload.findViewById(R.id.photo_title)).setText(title);
        // Counting toasts first means the wait only ends on a new toast, not an earlier one with
        // the same text.
        int toasts = ShadowToast.shownToastCount();
        upload.findViewById(R.id.btn_upload).performClick();
        if (visibility != 0) {
            // The visibility dialog appears asynchronously, so the test waits for its type before
            // clicking the chosen button.
            app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PhotoVisibilityDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(visibility).performClick();
        }
        app.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Das Foto wurde hochgeladen.", ShadowToast.getTextOfLatestToast());
        app.next();
    }

    private static String text(Activity activity) {
        // Reads from the decor view so that the title and every view of the window are included.
        return Harness.text(activity.getWindow().getDecorView());
    }
}
