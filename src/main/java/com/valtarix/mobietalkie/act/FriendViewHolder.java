/*
 * Caches the views of one friends_item row so that FriendsListAdapter looks them up once per
 * inflated row.
 */
package com.valtarix.mobietalkie.act;

import android.widget.ImageView;
import android.widget.TextView;

final class FriendViewHolder {
	ImageView headImage;
	TextView nickName;
	TextView signature;
	ImageView tickButton;
	TextView distance;
}
