package com.appyet.metadata;

/**
 * A feed of a module as defined by the metadata. ModuleId is the metadata module's Id.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    /** "RSS", "ATOM" or "RDF". */
    public String FeedType;
    public boolean IsAllowDelete;
}
