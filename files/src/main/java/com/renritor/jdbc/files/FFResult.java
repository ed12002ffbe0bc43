package com.renritor.jdbc.files;

import java.util.List;

/**
 * A result together with the errors met while producing it.
 */
public record FFResult<R, E extends Exception>(R result, List<E> errors) {
}
