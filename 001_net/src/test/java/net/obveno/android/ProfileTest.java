/*
 * Drives the profile-related screens through the Harness: own and other users' profiles with their
 * section lists, the pinboard with writing, paging, deleting and refreshing, the friends list with
 * its stored copy and cached controller, the search tab with paging, and the home teasers for
 * invitations and gruscheln. The helpers work together: open starts an intent in the tab container
 * and waits until the tab has loaded non-empty text, dialog clicks an opener and checks the text
 * of the latest dialog, and toastAfter counts toasts before an action so that only a new one ends
 * the wait. Effects on the server side are checked through the lists that app.user(...) returns.
 */
package net.obveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.obveno.android.contentproviders.FriendsDAO;
import net.obveno.android.controllers.FriendsController;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcClient;
import net.obveno.api.requests.pinboard.PinboardEntryRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Profiles, pinboard, friends, search, invitations and gruscheln. */
@RunWith(Harness.Runner.class)
public class ProfileTest {

    /**
     * Supplies each test's sign-in, tab lookup, text reading, waiting and server-side user
     * records.
     */
    @Rule
    public Harness app = new Harness();

    @Test
    public void ownProfileAndInvitingANonFriend() {
        app.signIn("anna@example.org", "anna123");
        ProfileActivity profile = (ProfileActivity) open(Utils.getTabSwitchIntent("profile"), "profile");
        assertTrue(app.text("profile").startsWith("Mein Profil\nAktualisieren\nAnna Berger\nTU Berlin\nFotos\nPinnwand\n"));
        // sections skips the adapter's first item, so only the section labels are listed, each
        // followed by a comma.
        assertEquals("Konto,Allgemeines,Kontakt,Persönliches,", sections(profile));

        pick(profile, "Allgemeines");
        shows("profile", "Allgemeines\nHochschule:\nTU Berlin\nStatus:\nStudentin\nStudiengang:\nInformatik\n"
                + "Geschlecht:\nweiblich\n");
        // The back key returns from the picked section to the list before the next section is
        // picked.
        profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pick(profile, "Persönliches");
        shows("profile", "Auf der Suche nach:\nFreundschaft, Lerngruppe\nMusik:\nIndie, Jazz\n");

        profile.findViewById(R.id.btn_photos).performClick();
        app.next();
        app.waitFor(() -> app.tab("photo_overview") != null && app.text("photo_overview").contains("Fotoalben\nSemesterferien\n2 Fotos"));
        // The overview was opened for the signed-in user's own id, u1.
        assertEquals("u1", app.tab("photo_overview").getIntent().getStringExtra("userID"));

        // someone who is no friend: the invitation, which the stand-in records
        open(Utils.getViewProfileInTabIntent("u4"), "friend_profile");
        assertTrue(app.text("friend_profile").startsWith("David Krüger\nAktualisieren\nDavid Krüger\nGruscheln\nNachricht\nEinladen\nFotos\n"));
        assertEquals("David Krüger wurde eingeladen.", toastAfter(() -> app.view("friend_profile", R.id.btn_invite).performClick()));
        // The invitation is recorded on u4 as coming from u1, the signed-in user.
        assertEquals(List.of("u1"), app.user("u4").invitations());
    }

    @Test
    public void friendsProfileGruschelnMessageAndPinboard() throws Exception {
        app.signIn("anna@example.org", "anna123");
        ProfileActivity profile = (ProfileActivity) open(Utils.getViewProfileInTabIntent("u2"), "friend_profile");
        assertTrue(app.text("friend_profile").startsWith("Ben Schulz\nAktualisieren\nBen Schulz\nGruscheln\nNachricht\nFotos\nPinnwand\n"));
        // Another user's profile lists three sections and has no "Kontakt".
        assertEquals("Konto,Allgemeines,Persönliches,", sections(profile));

        Dialog gruscheln = dialog(app.view("friend_profile", R.id.btn_gruscheln), "Möchtest du Ben Schulz gruscheln?\nBen Schulz gruscheln\nAbbrechen\n");
        assertEquals("Du hast Ben Schulz gegruschelt.", toastAfter(() -> gruscheln.findViewById(R.id.btn_gruscheln).performClick()));
        // Confirming the gruscheln closes the dialog as well as showing the toast.
        assertFalse(gruscheln.isShowing());
        assertEquals(List.of("u1"), app.user("u2").gruscheln());

        app.view("friend_profile", R.id.btn_send_message).performClick();
        app.next();
        assertEquals("u2", app.tab("write_message").getIntent().getStringExtra("userID"));

        // The profile is opened again because the message screen took the tab's place.
        open(Utils.getViewProfileInTabIntent("u2"), "friend_profile");
        app.view("friend_profile", R.id.btn_pinboard).performClick();
        app.next();
        // "Anzeige" is the last row, so its presence means the first page has fully loaded.
        app.waitFor(() -> app.tab("pinboard") != null && app.text("pinboard").contains("Anzeige"));
        PinboardActivity pinboard = (PinboardActivity) app.tab("pinboard");
        assertEquals("Ben Schulz\nAktualisieren\nEintrag schreiben\nAnna Berger\n2012-04-30 15:33:20\n(TU Berlin) schrieb am\n"
                + "Alles Gute nachträglich!\nAnzeige\n", app.text("pinboard"));

        // An empty entry is refused with an error toast and adds nothing to the list.
        assertEquals("Der Pinnwandeintrag konnte nicht gespeichert werden.", write(pinboard, ""));
        for (int i = 1; i <= 10; i++) {
            assertEquals("Der Eintrag wurde gespeichert.", write(pinboard, "Eintrag " + i));
            // Copied into an effectively final local so the lambda can capture it; waiting after
            // each entry keeps the newest-first order deterministic.
            String written = "Eintrag " + i;
            app.waitFor(() -> entries(pinboard).startsWith(written + ","));
        }
        // a page of 10; the end of the list asks for the next
        assertEquals("Eintrag 10,Eintrag 9,Eintrag 8,Eintrag 7,Eintrag 6,Eintrag 5,Eintrag 4,Eintrag 3,Eintrag 2,Eintrag 1,", entries(pinboard));
        ListView list = pinboard.findViewById(android.R.id.list);
        // First visible 0 with a visible count equal to the total tells the activity that the end
        // is reached; the next page adds the one older entry after "Eintrag 1", 11 in all.
        pinboard.onScroll(list, 0, list.getCount(), list.getCount());
        app.waitFor(() -> entries(pinboard).endsWith("Eintrag 1,Alles Gute nachträglich!,"));

        // The listener is called directly with no view; position 0 is "Eintrag 10", the newest
        // entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Eintrag löschen\nMöchtest du diesen Eintrag wirklich löschen?\nOK\nAbbrechen\n", Harness.text(confirm.findViewById(android.R.id.content)));
        assertEquals("Der Eintrag wurde gelöscht.", toastAfter(() -> confirm.findViewById(R.id.btn_ok).performClick()));
        app.waitFor(() -> entries(pinboard).startsWith("Eintrag 9,"));
        assertFalse(entries(pinboard).contains("Eintrag 10"));

        // another user writes meanwhile: a tap on "Aktualisieren" shows the entry
        VZRpcClient clara = new VZRpcClient(app.api.url(), app.api.urlSSL(), "studivz-android", "c0ffee5ecret5tudi");
        clara.authenticate("clara@example.org", "clara123");
        clara.invokeSync(new PinboardEntryRequest("u2", "Hallo Ben!"));
        View refresh = pinboard.findViewById(R.id.refresh);
        Harness.tap(refresh, refresh.getWidth() / 2, refresh.getHeight() / 2);
        // The new entry lands above "Eintrag 9", which became the top entry after the deletion.
        app.waitFor(() -> entries(pinboard).startsWith("Hallo Ben!,Eintrag 9,"));
    }

    @Test
    public void acceptedInvitationJoinsFriendsAndSearch() {
        app.signIn("anna@example.org", "anna123");
        HomeActivity home = (HomeActivity) app.tab("home");
        View invitations = home.findViewById(R.id.invitations_teaser);
        // visitor1 is the first invitation in the home teaser, and its dialog offers accept,
        // reject and the profile.
        Dialog invitation = dialog(invitations.findViewById(R.id.visitor1), "Eva Lang\nUni Köln\nAnnehmen\nAblehnen\nProfil ansehen\n");
        invitation.findViewById(R.id.btn_accept_invitation).performClick();
        // The teaser is hidden once no invitations are left.
        app.waitFor(() -> invitations.getVisibility() == View.GONE && home.getLoadingCount() == 0);
        assertFalse(invitation.isShowing());

        // friends in the order of their last names, stored through the content provider
        open(Utils.getTabSwitchIntent("friends"), "friends");
        assertEquals("Freunde\nAktualisieren\n[Freunde durchsuchen]\nEva Lang\nUni Köln\nBen Schulz\nUni Hamburg\nClara Vogel\nTU Berlin\n",
                app.text("friends"));
        FriendsDAO stored = new FriendsDAO(RuntimeEnvironment.getApplication());
        // Waiting for three stored rows makes sure the friends list has been written through the
        // DAO before the controller is rebuilt.
        app.waitFor(() -> stored.getAll().length() == 3);
        // Clearing the static singleton field makes getInstance build a new controller, so the
        // friends it returns come from what was stored rather than from memory.
        ReflectionHelpers.setStaticField(FriendsController.class, "instance", null); // as after a restart
        // A one-element array lets the anonymous callback hand its result out, since captured
        // locals must be effectively final.
        JSONArray[] cached = new JSONArray[1];
        FriendsController.getInstance().getFriends(home, false, new FriendsController.FriendsControllerCallback() {
            public void onFriendsUnavailable() {
            }

            public void onFriendsAvailable(JSONArray friends) {
                cached[0] = friends;
            }
        });
        app.waitFor(() -> cached[0] != null);
        assertTrue(cached[0].toString().contains("\"android_fullname\":\"Eva Lang\""));

        ((TextView) app.view("friends", R.id.search)).setText("vo");
        shows("friends", "Freunde\nAktualisieren\nvo\nClara Vogel\nTU Berlin\n");
        ListView friends = app.view("friends", android.R.id.list);
        friends.performItemClick(null, 0, 0);
        app.next();
        app.waitFor(() -> app.text("friend_profile").startsWith("Clara Vogel\n"));

        // search: an empty query asks nothing; a short second page ends the paging
        SearchActivity search = (SearchActivity) open(Utils.getTabSwitchIntent("search"), "search");
        TextView query = search.findViewById(R.id.search);
        // Searching with an empty field sends no query and leaves only the hint on screen.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Suche\nAktualisieren\n[Name eingeben]\n", app.text("search"));
        query.setText("a");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.waitFor(() -> app.text("search").endsWith("a\nDavid\nKrüger\nLMU München\nEva\nLang\nUni Köln\nonline\nClara\nVogel\nTU Berlin\nonline\n"));
        ListView results = search.findViewById(android.R.id.list);
        // Setting a fling scroll state before reaching the end asks for the next page; the short
        // second page ends the paging with a toast and a closing row.
        search.onScrollStateChanged(results, SearchActivity.SCROLL_STATE_FLING);
        assertEquals("Leider konnten keine weiteren Freunde gefunden werden. ",
                toastAfter(() -> search.onScroll(results, 0, results.getCount(), results.getCount())));
        assertTrue(app.text("search").endsWith("TU Berlin\nonline\nKeine weiteren Personen gefunden.\n"));
        int toasts = ShadowToast.shownToastCount();
        // A further end-scroll must show no toast; app.idle runs pending work first, so a late
        // toast would still be counted.
        search.onScroll(results, 0, results.getCount(), results.getCount());
        app.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void gruschelnAnsweredAndRemovedInvitationDeclined() {
        app.signIn("anna@example.org", "anna123");
        HomeActivity home = (HomeActivity) app.tab("home");
        View teaser = home.findViewById(R.id.gruschel_teaser);
        // The dialog text must match exactly, so a missing or extra button fails the check.
        Dialog response = dialog(teaser.findViewById(R.id.box_item), "Ben Schulz\nUni Hamburg\nZurückgruscheln\nGruscheln entfernen\nProfil ansehen\n");
        assertEquals("Du hast Ben Schulz gegruschelt.", toastAfter(() -> response.findViewById(R.id.btn_grushel_back).performClick()));
        app.waitFor(() -> !response.isShowing() && home.getLoadingCount() == 0);
        assertEquals(List.of("u1"), app.user("u2").gruscheln());
        assertTrue(Harness.text(teaser).contains("Du wurdest 1 mal gegruschelt."));

        teaser.findViewById(R.id.box_item).performClick();
        // The teaser click shows the same dialog object again, so its buttons are reached through
        // the earlier reference.
        response.findViewById(R.id.btn_grushel_cancel).performClick();
        app.waitFor(() -> teaser.getVisibility() == View.GONE && home.getLoadingCount() == 0);
        // Removing the gruscheln empties u1's received list, and the teaser disappears.
        assertEquals(List.of(), app.user("u1").gruscheln());

        View invitations = home.findViewById(R.id.invitations_teaser);
        invitations.findViewById(R.id.visitor1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reject_invitation).performClick();
        app.waitFor(() -> invitations.getVisibility() == View.GONE && home.getLoadingCount() == 0);
        assertEquals(List.of(), app.user("u1").invitations());
        // Rejecting an invitation leaves u1's existing friends, u2 and u3, unchanged.
        assertEquals(List.of("u2", "u3"), app.user("u1").friends());
    }

    /** Hands the intent to the tab container and waits until the tab's activity has loaded. */
    private Activity open(Intent intent, String tag) {
        app.root.startActivity(intent);
        app.next();
        // The tab must have finished loading and also show some text, since a tab can report no
        // loading before its views are filled.
        app.waitFor(() -> app.tab(tag) != null && ((net.obveno.android.tools.LoadingActivity) app.tab(tag)).getLoadingCount() == 0
                && !app.text(tag).isEmpty());
        return app.tab(tag);
    }

    private static String sections(ProfileActivity profile) {
        ListAdapter adapter = ((ListView) profile.findViewById(R.id.details_list)).getAdapter();
        StringBuilder labels = new StringBuilder();
        // Starts at 1 to skip the adapter's first item, and appends a comma after every label, the
        // last included.
        for (int i = 1; i < adapter.getCount(); i++) {
            labels.append(adapter.getItem(i)).append(',');
        }
        return labels.toString();
    }

    /** Picks a section of the profile's overview by its label. */
    private void pick(ProfileActivity profile, String label) {
        ListView sections = profile.findViewById(R.id.details_list);
        ListAdapter adapter = sections.getAdapter();
        // Uses the same index-1 start as sections, and clicks every item whose label matches.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (label.equals(adapter.getItem(i))) {
                sections.performItemClick(null, i, i);
            }
        }
    }

    /** Waits until the tab shows the text. */
    private void shows(String tag, String expected) {
        try {
            // When waitFor times out it throws an AssertionError; catching it and comparing the
            // whole text with assertEquals makes the failure show the expected and actual screens
            // side by side.
            app.waitFor(() -> app.text(tag).contains(expected));
        } catch (AssertionError e) {
            assertEquals(expected, app.text(tag));
        }
    }

    /** Clicks the view; returns the dialog it opens, which shows the text. */
    private static Dialog dialog(View opener, String shows) {
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(shows, Harness.text(dialog.findViewById(android.R.id.content)));
        return dialog;
    }

    /** The text of the latest toast the action leads to. */
    private String toastAfter(Runnable action) {
        // Counting first means an earlier toast with the same text cannot end the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        app.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes a pinboard entry through its dialog; returns the toast. */
    private String write(PinboardActivity pinboard, String entry) {
        pinboard.findViewById(R.id.write_pinboard_entry).performClick();
        // The write button opens the entry dialog, which is assumed to be the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_content)).setText(entry);
        return toastAfter(() -> dialog.findViewById(R.id.btn_ok).performClick());
    }

    /** The contents of the pinboard's entries, in list order. */
    private String entries(PinboardActivity pinboard) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < pinboard.pinboardAdapter.getCount(); i++) {
            JSONObject entry = pinboard.pinboardAdapter.getItem(i);
            // An item that is null adds nothing; each other item adds its content followed by a
            // comma.
            entries.append(entry == null ? "" : entry.optString("content") + ",");
        }
        return entries.toString();
    }
}
