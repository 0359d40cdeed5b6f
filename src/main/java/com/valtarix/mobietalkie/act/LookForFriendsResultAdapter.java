/*
 * Shows search results from the activity's users list, with pictures from userPhotos at the same
 * index. The int pref "displaytype" chooses the layout: -1 or 2 put name and distance in one text,
 * and 1 uses a second layout with a separate distance view. Users whose status is "0" get a
 * grayscale picture; without a photo, gender "1" uses the woman drawable and any other value the
 * man drawable. getCount also shows or hides the activity's no-result view.
 */
package com.valtarix.mobietalkie.act;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.BitmapGrayscale;

final class LookForFriendsResultAdapter extends BaseAdapter {
	private LookForFriendsResultActivity activity;

	LookForFriendsResultAdapter(LookForFriendsResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {

		// The list calls getCount on each refresh, so the empty notice follows the users list
		// without extra code.
		if (activity.users.size() == 0) {
			activity.noResultView.setVisibility(View.VISIBLE);

		} else {
			activity.noResultView.setVisibility(View.GONE);
		}
		return activity.users.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemViewHolder holder;
		if (convertView == null) {
			switch (ClientSession.getIntPref("displaytype",
					activity)) {
			case -1:
			case 2:
				convertView = View.inflate(activity,
						R.layout.lookforfriendsresultlist2, null);
				break;
			case 1:
				convertView = View.inflate(activity,
						R.layout.lookforfriendsresultlist, null);
				break;
			}

			// The holder keeps the three looked-up views on the row's tag, so recycled rows skip
			// findViewById.
			holder = new ListItemViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_lookforfriends_portrait);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_lookforfriends_nick);
			holder.distanceView = (TextView) convertView
					.findViewById(R.id.tv_lookforfriends_distance);
			convertView.setTag(holder);
		} else {

			holder = (ListItemViewHolder) convertView.getTag();
		}
		switch (ClientSession.getIntPref("displaytype", activity)) {
		case -1:
		case 2:
			// An empty nickname falls back to the username, which is then followed by two spaces,
			// the distance and " km".
			if (activity.users.get(position).getNickname().length() > 0) {
				holder.nameView.setText(activity.users.get(position)
						.getNickname()
						+ "  "
						+ activity.users.get(position).getDistance(activity)
						+ " km");
			} else {
				holder.nameView.setText(activity.users.get(position)
						.getUsername()
						+ "  " + activity.users.get(position).getDistance(activity) + " km");
			}

			break;
		case 1:
			if (activity.users.get(position).getNickname().length() > 0) {
				holder.nameView.setText(activity.users.get(position)
						.getNickname());
			} else {
				holder.nameView.setText(activity.users.get(position)
						.getUsername());
			}
			holder.distanceView.setText(activity.users.get(position).getDistance(activity)
					+ " km");
			break;
		}
		// userPhotos needs an entry for every index of users, with null meaning no photo; a
		// shorter list makes get throw.
		if (activity.userPhotos.get(position) != null) {
			if ("0".equals(activity.users.get(position).getStatus())) {
				holder.iconView.setImageBitmap(BitmapGrayscale
						.toGrayscale(activity.userPhotos.get(position)));
			} else {
				holder.iconView.setImageBitmap(activity.userPhotos
						.get(position));
			}

		} else {
			// Any gender other than "1", including null, picks the man drawable.
			if ("1".equals(activity.users.get(position).getGender())) {
				if ("0".equals(activity.users.get(position).getStatus())) {
					Bitmap bmpdefaultbmp;
					// The drawable is decoded into a Bitmap because toGrayscale works on bitmaps;
					// the colour case sets the resource directly.
					bmpdefaultbmp = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.woman);
					holder.iconView.setImageBitmap(BitmapGrayscale
							.toGrayscale(bmpdefaultbmp));
				} else {
					holder.iconView.setImageResource(R.drawable.woman);
				}
			} else {
				if ("0".equals(activity.users.get(position).getStatus())) {
					Bitmap bmpdefaultbmp;
					bmpdefaultbmp = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.man);
					holder.iconView.setImageBitmap(BitmapGrayscale
							.toGrayscale(bmpdefaultbmp));
				} else {
					holder.iconView.setImageResource(R.drawable.man);
				}
			}
		}
		return convertView;
	}
}
