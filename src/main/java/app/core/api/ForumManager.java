/*
 * Keeps, per module id, one ForumModule (config, user, statistics) and one ForumClient (session),
 * and maps each forum operation to a path on that client. getModule records its id as current.
 * login, hasSession and resetSession act on that current id instead of taking one, so getModule or
 * loadConfig must run for the intended module first. The load methods copy a successful payload
 * into the ForumModule; the other calls hand the Result back unchanged. Network calls block the
 * calling thread.
 */
package app.core.api;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.core.api.ForumClient.Result;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.StatisticsPayload;
import app.data.model.ForumConfig;
import app.data.model.ForumEntry;
import app.data.model.ForumModule;
import app.data.model.ForumUser;
import app.feed.util.AppLog;
import go.ksa.shopping.R;

/**
 * The forum modules of the app and their sessions: one ForumModule and one ForumClient per module.
 * The network methods block: call them off the UI thread.
 */
public class ForumManager {
    /**
     * Gson needs the full generic type to read a JSON array as List<ForumUser>; List.class alone
     * would give untyped maps.
     */
    private static final Type USER_LIST = TypeToken.getParameterized(List.class, ForumUser.class).getType();
    private static final Type ENTRY_LIST = TypeToken.getParameterized(List.class, ForumEntry.class).getType();

    private final ApplicationContext appContext;
    /**
     * Hashtable methods are synchronized, so hasSession can read clients without holding the
     * manager's lock.
     */
    private final Hashtable<Long, ForumModule> modules = new Hashtable<>();
    private final Hashtable<Long, ForumClient> clients = new Hashtable<>();
    // The module of the last getModule / loadConfig: login and hasSession work on it.
    private volatile long currentModuleId;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Also sets the current module, even on a plain lookup such as getStatistics. A missing module
     * is created empty, so the result is never null.
     */
    public synchronized ForumModule getModule(long moduleId) {
        currentModuleId = moduleId;
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * The client of the module, made on first use with the address from the module's JsonData {"url": ...}.
     */
    private synchronized ForumClient getClient(long moduleId) {
        ForumClient client = clients.get(moduleId);
        if (client == null) {
            String url = null;
            try {
                Module module = appContext.database.getModule(moduleId);
                JsonObject data = JsonParser.parseString(module.getJsonData()).getAsJsonObject();
                // A missing module row, unreadable JSON or a missing url field all land in the
                // catch and leave url null. That client is still stored, and nothing here removes
                // it, so later requests for the module get the No forum address message.
                url = data.get("url").getAsString();
                // Trailing slashes are cut so that joining with a path gives one slash; a value
                // ending in two slashes loses both.
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            client = new ForumClient(url);
            clients.put(moduleId, client);
        }
        return client;
    }

    public void loadConfig(long moduleId) {
        ForumModule module = getModule(moduleId);
        // A failed request keeps the previous config, so the flags stay as they were, or all false
        // if none was loaded.
        Result<ForumConfig> result = getClient(moduleId).get("/config", ForumConfig.class);
        if (result.success && result.payload != null) {
            module.forumConfig = result.payload;
        }
    }

    /**
     * True when the current module's session is signed in.
     */
    public boolean hasSession() {
        // Reads the map directly instead of through getClient, so a module with no client yet
        // reports false without creating one.
        ForumClient client = clients.get(currentModuleId);
        return client != null && client.signedIn;
    }

    /**
     * Signs in to the current module; empty credentials send nothing and fail.
     */
    public Result<ForumUser> login(String userName, String password) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            Result<ForumUser> result = new Result<>();
            result.message = appContext.getString(R.string.forum_credentials_required);
            return result;
        }
        // Uses the current module id; getModule or loadConfig for the intended module must come
        // first.
        ForumClient client = getClient(currentModuleId);
        Map<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        Result<ForumUser> result = client.post("/login", body, ForumUser.class);
        // A token change in this same reply has already cleared signedIn inside request; setting
        // it here afterwards turns it back on.
        if (result.success) {
            client.signedIn = true;
        }
        return result;
    }

    /**
     * Sets the module's user from the session; null when it is not signed in.
     */
    public void loadUser(long moduleId) {
        ForumModule module = getModule(moduleId);
        ForumClient client = getClient(moduleId);
        // Skips the request for a guest session and clears any user left from before.
        if (!client.signedIn) {
            module.user = null;
            return;
        }
        Result<ForumUser> result = client.get("/me", ForumUser.class);
        // A failed /me clears the user but leaves client.signedIn as it was.
        module.user = result.success ? result.payload : null;
    }

    public boolean signOut(long moduleId) {
        ForumClient client = getClient(moduleId);
        // The local sign-out happens whatever the reply: signedIn and the user are cleared even
        // when the request fails, and only the return value shows the failure.
        Result<Object> result = client.post("/logout", null, Object.class);
        client.signedIn = false;
        getModule(moduleId).user = null;
        return result.success;
    }

    /**
     * Forgets the current module's session; the next request starts a new guest session.
     */
    public void resetSession() {
        // Creates the client if needed, then drops its token, so the next request goes out without
        // one.
        getClient(currentModuleId).clearSession();
    }

    public ForumStatistics getStatistics(long moduleId) {
        return getModule(moduleId).statistics;
    }

    public void loadStatistics(long moduleId) {
        // Same as requestStatistics, with the Result ignored.
        requestStatistics(moduleId);
    }

    public Result<StatisticsPayload> requestStatistics(long moduleId) {
        Result<StatisticsPayload> result = getClient(moduleId).get("/statistics", StatisticsPayload.class);
        if (result.success && result.payload != null) {
            // statistics is created with the module, so only details needs setting; a failure
            // keeps the older details.
            getModule(moduleId).statistics.details = result.payload;
        }
        return result;
    }

    /**
     * Creates an account; it does not sign in.
     */
    public Result<ForumUser> register(long moduleId, String userName, String email, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("email", email);
        body.put("password", password);
        return getClient(moduleId).post("/register", body, ForumUser.class);
    }

    public Result<List<ForumUser>> getMembers(long moduleId) {
        return getClient(moduleId).get("/members", USER_LIST);
    }

    public Result<ForumUser> getProfile(long moduleId, long userId) {
        return getClient(moduleId).get("/members/" + userId, ForumUser.class);
    }

    /**
     * Threads whose title or posts contain the query.
     */
    public Result<List<ForumEntry>> search(long moduleId, String query) {
        try {
            // A null query searches for the empty string. URLEncoder uses form encoding, so "a b"
            // is sent as q=a+b. Every Java platform must support UTF-8, so the catch does not run
            // in practice.
            return getClient(moduleId).get("/search?q=" + URLEncoder.encode(query == null ? "" : query, "UTF-8"), ENTRY_LIST);
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Result<List<ForumEntry>> getMessages(long moduleId) {
        return getClient(moduleId).get("/messages", ENTRY_LIST);
    }

    public Result<List<ForumEntry>> getConversations(long moduleId) {
        return getClient(moduleId).get("/conversations", ENTRY_LIST);
    }
}
