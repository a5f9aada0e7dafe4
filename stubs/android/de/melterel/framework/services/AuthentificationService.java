/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): partner sessions and the
 * user's targeting data.
 */
package de.melterel.framework.services;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.User;
import de.melterel.framework.session.MelterelSession;

public class AuthentificationService {

    private final CouponServer server;

    AuthentificationService(CouponServer server) {
        this.server = server;
    }

    /**
     * One session per partner token (64 upper-case hex digits); the session is a UserSession too.
     */
    public MelterelSession createPartnerSession(String partnerToken) throws MelterelServiceException {
        return server.createSession(partnerToken);
    }

    /**
     * Replaces the session user's age and gender with the given ones.
     */
    public void updateUser(MelterelSession session, User user) throws MelterelServiceException {
        server.updateUser(session, user);
    }
}
