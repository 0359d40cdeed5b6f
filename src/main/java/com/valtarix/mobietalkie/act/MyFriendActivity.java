/*
 * Shows the contact list through a FriendsListAdapter with an OK button. Before the list is built,
 * it marks the contact named by the "targetUserName" extra as checked, but only if that name is
 * both in the contact list and in ClientSession.historyList.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class MyFriendActivity extends Activity {
    private ListView friendListView;
    private TextView okButton;

    FriendsListAdapter friendAdapter;

    private String targetUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientSession.appContext = this;
        setContentView(R.layout.myfriend);
        targetUserName = this.getIntent().getStringExtra("targetUserName");
        if (targetUserName != null) {
            // A result of -1 means the name is not a contact, and then nothing is marked.
            int index = ClientSession.indexOfContact(targetUserName);
            if (index != -1) {
                for (int i = 0; i < ClientSession.historyList.size(); i++) {
                    if (targetUserName.equals(ClientSession.historyList.get(i))) {
                        ClientSession.contactList.get(index).setCheckState("checked");
                        break;
                    }
                }
            }
        }

        friendListView = (ListView) findViewById(R.id.lv_friendList);
        friendListView.setDivider(null);
        friendAdapter = new FriendsListAdapter(MyFriendActivity.this);
        friendListView.setAdapter(friendAdapter);
        okButton = (TextView) findViewById(R.id.tv_btnOk);
        okButton.setOnClickListener(okClickListener);
    }

    /**
     * This field is set at construction, so it is ready before onCreate attaches it to the button.
     */
    private View.OnClickListener okClickListener = new FinishClickListener(
            this);
}
