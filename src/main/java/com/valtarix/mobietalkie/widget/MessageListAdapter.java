package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter that builds a chat item view for each message
 */
public final class MessageListAdapter extends BaseAdapter {

	/**
	 * Needed to build each row view; it is kept for the adapter's whole lifetime.
	 */
	private Context context;

	/**
	 * Holds only the row built last; each getView call replaces it.
	 */
	private MessageItemView itemView;

	/**
	 * Every element must be a ChatMessage, because getView casts without checking.
	 */
	private ArrayList items = new ArrayList();

	/**
	 * @param context
	 */
	public MessageListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Remove all items
	 */
	public final void clear() {
		// Removes every element that appears in a snapshot copy, which leaves the list empty.
		ArrayList items1 = new ArrayList();
		items1.addAll(items);

		items.removeAll(items1);
	}

	/**
	 * Add one message to item list
	 * @param msg
	 */
	public final void addItem(ChatMessage msg) {
		items.add(msg);
	}

	/**
	 * Add given list of messages to item list
	 * @param msgs
	 */
	public final void addItems(ArrayList msgs) {
		// A null list throws NullPointerException from addAll, and elements are not checked here.
		items.addAll(msgs);
	}

	/**
	 * get whole item list
	 * 
	 * @return ArrayList item
	 */
	public final ArrayList getItems() {
		// Returns the live list, so changes made by the caller show up in the adapter directly.
		return items;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the position, so an item's id changes when items are inserted or cleared.
		return position;
	}

	/**
	 * Builds a new MessageItemView for every row and ignores the recycled view passed in.
	 */
	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		// For adding view dynamically.
		itemView = new MessageItemView(context, (ChatMessage) items.get(position));

		// The layout is chosen from text slot 2 and the message kind before the four text slots
		// are filled.
		itemView.setupLayout(((ChatMessage) items.get(position)).getText(2), ((ChatMessage) items.get(position)).getKind());
		itemView.setImage(((ChatMessage) items.get(position)).getBitmap());

		// The four text slots are filled in order 0 to 3, after setupLayout has chosen the layout.
		itemView.showMessage(0, ((ChatMessage) items.get(position)).getText(0));
		itemView.showMessage(1, ((ChatMessage) items.get(position)).getText(1));
		itemView.showMessage(2, ((ChatMessage) items.get(position)).getText(2));
		itemView.showMessage(3, ((ChatMessage) items.get(position)).getText(3));

		return itemView;
	}
}
