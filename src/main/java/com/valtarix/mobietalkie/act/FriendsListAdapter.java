/*
 * Backs the friend picker list with ClientSession.contactList, showing each contact's grayscale
 * avatar, name, signature, distance and tick state. Rows are inflated once and reused through
 * FriendViewHolder tags. Each bind attaches fresh click listeners that toggle the tick or open the
 * profile for that position.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.util.BitmapGrayscale;
import com.valtarix.mobietalkie.widget.FriendItem;

final class FriendsListAdapter extends BaseAdapter {

    final MyFriendActivity activity;

    FriendsListAdapter(MyFriendActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the shared list on each call, so a change to contactList needs notifyDataSetChanged
     * before the list shows it.
     */
    public final int getCount() {
        return ClientSession.contactList.size();
    }

    /**
     * Returns the position boxed as an Integer, not the FriendItem.
     */
    public final Object getItem(int paramInt) {
        return Integer.valueOf(paramInt);
    }

    public final long getItemId(int paramInt) {
        return paramInt;
    }

    public final View getView(int paramInt, View paramView,
            ViewGroup paramViewGroup) {
        FriendViewHolder localFriendViewHolder;
        // A null convertView means there is no row to reuse, so the row is inflated and its holder
        // is stored as the tag. Otherwise the holder from an earlier inflate is taken from the
        // tag.
        if (paramView == null) {
            paramView = View.inflate(activity, R.layout.friends_item, null);
            localFriendViewHolder = new FriendViewHolder();
            localFriendViewHolder.headImage = ((ImageView) paramView
                    .findViewById(R.id.iv_headImgItem));
            localFriendViewHolder.tickButton = ((ImageView) paramView
                    .findViewById(R.id.iv_btnClick));
            localFriendViewHolder.nickName = ((TextView) paramView
                    .findViewById(R.id.tv_nickName));
            localFriendViewHolder.signature = ((TextView) paramView
                    .findViewById(R.id.tv_signature_item));
            localFriendViewHolder.distance = ((TextView) paramView
                    .findViewById(R.id.tv_distance));
            paramView.setTag(localFriendViewHolder);
        } else {
            localFriendViewHolder = (FriendViewHolder) paramView.getTag();
        }
        FriendItem localFriendItem = ClientSession.contactList
                .get(paramInt);
        localFriendViewHolder.headImage.setImageBitmap(BitmapGrayscale
                .toGrayscale(localFriendItem.getAvatar()));
        String displayName;
        // An empty nickname falls back to the username: a nickname "" with username "u1" shows
        // "u1".
        if (localFriendItem.getNickname().length() == 0) {
            displayName = localFriendItem.getUsername();
        } else {
            displayName = localFriendItem.getNickname();
        }
        localFriendViewHolder.nickName.setText(displayName);
        localFriendViewHolder.signature.setText(localFriendItem.getSignature());
        localFriendViewHolder.distance.setText(localFriendItem.getDistance());
        String checkState = localFriendItem.getCheckState();
        // Only "checked" and "unchecked" set an image. Any other state leaves whatever background
        // the reused row already had.
        if ("checked".equals(checkState)) {
            localFriendViewHolder.tickButton
                    .setBackgroundResource(R.drawable.ticked);
        } else if ("unchecked".equals(checkState)) {
            localFriendViewHolder.tickButton
                    .setBackgroundResource(R.drawable.point);
        }
        // Both listeners receive the state read during this bind, the position and the holder, so
        // tapping the row or its tick button acts on the same contact.
        localFriendViewHolder.tickButton.setOnClickListener(new CheckToggleListener(this, checkState, paramInt, localFriendViewHolder));
        paramView.setOnClickListener(new CheckToggleListener(this, checkState, paramInt, localFriendViewHolder));
        localFriendViewHolder.headImage.setOnClickListener(new OpenUserProfileListener(this, 
                paramInt));
            return paramView;
        }
    }
