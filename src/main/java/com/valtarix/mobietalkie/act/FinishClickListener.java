/*
 * Click handler that closes the MyFriendActivity it was built with, for any clicked view.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;

final class FinishClickListener implements android.view.View.OnClickListener {

    private MyFriendActivity activity;

    FinishClickListener(MyFriendActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.finish();
    }
}
