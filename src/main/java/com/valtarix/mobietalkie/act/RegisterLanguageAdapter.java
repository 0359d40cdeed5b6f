/*
 * Backs the register screen's list of chosen languages using activity.languageSelection. Each row
 * shows one language and a remove button. The button is hidden while fewer than two languages
 * remain, so the last language cannot be removed from a row. Each getView call also updates the
 * shared position field.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

// 已开启的语言列表适配器
final class RegisterLanguageAdapter extends BaseAdapter
{
	final RegisterActivity activity;
	/**
	 * Holds index - 1 from the most recent getView call, so it tracks the row built last. For
	 * example, building row 2 leaves it at 1.
	 */
	int position;
	
	RegisterLanguageAdapter(RegisterActivity registerActivity)
	{
		activity = registerActivity;
	}
	
	public final long getItemId(int index)
	{
		// Every row reports id 0.
		return 0;
	}

	public final int getCount()
	{
		return activity.languageSelection.size();
	}

	public final View getView(int index, View portraitView, ViewGroup viewGroup)
	{
		this.position = index - 1;
		// A new row view is inflated on every call.
		View languageView = View.inflate(this.activity, R.layout.languageitem, null);
		
		TextView tvRegisterLanguage = (TextView)languageView.findViewById(R.id.tv_register_language);
		Button btnRegisterLanguageRemove = (Button)languageView.findViewById(R.id.btn_register_language_remove);
		
		if ( activity.languageSelection.size() < 2 )
		{
			// INVISIBLE still keeps the button's space, so the row layout stays the same.
			btnRegisterLanguageRemove.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnRegisterLanguageRemove.setVisibility(View.VISIBLE);
		}
		
		String language = getItem(index);
		tvRegisterLanguage.setText(language);
		// Every row's remove button gets a listener built on this same adapter.
		btnRegisterLanguageRemove.setOnClickListener(new LanguageRemoveClickListener(this));

		return languageView;
	}

	public final String getItem(int index)
	{
		return activity.languageSelection.get(index);
	}
}
