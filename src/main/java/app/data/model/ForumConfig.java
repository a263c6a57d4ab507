/*
 * Feature switches read from /config; ForumModule treats each as false until loaded.
 */
package app.data.model;

/**
 * The forum's feature flags.
 */
public class ForumConfig {
    public boolean guestSearch;
    public boolean signUp;
    public boolean message;
    public boolean conversation;
    public boolean people;
    public boolean statistics;
}
