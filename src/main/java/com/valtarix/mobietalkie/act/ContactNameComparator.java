/*
 * Orders FriendItem objects by nickname in descending order. It compares the second nickname to
 * the first, which reverses String's natural order.
 */
package com.valtarix.mobietalkie.act;

import java.util.Comparator;

import com.valtarix.mobietalkie.widget.FriendItem;

//按名称倒序比较联系人
final class ContactNameComparator implements Comparator
{
	private MainActivity activity; 
	
	ContactNameComparator(MainActivity mainActivity)
	{
		this.activity = mainActivity;
	}

	public final int compare(Object friendItem_1, Object friendItem_2)
	{
		// The comparison is case-sensitive by character code. For example, "amy" sorts before
		// "Zed" because 'a' (97) is greater than 'Z' (90).
		return ( (FriendItem)friendItem_2 ).getNickname().compareTo( ((FriendItem)friendItem_1).getNickname() );
	}
}
