package app.data.model;

/**
 * One row of a forum list: a thread (search hit), a private message or a conversation.
 */
public class ForumEntry {
    public long id;
    public String title;
    public String text;
    public String userName;
    // Milliseconds since the epoch.
    public long date;
}
