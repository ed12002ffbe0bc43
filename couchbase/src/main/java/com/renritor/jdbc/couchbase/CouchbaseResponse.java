/*
 * Holds one query response: its result rows, mutation count and full JSON root.
 */
package com.renritor.jdbc.couchbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

record CouchbaseResponse(
    JsonArray rows,
    long mutationCount,
    JsonObject root
) {
}
