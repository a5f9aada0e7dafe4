package net.obveno.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ViewAnimator;

import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.view.messages.Inbox;
import net.obveno.android.view.messages.InboxMessage;
import net.obveno.android.view.messages.Outbox;
import net.obveno.android.view.messages.OutboxMessage;

import org.json.JSONObject;

/**
 * Messages tab: inbox, outbox and one opened message of either, as the children of a ViewAnimator.
 * The views load and page by themselves; this activity switches between them and passes on what
 * one view does to another (a deleted message leaves its list, a read one updates its row).
 */
public class MessagesActivity extends StyledActivity implements Activatable, Inbox.ViewSelectionTabbarListener,
		Inbox.InboxListener, InboxMessage.InboxMessageListener, Outbox.OutboxListener,
		OutboxMessage.OutboxMessageListener {

	// Positions of the views in the animator.
	private static final int VIEW_INBOX = 0;
	/**
	 * Each message view sits directly after its list. onKeyDown relies on this, as do the other
	 * positions on the layout's child order.
	 */
	private static final int VIEW_INBOX_MESSAGE = 1;
	private static final int VIEW_OUTBOX = 2;
	private static final int VIEW_OUTBOX_MESSAGE = 3;

	private ViewAnimator animator;
	private Inbox inbox;
	private InboxMessage inboxMessage;
	private Outbox outbox;
	private OutboxMessage outboxMessage;
	/** The outbox is loaded when it is first shown. */
	private boolean outboxLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_activity);

		animator = (ViewAnimator) findViewById(R.id.animator);
		inbox = (Inbox) findViewById(R.id.inbox);
		inboxMessage = (InboxMessage) findViewById(R.id.inbox_message);
		outbox = (Outbox) findViewById(R.id.outbox);
		outboxMessage = (OutboxMessage) findViewById(R.id.outbox_message);

		inbox.setViewSelectionListener(this);
		outbox.setViewSelectionListener(this);
		inbox.setListener(this);
		inboxMessage.setListener(this);
		outbox.setListener(this);
		outboxMessage.setListener(this);

		// Only the inbox loads at start; the outbox waits until it is first shown.
		inbox.load();
	}

	@Override
	public void onActivate(boolean isGoingBack) {
		Omniture.track("Messages", null, null);
		// checkAndClear runs first, so the flag is cleared even while the outbox is unloaded. Its
		// first load will be current anyway. With the operands swapped, the flag would stay set.
		if (ApplicationState.MESSAGE_WAS_WRITTEN.checkAndClear() && outboxLoaded) {
			outbox.load();
		}
		// New inbox messages reported elsewhere reload the inbox on return to the tab.
		if (ApplicationState.NEW_INBOX_MESSAGES_AVAILABLE.checkAndClear()) {
			inbox.load();
		}
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public void onInboxClick() {
		// A view checks its own tab button again; the other one stays checked from the click.
		((CompoundButton) inbox.findViewById(R.id.btn_outbox)).setChecked(false);
		animator.setDisplayedChild(VIEW_INBOX);
	}

	@Override
	public void onOutboxClick() {
		// The first showing loads the outbox; later showings keep the list as it is.
		if (!outboxLoaded) {
			outboxLoaded = true;
			outbox.load();
		}
		((CompoundButton) outbox.findViewById(R.id.btn_inbox)).setChecked(false);
		animator.setDisplayedChild(VIEW_OUTBOX);
	}

	@Override
	public void onInboxMessageClick(JSONObject message) {
		inboxMessage.display(message);
		animator.setDisplayedChild(VIEW_INBOX_MESSAGE);
	}

	@Override
	public void onInboxMessageDeleted(JSONObject message) {
		// The deleted message leaves the list first, then the list is shown without it.
		inbox.remove(message);
		animator.setDisplayedChild(VIEW_INBOX);
	}

	@Override
	public void onInboxMessageUpdated(JSONObject message) {
		// The opened message is read now: its row changes, and the home teaser's count with it.
		inbox.updateSelectedMessage();
		ApplicationState.INBOX_MESSAGE_HAS_BEEN_READ.set();
	}

	@Override
	public void onOutboxMessageClick(JSONObject message) {
		outboxMessage.display(message);
		animator.setDisplayedChild(VIEW_OUTBOX_MESSAGE);
	}

	@Override
	public void onOutboxMessageDeleted(JSONObject message) {
		// Same for the outbox: the message is removed, then its list is shown.
		outbox.remove(message);
		animator.setDisplayedChild(VIEW_OUTBOX);
	}

	/**
	 * Back from an opened message returns to its list; from a list it leaves the tab.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int shown = animator.getDisplayedChild();
			if (shown == VIEW_INBOX_MESSAGE || shown == VIEW_OUTBOX_MESSAGE) {
				// The list of an opened message is the position just before it.
				animator.setDisplayedChild(shown - 1);
				return true;
			}
		}
		// From a list, Back is left to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
