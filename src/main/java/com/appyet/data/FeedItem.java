/*
 * Carries one feed article: stored fields with getters and setters, plus public row-state fields.
 * compare and applyChange work over the same eight stored fields. A list can use compare to see
 * whether a fresher copy changes what a row shows, then copy that copy into the object it already
 * holds. After applyChange(x), compare(x, ...) returns true.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * One article of a feed. The public fields are row state that the list keeps while it shows the
 * item (download progress and playback); they are not stored.
 */
public class FeedItem {
    /**
     * Every item starts as None; see flag.
     */
    public enum FlagEnum {
        None, New
    }

    /**
     * Boxed, so it can be null.
     */
    private Long feedItemId;
    /**
     * The owning feed object, not just its ID.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed, so missing enclosure values can stay null.
     */
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * The read, star and deleted flags are plain booleans and start false.
     */
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** ExoPlayer's Download.STATE_* of the item's media, -1 when none is tracked. */
    public int DownloadState = -1;
    /**
     * Like the other public row-state fields, compare and applyChange ignore it, so a refresh
     * neither notices it nor overwrites it.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * True when the other copy shows the same: the stored fields that a row shows are equal.
     */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Objects.equals treats two nulls as equal, so a missing image link on both sides matches,
        // and a null other gives false. Fields outside the eight, such as link, author, pubDate
        // and flag, can differ and the result is still true.
        return other != null && Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(imageLink, other.imageLink) && isRead == other.isRead && isStar == other.isStar
                && isDeleted == other.isDeleted && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies the stored fields of a fresher copy into this one, so the list keeps its object.
     */
    public void applyChange(FeedItem other) {
        // other must not be null. Only the fields that compare checks are copied, so this object
        // keeps its ID, guid, feed, link, author, date, enclosure address and flag.
        title = other.title;
        description = other.description;
        imageLink = other.imageLink;
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureDuration = other.enclosureDuration;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }

    /** The address of the item's media: its enclosure. */
    public String getMediaUrl() {
        // Null when the item has no enclosure link.
        return enclosureLink;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
