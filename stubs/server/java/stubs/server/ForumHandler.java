// Stand-in for the forum server the app talks to: an in-memory forum (accounts, sessions, members, threads,
// posts, private messages, conversations) whose statistics are counted from that data. LocalServer serves it
// at /forum.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * JSON API (paths under the context, e.g. /forum): every reply is {"success", "message", "payload"}, the
 * session token travels in the X-Forum-Token header (a request without a live token starts a guest session).
 * GET /config, POST /register {userName, email, password}, POST /login {userName, password}, POST /logout,
 * GET /me, GET /members, GET /members/{id}, GET /search?q=, GET /messages, GET /conversations, GET /statistics.
 */
public class ForumHandler implements HttpHandler {
    public static final String TOKEN_HEADER = "X-Forum-Token";

    // Feature flags sent by /config; a disabled feature answers 403.
    public volatile boolean guestSearch = true;
    public volatile boolean signUp = true;
    public volatile boolean message = true;
    public volatile boolean conversation = true;
    public volatile boolean people = true;
    public volatile boolean statistics = true;
    // A session is live (online) until this long without a request.
    private static final long SESSION_TIMEOUT_MILLIS = 15 * 60 * 1000L;
    // A member is active when signed in or seen within this time.
    private static final long ACTIVE_MILLIS = 30L * 24 * 60 * 60 * 1000L;

    public static class Member {
        public long userId;
        public String userName;
        public String email;
        public String password;
        public long joinDate;
        public long lastActive;
    }

    public static class Post {
        public Member author;
        public String text;
        public long date;
    }

    public static class Topic {
        public long id;
        public String title;
        public List<Post> posts = new ArrayList<>();
        // Conversations only: the members taking part.
        public List<Member> members = new ArrayList<>();
    }

    public static class Message {
        public long id;
        public Member from;
        public Member to;
        public String subject;
        public String text;
        public long date;
    }

    private static class Session {
        String token;
        Member member;
        long lastSeen;
    }

    private final Gson gson = new Gson();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Topic> threads = new ArrayList<>();
    private final List<Topic> conversations = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private long nextId = 1;

    public ForumHandler() {
        Member admin = addMember("admin", "admin@localhost", "admin");
        Member editor = addMember("editor", "editor@localhost", "editor");
        addThread(admin, "Welcome", "Welcome to the forum.");
        addMessage(editor, admin, "Hello", "Welcome aboard.");
        addConversation("Plans", editor, "What shall we write next?", admin);
    }

    // Data, for the seed above and for tests.

    public synchronized Member addMember(String userName, String email, String password) {
        Member member = new Member();
        member.userId = nextId++;
        member.userName = userName;
        member.email = email;
        member.password = password;
        member.joinDate = System.currentTimeMillis();
        members.add(member);
        return member;
    }

    public synchronized Member findMember(String userName) {
        for (Member member : members) {
            if (member.userName.equalsIgnoreCase(userName)) {
                return member;
            }
        }
        return null;
    }

    public synchronized Topic addThread(Member author, String title, String text) {
        Topic thread = new Topic();
        thread.id = nextId++;
        thread.title = title;
        threads.add(thread);
        addPost(thread, author, text);
        return thread;
    }

    /**
     * Adds a post to a thread or a conversation.
     */
    public synchronized Post addPost(Topic topic, Member author, String text) {
        Post post = new Post();
        post.author = author;
        post.text = text;
        post.date = System.currentTimeMillis();
        topic.posts.add(post);
        return post;
    }

    public synchronized Topic addConversation(String title, Member author, String text, Member... others) {
        Topic conversation = new Topic();
        conversation.id = nextId++;
        conversation.title = title;
        conversation.members.add(author);
        conversation.members.addAll(Arrays.asList(others));
        conversations.add(conversation);
        addPost(conversation, author, text);
        return conversation;
    }

    public synchronized Message addMessage(Member from, Member to, String subject, String text) {
        Message msg = new Message();
        msg.id = nextId++;
        msg.from = from;
        msg.to = to;
        msg.subject = subject;
        msg.text = text;
        msg.date = System.currentTimeMillis();
        messages.add(msg);
        return msg;
    }

    // HTTP.

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            JsonObject body = null;
            try {
                body = gson.fromJson(readBody(exchange.getRequestBody()), JsonObject.class);
            } catch (RuntimeException ex) {
                // Not a JSON object: handled as no body.
            }
            Reply reply;
            synchronized (this) {
                Session session = session(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
                exchange.getResponseHeaders().set(TOKEN_HEADER, session.token);
                reply = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body, session);
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("success", reply.status < 400);
            json.put("message", reply.message);
            json.put("payload", reply.payload);
            byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static class Reply {
        int status;
        String message;
        Object payload;

        Reply(int status, String message, Object payload) {
            this.status = status;
            this.message = message;
            this.payload = payload;
        }
    }

    private static Reply ok(Object payload) {
        return new Reply(200, null, payload);
    }

    private static Reply fail(int status, String message) {
        return new Reply(status, message, null);
    }

    /**
     * The live session of the token, or a new guest session; expired sessions are dropped first.
     */
    private Session session(String token) {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (now - it.next().lastSeen > SESSION_TIMEOUT_MILLIS) {
                it.remove();
            }
        }
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            session = new Session();
            session.token = UUID.randomUUID().toString();
            sessions.put(session.token, session);
        }
        session.lastSeen = now;
        if (session.member != null) {
            session.member.lastActive = now;
        }
        return session;
    }

    private Reply route(String method, String path, String query, JsonObject body, Session session) {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        Member me = session.member;
        if (get && path.equals("/config")) {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("guestSearch", guestSearch);
            config.put("signUp", signUp);
            config.put("message", message);
            config.put("conversation", conversation);
            config.put("people", people);
            config.put("statistics", statistics);
            return ok(config);
        } else if (post && path.equals("/register")) {
            if (!signUp) {
                return fail(403, "Sign up is disabled");
            }
            String userName = text(body, "userName");
            String password = text(body, "password");
            if (userName.isEmpty() || password.isEmpty()) {
                return fail(400, "User name and password are required");
            }
            if (findMember(userName) != null) {
                return fail(409, "User name is taken");
            }
            return ok(user(addMember(userName, text(body, "email"), password)));
        } else if (post && path.equals("/login")) {
            Member member = findMember(text(body, "userName"));
            if (member == null || !member.password.equals(text(body, "password"))) {
                return fail(401, "Wrong user name or password");
            }
            session.member = member;
            member.lastActive = session.lastSeen;
            return ok(user(member));
        } else if (post && path.equals("/logout")) {
            sessions.remove(session.token);
            return ok(null);
        } else if (get && path.equals("/me")) {
            return me == null ? fail(401, "Not signed in") : ok(user(me));
        } else if (get && path.equals("/members")) {
            if (!people) {
                return fail(403, "People is disabled");
            }
            List<Object> list = new ArrayList<>();
            for (Member member : members) {
                list.add(user(member));
            }
            return ok(list);
        } else if (get && path.startsWith("/members/")) {
            for (Member member : members) {
                if (path.equals("/members/" + member.userId)) {
                    return ok(user(member));
                }
            }
            return fail(404, "No such member");
        } else if (get && path.equals("/search")) {
            if (me == null && !guestSearch) {
                return fail(403, "Sign in to search");
            }
            String q = param(query, "q").toLowerCase(Locale.ROOT);
            if (q.isEmpty()) {
                return fail(400, "Nothing to search for");
            }
            List<Object> list = new ArrayList<>();
            for (Topic thread : threads) {
                boolean match = thread.title.toLowerCase(Locale.ROOT).contains(q);
                for (Post p : thread.posts) {
                    match = match || p.text.toLowerCase(Locale.ROOT).contains(q);
                }
                if (match) {
                    Post first = thread.posts.get(0);
                    list.add(entry(thread.id, thread.title, first.text, first.author, first.date));
                }
            }
            return ok(list);
        } else if (get && path.equals("/messages")) {
            if (!message) {
                return fail(403, "Messages are disabled");
            }
            if (me == null) {
                return fail(401, "Not signed in");
            }
            List<Object> list = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message msg = messages.get(i);
                if (msg.to == me) {
                    list.add(entry(msg.id, msg.subject, msg.text, msg.from, msg.date));
                }
            }
            return ok(list);
        } else if (get && path.equals("/conversations")) {
            if (!conversation) {
                return fail(403, "Conversations are disabled");
            }
            if (me == null) {
                return fail(401, "Not signed in");
            }
            List<Object> list = new ArrayList<>();
            for (int i = conversations.size() - 1; i >= 0; i--) {
                Topic c = conversations.get(i);
                if (c.members.contains(me)) {
                    Post last = c.posts.get(c.posts.size() - 1);
                    list.add(entry(c.id, c.title, last.text, last.author, last.date));
                }
            }
            return ok(list);
        } else if (get && path.equals("/statistics")) {
            if (!statistics) {
                return fail(403, "Statistics are disabled");
            }
            return ok(countStatistics());
        }
        return fail(404, "Not found");
    }

    private Map<String, Object> countStatistics() {
        long now = System.currentTimeMillis();
        long posts = 0;
        for (Topic thread : threads) {
            posts += thread.posts.size();
        }
        long active = 0;
        for (Member member : members) {
            if (member.lastActive > 0 && now - member.lastActive <= ACTIVE_MILLIS) {
                active++;
            }
        }
        Set<Member> online = new HashSet<>();
        long guests = 0;
        for (Session session : sessions.values()) {
            if (session.member != null) {
                online.add(session.member);
            } else {
                guests++;
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("totalThreads", (long) threads.size());
        stats.put("totalPosts", posts);
        stats.put("totalMembers", (long) members.size());
        stats.put("activeMembers", active);
        stats.put("totalOnline", (long) online.size());
        stats.put("guestOnline", guests);
        return stats;
    }

    private int postCount(Member member) {
        int count = 0;
        for (Topic thread : threads) {
            for (Post p : thread.posts) {
                if (p.author == member) {
                    count++;
                }
            }
        }
        return count;
    }

    private Map<String, Object> user(Member member) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", member.userId);
        user.put("userName", member.userName);
        user.put("postCount", postCount(member));
        user.put("joinDate", member.joinDate);
        return user;
    }

    private static Map<String, Object> entry(long id, String title, String text, Member author, long date) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("title", title);
        entry.put("text", text);
        entry.put("userName", author == null ? null : author.userName);
        entry.put("date", date);
        return entry;
    }

    private static String text(JsonObject body, String name) {
        if (body == null || !body.has(name) || body.get(name).isJsonNull()) {
            return "";
        }
        return body.get(name).getAsString().trim();
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
