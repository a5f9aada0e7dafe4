/*
 * Looks up the locations for a given coupon, relative to a coordinate, through the location
 * service rather than the coupon service. execute stores the list and getResult returns it; the
 * list is null until a call succeeds.
 */
package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Location;
import de.melterel.framework.services.LocationService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

/**
 * Request for retrieving locations for a given {@link Coordinate} and a coupon ID.
 */
public class GetLocationsByCouponRequest implements MelterelRequest<List<Location>> {

    private LocationService service;
    private MelterelSession session;
    private Coordinate coordinates;
    List<Location> result;
    private int id;

    public GetLocationsByCouponRequest(final LocationService service,
            final MelterelSession session, final Coordinate coordinates, final int id) {
        this.service = service;
        this.session = session;
        this.coordinates = coordinates;
        this.id = id;
    }

    @Override
    public void execute() throws MelterelServiceException {
        // No limit or radius is passed here, so how many locations come back is left to the
        // service.
        result = service.getLocationsWithCoupon(session, coordinates, id);
    }

    @Override
    public List<Location> getResult() {
        return result;
    }
}
