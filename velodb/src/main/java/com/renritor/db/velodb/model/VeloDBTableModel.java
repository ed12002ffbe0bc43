/*
 * Maps a table's keys type to the data features that may be offered for it. Every model supports
 * count, filter and search. Duplicate and aggregate tables add insert, and unique tables also add
 * update and delete.
 */
package com.renritor.db.velodb.model;

import org.jkiss.code.NotNull;

public enum VeloDBTableModel {
    UNKNOWN(
        "data.count",
        "data.filter",
        "data.search"
    ),
    DUPLICATE(
        "data.count",
        "data.filter",
        "data.search",
        "data.insert"
    ),
    AGGREGATE(
        "data.count",
        "data.filter",
        "data.search",
        "data.insert"
    ),
    UNIQUE(
        "data.count",
        "data.filter",
        "data.search",
        "data.insert",
        "data.update",
        "data.delete"
    );

    private final String[] supportedFeatures;

    VeloDBTableModel(String... supportedFeatures) {
        this.supportedFeatures = supportedFeatures;
    }

    public String[] getSupportedFeatures() {
        // Returns a copy, so callers cannot change the arrays shared by each constant.
        return supportedFeatures.clone();
    }

    @NotNull
    static VeloDBTableModel fromKeysType(String keysType) {
        if (keysType == null) {
            return UNKNOWN;
        }
        // Matching is exact and case-sensitive; for example, "dup_keys" yields UNKNOWN.
        return switch (keysType) {
            case "DUP_KEYS" -> DUPLICATE;
            case "AGG_KEYS" -> AGGREGATE;
            case "UNIQUE_KEYS" -> UNIQUE;
            default -> UNKNOWN;
        };
    }
}
