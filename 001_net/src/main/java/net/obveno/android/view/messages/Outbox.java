/*
 * Shows the user's sent messages as a paged list with a refresh button, inbox/outbox tabs and a
 * write-message button. The view builds an OutboxController and hands it a callback for each
 * request; the first load replaces the adapter's items, and later pages are appended when the list
 * is scrolled to its end. The infinite-scroll listener is wired only after the first successful
 * load. The loading state of the refresh button and the footer, and the footer's empty text, are
 * driven from each request and its callbacks. Clicks on rows and tabs are forwarded to listeners
 * set by the owner.
 */
package net.obveno.android.view.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.OutboxController;
import net.obveno.android.model.MessageEqualsPredicate;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Outbox
        extends LinearLayout
{
	private OutboxController controller;
	/**
	 * Handed to the OutboxController once, when init builds it.
	 */
	private static final int LIMIT = 10; 

	private ListView outboxList;
	private LoadingEmptyFooter footerView;
	private JSONAdapter outboxListAdapter;
	private RefreshButton refreshButton;
	/**
	 * Set the first time setupScrolling runs so the scroll listener is registered only once, even
	 * after repeated refreshes.
	 */
	private boolean scrollingAlreadySetUp;

	Inbox.ViewSelectionTabbarListener viewSelectionListener;

	public interface OutboxListener {
		void onOutboxMessageClick(JSONObject msg);
	}

	private JSONObject lastSelectedMessage = null;
	OutboxListener listener;

	public Outbox(final Context context)
	{
		super(context);
		init();
	}

	public Outbox(final Context context,
			final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);

		Context context = getContext();
		
		controller = new OutboxController(context, LIMIT);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view with attach set to true makes the layout's children direct
		// descendants, so the findViewById calls below depend on this line running first.
		inflater.inflate(R.layout.outbox, this, true);

		//create refresh button
		refreshButton = (RefreshButton)findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new OnClickListener(){
			public void onClick(View v) {
				load();
				
				sendOmnitureTrackRequest("Outbox");
			}
		});
		
		//setup the tabs
		setupTabs();
		
		//setup write button
		View btnWriteMessage = findViewById(R.id.write_message);
		btnWriteMessage.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				getContext().startActivity(Utils.getTabSwitchIntent("write_message"));
				
				sendOmnitureTrackRequest("WriteMessage");
			}
		});
		
		
		//create list
		outboxList = (ListView)findViewById(android.R.id.list);

		footerView = new LoadingEmptyFooter(context);
		footerView.setEmptyText(R.string.messages_empty);
		// The footer is added as not selectable, so taps on the loading/empty footer do not reach
		// the item click listener.
		outboxList.addFooterView(footerView, null, false);

		String[] keys = { "recipientData", "createTime", "title", "content" };
		// render type per key; title and content use the default
		int[] keyTypes = { JSONAdapter.KEY_TYPE_CUSTOM, JSONAdapter.KEY_TYPE_TIMESTAMP, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT };
		// The key, type and view-id arrays are parallel: recipientData renders into
		// R.id.recipients with the custom renderer, and createTime into R.id.date as a timestamp,
		// so all three must keep the same length and order.
		outboxListAdapter = new JSONAdapter(context, R.layout.outbox_list_item,
				keys, keyTypes, new int[] { R.id.recipients, R.id.date,
						R.id.subject, R.id.message });
		
		outboxListAdapter.setCustomRenderListener(new JSONAdapter.CustomRenderListener() {
			public void onRender(JSONObject object, String key, View view) {
				((TextView)view).setText(Utils.getRecipientsAsString(object));
			}
			// The temporary render shows only the first recipient, with first and last name joined
			// by a space; a message without recipientData clears the field.
			public void onRenderTemporary(JSONObject object, String key, View view) {
				JSONArray arr = object.optJSONArray("recipientData");
				if(arr != null) {
					((TextView)view).setText(Utils.concat(arr.optJSONObject(0), (char)32, "firstName", "lastName"));
				}
				else {
					((TextView)view).setText(null);
				}
			}
		});

		outboxList.setAdapter(outboxListAdapter);

		outboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check skips positions for which the adapter returns no message object.
				lastSelectedMessage = outboxListAdapter.getItem(position);
				if(listener != null && lastSelectedMessage != null) {
					listener.onOutboxMessageClick(lastSelectedMessage);
				}
			}
		});
		
		Settings settings = new Settings(context);
		int width = settings.getDisplayWidth();
		
		outboxListAdapter.enableAd(context, width, 3, getClass().getName());
	}

	
	/**
	 * sets up the tabs to switch between inbox and outbox
	 */
	private void setupTabs() {
		//setup events of tabs
		findViewById(R.id.btn_inbox).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewSelectionListener.onInboxClick();
			}
		});
		findViewById(R.id.btn_outbox).setOnClickListener(new OnClickListener() {
			// Clicking a checked CompoundButton toggles it off, so the outbox tab is set back to
			// checked before the selection is reported.
			public void onClick(View v) {
				//always checked
				((CompoundButton)findViewById(R.id.btn_outbox)).setChecked(true);

				viewSelectionListener.onOutboxClick();
			}
		});
	}
	
	public void setViewSelectionListener(Inbox.ViewSelectionTabbarListener listener){
		this.viewSelectionListener = listener;
	}


	public void load()
	{
		loadFirstMessages();
	}

	/**
	 * loads the outbox data
	 */
	private void loadFirstMessages(){
		//create the callback
		OutboxCallback callback = new OutboxCallback(){
			public void onSuccess(VZCommonResponse result) {
				setLoading(false);

				// setItems replaces the current list, so a refresh discards pages appended
				// earlier.
				outboxListAdapter.setItems(result.getValues());
				// Scrolling is wired only here, so loadAdditionalMessages cannot run before the
				// first page has arrived.
				setupScrolling();

			}
		};

		// Loading is switched on before the request, and each callback path switches it off again.
		setLoading(true);
		controller.load(callback);
	}

	/**
	 * sets the loading state
	 * @param isLoading
	 */
	private void setLoading(boolean isLoading){
		refreshButton.setLoading(isLoading);

		//the empty text follows the controller's state
		footerView.setLoading(isLoading);
		// The empty flag is read from the controller on every state change, not taken from the
		// response.
		footerView.setEmpty(controller.isEmpty());

	}


	/**
	 * loads more messages and updates the list
	 */
	private void loadAdditionalMessages(){
		//create the callback
		OutboxCallback callback = new OutboxCallback(){
			public void onSuccess(VZCommonResponse result) {
				setLoading(false);

				//append the loaded messages, if any
				int count = result.getCount();
				// A page with zero results adds nothing to the adapter, but loading is still
				// switched off above.
				if(count > 0) {

					outboxListAdapter.addItems(result.getValues());
				}
			}
		};

		boolean loadedAtLeastOneMessage = controller.loadAdditional(callback);
		// The controller's return value decides whether the loading indicator is shown; when it is
		// false, no progress appears.
		setLoading(loadedAtLeastOneMessage);
	}

	public void setListener(OutboxListener l) {
		listener = l;
	}

	void setupScrolling() {
		if(!scrollingAlreadySetUp) {
			scrollingAlreadySetUp = true;

			outboxList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// just pass on
					outboxListAdapter.onScrollStateChanged(view, scrollState);
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// load additional messages?
					if(firstVisibleItem + visibleItemCount > totalItemCount - 1) {
						loadAdditionalMessages();
					}
				}
			});
		}
	}


	public void remove(JSONObject message) {
		// All adapter entries matching the message predicate are removed, then the controller is
		// told so that its empty state stays in step.
		this.outboxListAdapter.remove(new MessageEqualsPredicate(message));
		controller.itemHasBeenRemoved();

		if(controller.isEmpty()){
			footerView.setEmpty(true);
		}
	}
	
	
	/**
	 * Sends the omniture tracking request
	 * 
	 * @param subSection
	 */
	private void sendOmnitureTrackRequest(String subSection){
		Omniture.track("Messages", subSection, null);
	}

	/**
	 * Shared error handling for the first and later loads: both failure paths switch loading off
	 * and report ERROR_LOAD_OUTBOX, so subclasses only supply onSuccess.
	 */
	private abstract class OutboxCallback implements VZRpcCallback<VZCommonResponse>
	{
		public void onRpcException(RpcException e)
		{
			setLoading(false);

			ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_LOAD_OUTBOX, e);

		}

		public void onVZServerException(VZServerException e)
		{
			setLoading(false);

			ExceptionController.handleException(getContext(), ExceptionController.ERROR_LOAD_OUTBOX);
		}
	}
}
