/*
 * The start page sends one request per teaser from load, and each request fills only its own
 * teaser. The five VZApiClient teasers share LoadingActivity's loading counter. Each one calls
 * incLoading before its request and decLoading exactly once in the callback, whether it succeeds
 * or fails through HomeCallback, which passes the teaser's error type to ExceptionController. The
 * photo links, ticker and ad teasers load themselves; the photo teaser reports its loading through
 * this activity. teaseCoupons first gives the coupon client a position if it has none. onActivate
 * refreshes only the message count, after ApplicationState says a message was read.
 */
package net.obveno.android;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import de.melterel.framework.beans.Coupon;
import de.melterel.framework.session.Coordinate;

import java.util.List;

import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.melterel.MelterelCallback;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.RefreshButton;
import net.obveno.android.view.teasers.AdTeaser;
import net.obveno.android.view.teasers.BirthdaysTeaser;
import net.obveno.android.view.teasers.FtTeaser;
import net.obveno.android.view.teasers.GruschelTeaser;
import net.obveno.android.view.teasers.InvitationsTeaser;
import net.obveno.android.view.teasers.MelterelTeaser;
import net.obveno.android.view.teasers.MessagesTeaser;
import net.obveno.android.view.teasers.PhotoLinksTeaser;
import net.obveno.android.view.teasers.VisitorsTeaser;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;

/**
 * Start page: teasers of the signed-in user's new messages, gruschels, visitors, invitations,
 * birthdays, photo links, highlighted coupons, the ticker's item of the day and an ad. Teasers
 * without content stay hidden; the refresh button loads all of them again.
 */
public class HomeActivity extends LoadingActivity implements Activatable {

    private RefreshButton refreshButton;
    private MessagesTeaser messagesTeaser;
    private GruschelTeaser gruschelTeaser;
    private VisitorsTeaser visitorsTeaser;
    private InvitationsTeaser invitationsTeaser;
    private BirthdaysTeaser birthdaysTeaser;
    private PhotoLinksTeaser photoLinksTeaser;
    private MelterelTeaser melterelTeaser;
    private FtTeaser ftTeaser;
    private AdTeaser adTeaser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        refreshButton = (RefreshButton) findViewById(R.id.refresh);
        refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloads every teaser with the current intent; load ignores the intent's content.
                load(getIntent());
            }
        });
        messagesTeaser = (MessagesTeaser) findViewById(R.id.messages_teaser);
        gruschelTeaser = (GruschelTeaser) findViewById(R.id.gruschel_teaser);
        // Gives the teaser this activity, so it can call teaseGruschels after the user answers or
        // removes a gruschel.
        gruschelTeaser.setHome(this);
        visitorsTeaser = (VisitorsTeaser) findViewById(R.id.visitors_teaser);
        invitationsTeaser = (InvitationsTeaser) findViewById(R.id.invitations_teaser);
        invitationsTeaser.setHome(this);
        birthdaysTeaser = (BirthdaysTeaser) findViewById(R.id.birthdays_teaser);
        photoLinksTeaser = (PhotoLinksTeaser) findViewById(R.id.photo_links);
        // The photo teaser raises and lowers this activity's loading state through this reference.
        photoLinksTeaser.setLoadingIndicator(this);
        photoLinksTeaser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No album: the thumbnails tab shows the photos the user is linked on.
                startActivity(Utils.getMainTabSwitchToPhotosThumbnailIntent(new Settings(HomeActivity.this).getOmnitureUserID(),
                        null, getResources().getString(R.string.photo_links)));
            }
        });
        melterelTeaser = (MelterelTeaser) findViewById(R.id.melterel_teaser);
        ftTeaser = (FtTeaser) findViewById(R.id.ft_teaser);
        adTeaser = (AdTeaser) findViewById(R.id.ad_teaser);

        load(getIntent());
    }

    /** Loads every teaser; the home tab takes no extras. */
    public void load(Intent intent) {
        teaseMessages();
        teaseGruschels();
        teaseVisitors();
        teaseInvitations();
        teaseBirthdays();
        // Each call here starts its own request, so the teasers fill in as their answers arrive,
        // in any order.
        photoLinksTeaser.load(new Settings(this).getOmnitureUserID());
        teaseCoupons();
        ftTeaser.load();
        adTeaser.loadAd(this, new Settings(this).getDisplayWidth());
    }

    @Override
    public void onActivate(boolean isGoingBack) {
        Omniture.track("Start", null, null);
        // checkAndClear resets the flag, so one read message triggers one reload of the count.
        if (ApplicationState.INBOX_MESSAGE_HAS_BEEN_READ.checkAndClear()) {
            teaseMessages();
        }
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void setLoading(boolean isLoading) {
        // LoadingActivity calls this with the result of the inc/dec counter, so the button keeps
        // spinning while any teaser request is still open.
        refreshButton.setLoading(isLoading);
    }

    private void teaseMessages() {
        incLoading();
        VZApiClient.getInstance(this).getUnreadMessages(new HomeCallback(ExceptionController.ERROR_LOAD_MESSAGES_FAILED) {
            @Override
            public void onSuccess(VZCommonResponse result) {
                decLoading();
                // The messages teaser is never hidden; it receives the count even when the count
                // is zero.
                int unread = result.getSimpleResultAsInt();
                if (unread > 0) {
                    // Only set, never cleared here, so a count of zero does not clear a flag
                    // raised earlier.
                    ApplicationState.NEW_INBOX_MESSAGES_AVAILABLE.set();
                }
                messagesTeaser.setUnreadMessages(unread);
            }
        });
    }

    /** Also called by the gruschel teaser after a gruschel was answered or removed. */
    public void teaseGruschels() {
        incLoading();
        VZApiClient.getInstance(this).getGrushelList(new HomeCallback(ExceptionController.ERROR_GRUSCHELN_FAILED) {
            @Override
            public void onSuccess(VZCommonResponse result) {
                decLoading();
                // Visibility is decided before the data is handed over; a null or empty list hides
                // the teaser.
                show(gruschelTeaser, result.getValues());
                gruschelTeaser.setGruschlers(result.getValues());
            }
        });
    }

    private void teaseVisitors() {
        incLoading();
        VZApiClient.getInstance(this).getVisitors(new HomeCallback(ExceptionController.ERROR_LOAD_PROFILE_FAILED) {
            @Override
            public void onSuccess(VZCommonResponse result) {
                decLoading();
                show(visitorsTeaser, result.getValues());
                visitorsTeaser.setVisitors(result.getValues());
            }
        });
    }

    /** Also called by the invitations teaser after an invitation was accepted or declined. */
    public void teaseInvitations() {
        incLoading();
        VZApiClient.getInstance(this).getInvitations(new HomeCallback(ExceptionController.ERROR_LOAD_FRIENDS_FAILED) {
            @Override
            public void onSuccess(VZCommonResponse result) {
                decLoading();
                show(invitationsTeaser, result.getValues());
                invitationsTeaser.setInvitations(result.getValues());
            }
        });
    }

    private void teaseBirthdays() {
        incLoading();
        VZApiClient.getInstance(this).getBirthdays(new HomeCallback(ExceptionController.ERROR_LOAD_FRIENDS_FAILED) {
            @Override
            public void onSuccess(VZCommonResponse result) {
                decLoading();
                show(birthdaysTeaser, result.getValues());
                birthdaysTeaser.setBirthdays(result.getValues());
            }
        });
    }

    /**
     * Highlighted coupons near the position the coupon client knows, or else the last known one
     * when the user allowed coupons to use the location.
     */
    private void teaseCoupons() {
        MelterelClient melterel = ((VZApplication) getApplication()).getMelterel();
        // The device is asked only when the coupon client has no position yet and the user's
        // setting allows coupons to use the location.
        if (melterel.getCurrentLocation() == null && new Settings(this).getMelterelLocation() == Settings.MELTEREL_LOCATION_ENABLED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only enabled providers are listed; the first one with a last known fix wins and the
            // loop stops.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    melterel.setCurrentLocation(location);
                    break;
                }
            }
        }
        Coordinate position = melterel.getCurrentCoodinates();
        // Without a position no request is made, so the coupon teaser keeps whatever visibility it
        // had.
        if (position != null) {
            melterel.getCouponsWithHighlights(position, new MelterelCallback<List<Coupon>>() {
                public void onSuccess(List<Coupon> coupons) {
                    // An empty list hides the teaser, and so does a service error below.
                    melterelTeaser.setVisibility(coupons.isEmpty() ? View.GONE : View.VISIBLE);
                    melterelTeaser.setCoupons(coupons);
                }

                public void onServiceException(Exception e) {
                    melterelTeaser.setVisibility(View.GONE);
                }
            });
        }
    }

    private static void show(View teaser, JSONArray values) {
        // A null array and an empty one both give GONE; one or more entries give VISIBLE.
        teaser.setVisibility(values != null && values.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Error handling shared by the teasers' requests. */
    private abstract class HomeCallback implements VZRpcCallback<VZCommonResponse> {
        /**
         * The ExceptionController error type reported for this teaser's failures; several teasers
         * share one type, such as invitations and birthdays.
         */
        private final int errorType;

        HomeCallback(int errorType) {
            this.errorType = errorType;
        }

        public void onVZServerException(VZServerException e) {
            // Each failure path also lowers the counter, or the refresh button would keep spinning
            // after an error.
            decLoading();
            ExceptionController.handleException(HomeActivity.this, errorType);
        }

        public void onRpcException(RpcException e) {
            decLoading();
            // Unlike a server error, a connection failure also hands over the exception; the error
            // screen shows a message built from it.
            ExceptionController.handleRpcException(HomeActivity.this, errorType, e);
        }
    }
}
