/*
 * Feeds a chat RecyclerView in which position 0 is always a header row holding a progress bar,
 * with the entries of messages after it, so an adapter position equals a list index plus
 * headerCount. Older pages are prepended through addOlderMessages. Live messages are appended
 * through addMessage, which buffers them until the first page has loaded and drops ids already
 * present. Binding the header while pages remain sends the next get_messages_chat request, so
 * scrolling to the top drives paging. Selection is keyed by each message's utcTimestamp string,
 * and setupSelectionTracker must run before any message row is bound because bindMessage reads
 * selectionTracker.
 */
package beltavel.main.chat;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import app.xmpp.ApiClient;

import app.chat.media.AudioChatItem;
import app.chat.media.ImageChatItem;
import app.chat.media.RemovedMessageItem;
import app.chat.media.TextMessage;
import app.chat.media.VideoMessage;

import selection.ContactItemKey;
import app.selection.MessageDetailsLookup;

import app.util.AppUtils;

import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import beltavel.main.R;

public class ChatAdapter extends RecyclerView.Adapter
{
	/**
	 * In the branch taken after reachedEnd it bounds page, and it is compared with the page count
	 * before the history dialog is shown.
	 */
	public int totalMessages;

	public SelectionTracker selectionTracker;
	private final int defaultType = -1;
	private final ChatActivity activity;
	public boolean clickable = false;
	public List messages;
	private ProgressBar progressBar;
	private final String username;
	private final String friendId;
	private final String chatId;
	/**
	 * Serves as the divisor of activity.totalMsgs in getPageCount; bindMessage sends paging
	 * requests only while it is above zero.
	 */
	public int itemHeight;
	private MediaPlayer mediaPlayer;
	/**
	 * A 1-based page counter: bindMessage increments it before each request, and reloadMessages
	 * resets it to 1.
	 */
	public int page;
	/**
	 * Counts the rows before the first message; every conversion between an adapter position and a
	 * list index adds or subtracts it.
	 */
	private int headerCount = 1;
	private boolean initialLoaded = false;
	/**
	 * Holds messages received before the first page, which addOlderMessages replays; they always
	 * carry a real messageId because addMessage handles -1 before it buffers.
	 */
	private Queue pendingMessages = new LinkedList<ChatMessage>();

	private boolean refreshing = false;
	public int loadStep;
	/**
	 * Limits the history subscription dialog to one showing per adapter.
	 */
	private boolean notified = false;

	/**
	 * Once set it stays true, so later binds skip the subscription check and page with
	 * fullMsgs=true.
	 */
	private boolean reachedEnd = false;

	public ChatAdapter(ChatActivity context, String username, String friendId, String chatId, ChatMessage[] initialMessages)
	{
		// Copies into an ArrayList because Arrays.asList returns a fixed-size list, and addMessage
		// and addOlderMessages insert into this one.
		messages = new ArrayList(Arrays.asList(initialMessages));
		activity = context;
		page = 1;
		this.username = username;
		this.friendId = friendId;
		this.chatId = chatId;
		mediaPlayer = new MediaPlayer();
	}

	private int getPageCount()
	{
		// Rounds up so a partial page counts: totalMsgs 45 with itemHeight 20 gives ceil(2.25) =
		// 3. With itemHeight 0 the double division gives Infinity, cast to Integer.MAX_VALUE, or
		// NaN for 0/0, cast to 0.
		return (int) Math.ceil((double) activity.totalMsgs / itemHeight);
	}

	private void releaseMedia(List oldMessages)
	{
		// Only audio items are released here; every other kind is left as it is.
		for (ChatMessage chatMessage : (List<ChatMessage>) oldMessages)
		{
			if (chatMessage instanceof AudioChatItem)
			{
				((AudioChatItem) chatMessage).release();
			}
		}
	}

	private void showProgress()
	{
		// progressBar is set only once a header holder exists, so calls made before that do
		// nothing.
		if (progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void addOlderMessages(List olderMessages)
	{
		// Inserting at index 0 places the older page, in its own order, above everything already
		// shown.
		messages.addAll(0, olderMessages);
		notifyDataSetChanged();

		// messages that arrived before the first page was loaded
		for (ChatMessage item: (Queue<ChatMessage>) pendingMessages) {
			// Passing ignoreBuffer=true skips the buffer check, so each message goes straight to
			// the duplicate scan, and that scan stops a replay on a later call from adding the
			// same message twice.
			addMessage(item, true);
		}

		// This is set after the replay, so messages arriving from now on are added directly.
		initialLoaded = true;
	}

	public void addMessage(ChatMessage chatMessage, boolean ignoreBuffer)
	{
		// -1 is the ChatMessage default id; such messages are appended at once, with no buffering
		// and no duplicate check.
		if (chatMessage.messageId == -1)
		{
			messages.add(chatMessage);
			notifyDataSetChanged();
			return;
		}

		// Before the first page arrives, a live message is queued so that it ends up below the
		// older messages that addOlderMessages prepends.
		if (!initialLoaded && !ignoreBuffer) {
			pendingMessages.add(chatMessage);
			return;
		}

		// A linear scan by messageId ignores a message that is already listed, for example one
		// that was both buffered and returned in the first page.
		for (ChatMessage message : (List<ChatMessage>) messages) {
			if (message.messageId == chatMessage.messageId) {
				return;
			}
		}

		messages.add(chatMessage);
		notifyDataSetChanged();
	}

	public void reloadMessages()
	{
		// The list is swapped rather than cleared, so the background task can walk the old list
		// while the adapter already shows only the header.
		final List oldMessages = messages;
		messages = new ArrayList(Arrays.asList(new ChatMessage[0]));
		page = 1;
		// This makes the next header bind hide the progress bar.
		refreshing = true;
		loadStep = 0;

		notifyDataSetChanged();

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void[] params)
			{
				// Releases the old audio items on a background thread instead of the main thread.
				releaseMedia(oldMessages);
				return null;
			}
		}.execute(null, null, null);
	}

	// Adapter position of the message with this timestamp, 0 when not found
	public int findPositionById(String timestamp)
	{
		int pos = 0;

		while (pos < messages.size())
		{
			if (timestamp.equals(((ChatMessage)messages.get(pos)).utcTimestamp))
			{
				// Adding 1 skips the header: the message at list index 0 is at adapter position 1.
				return pos + 1;
			}

			pos++;
		}

		return 0;
	}

	public ChatMessage getMessageAt(int position)
	{
		// Subtracting headerCount maps adapter position 1 to list index 0; an empty or null list
		// returns null.
		if (messages != null && messages.size() > 0) return (ChatMessage) messages.get(position - headerCount);
		return null;
	}

	public void requestMessages(boolean fullMessages)
	{
		// Shows the header's progress bar and then sends the current page, which bindMessage has
		// just incremented.
		showProgress();
		Map<String, Object> params = new HashMap<>();
		params.put("idChat", chatId);
		params.put("username", username);
		params.put("idFriend", friendId);
		params.put("page", page);
		// fullMessages is true only when called from the branch taken after reachedEnd.
		params.put("fullMsgs", fullMessages);

		ApiClient.sendRequest(activity, params, "get_messages_chat");
	}

	public ChatMessage getMessageById(String timestamp)
	{
		// The +1 in findPositionById and the -headerCount in getMessageAt cancel out, so this
		// reads the list entry that has that timestamp.
		return getMessageAt(findPositionById(timestamp));
	}

	public List getTextMessages()
	{
		List tempMessages = new ArrayList(Arrays.asList(new TextMessage[0]));

		for (int i = 0; i < messages.size(); ++i)
		{
			// Keeps only the messages whose sent flag is false.
			if (!((ChatMessage)messages.get(i)).sent)
			{
				int type = AppUtils.getMessageType((ChatMessage)messages.get(i));

				// Type 1 is the kind that bindMessage binds as a TextMessage, so the cast below
				// matches.
				if (type == 1)
				{
					tempMessages.add((TextMessage)messages.get(i));
				}
			}
		}

		return tempMessages;
	}

	public void hideProgress()
    {
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}
    }

	public boolean noneSelectedRemoved()
	{
		// Selection keys are utcTimestamp strings (see getKey in setupSelectionTracker), so each
		// one is looked up by timestamp; the method returns false at the first removed message.
		Iterator iterator = selectionTracker.getSelection().iterator();

		while (iterator.hasNext())
		{
			String timestamp = (String) iterator.next();

			if (getMessageById(timestamp).removed)
			{
				return false;
			}
		}

		return true;
	}

	public void bindMessage(ChatViewHolder chatViewHolder, int position)
	{
		int viewType = getItemViewType(position);
		ViewGroup.LayoutParams layoutParams;

		if (viewType == 0)
		{
			layoutParams = chatViewHolder.rootView.getLayoutParams();
			// When there are no messages, the header fills the list.
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// After reloadMessages, the next bind of the header hides the progress bar.
			if (refreshing)
			{
				hideProgress();
			}

			// A count of 1 means only the header exists. Otherwise the WRAP_CONTENT set above
			// undoes any MATCH_PARENT left from an earlier bind of the same view.
			if (getItemCount() == 1)
			{
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				chatViewHolder.rootView.setLayoutParams(layoutParams);
			}

			chatViewHolder.rootView.setLayoutParams(layoutParams);
		}
		else
		{
			ChatMessage chatMessage = getMessageAt(position);

			// A row is drawn as activated when its timestamp key is in the selection, which is the
			// same key scheme the key provider uses.
			chatViewHolder.setActivatedState(selectionTracker
					.isSelected(String.valueOf(((ChatMessage)messages.get(position-headerCount)).utcTimestamp)));


			// Each type is cast to the class paired with it here; types 4 and 5 share the image
			// binding.
			if (viewType == 2)
			{
				((VideoMessage)chatMessage).bind(chatViewHolder.videoContainer,
						activity,
						chatViewHolder.infoText,
						chatViewHolder.contentWithBackground,
						chatViewHolder.content,
						chatViewHolder.contentWrap);
			}
			else if (viewType == 3)
			{
				((AudioChatItem)chatMessage).bind(activity,
						chatViewHolder.audioContainer,
						chatViewHolder.infoText,
						chatViewHolder.contentWithBackground,
						chatViewHolder.content,
						chatViewHolder.contentWrap);
			}
			else if (viewType == 4 || viewType == 5)
			{
				((ImageChatItem)chatMessage).bindImage(chatViewHolder.imageView,
						activity,
						chatViewHolder.infoText,
						chatViewHolder.contentWithBackground,
						chatViewHolder.content,
						chatViewHolder.contentWrap);
			}
			else if (viewType == 1)
			{
				((TextMessage)chatMessage).bind(activity,
						chatViewHolder.infoText,
						chatViewHolder.messageText,
						chatViewHolder.replyToText,
						chatViewHolder.replyToContainer,
						chatViewHolder.rootView,
						chatViewHolder.contentWithBackground,
						chatViewHolder.content,
						chatViewHolder.contentWrap);
			}
			else if(viewType == 6)
			{
				// A removed message is drawn by a new RemovedMessageItem that carries over the
				// original's sent, date, timestamp, id and removed fields, so a message of any
				// kind can appear as removed.
				RemovedMessageItem msgRemoved = new RemovedMessageItem();
				msgRemoved.sent = chatMessage.sent;
				msgRemoved.createdDate = chatMessage.createdDate;
				msgRemoved.utcTimestamp = chatMessage.utcTimestamp;
				msgRemoved.messageId = chatMessage.messageId;
				msgRemoved.removed = chatMessage.removed;
				msgRemoved.bindRemovedMessage(activity,
						chatViewHolder.infoText,
						chatViewHolder.messageText,
						chatViewHolder.replyToText,
						chatViewHolder.replyToContainer,
						chatViewHolder.rootView,
						chatViewHolder.contentWithBackground,
						chatViewHolder.content,
						chatViewHolder.contentWrap);
			}
		}

		// Load the next page when the header row becomes visible
		if(reachedEnd || (getPageCount() > 0 && page > getPageCount() - 1 && AppUtils.showSubscriptionDialog(false, activity)))
		{
			// This branch is reached once page exceeds getPageCount() - 1 and
			// showSubscriptionDialog(false, activity) returns true, and the flag keeps it for
			// every later bind. Example: with count 3, header binds first move page 1→2→3 through
			// the else branch, and then this check runs.
			reachedEnd = true;
			// In this branch further pages are requested with fullMsgs=true and are bounded by
			// totalMessages instead of the page count.
			if(position == 0 && itemHeight > 0 && page < totalMessages)
			{
				page++;
				requestMessages(true);
			}
		}
		else if(position == 0 && itemHeight > 0 && page < getPageCount())
		{
			// Normal paging: only a header bind with page below the count advances page and
			// requests the next page without fullMsgs.
			page++;
			requestMessages(false);
		}

		// This check runs on every bind. Example: with count 3 and totalMessages 10, the dialog
		// appears once page reaches 3, and notified stops it from repeating.
		if(page == getPageCount() && totalMessages > getPageCount() && !notified)
		{
			AppUtils.showHistorySubscriptionDialog(activity);
			notified = true;
		}
	}

	/**
	 * Holds the views of one row; which fields are filled depends on the view type passed to the
	 * constructor, and the rest stay null.
	 */
	public class ChatViewHolder extends RecyclerView.ViewHolder
	{
		public View rootView;
		LinearLayout contentWrap;
		LinearLayout contentWithBackground;
		LinearLayout content;
		TextView infoText;
		FrameLayout videoContainer;
		FrameLayout audioContainer;
		ImageView imageView;
		LinearLayout replyToContainer;
		EmojiTextView replyToText;
		EmojiTextView messageText;

		public ChatViewHolder(View view, int viewType)
		{
			super(view);
			rootView = view;

			if (viewType == 0)
			{
				// Writes the adapter's progressBar field, so showProgress and hideProgress act on
				// the most recently created header.
				progressBar = (ProgressBar) view.findViewById(R.id.progressBarSmall);
			}
			else if (viewType == 2)
			{
				contentWrap = (LinearLayout) view.findViewById(R.id.contentWrap);
				contentWithBackground = (LinearLayout) view.findViewById(R.id.contentWithBackground);
				content = (LinearLayout) view.findViewById(R.id.content);
				infoText = (TextView) view.findViewById(R.id.txtInfo);
				videoContainer = (FrameLayout) view.findViewById(R.id.msgVideoContainer);
			}
			else if (viewType == 3)
			{
				contentWithBackground = (LinearLayout) view.findViewById(R.id.contentWithBackground);
				content = (LinearLayout) view.findViewById(R.id.content);
				contentWrap = (LinearLayout) view.findViewById(R.id.contentWrap);
				audioContainer = (FrameLayout) view.findViewById(R.id.msgAudioContainer);

				infoText = (TextView) view.findViewById(R.id.txtInfo);
			}
			else if ((viewType == 4 || viewType == 5))
			{
				contentWithBackground = (LinearLayout) view.findViewById(R.id.contentWithBackground);
				content = (LinearLayout) view.findViewById(R.id.content);
				contentWrap = (LinearLayout) view.findViewById(R.id.contentWrap);
				infoText = (TextView) view.findViewById(R.id.txtInfo);
				imageView = (ImageView) view.findViewById(R.id.imageMsg);
			}
			else
			{
				// Type 1, type 6 and any unknown type arrive here and look up the text-row views.
				contentWithBackground = (LinearLayout) view.findViewById(R.id.contentWithBackground);
				content = (LinearLayout) view.findViewById(R.id.content);
				contentWrap = (LinearLayout) view.findViewById(R.id.contentWrap);
				messageText = (EmojiTextView) view.findViewById(R.id.txtMessage);
				replyToText = (EmojiTextView) view.findViewById(R.id.replyTo);
				replyToContainer = (LinearLayout) view.findViewById(R.id.contentReplyto);

				infoText = (TextView) view.findViewById(R.id.txtInfo);
			}
		}

		void setActivatedState(boolean activated) {
			rootView.setActivated(activated);
		}

		public ItemDetailsLookup.ItemDetails getItemDetails()
		{
			try
			{
				// getBindingAdapterPosition returns NO_POSITION (-1) for a holder that is not
				// bound; getMessageAt then throws, and the catch turns that into null.
				int index = getBindingAdapterPosition();
				ChatMessage message = getMessageAt(index);

				if (message != null)
				{
					String timestamp = message.utcTimestamp;

					// The key pairs the adapter position with the timestamp string, matching the
					// keys that getKey produces.
					return new ContactItemKey(index, String.valueOf(timestamp));
				}
			}
			catch(Exception ex)
			{
			}

			return null;
		}
	}

	@Override
	public ChatAdapter.ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		ChatViewHolder holder = null;

		if (viewType == 0)
		{
			// The header is inflated with the parent's context, while message rows use the
			// activity's inflater.
			RelativeLayout inflaterLayout = (RelativeLayout) LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.progressdialogs, viewGroup, false);
			holder = new ChatViewHolder(inflaterLayout, viewType);
		}
		else if (viewType == 6)
		{
			View view = activity.getLayoutInflater().inflate(R.layout.list_removed_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}
		else if (viewType == 2)
		{
			View view = activity.getLayoutInflater().inflate(R.layout.list_vid_chat_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}
		else if (viewType == 3)
		{
			View view = activity.getLayoutInflater().inflate(R.layout.list_aud_chat_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}
		else if (viewType == 4)
		{
			View view = activity.getLayoutInflater().inflate(R.layout.list_img_chat_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}
		else if (viewType == 5)
		{
			// Type 5 uses the same layout as type 4, and ChatViewHolder and bindMessage also treat
			// the two alike.
			View view = activity.getLayoutInflater().inflate(R.layout.list_img_chat_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}
		else
		{
			// Type 1 and any unrecognised type use the text layout.
			View view = activity.getLayoutInflater().inflate(R.layout.list_text_chat_message, viewGroup, false);
			holder = new ChatViewHolder(view, viewType);
		}

		return holder;
	}

	public void setupSelectionTracker()
	{
		// StorageStrategy.createStringStorage stores the timestamp keys as strings, so the
		// selection can be saved and restored along with the tracker.
		SelectionTracker.Builder trackerBuilder =
				new SelectionTracker.Builder("my-selection-chat-id",
				activity.rv, new ItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED)
		{
			@Override
			public int getPosition(Object object)
			{
				return positionOf((String) object);
			}

			@Override
			public String getKey(int position)
			{
				// The key is the message's utcTimestamp, and position-headerCount turns the
				// adapter position into a list index; position 0 is the header and has no list
				// entry.
				return String.valueOf(((ChatMessage) messages.get(position-headerCount)).utcTimestamp);
			}

			public int positionOf(String s)
			{
				// findPositionById returns 0 for an unknown key, and 0 is the header, so an
				// unknown key is reported as NO_POSITION.
				return findPositionById(s) > 0 ? findPositionById(s) : RecyclerView.NO_POSITION;
			}
		}, new MessageDetailsLookup(activity.rv), StorageStrategy.createStringStorage()).withSelectionPredicate(SelectionPredicates.createSelectAnything());

		// Every message-row bind in bindMessage reads this field, so it must be set before the
		// first bind.
		selectionTracker = trackerBuilder.build();
		selectionTracker.addObserver(new SelectionTracker.SelectionObserver()
		{
			private void refreshMessages()
			{
				notifyDataSetChanged();
			}


			@Override
			public void onSelectionChanged()
			{
				super.onSelectionChanged();
				// Rebuilds the options menu so that its items follow the current selection.
				activity.invalidateOptionsMenu();
			}

			@Override
			public void onSelectionRefresh()
			{
				super.onSelectionRefresh();
			}

			@Override
			public void onSelectionRestored()
			{
				super.onSelectionRestored();
			}

			@Override
			public void onItemStateChanged(Object object, boolean b)
			{
				// The tracker uses string storage, so the key is a String here; the call forwards
				// to the typed overload.
				onItemStateChanged((String) object, b);
			}

			public void onItemStateChanged(String key, boolean selected)
			{
				super.onItemStateChanged(key, selected);

				// findPositionById returns an adapter position, which is the form getItemViewType
				// expects.
				int position = findPositionById(key);

				// Audio rows are redrawn shortly after being deselected
				if (!selected && getItemViewType(position) == 3)
				{
					// The Handler uses the current thread's looper, and posting runs the full
					// refresh after this callback returns instead of from inside the tracker's
					// callback.
					Handler handler = new Handler();
					handler.postDelayed(() -> refreshMessages(), 1);
				}
			}
		});
	}

	@Override
	public int getItemCount()
	{
		// An empty list still gives 1 (the header alone), which bindMessage treats as the
		// empty-chat case.
		return (messages != null) ? messages.size() + headerCount : 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Position 0 is always the header, whatever the list holds.
		if (position == 0)
			return 0;

		ChatMessage message = getMessageAt(position);

		if (message == null)
		{
			return 0;
		}

		// The removed flag overrides the content type, so a removed image still gets type 6 and
		// the removed layout.
		if (message.removed)
		{
			return 6;
		}

		return AppUtils.getMessageType(message);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder chatViewHolder, int i)
	{
		// The cast holds because onCreateViewHolder only ever creates ChatViewHolder instances.
		bindMessage((ChatAdapter.ChatViewHolder) chatViewHolder, i);
	}
}
