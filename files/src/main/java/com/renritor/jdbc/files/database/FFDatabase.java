package com.renritor.jdbc.files.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The tables found under a data source, sorted by schema and name, and the errors met while
 * scanning it.
 */
public class FFDatabase {

    private final List<FFTable<?, ?>> tables;
    private final List<Exception> errors;

    public FFDatabase(List<? extends FFTable<?, ?>> tables, List<? extends Exception> errors) {
        List<FFTable<?, ?>> sorted = new ArrayList<>(tables);
        sorted.sort(Comparator.comparing((FFTable<?, ?> t) -> t.name().schema().name()).thenComparing(t -> t.name().name()));
        this.tables = List.copyOf(sorted);
        this.errors = List.copyOf(errors);
    }

    public List<FFTable<?, ?>> tables() {
        return tables;
    }

    public List<Exception> errors() {
        return errors;
    }
}
