package com.valtarix.mobietalkie.act;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the icon, name and distance views of a list row.
 */
final class ListItemViewHolder {
    ImageView iconView;
    TextView nameView;
    TextView distanceView;
}
