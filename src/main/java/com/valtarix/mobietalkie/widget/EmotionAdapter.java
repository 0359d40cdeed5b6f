package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valtarix.mobietalkie.R;

/**
 * Emoji grid. Each item is the drawable resource id of one smiley, which the callers write into an
 * img tag and the image getters parse back.
 */
public class EmotionAdapter extends BaseAdapter {

	/**
	 * position is used both as the index and as the item id, so reordering changes which smiley an
	 * existing position gives.
	 */
	private static final int[] smileys = { R.drawable.smiley_0, R.drawable.smiley_1,
			R.drawable.smiley_2, R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5,
			R.drawable.smiley_6, R.drawable.smiley_7, R.drawable.smiley_8, R.drawable.smiley_9 };

	private Context context;

	public EmotionAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return smileys.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resource id boxed as an Integer.
		return smileys[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is. Only its image is replaced.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
		}
		imageView.setImageResource(smileys[position]);
		return imageView;
	}
}
