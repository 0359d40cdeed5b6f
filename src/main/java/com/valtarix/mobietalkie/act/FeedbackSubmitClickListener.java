/*
 * Submits the feedback text. Empty input shows a toast and stops; otherwise a background thread
 * posts the text with address addsuggest.do. The reply is handled on the UI thread: it is parsed
 * as XML, and its result picks the toast, with success also closing the screen.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.InputSource;

final class FeedbackSubmitClickListener implements android.view.View.OnClickListener {
    private FeedbackActivity activity;

    FeedbackSubmitClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.feedbackContent = activity.feedbackInput.getText().toString();
        // getText().toString() does not give null, so only exactly empty text is rejected;
        // whitespace-only text still goes through.
        if (activity.feedbackContent != null && "".equals(activity.feedbackContent)) {
            Toast.makeText(activity, activity.getString(R.string.feedback_null), Toast.LENGTH_SHORT).show();
            return;
        }
        // The address entry selects addsuggest.do, and mes carries the feedback text.
        HashMap requestMap = new HashMap();
        requestMap.put("address", "addsuggest.do");
        requestMap.put("mes", activity.feedbackContent);
        // The network call runs off the main thread, because Android throws
        // NetworkOnMainThreadException for network I/O on the main thread.
        new Thread() {
            @Override
            public void run() {
        final String response = net.HttpUtil.postForm(requestMap);
        // Toasts and finish touch the UI, so the reply is handled through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (response == null) {
            Toast.makeText(activity, activity.getString(R.string.login_servererror), Toast.LENGTH_SHORT).show();
            return;
        }
        StringReader reader = new StringReader(response);
        InputSource source = new InputSource(reader);
        XmlParser xmlParser = new XmlParser(source, new ReflectiveXmlHandler(User.class.getName()));
        // A result other than success or failed shows nothing and leaves the screen open.
        if (xmlParser.getResult().compareTo("success") == 0) {
            Toast.makeText(activity, activity.getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
            activity.finish();
        } else if (xmlParser.getResult().compareTo("failed") == 0) {
            Toast.makeText(activity, activity.getString(R.string.feedback_failed), Toast.LENGTH_SHORT).show();
        }
            }
        });
            }
        }.start();
    }
}
