/*
 * Shows the feedback form. It registers itself as the session's current context and gives the send
 * button a FeedbackSubmitClickListener built with this activity, and it forwards create, pause and
 * resume to LifecycleTracker.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class FeedbackActivity extends Activity {

	/**
	 * Package-private, so classes in this package, such as the listener given this activity, can
	 * read these fields.
	 */
	EditText feedbackInput;
	private Button sendButton;
	String feedbackContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		ClientSession.appContext = this;
		feedbackInput=(EditText)this.findViewById(R.id.et_feedback);
		sendButton=(Button)this.findViewById(R.id.btnSend);
		sendButton.setOnClickListener(new FeedbackSubmitClickListener(this));
		LifecycleTracker.init(this);
		LifecycleTracker.start(this);		
	}

	@Override
	public void onPause() {
				super.onPause();
				LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LifecycleTracker.onResume(this);
	}
	
}
