/*
 * Loads the app definition from the bundled JSON asset with Gson, mapping its keys onto the public
 * field names. A read or parse failure is logged and yields an empty Metadata, and any part absent
 * from the JSON is filled with an empty value, so all four fields are set on return.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.feed.util.AppLog;

/**
 * The app's definition, read from assets/metadata.json.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        Metadata metadata = null;
        // try-with-resources closes the asset stream even when parsing throws; Gson leaves keys
        // absent from the JSON as null fields.
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
        if (metadata == null) {
            metadata = new Metadata();
        }
        // Missing parts read as empty, so callers may loop without null checks.
        if (metadata.MetadataSetting == null) {
            metadata.MetadataSetting = new MetadataSetting();
        }
        if (metadata.MetadataModules == null) {
            metadata.MetadataModules = new ArrayList<>();
        }
        if (metadata.MetadataModuleFeeds == null) {
            metadata.MetadataModuleFeeds = new ArrayList<>();
        }
        if (metadata.MetadataModuleFeedSqls == null) {
            metadata.MetadataModuleFeedSqls = new ArrayList<>();
        }
        return metadata;
    }
}
