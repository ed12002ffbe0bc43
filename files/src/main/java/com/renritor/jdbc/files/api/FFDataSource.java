package com.renritor.jdbc.files.api;

import java.nio.file.Path;

/**
 * The folder (or single file) a connection reads, with its connection properties.
 */
public record FFDataSource<J extends FFProperties>(Path path, J properties) {
}
