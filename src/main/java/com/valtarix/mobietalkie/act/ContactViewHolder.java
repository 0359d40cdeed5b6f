/*
 * Groups the views of one contact row: icon, unread, signature, nickname, distance and tick views.
 */
package com.valtarix.mobietalkie.act;

import android.widget.ImageView;
import android.widget.TextView;

final class ContactViewHolder {
    ImageView iconView;
    TextView unreadView;
    TextView signatureView;
    TextView nicknameView;
    TextView distanceView;
    ImageView tickView;
}
