/*
 * Adapter that shows each name in ClientSession.historyList as a row. The shared list is read on
 * every call, so after a notify the rows follow its current contents.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class RecipientAdapter extends BaseAdapter {

    private MessageActivity activity;

    RecipientAdapter(MessageActivity messageactivity) {
        super();
        activity = messageactivity;
    }

    public final int getCount() {
        return ClientSession.historyList.size();
    }

    public final Object getItem(int i) {
        // Items and ids are the position itself, not the name.
        return Integer.valueOf(i);
    }

    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int i, View view, ViewGroup viewgroup) {
        // Recycled rows are reused as they are, because the nickname text is the only value set
        // per row.
        if (view == null)
            view = View.inflate(activity, R.layout.friends_mes_item, null);
        String name = ClientSession.historyList.get(i);
        ((TextView) view.findViewById(R.id.tv_nickname)).setText(name);
        return view;
    }
}
