/*
 * Turns a JSON profile response string into either an error or a registration step. Error shapes
 * raise ServerException, and both that and JSON failures are only logged as warnings. A good reply
 * yields id, name, gender and email, which are passed to a RegisterRequestRunnable run on the host
 * owner's activity UI thread.
 */
package com.valtarix.mobietalkie.act;

import android.util.Log;

import com.valtarix.mobietalkie.a.ServerException;
import com.valtarix.mobietalkie.a.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class GraphResponseHandler implements StringCallback {
    final MeProfileSessionCallback host;

    GraphResponseHandler(final MeProfileSessionCallback host) {
        this.host = host;
    }

    @Override
    public final void onResult(String response) {
        try {
            // a bare "false" body means the request failed, a bare "true" body is wrapped as a JSON value
            if (response.equals("false")) {
                throw new ServerException("request failed");
            } else if (response.equals("true")) {
                response = "{value : true}";
            }
            JSONObject json = new JSONObject(response);
            // The error checks run in order and the first key found decides the exception; a body
            // with "error_code" "190" and an "error_msg" gets that message and code 190.
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                throw new ServerException(error.getString("message"), error.getString("type"), 0);
            } else if (json.has("error_code") && json.has("error_msg")) {
                throw new ServerException(json.getString("error_msg"), "", Integer.parseInt(json
                        .getString("error_code")));
            } else if (json.has("error_code")) {
                throw new ServerException("request failed", "", Integer.parseInt(json
                        .getString("error_code")));
            } else if (json.has("error_msg")) {
                throw new ServerException(json.getString("error_msg"));
            } else if (json.has("error_reason")) {
                throw new ServerException(json.getString("error_reason"));
            }
            // getString throws JSONException when a field is missing, so a reply without email
            // only logs a warning. A wrapped "true" body also ends here, because it has no id.
            String id = json.getString("id");
            String name = json.getString("name");
            String gender = json.getString("gender");
            String email = json.getString("email");

            // then post the processing to the UI thread
            Runnable runnable = new RegisterRequestRunnable(this, id, name, gender, email);
            // The runnable keeps this handler so it can reach host. runOnUiThread runs it on the
            // activity's main thread.
            host.owner.activity.runOnUiThread(runnable);
        } catch (JSONException e) {
            Log.w("Facebook-Example", "JSON Error in response");
        } catch (ServerException e) {
            Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
        }
    }
}
