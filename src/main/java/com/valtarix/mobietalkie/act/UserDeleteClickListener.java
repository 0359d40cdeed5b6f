/*
 * Removes a friend after the user confirms. activity.deleteFriend runs on a new thread, and its
 * result goes back to the UI thread. On success it drops every contact with the friend's username
 * from ClientSession.contactList, deletes the matching user row from the local database, calls
 * sendFriendRemoved, dismisses the dialog and finishes the profile screen. On failure it shows a
 * toast instead.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

final class UserDeleteClickListener
    implements DialogInterface.OnClickListener
{
    private UserProfileActivity activity;

    UserDeleteClickListener(UserProfileActivity paramUserProfileActivity)
    {
        this.activity = paramUserProfileActivity;
    }

    public final void onClick(final DialogInterface paramDialogInterface, int paramInt)
    {
        // deletefriend.do is asked on a worker thread; the rest of the tap goes on on the UI thread.
        new Thread()
        {
            @Override
            public void run()
            {
                // The result is held in a final local so the UI-thread runnable can read it.
                final boolean deleted = activity.deleteFriend();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (deleted)
                        {
                            // A null contact list skips the removal, but the database row is still
                            // deleted.
                            if (ClientSession.contactList != null)
                            {
                                // After remove(i) the next element shifts down to i, so i steps back to look at it.
                                for (int i = 0; i < ClientSession.contactList.size(); i++)
                                {
                                    if ((ClientSession.contactList.get(i) != null) && (ClientSession.contactList.get(i).getUsername() != null) && (ClientSession.contactList.get(i).getUsername().equals(activity.friendName)))
                                    {
                                        // With several matches, friendNickname ends up holding the
                                        // nickname of the last one removed.
                                        activity.friendNickname = ClientSession.contactList.get(i).getNickname();
                                        ClientSession.contactList.remove(i);
                                        i--;
                                    }
                                }
                            }
                            BaseDatabase localBaseDatabase = AssetDatabase.getInstance(activity);
                            try
                            {
                                // quotes are doubled so the name stays inside the SQL literal
                                localBaseDatabase.delete("user"," username ='" + String.valueOf(activity.friendName).replace("'", "''") + "'");
                            }
                            catch (Exception localException)
                            {
                                localException.printStackTrace();
                            }
                            finally
                            {
                                // Closing in finally releases the database even when delete
                                // throws; the error is only printed and the success path goes on.
                                localBaseDatabase.close();
                            }
                            UserProfileActivity.sendFriendRemoved(activity);
                            paramDialogInterface.dismiss();
                            activity.finish();
                        }
                        else
                        {
                            Toast.makeText(activity, activity.getString(R.string.userprofile_false), Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both outcomes, so the delete button is usable again after the
                        // failure toast as well as after success.
                        activity.deleteButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }
}
