/*
 * Lays out a single feed entry: sender avatar, name, timestamp, a type-specific body (status text,
 * new friends or new photos), up to two preview comments and, for check-in statuses, a map
 * thumbnail. setItem drives rendering from the JSON item, reading its fields through setAvatar,
 * setTimestamp and displayDataByType, which routes to the status, friends or photo builder. The
 * clickable flag must be set before setItem, because it decides whether profile, photo and link
 * click handling is attached. The map image is loaded in two steps: an RPC callback starts a
 * background thread, and that thread posts a Runnable back through mHandler to update the views.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.regex.Pattern;

import net.obveno.android.R;
import net.obveno.android.emoticons.EmoticonImageGetter;
import net.obveno.android.emoticons.EmoticonPreprocessor;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Linkify;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.ApiResponseConstants;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a feed item.
 */
public class FeedView extends LinearLayout {
	private static final String TAG = FeedView.class.getSimpleName();

	/**
	 * Bounds the preview slots; each value must equal the number of matching view ids looked up in
	 * init.
	 */
	private static final int MAX_DISPLAYED_IMAGES = 3;
	private static final int MAX_COMMENTS = 2;

	private JSONObject feedItem;

	private LinearLayout main_layout;
	private ImageView avatar;
	private TextView fullname; // sender name
	private TextView text;
	private ImageView more;
	private TextView timestamp;
	
	/**
	 * Holds exactly MAX_DISPLAYED_IMAGES slots, filled in init from the layout.
	 */
	private ImageView images[];
	
	private ImageView divider;
	/**
	 * Preview comment slots; setComment fills at most this many.
	 */
	private CompactCommentView comments[];
	private TextView moreComments;
	private Resources resources;
	private StyledResources styledResources;

	/**
	 * Local flag read by setItem and its helpers; it replaces the View clickable state.
	 */
	private boolean isClickable;
	/**
	 * Dereferer prefix chosen per network in displayStatusUpdate and passed to Linkify in
	 * check_url.
	 */
	private String scheme;
	private Pattern pattern;
	private EmoticonImageGetter imageGetter;
	
	private Context con;
	private int width;
	private ImageView map;
	private LinearLayout map_progress;
	/**
	 * Map state shared between getMap, the get_map_bitmap thread and mUpdateResults; bing_map is
	 * written on the worker thread and read by the Runnable that thread posts.
	 */
	private String bing_map_url;
	private String bing_map_string;
	private Bitmap bing_map;
	/**
	 * Created when the view is constructed, so it posts to the Looper of the thread that built the
	 * view.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Read by get_map_bitmap to pick the larger map size when the width is over 240.
	 */
	public void set_width(int width) {
		this.width = width;
	}
	public FeedView(Context context) {
		super(context);
		// The same pattern is compiled in both constructors; con must be set before init runs.
		this.pattern = Pattern.compile("(@)?(href=')?(HREF=')?(HREF=\")?(href=\")?(http://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?");
		con = context;
		init();
	}
	
	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pattern = Pattern.compile("(@)?(href=')?(HREF=')?(HREF=\")?(href=\")?(http://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?");
		con = context;
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		resources = getContext().getResources();
		styledResources = new StyledResources(getContext());
		imageGetter = new EmoticonImageGetter(getContext());

		isClickable = false;
		
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout with attachToRoot true, so the findViewById calls below
		// resolve against the inflated children.
		vi.inflate(R.layout.feed_view, this, true);
		
		main_layout = (LinearLayout)findViewById(R.id.main_layout);
		avatar = (ImageView)findViewById(R.id.avatar);
		fullname = (TextView)findViewById(R.id.fullname);
		text = (TextView)findViewById(R.id.text);
		more = (ImageView)findViewById(R.id.more);
		timestamp = (TextView)findViewById(R.id.timestamp);
		
		images = new ImageView[MAX_DISPLAYED_IMAGES];
		images[0] = (ImageView)findViewById(R.id.image1);
		images[1] = (ImageView)findViewById(R.id.image2);
		images[2] = (ImageView)findViewById(R.id.image3);
		
		comments = new CompactCommentView[MAX_COMMENTS];
		comments[0] = (CompactCommentView)findViewById(R.id.comment1);
		comments[1] = (CompactCommentView)findViewById(R.id.comment2);
		divider = (ImageView)findViewById(R.id.more_comments_divider);
		moreComments = (TextView)findViewById(R.id.more_comments);
		
		map = (ImageView)findViewById(R.id.map);
		map_progress = (LinearLayout)findViewById(R.id.map_progress);
	}

	/**
	 * Set item for a feed entry.
	 * 
	 * @param item
	 */
	@SuppressWarnings("deprecation")
	public void setItem(JSONObject item) {
		// Stored first, because setAvatar, setTimestamp and displayDataByType all read feedItem
		// rather than taking it as a parameter.
		feedItem = item;

		// Comments start hidden on every bind; setComment, called after setItem, reveals only the
		// slots it fills.
		setCommentsVisibility(View.GONE);
		setAvatar();
		setTimestamp();

		// Resets the background each time, because a shout status switches it to the pale color
		// and a reused view would otherwise keep that.
		setBackgroundColor(resources.getColor(android.R.color.white));
		
		// The "more" indicator shows only when the view is not clickable.
		more.setVisibility(isClickable()? View.INVISIBLE : View.VISIBLE);
		
		fullname.setText(item.optString("senderName", "")); //$NON-NLS-1$
		displayDataByType();
	}

	/**
	 * Set sender avatar.
	 */
	private void setAvatar() {
		// Captured as final so the click listener opens the sender's profile even after feedItem
		// is replaced.
		final String userId = feedItem.optString("senderId");
		String imageUrl = feedItem.optString("senderImageSmall");
		Utils.setImage(getContext(), avatar, imageUrl);

		if (isClickable()) {
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(Utils.getViewProfileInTabIntent(userId));
				}
			});
		}
	}

	/**
	 * Set timestamp.
	 */
	private void setTimestamp() {
		Long dt = feedItem.optLong("dateCreated");
		if (dt == null) {
			timestamp.setText(""); //$NON-NLS-1$
		} else {
			timestamp.setText(Utils.getTime(resources, dt));
		}
	}

	/**
	 * Display feed data.
	 */
	private void displayDataByType() {
		// Dispatches on the type string; any other type leaves the body views untouched. The map
		// stays hidden for friend and photo entries, while status entries set its visibility
		// themselves.
		JSONArray data = feedItem.optJSONArray("data"); //$NON-NLS-1$
		String type = feedItem.optString("type"); //$NON-NLS-1$
		
		if (data == null || type == null) {
			return;
		}

		if (type.equals("STATUS_UPDATE")) { //$NON-NLS-1$
			displayStatusUpdate(data);
		} else if (type.equals("FRIEND_NEW") || type.equals("FRIEND_NEW_NOBLE_PROFILE")) { //$NON-NLS-1$ //$NON-NLS-2$
			displayFriendsNew(data);
			map.setVisibility(View.GONE);
		} else if (type.equals("PHOTO_NEW")) { //$NON-NLS-1$
			displayPhotoNew(data);
			map.setVisibility(View.GONE);
		}
		main_layout.setVisibility(View.GONE);
	}

	/**
	 * Display status update.
	 * 
	 * @param data status
	 */
	private void displayStatusUpdate(JSONArray data) {
		// Status entries show no thumbnails, so the slots left over from an earlier bind are
		// hidden.
		setImagesVisibility(View.GONE);
		
		// Only the first element of data carries the status; a "shout" value of 1 switches to the
		// pale network color.
		JSONObject status = data.optJSONObject(0);
		if (status.optInt("shout", 0) == 1) { //$NON-NLS-1$
			setBackgroundColor(styledResources.getColor("main_color_pale"));
		}
		final String statusMessage = status.optString("text", "");
		// Escapes angle brackets before the emoticon preprocessor adds its own markup, so user
		// text cannot become tags in Html.fromHtml.
		final String statusTextHtml = statusMessage.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		final String formattedHtml = EmoticonPreprocessor.createHtml(statusTextHtml).replaceAll("\n", "<br>").replace("www.", "http://www.").replace("http://http://www.", "http://www.");
		/*
		 * This block realizes the final styling of the status text.
		 */
		Spanned styledText = Html.fromHtml(formattedHtml, imageGetter, null);
		text.setText(styledText);
		// The network setting picks the dereferer prefix that check_url passes to Linkify; unknown
		// values fall back to the obveno prefix.
		switch (new Settings(con).getNetwork()) {
		case StyledResources.NETWORK_ID_STUDI:
			this.scheme = "http://www.obveno.net/Link/Dereferer/mobile/?";
			break;
			
		case StyledResources.NETWORK_ID_MEIN:
			this.scheme = "http://www.meinvz.net/Link/Dereferer/mobile/?";
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			this.scheme = "http://www.schuelervz.net/Link/Dereferer/mobile/?";
			break;

		default:
			this.scheme = "http://www.obveno.net/Link/Dereferer/mobile/?";
			break;
		}
		// Links and the map are set up only for clickable views; otherwise the text stays plain.
		if (isClickable()) {
			text.setLinkTextColor(styledResources.getColor("main_color"));
			check_url();
			// Treats the text as a check-in only when it contains "@", the marker word and a
			// place-path fragment. The spinner is shown and the map is kept hidden until the
			// bitmap arrives.
			if(formattedHtml.contains("@") && formattedHtml.contains("eingecheckt") && formattedHtml.contains(".net/Location/Place/")) {
				map_progress.setVisibility(View.VISIBLE);
				map.setVisibility(View.GONE);
				bing_map_string = formattedHtml;
				getMap();
			} else {
				map.setVisibility(View.GONE);
			}
		}
	}

    protected void getMap() {
    	// If the text contains no "http:" there is no map to load and the spinner is hidden;
    	// the missing-space case is caught below.
    	int Bing_map_url_start = bing_map_string.indexOf("http:");
    	if (Bing_map_url_start < 0) {
    		map.setVisibility(View.GONE);
    		map_progress.setVisibility(View.GONE);
    		return;
    	}
    	try {
    		bing_map_url = bing_map_string.substring(Bing_map_url_start, bing_map_string.indexOf(" ", Bing_map_url_start));
    	} catch (StringIndexOutOfBoundsException e1) {
    		bing_map_url = bing_map_string.substring(Bing_map_url_start);
    	}
		// Asynchronous request for the embed data; both failure callbacks hide the map and the
		// spinner so the spinner never stays visible.
		VZApiClient.getInstance(getContext()).getOEmbedContent(new VZRpcCallback<VZCommonResponse>() {
			@Override
			public void onRpcException(RpcException e) {
				map.setVisibility(View.GONE);
				map_progress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(VZCommonResponse result) {
				System.out.println("onSuccess");
				// The bitmap download blocks, so it runs on its own thread instead of in the
				// callback.
				new get_map_bitmap(result).start();
			}

			@Override
			public void onVZServerException(VZServerException e) {
				map.setVisibility(View.GONE);
				map_progress.setVisibility(View.GONE);
			}
		}, bing_map_url);
    }
    /**
     * Reads the first result item's thumbnail URL, downloads the bitmap into bing_map, and always
     * posts mUpdateResults when done, including the null-result case.
     */
    private class get_map_bitmap extends Thread {
    	VZCommonResponse result;
    	public get_map_bitmap(VZCommonResponse result) {
    		this.result = result;
    	}
		@Override
		public void run() {
			if (result != null) {
        		try {
        			String Bing_map_url = result.getArrayItemValue(0, "thumbnail_url");
        			@SuppressWarnings("unused")
					String Bing_map_title = result.getArrayItemValue(0, "title");
        			@SuppressWarnings("unused")
					String Bing_map_address = result.getArrayItemValue(0, "author_name");
        			// Wider views request a 300-pixel-wide map by rewriting the size parameter in
        			// the thumbnail URL.
        			if (width > 240) {
        				Bing_map_url = Bing_map_url.replace("mapSize=200,100", "mapSize=300,100");
        			}
        			bing_map = Utils.getBitmapFromUrl(Bing_map_url);
        		} catch (IOException e) {
        			
        		}
        	} else {
        		bing_map = null;
        	}
	        // Views must be touched on the handler's thread, so the result is handed to
	        // mUpdateResults rather than applied here.
	        mHandler.post(mUpdateResults);
		}
	}

	/**
	 * Shows the bitmap if one was loaded, otherwise hides the map; in both cases the spinner is
	 * removed.
	 */
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	if (bing_map != null) {
        		map.setImageBitmap(bing_map);
        		map.setVisibility(View.VISIBLE);
        	} else {
        		map.setVisibility(View.GONE);
        	}
        	map_progress.setVisibility(View.GONE);
        }
    };
	/**
	 * Uses the project's Linkify with this.pattern and the dereferer scheme. Any exception is
	 * printed and the text keeps no links.
	 */
	public void check_url(){
		try {
			Linkify.addLinks(text, this.pattern, this.scheme);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generate layout of Friend Update feed entry.
	 * 
	 * @param data friends
	 */
	private void displayFriendsNew(JSONArray data) {
		// Builds the sentence from every friend in data, but shows thumbnails for at most three.
		generateFriendsText(data);
		displayDataImages(data, "FRIEND_NEW"); //$NON-NLS-1$
	}
	
	/**
	 * Generate layout of Photo Update feed entry.
	 * 
	 * @param data photos 
	 */
	private void displayPhotoNew(JSONArray data) {
		generatePhotoText(data);
		displayDataImages(data, "PHOTO_NEW"); //$NON-NLS-1$
	}

	/**
	 * Show images contained in data.
	 * 
	 * @param data images
	 * @param type type of the image
	 */
	private void displayDataImages(JSONArray data, String type) {
		setImagesVisibility(View.GONE);
		
		// Caps the loop at the slot count; five entries fill three images, and the remaining slots
		// stay hidden from the call above.
		int imageCount = Math.min(data.length(), MAX_DISPLAYED_IMAGES);
		for (int i = 0; i < imageCount; i++) {
			JSONObject item = data.optJSONObject(i);
			String imageUrl = item.optString("imageSmall"); //$NON-NLS-1$
			Utils.setImage(getContext(), images[i], imageUrl);
			images[i].setVisibility(View.VISIBLE);
			
			// Attaches the click target for this entry, or disables clicking when the view is not
			// clickable.
			generateClickListener(images[i], item, type);
		}
	}

	/**
	 * Generate on click listener for an image in feed entry.
	 * 
	 * @param image image to add listener to
	 * @param item current item
	 * @param type type of the item
	 */
	private void generateClickListener(ImageView image, JSONObject item, String type) {
		// Clickability is always set so a reused image does not stay clickable. Listeners are
		// attached only for the two known types.
		image.setClickable(isClickable());

		if (!isClickable()) {
			return;
		}

		if (type.equals("FRIEND_NEW")) { //$NON-NLS-1$
			final String userId = item.optString("id"); //$NON-NLS-1$
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(Utils.getViewProfileInTabIntent(userId));
				}
			});
		} else if (type.equals("PHOTO_NEW")) { //$NON-NLS-1$
			// Photo taps open the album thumbnails of the album's owner, rather than the profile
			// of the person pictured.
			final String userId = item.optString("albumOwnerId"); //$NON-NLS-1$
			final String albumId = item.optString("albumId"); //$NON-NLS-1$
			final String albumName = item.optString("albumName"); //$NON-NLS-1$
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(Utils.getMainTabSwitchToPhotosThumbnailIntent(userId, albumId, albumName));
				}
			});
		}
	}

	/**
	 * Generate new Photos entry text.
	 * 
	 * @param data list of photos
	 */
	private void generatePhotoText(JSONArray data) {
		int count = data.length();
		// Pluralizes by count: 1 gives "1 Foto", 4 gives "4 Fotos". The album name comes from the
		// first entry only.
		String colorCount = "<font color='" + styledResources.getString("main_color") + "'>" + count + ((count == 1) ? " Foto" : " Fotos") + "</font>"; //$NON-NLS-1$ //$NON-NLS-2$
		String colorAlbum = "<font color='" + styledResources.getString("main_color") + "'>" + data.optJSONObject(0).optString("albumName", "") + "</font>"; //$NON-NLS-1$ //$NON-NLS-2$
		String rawText = resources.getString(R.string.feed_new_photos, colorCount, colorAlbum);
		text.setText(Html.fromHtml(rawText));
	}

	/**
	 * Generate new Friend Update entry text.
	 * 
	 * @param data list of friends
	 */
	private void generateFriendsText(JSONArray data) {
		StringBuilder builder = new StringBuilder();
		int count = data.length();
		for (int i = 0; i < count; i++) {
			JSONObject item = data.optJSONObject(i);
			builder.append("<font color='") //$NON-NLS-1$
					.append(styledResources.getString("main_color")) //$NON-NLS-1$
					.append("'>") //$NON-NLS-1$
					.append(item.optString("name", "")) //$NON-NLS-1$
					.append("</font>"); //$NON-NLS-1$
			
			// Joins names into a list: three names give "A, B und C", two give "A und B", and one
			// gives just "A".
			if (i == (count - 2)) {
				builder.append(" und "); //$NON-NLS-1$
			} else if (i < count - 2) {
				builder.append(", "); //$NON-NLS-1$
			}
		}
		
		String rawText = resources.getString(R.string.feed_new_friends, builder.toString());
		text.setText(Html.fromHtml(rawText));
	}

	/**
	 * Hide or show all images.
	 * 
	 * @param visibility visibility status
	 */
	private void setImagesVisibility(int visibility) {
		for (int i = 0; i < images.length; i++) {
			images[i].setVisibility(visibility);
		}
	}

	/**
	 * Get generic source name.
	 * 
	 * @param i integer id of the source
	 * @return source name
	 */
	private String getSourceName(int i) {
		// Maps a numeric source id to a localized name; every SMS carrier id shares one string and
		// any other id gets the unknown name.
		String source = ""; //$NON-NLS-1$
		switch (i) {
        case ApiResponseConstants.FeedItem.SOURCE_VZ:
        	source = resources.getString(R.string.source_name_vz);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_TWITTER:
        	source = resources.getString(R.string.source_name_twitter);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_IPHONE:
        	source = resources.getString(R.string.source_name_iphone);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_ANDROID:
        	source = resources.getString(R.string.source_name_android);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_NOKIA_WIDGET:
        	source = resources.getString(R.string.source_name_nokia_widget);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_MOBILE_PORTAL:
        	source = resources.getString(R.string.source_name_mobile_portal);
        	break;
        case ApiResponseConstants.FeedItem.SOURCE_SMS_DEFAULT:
        case ApiResponseConstants.FeedItem.SOURCE_SMS_VODAFONE:
        case ApiResponseConstants.FeedItem.SOURCE_SMS_TMOBILE:
        case ApiResponseConstants.FeedItem.SOURCE_SMS_EPLUS:
        case ApiResponseConstants.FeedItem.SOURCE_SMS_O2:
        	source = resources.getString(R.string.source_name_sms);
        	break;
		default:
			source = resources.getString(R.string.source_name_unknown);
			break;
		}
		// The chosen name is wrapped in the source_name format string.
		return resources.getString(R.string.source_name, source);
	}

	/**
	 * Show comments.
	 * 
	 * @param comment json object with comment count and comments
	 */
	public void setComment(JSONObject comment) {
		// Adds the "more" row only when count exceeds MAX_COMMENTS. A count of 3 shows the
		// one-more text, and a count of 5 shows the plural text with 3.
		int count = comment.optInt("count", 0);
		if (count > MAX_COMMENTS) { // show all comments button
			divider.setVisibility(View.VISIBLE);
			moreComments.setVisibility(View.VISIBLE);
			if (count == MAX_COMMENTS + 1) { // exactly 1 hidden comment
				moreComments.setText(resources.getString(R.string.feed_one_more_comment));
			} else {
				moreComments.setText(resources.getString(R.string.feed_more_comments, count - MAX_COMMENTS));
			}
		}
		
		// insert comments
		JSONArray comments_arr = comment.optJSONArray("comments"); //$NON-NLS-1$
		// Fills up to two slots from the array; slots beyond the array length keep the GONE state
		// set in setItem.
		int cnt = Math.min(comments_arr.length(), MAX_COMMENTS);
		for (int i = 0; i < cnt; i++) {
			JSONObject item = comments_arr.optJSONObject(i);
			String imageUrl = item.optString("authorImage");
			comments[i].setAvatar(imageUrl);
			
			String author = item.optString("authorName");
			comments[i].setAuthor(author);
			
			String body = item.optString("commentText");
			comments[i].setText(body);

			comments[i].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide or show all comments blocks.
	 * 
	 * @param visibility visibility status
	 */
	private void setCommentsVisibility(int visibility) {
		// Applies one visibility to the divider, the "more" row and every comment slot.
		divider.setVisibility(visibility);
		moreComments.setVisibility(visibility);
		for (int i = 0; i < comments.length; i++) {
			comments[i].setVisibility(visibility);
		}
	}
	
	@Override
	public boolean isClickable() {
		return isClickable;
	}
	
	@Override
	public void setClickable(boolean clickable) {
		isClickable = clickable;
	}
}
