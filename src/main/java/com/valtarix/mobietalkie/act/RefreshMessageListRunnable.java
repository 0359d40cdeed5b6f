/*
 * Rebinds messageAdapter to the list view, refreshes it, and scrolls to the last message before
 * refreshing recipientAdapter.
 */
package com.valtarix.mobietalkie.act;

//刷新消息列表界面
final class RefreshMessageListRunnable implements Runnable
{
	private MessageActivity activity;
	
	RefreshMessageListRunnable(MessageActivity msgActivity)
	{
		this.activity = msgActivity;
	}

	public final void run()
	{
		this.activity.listView.setAdapter(this.activity.messageAdapter);
		this.activity.messageAdapter.notifyDataSetChanged();
		// getCount() - 1 is the last row. For example, with 20 messages, row 19 is placed 10
		// pixels below the top of the list.
		this.activity.listView.setSelectionFromTop(this.activity.messageAdapter.getCount() - 1, 10);
		this.activity.recipientAdapter.notifyDataSetChanged();
	}

}
