package com.valtarix.mobietalkie.act;

import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class SendMessageClickListener implements View.OnClickListener {
	private MessageActivity activity;

		SendMessageClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View paramView) {
		// Needs at least one recipient in historyList; otherwise shows a short toast and sends
		// nothing.
		if (ClientSession.historyList.size() <= 0) {
			Toast.makeText(activity, activity.getString(R.string.mes_chatpeople), Toast.LENGTH_SHORT).show();
			return;
		} else {
			String str1 = activity.inputText.getText().toString();
			if (str1.compareTo("") != 0) { // not empty

				// Keeps only br and img tags from the HTML, dropping all other markup.
				String str2 = Html
						.toHtml(activity.inputText.getText())
						.replaceAll("<(?!br|img)[^>]+>", "").trim();
				String ec = "";
				// Numeric entities such as "&#20320;" are decoded back to characters. Every other
				// piece gets back the ";" that the split took, so semicolons and "&lt;" stay.
				String[] ec2 = str2.split(";", -1);
				for (int i = 0; i < ec2.length; i++) {
					int b = ec2[i].indexOf("&#");
					String one = ec2[i];
					if (b >= 0) { // extended character found
						// Text before the entity in the same chunk is kept as is.
						if (b > 0) {
							// add the filler
							String pre = one.substring(0, b);
							ec += pre;
							one = one.substring(b);
						}
						// Clear the &#
						one = one.replace("&#", "");
						// Convert the unicode to int
						int u = Integer.parseInt(one);
						// Convert the code point (two chars beyond 0xFFFF) and add to the string
						ec += new String(Character.toChars(u));
					} else { // Just add the text
						ec += ec2[i];
						if (i < ec2.length - 1)
							ec += ";";
					}
				}
				activity.composedText = ec;
				activity.outgoingText = activity.composedText;
				// Type byte 0 is passed with the decoded text.
				activity.sendMessage(activity.outgoingText, (byte) 0);
			}
		}
	}
}
