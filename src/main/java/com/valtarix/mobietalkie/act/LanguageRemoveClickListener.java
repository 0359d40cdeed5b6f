package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

/**
 * Remove button of a row in the chosen-languages list: drops the language shown beside it and
 * unticks it in the selection dialog.
 */
final class LanguageRemoveClickListener implements View.OnClickListener
{
	private RegisterLanguageAdapter adapter;

	LanguageRemoveClickListener(RegisterLanguageAdapter adapter)
	{
		this.adapter = adapter;
	}

	public final void onClick(View v)
	{
		// The name is read from the row's text view, so it must equal the entries in
		// languageSelection and languageNames.
		String language = ((TextView)((View)v.getParent()).findViewById(R.id.tv_register_language)).getText().toString();
		adapter.activity.languageSelection.remove(language);
		// Unticks every matching name, not just the first.
		for (int i = 0; i < adapter.activity.languageNames.length; i++)
		{
			if (adapter.activity.languageNames[i].equals(language))
			{
				adapter.activity.selectedLanguages[i] = false;
			}
		}
		adapter.activity.languageAdapter.notifyDataSetChanged();
		adapter.activity.languageCheckAdapter.notifyDataSetChanged();
	}
}
