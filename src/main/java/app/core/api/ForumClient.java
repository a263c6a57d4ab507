/*
 * Sends JSON requests over HttpURLConnection to one base address and turns the reply, whether
 * success or HTTP error, or any exception, into a Result whose payload Gson reads with the
 * caller's type. The token and signedIn fields are the session state that all calls share. request
 * sends the token and replaces it when the reply carries a different one, clearing signedIn at
 * that moment. ForumManager sets signedIn after a successful login, and clearSession drops both
 * fields. request is synchronized, so calls on one client run one at a time.
 */
package app.core.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.feed.util.AppLog;

/**
 * HTTP + JSON client of one forum. Every reply is a {@link Result}; the session token travels in
 * the X-Forum-Token header and is kept from the last reply.
 */
public class ForumClient {
    public static final String TOKEN_HEADER = "X-Forum-Token";

    /**
     * The reply body as the forum sends it, read by Gson. success stays false when the body lacks
     * that field, so results built here on failure read as failed.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T payload;
    }

    private final String baseUrl;
    private final Gson gson = new Gson();
    /**
     * Null until a reply carries the token header; while set, it goes with each request.
     */
    public String token;
    // True while the session is signed in to a member account.
    public boolean signedIn;

    public ForumClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public <T> Result<T> get(String path, Type payloadType) {
        return request("GET", path, null, payloadType);
    }

    public <T> Result<T> post(String path, Object body, Type payloadType) {
        return request("POST", path, body, payloadType);
    }

    public void clearSession() {
        token = null;
        signedIn = false;
    }

    /**
     * Writes body as UTF-8 JSON only when it is non-null. For codes 400 and up it reads the error
     * stream, so the forum's JSON error message still reaches the caller.
     */
    private synchronized <T> Result<T> request(String method, String path, Object body, Type payloadType) {
        Result<T> result = null;
        HttpURLConnection connection = null;
        try {
            if (baseUrl == null) {
                throw new IllegalStateException("No forum address");
            }
            // path is appended as is, so it must begin with a slash, as each ForumManager path
            // does.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty(TOKEN_HEADER, token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and waits for the reply; it must run before the
            // headers or streams are read.
            int code = connection.getResponseCode();
            // A new token means the forum started a new (guest) session.
            String replyToken = connection.getHeaderField(TOKEN_HEADER);
            // A header equal to the current token leaves signedIn alone; only a changed token
            // marks the session as guest.
            if (replyToken != null && !replyToken.equals(token)) {
                token = replyToken;
                signedIn = false;
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readText(in);
            // Empty text makes Gson return null, which the next check handles with the status code
            // as message; malformed JSON throws and is caught below.
            result = gson.fromJson(text, TypeToken.getParameterized(Result.class, payloadType).getType());
            if (result == null) {
                result = new Result<>();
                result.message = "HTTP " + code;
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
            // The message is the exception's message, which may be null; success stays false.
            result = new Result<>();
            result.message = ex.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads to the end and decodes as UTF-8 whatever charset the reply declares; the stream is
     * closed even when a read fails.
     */
    private static String readText(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
