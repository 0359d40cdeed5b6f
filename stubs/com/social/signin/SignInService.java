// Stand-in for the social sign-in service: it signs in and answers the "me" profile request for the account it is given.
package com.social.signin;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInService {
    // id, name, gender, email of the account to sign in; from setAccount, else from the system
    // property "signin.account" ("id,name,gender,email")
    private static String[] account;
    private static String accessToken;
    private static int tokenCount = 0;

    private SignInService() {
    }

    public static synchronized void setAccount(String id, String name, String gender, String email) {
        account = id == null ? null : new String[] {id, name, gender, email};
        accessToken = null;
    }

    private static String[] account() {
        if (account != null) {
            return account;
        }
        String value = System.getProperty("signin.account");
        if (value == null) {
            return null;
        }
        String[] fields = value.split(",", -1);
        return fields.length == 4 ? fields : null;
    }

    // Signs the account in for the app; returns an access token, or null when no account is given.
    public static synchronized String login(String appId) {
        if (account() == null) {
            return null;
        }
        tokenCount++;
        accessToken = "token" + tokenCount;
        return accessToken;
    }

    public static synchronized void logout(String token) {
        if (token != null && token.equals(accessToken)) {
            accessToken = null;
        }
    }

    // Answers "me" (GET) for a valid token with the account's profile, anything else with an error object.
    public static synchronized String request(String token, String path, String method) {
        String[] fields = account();
        JSONObject reply = new JSONObject();
        try {
            if (fields == null || token == null || !token.equals(accessToken)) {
                reply.put("error", new JSONObject().put("message", "invalid access token").put("type", "auth"));
            } else if ("me".equals(path) && "GET".equals(method)) {
                reply.put("id", fields[0]).put("name", fields[1]).put("gender", fields[2]).put("email", fields[3]);
            } else {
                reply.put("error", new JSONObject().put("message", "unknown request " + method + " " + path)
                        .put("type", "request"));
            }
        } catch (JSONException e) {
            return "false";
        }
        return reply.toString();
    }
}
