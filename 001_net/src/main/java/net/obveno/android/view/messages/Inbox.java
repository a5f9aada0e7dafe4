/*
 * Shows the inbox as a paged list of messages and keeps that list in step with loads, removals and
 * single-message refreshes. init inflates the layout, wires the refresh, write and tab buttons,
 * and builds a JSONAdapter that renders each JSON message into a row, with a custom renderer for
 * the status icon. load starts a first-page request through InboxController. Its callback replaces
 * the rows and installs, once, a scroll listener that asks for more pages whenever the end of the
 * list is visible. A row click stores the message and notifies the InboxListener, and
 * updateSelectedMessage later refetches just that message from the server. setLoading keeps the
 * refresh button and footer in line with the controller's loading and empty state.
 */
package net.obveno.android.view.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.obveno.android.R;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.InboxController;
import net.obveno.android.model.MessageEqualsPredicate;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONObject;

public class Inbox extends LinearLayout
{
	/**
	 * Handed to the InboxController when it is created; nothing else in this class reads it.
	 */
	private static final int LIMIT = 10;

	private RefreshButton	refreshButton;
	private ListView		inboxList;
	private JSONAdapter inboxListAdapter;

	private LoadingEmptyFooter	footerView;
	private static final String	TAG	= "Inbox";

	private InboxListener listener;
	ViewSelectionTabbarListener viewSelectionListener;
    InboxController controller;

	public Inbox(Context context)
	{
		super(context);
		init();
	}

	public Inbox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setOrientation(VERTICAL);
        Context context = getContext();
        // Created before the layout and adapter, because setLoading and remove read
        // controller.isEmpty.
        controller = new InboxController(context, LIMIT);

		// Inflate the layout
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.inbox, this, true);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				load();
				sendOmnitureTrackRequest("Inbox");
			}
		});

		setupTabs();

		View btnWriteMessage = findViewById(R.id.write_message);
		btnWriteMessage.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				getContext().startActivity(
						Utils.getTabSwitchIntent("write_message"));
				sendOmnitureTrackRequest("WriteMessage");
			}
		});

		// Setup the list

		inboxList = (ListView) findViewById(android.R.id.list);
		footerView = new LoadingEmptyFooter(context);
		footerView.setEmptyText(R.string.messages_empty);
		// The footer is added as a non-selectable row, so taps on it do not reach the item click
		// listener.
		inboxList.addFooterView(footerView, null, false);


		// The three arrays are matched by index: entry i renders keys[i] as viewTypes[i] into
		// views[i]. For example, "createTime" is rendered as a timestamp into R.id.date. All three
		// arrays must keep the same length and order.
		String[] keys = new String[] {"android_fullname", "createTime", "title", "content", "imageUrl", "status"};
		int[] viewTypes = new int[] { JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_TIMESTAMP, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_IMAGE, JSONAdapter.KEY_TYPE_CUSTOM };
		int[] views = new int[] { R.id.fullname, R.id.date, R.id.subject, R.id.message, R.id.avatar, R.id.status };
		inboxListAdapter = new JSONAdapter(context, R.layout.inbox_list_item, keys, viewTypes, views);
		// Only "status" is declared KEY_TYPE_CUSTOM, so this renderer only ever paints the status
		// ImageView.
		inboxListAdapter.setCustomRenderListener(new JSONAdapter.CustomRenderListener()
		{
			@Override
			public void onRender(JSONObject item, String key, View view)
			{
				StyledResources styledResources = new StyledResources(Inbox.this.getContext());
				String status = item.optString(key);
				if (status == null)
				{
					status = "";
				}
				// Each known status picks a themed drawable by name, so "answered" yields
				// message_answered; any other value leaves -1.
				int resImage = -1;
				if (status.equals("read"))
				{
					resImage = styledResources.getDrawableId("message_read");
				}
				else if (status.equals("new"))
				{
					resImage = styledResources.getDrawableId("message_new");
				}
				else if (status.equals("answered"))
				{
					resImage = styledResources.getDrawableId("message_answered");
				}
				else if (status.equals("forwarded"))
				{
					resImage = styledResources.getDrawableId("message_forwarded");
				}
				((ImageView) view).setImageResource(resImage);
			}

            // Clears the status icon instead of looking one up.
            @Override
            public void onRenderTemporary(JSONObject item, String key, View view)
            {
                ((ImageView) view).setImageDrawable(null);
            }

		});

		inboxList.setAdapter(inboxListAdapter);
		inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id)
			{
				// Kept so that updateSelectedMessage can refetch this message later. The listener
				// is called only when the adapter returns a non-null item for the tapped position.
				lastSelectedMessage = inboxListAdapter.getItem(position);
				if (listener != null && lastSelectedMessage != null) listener.onInboxMessageClick(lastSelectedMessage);
			}
		});

		Settings settings = new Settings(context);
		int width = settings.getDisplayWidth();
		// Passes the display width, the value 3 and this class name to the adapter's ad support.
		inboxListAdapter.enableAd(context, width, 3, getClass().getName());
	}


	private void setupTabs()
	{
		findViewById(R.id.btn_inbox).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((CompoundButton) findViewById(R.id.btn_inbox))
								.setChecked(true);
						// Assumes setViewSelectionListener was called before either tab can be
						// tapped; neither handler checks for null.
						viewSelectionListener.onInboxClick();
					}
				});

		findViewById(R.id.btn_outbox).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						viewSelectionListener.onOutboxClick();
					}
				});
	}

	public void setViewSelectionListener(
			ViewSelectionTabbarListener viewSelectionListener)
	{
		this.viewSelectionListener = viewSelectionListener;
	}

	/**
	 * Guards setupScrolling so repeated loads do not install the scroll listener more than once.
	 */
	private boolean	scrollingAlreadySetUp;
    private JSONObject lastSelectedMessage = null;

	public void load()
	{
		loadFirstMessages();
	}

	private void loadFirstMessages()
	{
        // The loading state is shown before the request starts, so the footer and refresh button
        // reflect it at once.
        setLoading(true);
        controller.load(loadFirstCallback);
	}

    private InboxCallback loadFirstCallback = new InboxCallback()
    {
        @Override
        public void onSuccess(VZCommonResponse result) {
            // The whole list is replaced with the first page. Infinite scrolling is enabled only
            // after the first page has arrived.
            setLoading(false);
            inboxListAdapter.setItems(result.getValues());
            setupScrolling();
        }
    };




	private void loadAdditionalInboxMessages()
	{
        // The controller reports whether it actually started a request, and that value becomes the
        // loading state.
        boolean isLoading = controller.loadAdditional(loadAdditionalCallback);
        setLoading(isLoading);
    }

    private InboxCallback loadAdditionalCallback = new InboxCallback()
    {
        @Override
        public void onSuccess(VZCommonResponse result) {
            setLoading(false);
            // An empty page leaves the rows untouched.
            if (result.getCount() > 0)
            {
                inboxListAdapter.addItems(result.getValues());
            }
        }
    };




	void setupScrolling()
	{
		if (!scrollingAlreadySetUp) {
			scrollingAlreadySetUp =  true;
			inboxList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// With firstVisibleItem 5, visibleItemCount 6 and totalItemCount 11,
					// lastVisibleItem is 11 and 11 > 10, so more messages are requested. This
					// fires on every scroll callback while the end is visible, and the
					// controller's return value decides whether a request is made.
					int lastVisibleItem = firstVisibleItem + visibleItemCount;

					if (lastVisibleItem > totalItemCount - 1)
					{
						loadAdditionalInboxMessages();
					}

				}

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // Forwards scroll state changes to the adapter.
                    inboxListAdapter.onScrollStateChanged(view, scrollState);
                }
            });
		}
	}


	protected void setLoading(boolean isLoading)
	{
		refreshButton.setLoading(isLoading);
		footerView.setLoading(isLoading);
		// The empty text is shown or hidden from the controller's state each time loading changes.
		footerView.setEmpty( controller.isEmpty() );
	}

	public void remove(JSONObject message)
	{
		// Drops every row matching the message, then informs the controller, whose isEmpty decides
		// whether the footer switches to its empty text.
		inboxListAdapter.remove(new MessageEqualsPredicate(message));
		controller.itemHasBeenRemoved();

		if (controller.isEmpty())
		{
			footerView.setEmpty(true);
		}
	}

	public void update(JSONObject message)
	{
		int position = inboxListAdapter.getPosition(new MessageEqualsPredicate(message));

		// If the message is no longer in the adapter, the whole list is reloaded instead of
		// patched.
		if (position < 0)
		{
			load();
		}
		else
		{
			Context context = getContext();
			// Fetches one message with the list position as offset, assuming the server order
			// still matches the adapter order; the ad's placeholder row before it is no message.
			int adPosition = inboxListAdapter.getPosition((JSONObject) null);
			// With the ad row at position 3 and the message at 5, offset is 4. With the ad row at
			// 7, or no ad row, the offset stays 5.
			int offset = adPosition >= 0 && adPosition < position ? position - 1 : position;
			VZApiClient.getInstance(context).getInboxMessages(1, offset, new VZRpcCallback<VZCommonResponse>()
			{
				@Override
				public void onSuccess(VZCommonResponse result)
				{
					// Nothing is patched when the server returns no message for that offset.
					if (result.getCount() == 0 || message == null)
					{
						return;
					}
					// The matching row is replaced by the first returned object.
					inboxListAdapter.update(new MessageEqualsPredicate(message), result.getValues().optJSONObject(0));
				}

				@Override
				public void onRpcException(RpcException e)
				{
					ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_LOAD_MESSAGES_FAILED, e);
				}

				@Override
				public void onVZServerException(VZServerException e)
				{
					ExceptionController.handleException(getContext(), ExceptionController.ERROR_LOAD_MESSAGES_FAILED);
				}
			});
		}
	}

	public void setListener(InboxListener listener)
	{
		this.listener = listener;
	}

    public void updateSelectedMessage()
    {
        if (lastSelectedMessage != null)
        {
            update(lastSelectedMessage);
            // Cleared after one update, so a second call does nothing until another row is
            // clicked.
            lastSelectedMessage = null;
        }
    }

    private void sendOmnitureTrackRequest(String subSection)
	{
		Omniture.track("Messages", subSection, null);
	}

    /**
     * Shared failure handling for both page callbacks: loading is cleared and the load error is
     * reported. Subclasses supply only onSuccess.
     */
    private abstract class InboxCallback implements VZRpcCallback<VZCommonResponse>
    {

        @Override
        public void onRpcException(RpcException e)
        {
            setLoading(false);
            ExceptionController.handleRpcException(getContext(), ExceptionController.ERROR_LOAD_MESSAGES_FAILED, e);
        }

        @Override
        public void onVZServerException(VZServerException e)
        {
            setLoading(false);
            ExceptionController.handleException(getContext(), ExceptionController.ERROR_LOAD_MESSAGES_FAILED);
        }
    }

	/**
	 * Implemented by the host to open a tapped message.
	 */
	public interface InboxListener
	{
		void onInboxMessageClick(JSONObject message);
	}

	/**
	 * Receives taps on the inbox and outbox tabs.
	 */
	public interface ViewSelectionTabbarListener
	{
		void onInboxClick();

		void onOutboxClick();
	}
}
