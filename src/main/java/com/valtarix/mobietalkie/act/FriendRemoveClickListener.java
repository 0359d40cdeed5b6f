package com.valtarix.mobietalkie.act;

import android.view.View;

/**
 * Remove button of a row in the chosen-languages list: drops that language and unticks it in the
 * selection dialog.
 */
final class FriendRemoveClickListener implements View.OnClickListener
{
	private RegisterLanguageAdapter adapter;
	private final int index;

	FriendRemoveClickListener(RegisterLanguageAdapter adapter, int index)
	{
		this.adapter = adapter;
		this.index = index;
	}

	public final void onClick(View v)
	{
		String language = adapter.activity.languageSelection.remove(index);
		for (int i = 0; i < adapter.activity.languageNames.length; i++)
		{
			if (adapter.activity.languageNames[i].equals(language))
			{
				adapter.activity.selectedLanguages[i] = false;
			}
		}
		adapter.activity.languageAdapter.notifyDataSetChanged();
		adapter.activity.helperAdapter.notifyDataSetChanged();
	}
}
