package com.renritor.jdbc.files.exception;

/**
 * Raised when the table definitions of an external metadata file cannot be paired with the tables
 * found in a data file.
 */
public class FFMappingException extends Exception {

    public FFMappingException(String message) {
        super(message);
    }
}
