package com.renritor.jdbc.driver.d1;

/**
 * Metadata of a D1 database returned by the Cloudflare control plane.
 *
 * @param id UUID of the database.
 * @param name D1 database name.
 * @param createdAt Cloudflare creation timestamp.
 * @param jurisdiction Jurisdiction used during database creation, if any.
 * @param version D1 database version.
 * @param fileSize database file size in bytes, when reported by Cloudflare.
 * @param runningInRegion region currently running the database, if reported by Cloudflare.
 * @param readReplicationMode effective read-replication mode.
 */
public record D1Database(
    String id,
    String name,
    String createdAt,
    String jurisdiction,
    String version,
    Long fileSize,
    String runningInRegion,
    D1ReadReplicationMode readReplicationMode
) {
}
