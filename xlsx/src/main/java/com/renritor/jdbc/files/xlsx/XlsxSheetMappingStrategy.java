/*
 * Pairs each sheet name found in a workbook with a table definition. When every definition names a
 * sheet through its "sheet" property, pairing goes by name; when none does, the shared order-based
 * strategy is used. A mix of named and unnamed definitions, or two definitions naming one sheet,
 * is rejected with FFMappingException.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFOrderMappingStrategy;
import com.renritor.jdbc.files.FFStructureMappingStrategy;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.exception.FFMappingException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jkiss.utils.Pair;

public class XlsxSheetMappingStrategy implements FFStructureMappingStrategy<XlsxCell, XlsxTableProperties> {

    /**
     * Held once for all instances and called with the same arguments that map receives.
     */
    private static final FFOrderMappingStrategy<XlsxCell, XlsxTableProperties> ORDER_STRATEGY =
        new FFOrderMappingStrategy<>();


    @Override
    public List<Pair<String, FFTableDefinition<XlsxCell, XlsxTableProperties>>> map(
        List<String> dataSourceNames,
        List<FFTableDefinition<XlsxCell, XlsxTableProperties>> definitions) throws FFMappingException {
        return switch (chooseMergeStrategy(definitions)) {
            case BY_NAME -> mergeTablesByName(dataSourceNames, definitions);
            case BY_ORDER -> ORDER_STRATEGY.map(dataSourceNames, definitions);
        };
    }

    private MergeStrategy chooseMergeStrategy(List<FFTableDefinition<XlsxCell, XlsxTableProperties>> definitions) throws FFMappingException {
        List<String> tablesWithSheetMapping = definitions.stream()
            .map(FFTableDefinition::tableStructure)
            .map(FFTableStructure::properties)
            .map(XlsxTableProperties::sheetName)
            .filter(Objects::nonNull)
            .toList();
        // For example, three definitions where only two name a sheet give 2 != 3 and throw, while
        // zero named definitions fall through to order-based mapping.
        if (!tablesWithSheetMapping.isEmpty() && tablesWithSheetMapping.size() != definitions.size()) {
            throw new FFMappingException("All tables should have sheet names or none of them");
        } else if (tablesWithSheetMapping.isEmpty()) {
            return MergeStrategy.BY_ORDER;
        }

        // Rejecting duplicates here also keeps Collectors.toMap below from hitting a repeated key,
        // which it would otherwise throw on.
        long distinctNames = tablesWithSheetMapping.stream().distinct().count();
        if (distinctNames != tablesWithSheetMapping.size()) {
            throw new FFMappingException("Found tables with duplicate sheet names");
        }
        return MergeStrategy.BY_NAME;

    }

    private List<Pair<String, FFTableDefinition<XlsxCell, XlsxTableProperties>>> mergeTablesByName(
        List<String> dataSourceNames,
        List<FFTableDefinition<XlsxCell, XlsxTableProperties>> definitions) {

        Map<String, FFTableDefinition<XlsxCell, XlsxTableProperties>> sheetToDefinition = definitions.stream()
            .collect(
                Collectors.toMap(
                    it -> it.tableStructure().properties().sheetName(),
                    it -> it
                )
            );

        // The result follows dataSourceNames order: with sheets [A, B] and definitions for B and
        // C, the output is (A, null) and (B, defB), so an unmatched sheet gets null and a
        // definition for an absent sheet is dropped.
        return dataSourceNames.stream()
            .map(dataSourceName -> new Pair<>(dataSourceName, sheetToDefinition.get(dataSourceName)))
            .collect(Collectors.toList());
    }

    private enum MergeStrategy {
        BY_NAME,
        BY_ORDER
    }
}
