package net.obveno.android;

import android.app.Application;

import net.obveno.android.chat.ChatManager;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.model.Pair;
import net.obveno.android.tools.Settings;
import net.obveno.android.view.tabs.VZTabInfo;

/**
 * Holds the app-wide chat manager, coupon client and tab info. Chat and coupons are made on first
 * use (on the main thread, as both need its looper) for the signed-in user and network, and made
 * anew once another user or network is signed in: the chat server and the coupon partner token
 * are fixed when they are made.
 */
public class VZApplication extends Application {

    private ChatManager chatManager;
    private MelterelClient melterel;
    private VZTabInfo tabInfo;
    private String signedInUser;

    public ChatManager getChatManager() {
        // Checked before the field is read, so an instance made for the previous user or network
        // is never returned.
        forgetOtherUser();
        if (chatManager == null) {
            chatManager = new ChatManager(this);
        }
        return chatManager;
    }

    public MelterelClient getMelterel() {
        forgetOtherUser();
        if (melterel == null) {
            melterel = new MelterelClient(this);
        }
        return melterel;
    }

    public VZTabInfo getTabInfo() {
        // Not bound to a user, so it is kept across sign-ins.
        if (tabInfo == null) {
            tabInfo = new VZTabInfo(this);
        }
        return tabInfo;
    }

    /**
     * Drops the chat manager and coupon client once the network or user they were made for is
     * no longer the signed-in one.
     */
    private void forgetOtherUser() {
        Settings settings = new Settings(this);
        Pair<String, String> chat = settings.getChatCredentials();
        // Network A, chat user B and tracking id C give "A/B/C"; without chat credentials the key
        // is "A/null/C".
        String user = settings.getNetwork() + "/" + (chat == null ? null : chat.getValue1()) + "/" + settings.getOmnitureUserID();
        // signedInUser starts null, so the first call always stores the key.
        if (!user.equals(signedInUser)) {
            chatManager = null;
            melterel = null;
            signedInUser = user;
        }
    }
}
