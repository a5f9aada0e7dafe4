/*
 * Reads an item id and the feed's raw JSON from each intent and shows whose item is being
 * commented on. It then posts the typed text with both values through a controller made per send.
 * If either extra is missing, the screen switches to the home tab instead. One progress dialog per
 * send is closed by whichever callback answers. Success hides the keyboard and leaves; an error
 * keeps the text and reports it with the feed-loading error code.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.obveno.android.controllers.AddCommentsController;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.serializer.VZSerializerFeed;

/**
 * Writes a comment on a Buschfunk item. The raw feed of the item (as FeedGet returned it) is its
 * signed object. The screen that opened it (feed or item details) reloads when it is shown again.
 */
public class WriteCommentActivity extends StyledActivity {

	public static final String EXTRA_ITEM_GUID = "itemGuid";
	/** The raw JSON of the feed that holds the item. */
	public static final String EXTRA_FEED = "feed";

	private TextView commentTo;
	private EditText content;
	/**
	 * Set by load and passed unchanged to the controller on send.
	 */
	private String itemGuid;
	/**
	 * The feed JSON exactly as received; it is parsed only for the sender's name.
	 */
	private String feed;
	private ProgressDialog progressDialog;

	private VZRpcCallback<Object> addCommentCallback = new VZRpcCallback<Object>() {

		public void onSuccess(Object result) {
			progressDialog.dismiss();
			Utils.hideSoftKeyboard(WriteCommentActivity.this);
			goBack();
		}

		public void onVZServerException(VZServerException e) {
			progressDialog.dismiss();
			ExceptionController.handleException(WriteCommentActivity.this, ExceptionController.ERROR_LOAD_FEED_FAILED);
		}

		public void onRpcException(RpcException e) {
			progressDialog.dismiss();
			ExceptionController.handleRpcException(WriteCommentActivity.this, ExceptionController.ERROR_LOAD_FEED_FAILED, e);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_comment_activity);

		commentTo = (TextView) findViewById(R.id.comment_to);
		content = (EditText) findViewById(R.id.et_content);

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		itemGuid = intent.getStringExtra(EXTRA_ITEM_GUID);
		feed = intent.getStringExtra(EXTRA_FEED);
		// Without both values there is nothing to comment on, so the screen goes to the home tab
		// and keeps its old fields.
		if (itemGuid == null || feed == null) {
			startActivity(Utils.getTabSwitchIntent("home"));
			return;
		}
		// The activity is reused through onNewIntent, so text typed for an earlier item is
		// cleared.
		content.setText("");
		// This empty default stays when the feed cannot be parsed.
		String senderName = "";
		try {
			// The first item of the feed supplies the name; optString gives an empty string when
			// the key is missing.
			senderName = new VZSerializerFeed().deserialize(feed).getFeedItem(0).optString("senderName");
		} catch (Exception e) {
			// not a feed: the comment goes without the sender's name above it
		}
		// The name is put into the header's format string, empty or not.
		commentTo.setText(getString(R.string.write_comment_to, senderName));
	}

	private void send() {
		String text = content.getText().toString();
		// Whitespace-only text is refused; otherwise the untrimmed text is sent.
		if (Utils.isEmpty(text.trim())) {
			Toast.makeText(this, R.string.invalid_comment, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = new ProgressDialog(this, R.string.progress_updating_microblog);
		progressDialog.show();
		// A new controller per send carries the item id and feed read by the last load.
		new AddCommentsController(this, itemGuid, feed).addComment(text, addCommentCallback);
	}
}
