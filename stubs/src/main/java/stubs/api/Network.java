package stubs.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

import stubs.Http;

/**
 * The network behind the API stand-in ({@link ApiServer}): users, sessions, messages, albums,
 * pinboards, the feed (Buschfunk) and its comments, in memory, and the answer to every request of
 * the API client. Signed objects (user, feed index, mappings) carry an HMAC under a fixed key, the same at
 * each start, as the network's: signed objects a client kept from an earlier start still verify.
 */
final class Network {
	/** An error answer: code "NNN.xx", NNN also the HTTP status. */
	static final class ApiError extends RuntimeException {
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}

		int status() {
			return Integer.parseInt(code.substring(0, 3));
		}
	}

	/** One request: name ("Service/Method", "feed" or "commented"), the path segments after it, parameters. */
	static final class Call {
		String name, method, token;
		String[] details;
		Map<String, String> params;
		Headers headers;
		boolean secure;
		Session session;
		byte[] upload;

		String get(String key) {
			String value = params.get(key);
			if (value == null || value.isEmpty()) {
				throw new ApiError("400.01", "Missing parameter " + key);
			}
			return value;
		}

		int number(String key, int otherwise) {
			String value = params.get(key);
			return value == null ? otherwise : Integer.parseInt(value);
		}

		String detail(int index) {
			if (details.length <= index) {
				throw new ApiError("404.00", "Missing part of the address");
			}
			return details[index];
		}
	}

	/** A part of a list, with the size of the whole list (meta.total). */
	record Page(List<JSONObject> values, int total) {
	}

	/** A request token (user null) or an access token of a consumer. */
	record Session(String consumer, String secret, User user) {
	}

	record Album(String id, User owner, String name, long time, boolean mobile, int visibility, List<JSONObject> photos) {
	}

	private static final DateTimeFormatter COMMENT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final List<String> PLATFORMS = List.of("studiVZ", "meinVZ", "schülerVZ");

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Set<String> nonces = new HashSet<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	private final List<JSONObject> feed = new ArrayList<>();
	private final Map<String, List<JSONObject>> comments = new HashMap<>();
	private final List<Album> albums = new ArrayList<>();
	private final JSONObject places;
	private final JSONArray whitelist;
	private final String base;
	private final SecureRandom random = new SecureRandom();
	private final String signKey = "vz-api-stand-in-signing-key";
	private int lastId = 100;
	private long lastTime;

	Network(JSONObject data, String base) {
		this.base = base;
		places = data.getJSONObject("places");
		whitelist = data.getJSONArray("oembedWhitelist");
		for (Object user : data.getJSONArray("users")) {
			User member = new User((JSONObject) user, image(((JSONObject) user).getString("image")));
			users.put(member.id, member);
		}
		for (Object o : data.getJSONArray("users")) {
			JSONObject seed = (JSONObject) o;
			User user = users.get(seed.getString("id"));
			seed.getJSONArray("friends").forEach(friend -> befriend(user, user(friend.toString())));
			seed.getJSONArray("visitors").forEach(visitor -> user.visitors.add(user(visitor.toString()).id));
			seed.getJSONArray("gruscheln").forEach(sender -> user.gruscheln.add(user(sender.toString()).id));
			seed.getJSONArray("invitations").forEach(sender -> user.invitations.add(user(sender.toString()).id));
		}
		for (Object o : data.getJSONArray("messages")) {
			JSONObject m = (JSONObject) o;
			List<User> to = m.getJSONArray("to").toList().stream().map(id -> user(id.toString())).collect(Collectors.toList());
			write(user(m.getString("from")), to, m.getString("title"), m.getString("content"), m.getLong("time"), m.getString("status"));
		}
		for (Object o : data.getJSONArray("albums")) {
			JSONObject a = (JSONObject) o;
			Album album = new Album(a.getString("id"), user(a.getString("owner")), a.getString("name"), a.getLong("time"), false, 0, new ArrayList<>());
			albums.add(album);
			for (Object p : a.getJSONArray("photos")) {
				JSONObject photo = (JSONObject) p;
				addPhoto(album, photo.getString("title"), image(photo.getString("image"))).put("tags", photo.getJSONArray("tags"));
			}
		}
		for (Object o : data.getJSONArray("pinboard")) {
			JSONObject entry = (JSONObject) o;
			pin(user(entry.getString("owner")), user(entry.getString("from")), entry.getString("text"), entry.getLong("time"));
		}
		for (Object o : data.getJSONArray("feed")) {
			JSONObject seed = (JSONObject) o;
			String type = seed.getString("type");
			User sender = user(seed.getString("sender"));
			JSONArray itemData = new JSONArray();
			if (type.equals("STATUS_UPDATE")) {
				itemData.put(new JSONObject().put("text", seed.getString("text")).put("shout", seed.getInt("shout")));
			} else if (type.equals("FRIEND_NEW")) {
				itemData.put(friendData(user(seed.getString("friend"))));
			} else if (type.equals("GADGET_INSTALL")) {
				itemData.put(new JSONObject().put("title", seed.getString("title")).put("thumbnail", image(seed.getString("image"))));
			} else {
				album(seed.getString("album")).photos.forEach(photo -> itemData.put(photoData(photo)));
			}
			String guid = addItem(sender, type, seed.getLong("time"), itemData).getString("itemGuid");
			for (Object c : seed.optJSONArray("comments", new JSONArray())) {
				JSONObject comment = (JSONObject) c;
				comments.get(guid).add(comment(user(comment.getString("author")), comment.getString("text"), comment.getLong("time")));
			}
		}
	}

	/** The answer to one request (consumer, nonce, token and signature are checked already). */
	Object call(Call c) {
		if (c.name.startsWith("Auth/") != c.secure) {
			throw new ApiError("403.04", c.secure ? "Unknown request" : "Use https");
		}
		if (c.name.equals("Auth/Request")) {
			String token = hex(16), secret = hex(16); // 32 characters: the AES key of the login token
			sessions.put(token, new Session(c.params.get("consumer_key"), secret, null));
			return new JSONObject().put("token", token).put("secret", secret);
		}
		if (c.name.equals("Auth/Access")) {
			Session request = c.token == null ? null : sessions.remove(c.token);
			if (request == null || request.user() != null) {
				throw new ApiError("401.02", "No request token");
			}
			String[] login = login(c.get("login_token"), request.secret());
			User user = users.values().stream().filter(u -> u.email.equalsIgnoreCase(login[0]) && u.password.equals(login[1]))
					.findFirst().orElseThrow(() -> new ApiError("403.10", "Wrong e-mail address or password"));
			String token = hex(16), secret = hex(16);
			sessions.put(token, new Session(request.consumer(), secret, user));
			return new JSONObject().put("token", token).put("secret", secret);
		}
		User me = c.session == null ? null : c.session.user();
		if (me == null) {
			throw new ApiError("401.01", "Not signed in");
		}
		switch (c.name) {
		case "Auth/Reset":
			sessions.remove(c.token);
			return true;
		case "User/Get":
			return profile(me, user(c.params.getOrDefault("userId", me.id)));
		case "Friends/List":
			return page(cards(user(c.params.getOrDefault("userId", me.id)).friends), c);
		case "Search/People": {
			String query = c.params.getOrDefault("query", "").toLowerCase();
			return page(users.values().stream().filter(u -> u != me && u.fullName().toLowerCase().contains(query))
					.map(this::card).collect(Collectors.toList()), c);
		}
		case "Friends/Invitations":
			return cards(me.invitations);
		case "Friends/Invite": {
			User user = user(c.get("userId"));
			return user != me && !me.friends.contains(user.id) && !me.invitations.contains(user.id) && user.invitations.add(me.id);
		}
		case "Friends/Confirm": {
			User user = user(c.get("userId"));
			if (!me.invitations.remove(user.id)) {
				return false;
			}
			befriend(me, user);
			addItem(me, "FRIEND_NEW", now(), new JSONArray().put(friendData(user)));
			return true;
		}
		case "Friends/Decline":
			return me.invitations.remove(user(c.get("userId")).id);
		case "Visitors/List":
			return cards(me.visitors);
		case "Gruscheln/List":
			return cards(me.gruscheln);
		case "Gruscheln/Do": {
			User user = user(c.get("recipientId"));
			if (user == me) {
				throw new ApiError("403.20", "You cannot gruschel yourself");
			}
			user.gruscheln.add(me.id);
			return true;
		}
		case "Gruscheln/Delete":
			return me.gruscheln.remove(c.get("senderId"));
		case "Gruscheln/DeleteAll":
			me.gruscheln.clear();
			return true;
		case "Messages/New":
			return (int) me.inbox.stream().filter(m -> m.getString("status").equals("new")).count();
		case "Messages/InboxList":
			return page(me.inbox, c);
		case "Messages/OutboxList":
			return page(me.outbox, c);
		case "Messages/Inbox": {
			List<JSONObject> found = message(me.inbox, c);
			found.forEach(m -> m.put("status", m.getString("status").equals("new") ? "read" : m.getString("status")));
			return found;
		}
		case "Messages/Outbox":
			return message(me.outbox, c);
		case "Messages/Write": {
			List<User> to = Arrays.stream(c.get("recipients").split(";")).map(this::user).collect(Collectors.toList());
			write(me, to, c.get("subject"), c.get("content"), now(), "new");
			if (c.params.containsKey("messageId")) {
				message(me.inbox, c).forEach(m -> m.put("status", "answered"));
			}
			return true;
		}
		case "Messages/DeleteInboxMessage":
			return me.inbox.removeAll(message(me.inbox, c));
		case "Messages/DeleteOutboxMessage":
			return me.outbox.removeAll(message(me.outbox, c));
		case "Photos/UserAlbums": {
			User user = user(c.get("userId"));
			return page(albums.stream().filter(a -> a.owner == user && (a.visibility == 0 || user == me || a.visibility == 1 && user.friends.contains(me.id)))
					.map(a -> new JSONObject().put("albumId", a.id).put("name", a.name).put("photoCount", a.photos.size()).put("createTime", DATE_TIME.format(Instant.ofEpochSecond(a.time)))
							.put("imageSmall", a.photos.isEmpty() ? image("cccccc") : a.photos.get(0).getString("imageSmall")))
					.collect(Collectors.toList()), c);
		}
		case "Photos/AlbumPhotos":
			return page(album(c.get("albumId")).photos, c);
		case "Photos/UserTags": {
			String id = user(c.get("userId")).id;
			return page(albums.stream().flatMap(a -> a.photos.stream()).filter(p -> p.getJSONArray("tags").toList().contains(id))
					.collect(Collectors.toList()), c);
		}
		case "Photos/GetMobile":
			return albums.stream().filter(a -> a.owner == me && a.mobile).findFirst()
					.orElseThrow(() -> new ApiError("404.30", "No mobile album")).id;
		case "Photos/CreateMobile":
			return albums.stream().filter(a -> a.owner == me && a.mobile).findFirst().orElseGet(() -> {
				Album album = new Album("a" + ++lastId, me, "Handy-Fotos", now(), true, c.number("visibility", 0), new ArrayList<>());
				albums.add(album);
				return album;
			}).id;
		case "Photos/AddPhoto": {
			Album album = album(c.get("albumId"));
			if (album.owner != me || c.upload == null || c.upload.length == 0) {
				throw new ApiError("403.31", "No photo for your album");
			}
			String id = "p" + ++lastId;
			uploads.put(id, c.upload);
			JSONObject photo = addPhoto(album, c.params.getOrDefault("title", ""), base + "photo/" + id).put("tags", new JSONArray());
			addItem(me, "PHOTO_NEW", now(), new JSONArray().put(photoData(photo)));
			return true;
		}
		case "Pinboard/Entries":
			return page(user(c.get("userId")).pinboard, c);
		case "Pinboard/Entry":
			pin(user(c.get("userId")), me, c.get("text"), now());
			return true;
		case "Pinboard/DeleteEntry": {
			User owner = user(c.get("userId"));
			int entry = c.number("entryId", 0);
			return owner.pinboard.removeIf(e -> e.getInt("commentId") == entry && (owner == me || e.getString("userId").equals(me.id)));
		}
		case "Birthday/GetList": {
			LocalDate today = LocalDate.now();
			return me.friends().stream().map(this::user).map(friend -> {
				LocalDate next = friend.birthday.withYear(today.getYear());
				next = next.isBefore(today) ? next.plusYears(1) : next;
				return new JSONObject().put("userId", friend.id).put("firstName", friend.firstName).put("lastName", friend.lastName)
						.put("daysLeft", ChronoUnit.DAYS.between(today, next));
			}).sorted(Comparator.comparingInt(b -> b.getInt("daysLeft"))).collect(Collectors.toList());
		}
		case "SignedObject/User":
			return sign("user", me.id).toString();
		case "SignedObject/Mappings": {
			JSONObject mappings = new JSONObject();
			for (String name : List.of("feed_create", "feed_comments_create", "feed_comments_fetch", "feed_comments_fetch_bulk")) {
				mappings.put(name, sign("mapping", name).toString());
			}
			return mappings;
		}
		case "Advertising/GetTargetingString":
			return "&gender=" + me.gender + "&age=" + Period.between(me.birthday, LocalDate.now()).getYears()
					+ "&uni=" + URLEncoder.encode(me.uni, UTF_8) + "&platform=" + me.platform;
		case "Link/OEmbedWhitelist":
			return whitelist;
		case "Link/OEmbed": {
			String url = c.get("url");
			Matcher place = Pattern.compile("/Location/Place/([0-9]+)").matcher(url);
			boolean listed = whitelist.toList().stream().anyMatch(w -> url.matches(((Map<?, ?>) w).get("regex").toString()));
			if (!listed || !place.find() || !places.has(place.group(1))) {
				throw new ApiError("404.40", "No embedding for " + url);
			}
			JSONObject found = places.getJSONObject(place.group(1));
			return new JSONObject().put("type", "photo").put("version", "1.0").put("title", found.getString("name"))
					.put("author_name", found.getString("address")).put("thumbnail_width", 200).put("thumbnail_height", 100)
					.put("thumbnail_url", image(found.getString("image")) + "?mapSize=200,100");
		}
		case "Vcard/Add": {
			JSONObject vcard = new JSONObject().put("vcardId", "vc" + ++lastId).put("userId", self(me, c)).put("consumers", new JSONObject())
					.put("vcardName", c.get("vcardName")).put("firstName", c.get("firstName"));
			for (String field : List.of("lastName", "birthdayDay", "birthdayMonth", "birthdayYear", "gender", "publishProfileImage", "email", "addressTown")) {
				vcard.putOpt(field, c.params.get(field));
			}
			me.vcards.add(vcard);
			return vcard.getString("vcardId");
		}
		case "Vcard/ConsumerAuthorize":
			vcard(me, c).getJSONObject("consumers").put(c.get("consumerId"), "");
			return true;
		case "Vcard/GrantFields": {
			JSONObject consumers = vcard(me, c).getJSONObject("consumers");
			if (!consumers.has(c.get("consumerId"))) {
				throw new ApiError("403.50", "Consumer not authorized for this vcard");
			}
			consumers.put(c.get("consumerId"), c.get("requiredFields"));
			return true;
		}
		case "Vcard/generateAuthCode":
			self(me, c);
			c.get("clientId");
			c.get("redirectUri");
			return hex(16);
		case "feed":
			return feed(me, c);
		case "commented":
			return comments(me, c);
		default:
			throw new ApiError("404.00", "Unknown request " + c.name);
		}
	}

	/** buschfunk/v1/feed/{ownerId}[/{itemGuid}]: list (olderThan/newerThan as sent), get, add a status update, delete. */
	private JSONObject feed(User me, Call c) {
		User owner = user(c.detail(0));
		if (owner != me && !owner.friends.contains(me.id)) {
			throw new ApiError("403.60", "Not your feed");
		}
		if (c.method.equals("POST")) {
			if (owner != me || !mapping(c.get("__m")).equals("feed_create") || !signed(new JSONArray(c.get("__o")).get(0), "user").equals(me.id)) {
				throw new ApiError("403.61", "Invalid signed objects");
			}
			JSONArray status = new JSONArray().put(new JSONObject().put("text", c.get("text")).put("shout", c.number("shout", 0)));
			me.lastUpdate = now();
			return feedBody(owner, me, List.of(addItem(me, "STATUS_UPDATE", me.lastUpdate, status)));
		}
		if (c.details.length > 1) {
			JSONObject item = feed.stream().filter(i -> i.getString("itemGuid").equals(c.details[1]) && inFeed(owner, i)).findFirst()
					.orElseThrow(() -> new ApiError("404.62", "No such feed item"));
			if (c.method.equals("DELETE")) {
				if (!item.getString("senderId").equals(me.id)) {
					throw new ApiError("403.63", "Not your feed item");
				}
				feed.remove(item);
				comments.remove(item.getString("itemGuid"));
				return new JSONObject();
			}
			return feedBody(owner, me, List.of(item));
		}
		long olderThan = Long.parseLong(c.params.getOrDefault("olderThan", "" + Long.MAX_VALUE));
		long newerThan = Long.parseLong(c.params.getOrDefault("newerThan", "0"));
		return feedBody(owner, me, feed.stream()
				.filter(i -> inFeed(owner, i) && i.getLong("dateCreated") < olderThan && i.getLong("dateCreated") > newerThan)
				.sorted(Comparator.comparingLong(i -> -i.getLong("dateCreated"))).limit(c.number("limit", 20)).collect(Collectors.toList()));
	}

	/** A user's feed holds the items of the user and of the user's friends. */
	private static boolean inFeed(User owner, JSONObject item) {
		return item.getString("senderId").equals(owner.id) || owner.friends.contains(item.getString("senderId"));
	}

	private JSONObject feedBody(User owner, User me, List<JSONObject> items) {
		JSONArray shown = new JSONArray();
		for (JSONObject item : items) {
			User sender = user(item.getString("senderId"));
			shown.put(new JSONObject(item, JSONObject.getNames(item)).put("isOwner", sender == me).put("senderName", sender.fullName())
					.put("senderImageSmall", sender.image));
		}
		String guids = items.stream().map(i -> i.getString("itemGuid")).collect(Collectors.joining(","));
		return new JSONObject().put("ownerId", owner.id).put("items", shown).put("sigIndex", sign("feedIndex", guids))
				.put("settings", new JSONObject().put("display", new JSONObject()).put("privacy", new JSONObject()));
	}

	/**
	 * comments/v1/public/commented[/{itemGuid}]. The list gives, for each item of the signed feed
	 * index from "start" on, the count and the latest "limit" comments; one item's comments are
	 * paged by start/limit; oldest first.
	 */
	private JSONObject comments(User me, Call c) {
		JSONObject result = new JSONObject();
		if (c.method.equals("POST")) {
			String guid = c.detail(0);
			JSONArray objects = new JSONArray(c.get("__o"));
			if (!mapping(c.get("__m")).equals("feed_comments_create") || !signed(objects.get(0), "user").equals(me.id)
					|| !Arrays.asList(signed(objects.get(1), "feedIndex").split(",")).contains(guid) || !comments.containsKey(guid)) {
				throw new ApiError("403.70", "Invalid signed objects");
			}
			JSONObject comment = comment(me, c.get("commentText"), now());
			comments.get(guid).add(comment);
			return comment;
		}
		boolean bulk = c.details.length == 0;
		String index = signed(new JSONArray(String.valueOf(c.headers.getFirst("X-Signed-Objects"))).get(0), "feedIndex");
		List<String> guids = index.isEmpty() ? List.of() : Arrays.asList(index.split(","));
		if (!mapping(c.headers.getFirst("X-Signed-Mapping")).equals(bulk ? "feed_comments_fetch_bulk" : "feed_comments_fetch")
				|| !bulk && !guids.contains(c.details[0])) {
			throw new ApiError("403.71", "Invalid signed objects");
		}
		int start = c.number("start", 0), limit = c.number("limit", 100);
		for (String guid : bulk ? guids.subList(Math.min(start, guids.size()), guids.size()) : List.of(c.details[0])) {
			List<JSONObject> thread = comments.get(guid);
			if (thread != null) {
				int from = bulk ? Math.max(0, thread.size() - limit) : Math.min(start, thread.size());
				result.put(guid, new JSONObject().put("count", thread.size())
						.put("comments", new JSONArray(thread.subList(from, Math.min(from + limit, thread.size())))));
			}
		}
		return result;
	}

	private JSONObject addItem(User sender, String type, long time, JSONArray data) {
		JSONObject item = new JSONObject().put("itemGuid", "i" + ++lastId).put("type", type).put("senderId", sender.id)
				.put("dateCreated", time).put("data", data);
		feed.add(item);
		comments.put(item.getString("itemGuid"), new ArrayList<>());
		return item;
	}

	private JSONObject comment(User author, String text, long time) {
		return new JSONObject().put("authorKey", author.id).put("authorName", author.fullName()).put("authorImage", author.image)
				.put("commentText", text).put("commentDate", COMMENT_DATE.format(Instant.ofEpochSecond(time)));
	}

	private JSONObject friendData(User friend) {
		return new JSONObject().put("id", friend.id).put("name", friend.fullName()).put("imageSmall", friend.image);
	}

	private JSONObject photoData(JSONObject photo) {
		Album album = album(photo.getString("albumId"));
		return new JSONObject().put("imageSmall", photo.getString("imageSmall")).put("albumOwnerId", album.owner.id)
				.put("albumId", album.id).put("albumName", album.name);
	}

	private JSONObject addPhoto(Album album, String title, String url) {
		JSONObject photo = new JSONObject().put("photoId", "p" + ++lastId).put("albumId", album.id).put("title", title)
				.put("imageSmall", url).put("imageBig", url);
		album.photos.add(photo);
		return photo;
	}

	private void write(User from, List<User> to, String title, String content, long time, String status) {
		int id = ++lastId;
		JSONArray recipients = new JSONArray();
		for (User recipient : to) {
			recipient.inbox.add(0, new JSONObject().put("messageId", id).put("userId", from.id).put("firstName", from.firstName)
					.put("lastName", from.lastName).put("imageUrl", from.image).put("title", title).put("content", content)
					.put("createTime", time).put("status", status));
			recipients.put(new JSONObject().put("userId", recipient.id).put("firstName", recipient.firstName)
					.put("lastName", recipient.lastName).put("imageUrl", recipient.image));
		}
		from.outbox.add(0, new JSONObject().put("messageId", id).put("title", title).put("content", content).put("createTime", time)
				.put("recipientData", recipients));
	}

	/** The message of the parameter messageId in the box, or none. */
	private static List<JSONObject> message(List<JSONObject> box, Call c) {
		int id = c.number("messageId", 0);
		return box.stream().filter(m -> m.getInt("messageId") == id).collect(Collectors.toList());
	}

	private void pin(User owner, User author, String text, long time) {
		// the app shows the time as given (PinboardActivity: text)
		owner.pinboard.add(0, card(author).put("commentId", ++lastId).put("content", text).put("createTime", DATE_TIME.format(Instant.ofEpochSecond(time))));
	}

	private JSONObject profile(User me, User user) {
		if (user != me) {
			user.visitors.add(me.id);
		}
		JSONObject account = new JSONObject().put("ids", user.id).put("firstName", user.firstName).put("lastName", user.lastName)
				.put("sex", user.gender).put("platform", user.platform).put("isFriend", me.friends.contains(user.id))
				.put("memberSince", DATE_TIME.format(Instant.ofEpochSecond(user.memberSince)))
				.put("memberSinceTimestamp", user.memberSince).put("lastUpdateTimestamp", user.lastUpdate);
		JSONObject general = new JSONObject().put("bdayDate", user.birthday.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
				.put("uniName", user.uni).put("uniCityName", user.city).put("uniStatus", user.status).put("major", user.major);
		return new JSONObject().put("accountData", account).put("generalData", general)
				.put("contactData", user.profile.optJSONObject("contactData", new JSONObject()))
				.put("personalData", user.profile.optJSONObject("personalData", new JSONObject()))
				.put("privacyData", new JSONObject().put("gruscheln", true).put("messaging", true).put("pinboard", true))
				.put("imagesData", new JSONObject().put("small", user.image).put("big", user.image));
	}

	private JSONObject card(User user) {
		return new JSONObject().put("userId", user.id).put("firstName", user.firstName).put("lastName", user.lastName)
				.put("uniName", user.uni).put("gender", user.gender).put("online", user.online).put("platformName", user.platform)
				.put("platformId", PLATFORMS.indexOf(user.platform) + 1)
				.put("images", new JSONObject().put("small", user.image).put("medium", user.image).put("big", user.image));
	}

	private List<JSONObject> cards(Collection<String> ids) {
		return new ArrayList<>(ids).stream().map(id -> card(user(id))).collect(Collectors.toList());
	}

	private static Page page(List<JSONObject> all, Call c) {
		int offset = Math.max(0, Math.min(c.number("offset", 0), all.size()));
		int limit = Math.max(0, c.number("limit", all.size()));
		return new Page(new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit))), all.size());
	}

	private User user(String id) {
		User user = users.get(id);
		if (user == null) {
			throw new ApiError("404.10", "No such user " + id);
		}
		return user;
	}

	private Album album(String id) {
		return albums.stream().filter(a -> a.id.equals(id)).findFirst().orElseThrow(() -> new ApiError("404.31", "No such album"));
	}

	private JSONObject vcard(User me, Call c) {
		self(me, c);
		String id = c.get("vcardId");
		return me.vcards.stream().filter(v -> v.getString("vcardId").equals(id)).findFirst()
				.orElseThrow(() -> new ApiError("404.50", "No such vcard"));
	}

	/** The userId parameter, which must be the signed-in user. */
	private static String self(User me, Call c) {
		if (!c.get("userId").equals(me.id)) {
			throw new ApiError("403.51", "Not your account");
		}
		return me.id;
	}

	private static void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	private String image(String colour) {
		return base + "img/" + colour + ".png";
	}

	private long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis() / 1000);
		return lastTime;
	}

	private JSONObject sign(String type, String id) {
		return new JSONObject().put("type", type).put("id", id).put("sig", Http.hmac(signKey, type + ":" + id));
	}

	/** The id of a signed object of this type (a feed body stands for its sigIndex); else an error. */
	private String signed(Object object, String type) {
		JSONObject signed = object instanceof JSONObject ? (JSONObject) object : new JSONObject();
		signed = signed.optJSONObject("sigIndex", signed);
		if (!type.equals(signed.optString("type")) || !Http.hmac(signKey, type + ":" + signed.optString("id")).equals(signed.optString("sig"))) {
			throw new ApiError("403.80", "Invalid signed object");
		}
		return signed.getString("id");
	}

	private String mapping(String text) {
		return signed(new JSONObject(String.valueOf(text)), "mapping");
	}

	private String hex(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}


	/** E-mail and password of a login token: AES/ECB under the request secret, zero padded, Base64. */
	private static String[] login(String token, String secret) {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(UTF_8), "AES"));
			byte[] plain = aes.doFinal(Base64.getMimeDecoder().decode(token));
			int end = plain.length;
			while (end > 0 && plain[end - 1] == 0) {
				end--;
			}
			String[] parts = new String(plain, 0, end, UTF_8).split("&", 2);
			return new String[] { URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "" };
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ApiError("400.02", "Invalid login token");
		}
	}
}
