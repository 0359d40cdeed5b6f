/*
 * Advances MessageActivity.page by one and posts historyRunnable to the activity's handler. If
 * rowCount is 0 at that point, it also removes the moreButton header from the list view.
 */
package com.valtarix.mobietalkie.act;

//计数加一并投递刷新任务,无表头数据时移除表头
final class MessageHeaderUpdater implements Runnable
{
	private MessageActivity activity;
	
	MessageHeaderUpdater( MessageActivity msgActivity )
	{
		this.activity = msgActivity;
	}

	public final void run()
	{
		this.activity.page += 1;
		this.activity.handler.post( this.activity.historyRunnable );
		
		if (this.activity.rowCount == 0)
		{
			this.activity.listView.removeHeaderView(this.activity.moreButton);
		}
	}
}
