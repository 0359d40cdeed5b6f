/*
 * Binds each row of the friends list to the FriendItem at the same index in
 * ClientSession.contactList. Row views are reused through a ContactViewHolder kept in the view's
 * tag. Every bind reads that friend's unread count from the local database, so each visible row
 * costs one query. The row, tick and avatar click listeners are created fresh on each bind with
 * the position and the tick state read at that moment.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.widget.FriendItem;

/**
 * MainActivity's friends list over ClientSession.contactList; adapter positions are contact
 * indexes. unreadView holds the friend's unread message count (ContactItemClickListener reads it).
 */
final class FriendsAdapter extends BaseAdapter {

    final MainActivity activity;

    FriendsAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public final int getCount() {
        return ClientSession.contactList.size();
    }

    public final Object getItem(int position) {
        // The item is the position itself, boxed, not the FriendItem.
        return Integer.valueOf(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    // Messages from that friend stored while no message window showed them (ISLOOK 1).
    private int unreadCount(String friendId) {
        BaseDatabase db = AssetDatabase.getInstance(activity);
        try {
            // Counts matching rows by fetching all of them and taking the array length; only rows
            // with flag below 10 and islook 1 sent from that friend to the current user count. A
            // failed query shows as 0 unread.
            return db.query("select * from messageoffline where fromid = ? and toid = ? and flag < 10 and islook = 1",
                    new String[] { friendId, ((MainApplication) activity.getApplication()).getCurrentUser().getUserid() }).length;
        } catch (Exception e) {
            return 0;
        } finally {
            // Runs on every path, including the returns inside try and catch.
            db.close();
        }
    }

    public final View getView(int position, View view, ViewGroup parent) {
        ContactViewHolder holder;
        // A recycled row already carries its holder in the tag, so only a new row is inflated and
        // looked up.
        if (view == null) {
            view = View.inflate(activity, R.layout.mainitem, null);
            holder = new ContactViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.iv_mainitem_head);
            holder.unreadView = (TextView) view.findViewById(R.id.tv_mainitem_unread);
            holder.nicknameView = (TextView) view.findViewById(R.id.tv_mainitem_nickname);
            holder.signatureView = (TextView) view.findViewById(R.id.tv_mainitem_signature);
            holder.distanceView = (TextView) view.findViewById(R.id.tv_mainitem_distance);
            holder.tickView = (ImageView) view.findViewById(R.id.iv_mainitem_tick);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }
        FriendItem item = ClientSession.contactList.get(position);
        holder.iconView.setImageBitmap(item.getAvatar());
        // A null or empty nickname falls back to the username.
        holder.nicknameView.setText(item.getNickname() == null || item.getNickname().length() == 0 ? item.getUsername() : item.getNickname());
        holder.signatureView.setText(item.getSignature());
        holder.distanceView.setText(item.getDistance());
        int unread = unreadCount(item.getUserid());
        holder.unreadView.setText(unread > 0 ? String.valueOf(unread) : "");
        // With no unread messages the badge is emptied and made INVISIBLE, which keeps its space
        // in the row.
        holder.unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
        String checkState = item.getCheckState();
        // Any other state, null included, draws the plain point.
        if ("checked".equals(checkState)) {
            holder.tickView.setBackgroundResource(R.drawable.ticked);
        } else {
            holder.tickView.setBackgroundResource(R.drawable.point);
        }
        // Listeners are replaced on every bind so a recycled view acts on the position it now
        // shows, not the one it showed before.
        view.setOnClickListener(new ContactItemClickListener(this, holder, position, checkState));
        holder.tickView.setOnClickListener(new ItemToggleClickListener(this, position, checkState, holder));
        holder.iconView.setOnClickListener(new OpenProfileFromListListener(this, position));
        return view;
    }
}
