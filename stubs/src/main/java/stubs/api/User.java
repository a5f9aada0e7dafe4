package stubs.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * A member of the network's API stand-in: what the data file seeds and requests change. The
 * public getters give other stand-ins (the XMPP launcher) the same users and friends, and the
 * tests what a user's inbox holds.
 */
public final class User {
	final String id, email, password, firstName, lastName, gender, uni, city, status, major, platform, image;
	final LocalDate birthday;
	final long memberSince;
	final boolean online;
	final JSONObject profile;
	final Set<String> friends = Collections.synchronizedSet(new LinkedHashSet<>());
	final Set<String> visitors = new LinkedHashSet<>(),
			gruscheln = new LinkedHashSet<>(), invitations = new LinkedHashSet<>();
	/** Newest first. */
	final List<JSONObject> inbox = new ArrayList<>(), outbox = new ArrayList<>(), pinboard = new ArrayList<>();
	final List<JSONObject> vcards = new ArrayList<>();
	long lastUpdate;

	User(JSONObject data, String image) {
		id = data.getString("id");
		email = data.getString("email");
		password = data.getString("password");
		firstName = data.getString("firstName");
		lastName = data.getString("lastName");
		gender = data.getString("gender");
		birthday = LocalDate.parse(data.getString("birthday"));
		uni = data.getString("uni");
		city = data.getString("city");
		status = data.getString("status");
		major = data.getString("major");
		platform = data.getString("platform");
		memberSince = data.getLong("memberSince");
		lastUpdate = memberSince;
		online = data.getBoolean("online");
		profile = data.optJSONObject("profile", new JSONObject());
		this.image = image;
	}

	public String id() {
		return id;
	}

	public String email() {
		return email;
	}

	public String password() {
		return password;
	}

	/** The ids of the user's friends. */
	public List<String> friends() {
		return new ArrayList<>(friends);
	}

	/** The ids of the users whose gruscheln the user has not removed. */
	public List<String> gruscheln() {
		return new ArrayList<>(gruscheln);
	}

	/** The ids of the users who invited the user. */
	public List<String> invitations() {
		return new ArrayList<>(invitations);
	}

	public String avatarUrl() {
		return image;
	}

	/** The messages in the user's inbox, newest first, each as JSON text. */
	public List<String> inbox() {
		return inbox.stream().map(JSONObject::toString).collect(Collectors.toList());
	}

	public String fullName() {
		return firstName + " " + lastName;
	}
}
