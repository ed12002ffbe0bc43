package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.exception.FFMappingException;

import java.util.List;

import org.jkiss.utils.Pair;

/**
 * Pairs the table sources of a data file with declared table definitions. The result has one
 * entry per source name, in source order; the definition is null for an undeclared source.
 */
public interface FFStructureMappingStrategy<T, P extends FFTableProperties> {

    List<Pair<String, FFTableDefinition<T, P>>> map(List<String> sourceNames, List<FFTableDefinition<T, P>> definitions)
            throws FFMappingException;
}
