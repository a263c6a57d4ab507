package com.appyet.metadata;

/**
 * The app-wide switches of the metadata.
 */
public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
