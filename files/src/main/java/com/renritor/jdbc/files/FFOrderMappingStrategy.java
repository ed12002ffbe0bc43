/*
 * Matches declared definitions to sources purely by list index, ignoring their names.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.exception.FFMappingException;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.utils.Pair;

/**
 * Pairs the i-th source with the i-th definition. More definitions than sources is an error.
 */
public class FFOrderMappingStrategy<T, P extends FFTableProperties> implements FFStructureMappingStrategy<T, P> {

    @Override
    public List<Pair<String, FFTableDefinition<T, P>>> map(List<String> sourceNames,
            List<FFTableDefinition<T, P>> definitions) throws FFMappingException {
        // Fewer definitions are allowed: sources [a, b, c] with definitions [d1] give (a, d1), (b,
        // null), (c, null).
        if (definitions.size() > sourceNames.size()) {
            throw new FFMappingException("Found " + definitions.size() + " table definitions for "
                    + sourceNames.size() + " tables");
        }
        List<Pair<String, FFTableDefinition<T, P>>> result = new ArrayList<>();
        for (int i = 0; i < sourceNames.size(); i++) {
            // A null definition makes the scanner read that source's structure from the data file
            // alone.
            result.add(new Pair<>(sourceNames.get(i), i < definitions.size() ? definitions.get(i) : null));
        }
        return result;
    }
}
