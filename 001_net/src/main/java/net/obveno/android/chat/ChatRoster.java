package net.obveno.android.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.obveno.android.R;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages chat roster. Holds the registered RosterListeners and notifies
 * them of roster changes through Runnables posted to the handler.
 */
public class ChatRoster implements RosterListener {

    /**
     * Created on the thread that builds this object, so the posted Runnables run on that thread's
     * Looper; listener callbacks never run on the Smack thread that delivered the event.
     */
    private Handler handler = new Handler();

    private XMPPConnection connection; // XMPP connection
    private Roster roster; // VZ XMPP Roster
    private ChatIO io;
    private ArrayList<RosterListener> listeners; // registered RosterListeners
    private Resources resources; // Android App Resources
    private HashMap<String, String> images = new HashMap<String, String>(); // avatar URL by jid

    // presence that represents the user's state.
    Object[] available; // Object[]{text, image, position}
    Object[] unavailable;

    public ChatRoster(Context context, XMPPConnection connection,
                      ChatIO io) {
        this.connection = connection;
        this.io = io;
        this.resources = context.getResources();
        this.listeners = new ArrayList<RosterListener>();

        this.available = new Object[]{
                resources.getString(R.string.chat_status_available),
                R.drawable.status_online, 3};
        this.unavailable = new Object[]{
                resources.getString(R.string.chat_status_unavailable),
                R.drawable.status_offline, 3};

        // Runs last because it registers this object on the roster; an event arriving earlier
        // would find the status arrays unset.
        this.updateRoster();
    }

    /**
     * Fetches the roster from the connection again and moves this listener
     * from the old roster to the new one. Call this method if the connection
     * has received a new roster.
     */
    public void updateRoster() {
        // Detach from the old roster first, or both rosters would deliver events and listeners
        // would get duplicates.
        if (roster != null)
            roster.removeRosterListener(this);

        roster = connection.getRoster();

        // The connection may have no roster yet; roster stays null then and reload, getPresence,
        // getEntry and getEntries will fail until updateRoster is called again.
        if (roster != null)
            roster.addRosterListener(this);
    }

    /**
     * Adds a listener for roster changes.
     *
     * @param listener
     *            the native RosterListener to register
     */
    public void addRosterListener(RosterListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per event.
        listeners.add(listener);
    }

    /**
     * Removes a listener for roster changes.
     *
     * @param listener
     *            the native RosterListener to remove
     */
    public void removeRosterListener(RosterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forces a reload of the roster
     */
    public void reload() {
        roster.reload();
    }

    /**
     * Gets the current presence of the given user.
     *
     * @return the current presence
     */
    public Presence getPresence(String jid) {
        return roster.getPresence(jid);
    }

    public JSONObject getEntry(String jid) {
        // Passes the entry straight on; a jid not in the roster gives a null entry and
        // createJSONFromRosterEntry fails on it.
        return createJSONFromRosterEntry(roster.getEntry(jid));
    }

    /**
     * Returns an array of JSONObject. Each object contains the fields "name"
     * and "jid" and "unread", probably more.
     *
     * @param returnUnavailables
     *            unavailable users are only returned if this is true
     * @return the array described above
     *
     */
    public JSONArray getEntries(boolean returnUnavailables) {
        // prepare output
        JSONArray result = new JSONArray();

        // iterate over entries
        Collection<RosterEntry> rosterCollection = roster.getEntries();
        // Every entry asks for its presence and unread count, so the cost grows with the roster
        // size.
        for (RosterEntry e : rosterCollection) {
            Presence presence = getPresence(e.getUser());

            // put in array if returnUnavailables is true
            // or if presence is available
            if (!returnUnavailables && !presence.isAvailable()) {
                continue;
            }
            JSONObject user = createJSONFromRosterEntry(e);
            result.put(user);
        }

        // return created array
        return result;
    }

    /**
     * Returns an object containing information about the given user, i.e.
     * name, jid, image, status and unread messages.
     *
     * @param entry
     *            the Android RosterEntry in question
     * @return a JSONObject containing name, jid, image url, status and
     *         unread message count
     */
    private JSONObject createJSONFromRosterEntry(RosterEntry entry) {
        JSONObject user = new JSONObject();

        try {
            // get stuff needed
            String jid = entry.getUser();
            // Read before the puts; the unread count is the only value that comes from ChatIO
            // rather than the roster.
            int unreadMessages = io.getUnreadMessages(jid);

            user.put("name", entry.getName());
            user.put("jid", jid);
            // The avatar URL is the URL field of the contact's vCard, loaded once per contact; none
            // while it can't be loaded.
            if (!images.containsKey(jid)) {
                VCard vCard = new VCard();
                try {
                    vCard.load(connection, jid);
                    images.put(jid, vCard.getField("URL"));
                } catch (XMPPException e) {
                }
            }
            user.put("image", images.get(jid));
            user.put("status", createStatusObject(getPresence(jid)));
            // Zero unread is sent as an empty string, so a reader of "unread" gets either "" or a
            // number.
            user.put("unread", (unreadMessages == 0) ? "" : unreadMessages);
        } catch (JSONException e) {
            // A failed put is only logged; the object is returned with the fields put before the
            // failure.
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Creates an object representing the status. Returns an object containing
     * "text", "image" and "position", where "text" is the status text, "image"
     * is a drawable resource id and "position" is where to place the "image".
     *
     * @param presence
     *            the presence in question
     * @return the object as described above
     */
    private JSONObject createStatusObject(Presence presence) {
        JSONObject status = new JSONObject();
        // Only available and unavailable are told apart; every presence that is not available
        // shows the unavailable text and image.
        Object[] info = (presence.isAvailable()) ? available : unavailable;
        try {
            status.put("text", info[0]);
            status.put("image", info[1]);
            status.put("position", info[2]);
        } catch (JSONException e) {
        }

        return status;
    }

    /**
     * Updates a JSONObject containing informations from a rosterEntry
     *
     * @param entry
     *            the existing object to update
     * @return the updated object
     */
    public JSONObject updatePresence(JSONObject entry) {
        if (entry == null) {
            throw new IllegalArgumentException("entry must not be null");
        }

        // A missing jid becomes "", and the status is then built from the presence the roster
        // gives for "".
        String jid = entry.optString("jid", "");

        try {
            entry.put("status", createStatusObject(getPresence(jid)));
        } catch (JSONException e) {
        }

        // The same object is changed in place and returned, not copied.
        return entry;
    }

    /**
     * A roster entry was added. Call all the registered RosterListeners.
     *
     * @param entries
     *            the added entries
     */
    @Override
    public void entriesAdded(final Collection<String> entries) {
        // The size is read once. A listener added while the loop runs is not notified of this
        // event, and one removed while it runs can make get(n) go past the end.
        int size = listeners.size();

        for (int n = 0; n < size; n++) {
            // Taken now, outside the Runnable, so the post delivers to the listener registered at
            // event time, even if it is removed before the Runnable runs.
            final RosterListener currentListener = listeners.get(n);

            handler.post(new Runnable() {

                public void run() {
                    if (currentListener != null)
                        currentListener.entriesAdded(entries);
                }
            });
        }
    }

    /**
     * A roster entry was deleted. Call all the registered RosterListeners.
     *
     * @param entries
     *            the deleted entries
     */
    @Override
    public void entriesDeleted(final Collection<String> entries) {
        // Same dispatch as entriesAdded: the listener is fixed now and called later on the
        // handler's thread.
        int size = listeners.size();

        for (int n = 0; n < size; n++) {
            final RosterListener currentListener = listeners.get(n);

            handler.post(new Runnable() {

                public void run() {
                    if (currentListener != null)
                        currentListener.entriesDeleted(entries);
                }
            });
        }
    }

    /**
     * A roster entry was updated. Call all the registered RosterListeners.
     *
     * @param entries
     *            the updated entries
     */
    @Override
    public void entriesUpdated(final Collection<String> entries) {
        // Same dispatch as entriesAdded: the listener is fixed now and called later on the
        // handler's thread.
        int size = listeners.size();

        for (int n = 0; n < size; n++) {
            final RosterListener currentListener = listeners.get(n);

            handler.post(new Runnable() {

                public void run() {
                    if (currentListener != null)
                        currentListener.entriesUpdated(entries);
                }
            });
        }
    }

    /**
     * A presence changed. Call all the registered RosterListeners.
     *
     * @param presence
     *            the changed presence
     */
    @Override
    public void presenceChanged(final Presence presence) {
        // Same dispatch as entriesAdded; the Presence object is shared by all posted Runnables.
        int size = listeners.size();

        for (int n = 0; n < size; n++) {
            final RosterListener currentListener = listeners.get(n);

            handler.post(new Runnable() {

                public void run() {
                    if (currentListener != null)
                        currentListener.presenceChanged(presence);
                }
            });
        }
    }
}
