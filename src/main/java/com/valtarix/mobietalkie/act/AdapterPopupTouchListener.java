/*
 * On a press, refreshes the activity's languageCheckAdapter and shows its rows in an AlertDialog
 * whose OK button runs the listener given to the constructor; the rows have no click listener of
 * their own.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class AdapterPopupTouchListener
    implements View.OnTouchListener
{
    private RegisterActivity activity;
    private final DialogInterface.OnClickListener listener;

    AdapterPopupTouchListener(RegisterActivity paramRegisterActivity, DialogInterface.OnClickListener listener)
    {
        this.activity = paramRegisterActivity;
        this.listener = listener;
    }

    public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
    {
        boolean bool = false;
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.activity.languageCheckAdapter.notifyDataSetChanged();
            new AlertDialog.Builder(activity)
            		.setPositiveButton(R.string.ok, this.listener)
            		.setAdapter(this.activity.languageCheckAdapter, null)
            		.create().show();
            // Only ACTION_DOWN is consumed; every other action returns false so the view handles
            // it as usual.
            bool = true;
        }
        return bool;
    }
}
