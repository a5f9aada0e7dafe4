package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Location;
import de.melterel.framework.services.LocationService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

/**
 * A request to get all locations around the actual position.
 */
public class GetLocationsByPositionRequest implements MelterelRequest<List<Location>> {

	/**
	 * the actual position.
	 */
	private Coordinate coordinates;
	
	/**
	 * reference to the service of type {@link LocationService}.
	 */
	private LocationService service;
	
	/**
	 * reference to the session of a given user of type {@link MelterelSession}.
	 */
	private MelterelSession session;
	/**
	 * Holds null until execute() has run, so getResult() before execute() returns null.
	 */
	List<Location> result;

	/**
	 * Constructs the request to get all locations around the actual position.
	 * 
	 * @param service
	 * 		The location service.
	 * @param session
	 *      The session of a given user.
	 * @param coordinates 
	 * 		The actual position of the user.
	 */
	public GetLocationsByPositionRequest(LocationService service, MelterelSession session, Coordinate coordinates) {
		this.service = service;
		this.session = session;
		this.coordinates = coordinates;
	}

	@Override
	public void execute() throws MelterelServiceException {
		// MelterelClient's radius and limit are fixed here and passed straight to the service; the
		// caller cannot change them.
		result = service.getLocationWithPosition(session, coordinates, MelterelClient.RADIUS, MelterelClient.LIMIT);
	}

	@Override
	public List<Location> getResult() {
		return result;
	}

}
