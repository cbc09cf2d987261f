/*
 * HTTP client for the forum server, and holder of the in-memory state of each module. Every
 * request goes through call() to ForumUrl/moduleId/action, which returns the success flag, data
 * object and message of the JSON answer. loadConfig and loadUser copy that data into the module's
 * ForumState, while getStatistics turns it into counts. One user name and password pair, shared by
 * all modules, is set through setCredentials and sent as a form on sign-in and sign-out. Every
 * call blocks on network I/O, which Android does not allow on the main thread.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.model.forum.ForumState;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The forum client: keeps one ForumState per module and talks JSON over HTTP to the forum server
 * at ForumUrl/moduleId/action. Signing in and out sends the held user name and password.
 */
public class ForumManager {
    /**
     * Held in memory only, and null until setCredentials is called. Nothing here writes them to
     * the credential store.
     */
    public String username;
    public String password;
    private final ConfigManager.AppConfig appConfig;
    /**
     * One state per module id, created on first request and only reached through getForum.
     */
    private final Map<Long, ForumState> forums = new HashMap<Long, ForumState>();

    public ForumManager(ConfigManager.AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Synchronized because HashMap is not thread-safe. Callers on different threads could
     * otherwise create two states for one id, and updates written to the discarded one would be
     * lost.
     */
    public synchronized ForumState getForum(long moduleId) {
        ForumState forum = forums.get(moduleId);
        if (forum == null) {
            forum = new ForumState(moduleId);
            forums.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Both must be non-null; an empty string still counts as present.
     */
    public boolean hasCredentials() {
        return username != null && password != null;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** Loads the forum's settings; when the server refuses, the config stays as it was. */
    public void loadConfig(long moduleId) throws IOException, JSONException {
        // No form, so this is sent as a GET.
        ServiceResult<JSONObject> result = call(moduleId, "config", null);
        if (result.success) {
            ForumState.Config config = new ForumState.Config();
            config.guestSearch = result.data.optString("guestSearch", null);
            config.guestMemberList = result.data.optString("guestMemberList", null);
            config.signUpEnabled = result.data.optString("signUpEnabled", null);
            config.messageEnabled = result.data.optString("messageEnabled", null);
            config.conversationEnabled = result.data.optString("conversationEnabled", null);
            config.memberListHidden = result.data.optString("memberListHidden", null);
            // A fresh Config replaces the old one whole, so readers never see a mix of old and new
            // settings.
            getForum(moduleId).config = config;
        }
    }

    /** Signs in with the held credentials; without them, or when refused, the user stays null. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        if (!hasCredentials())
            return;
        // The form makes this a POST of the URL-encoded user name and password.
        ServiceResult<JSONObject> result = call(moduleId, "signin", credentials());
        if (result.success) {
            ForumState.User user = new ForumState.User();
            // getLong and getString throw JSONException when the answer lacks userId or username,
            // and the user is then not set. avatarUrl may be absent and stays null.
            user.userId = result.data.getLong("userId");
            user.username = result.data.getString("username");
            user.avatarUrl = result.data.optString("avatarUrl", null);
            getForum(moduleId).user = user;
        }
    }

    /**
     * Reports only whether the server accepted the call. Any network or parsing failure is logged
     * and returned as false. The held credentials and the module's user are left as they are.
     */
    public boolean signOut(long moduleId) {
        try {
            return call(moduleId, "signout", credentials()).success;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Success and message are copied even when data is missing, so a refused answer still carries
     * its message. result.data is null only when the answer had no data object.
     */
    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        ServiceResult<JSONObject> answer = call(moduleId, "statistics", null);
        ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
        result.success = answer.success;
        result.message = answer.message;
        if (answer.data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(answer.data, "totalThreads");
            result.data.totalPosts = count(answer.data, "totalPosts");
            result.data.totalMembers = count(answer.data, "totalMembers");
            result.data.activeMembers = count(answer.data, "activeMembers");
            result.data.totalOnline = count(answer.data, "totalOnline");
            result.data.guestOnline = count(answer.data, "guestOnline");
        }
        return result;
    }

    /**
     * Boxes the number only when the key is present. For example, data {"totalPosts": 5} gives
     * totalPosts 5 and totalThreads null. A present value that is not a number throws
     * JSONException.
     */
    private static Long count(JSONObject data, String name) throws JSONException {
        return data.has(name) ? Long.valueOf(data.getLong(name)) : null;
    }

    /**
     * String.valueOf turns a null field into the text "null". UTF-8 encoding escapes characters
     * such as & and =, so a password "a&b" is sent as "a%26b" and cannot split the form.
     */
    private String credentials() throws IOException {
        return "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
    }

    /** GETs the action, or POSTs the form when there is one, and reads the server's answer. */
    private ServiceResult<JSONObject> call(long moduleId, String action, String form) throws IOException, JSONException {
        // For module 2 and action "signin" the address is ForumUrl + "/2/signin".
        HttpURLConnection connection = (HttpURLConnection) new URL(appConfig.ForumUrl + "/" + moduleId + "/" + action).openConnection();
        try {
            if (form != null) {
                // setDoOutput makes HttpURLConnection send a POST. The body is written and closed
                // before the response code is requested, which is what sends the request.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // For status 400 and above getInputStream throws, so the error stream is read instead.
            // This way the server's JSON message still comes through on a refusal.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which JSON tolerates because line breaks may
            // only appear as whitespace between tokens.
            for (String line; (line = reader.readLine()) != null; )
                text.append(line);
            // Throws JSONException when the body is not a JSON object, for example an HTML error
            // page.
            JSONObject json = new JSONObject(text.toString());
            ServiceResult<JSONObject> result = new ServiceResult<JSONObject>();
            // optBoolean gives false when "success" is missing. data is null when "data" is
            // missing or not an object.
            result.success = json.optBoolean("success");
            result.data = json.optJSONObject("data");
            result.message = json.optString("message", null);
            return result;
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection.disconnect();
        }
    }
}
