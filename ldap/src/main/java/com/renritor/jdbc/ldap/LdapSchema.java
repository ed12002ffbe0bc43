/*
 * Turns an LDAP directory schema into a table-and-column model: each object class becomes a table,
 * and the MUST and MAY attributes gathered through its SUP chain become required and optional
 * columns. read fetches class definitions from the JNDI schema context and records every alias and
 * numeric OID of a class against its first declared name. It then resolves attribute types,
 * flattening each attribute's SUP chain so that syntax, single-value flag, operational usage and
 * supertypes are known. Later lookups strip the attribute options after ';' and consult these maps
 * to pick column types, convert values and build canonical keys. fallback supplies a fixed set of
 * common classes with no attribute types, and withDefinitions layers extra definitions over a copy
 * and checks every table before returning it.
 */
package com.renritor.jdbc.ldap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.CompositeName;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

final class LdapSchema {
    /**
     * One object class as parsed from the schema: parents come from SUP, required from MUST and
     * optional from MAY, each split into plain names by values.
     */
    record Definition(String name, List<String> parents, List<String> required, List<String> optional) {}

    /**
     * A column of a class table; required is true for MUST attributes and for the synthetic dn
     * column.
     */
    record Column(String name, boolean required) {}

    /**
     * Raw attribute definition before inheritance is applied: syntax has any length bound removed
     * and may be null, and usage holds the USAGE words, empty when none was declared.
     */
    private record AttributeDefinition(
        String name,
        List<String> parents,
        List<String> usage,
        String syntax,
        boolean singleValue
    ) {}

    /**
     * Attribute definition after its SUP chain is applied; supertypes holds the attribute's own
     * name plus every ancestor name.
     */
    private record AttributeType(
        String name,
        boolean operational,
        String syntax,
        boolean singleValue,
        Set<String> supertypes
    ) {}

    /**
     * Keyed by canonical class name and compared without case, so "Person" and "person" find the
     * same entry.
     */
    private final Map<String, Definition> definitions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Maps each schema entry name, declared NAME and numeric OID of a class to its canonical name,
     * the first NAME.
     */
    private final Map<String, String> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Maps every key of an operational attribute (entry name, alias or OID) to its canonical name,
     * so that columns use one spelling.
     */
    private final Map<String, String> operationalAliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> operationalAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, AttributeType> attributeTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Set when reading attribute definitions failed; attribute lookups then fall back to VARCHAR,
     * single-valued and no supertypes.
     */
    boolean operationalAttributesUnavailable;
    /**
     * True only for the built-in schema made by fallback().
     */
    final boolean fallback;

    LdapSchema(Collection<Definition> definitions, boolean fallback) {
        this.fallback = fallback;
        for (Definition definition : definitions) {
            this.definitions.put(definition.name, definition);
        }
    }

    /**
     * Reads the schema under baseDn; definitions whose chosen name fails LdapQuery.validName are
     * skipped, and no attribute definitions are read unless at least one class is kept.
     */
    static LdapSchema read(DirContext context, String baseDn) throws NamingException {
        DirContext schema = context.getSchema(new LdapName(baseDn));
        try {
            List<Definition> definitions = new ArrayList<>();
            Map<String, String> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            NamingEnumeration<NameClassPair> names = schema.list("ClassDefinition");
            try {
                while (names.hasMore()) {
                    String entryName = names.next().getName();
                    CompositeName path = new CompositeName();
                    path.add("ClassDefinition");
                    path.add(entryName);
                    Attributes attributes = schema.getAttributes(path);
                    List<String> declaredNames = values(attributes, "NAME");
                    // A definition without NAME uses its schema entry name as the table name.
                    String objectClassName = declaredNames.isEmpty() ? entryName : declaredNames.get(0);
                    if (!LdapQuery.validName(objectClassName)) {
                        continue;
                    }
                    definitions.add(new Definition(
                        objectClassName,
                        values(attributes, "SUP"),
                        values(attributes, "MUST"),
                        values(attributes, "MAY")
                    ));
                    aliases.put(entryName, objectClassName);
                    for (String alias : declaredNames) {
                        aliases.put(alias, objectClassName);
                    }
                    for (String oid : values(attributes, "NUMERICOID")) {
                        aliases.put(oid, objectClassName);
                    }
                }
            } finally {
                names.close();
            }
            // An empty or unreadable class list is reported as a failure instead of producing a
            // schema with no tables.
            if (definitions.isEmpty()) {
                throw new NamingException("No object class definitions");
            }
            LdapSchema result = new LdapSchema(definitions, false);
            result.aliases.putAll(aliases);
            try {
                result.readOperationalAttributes(schema);
            } catch (InterruptedNamingException e) {
                throw e;
            } catch (NamingException e) {
                result.operationalAttributesUnavailable = true;
            }
            return result;
        } finally {
            schema.close();
        }
    }

    /**
     * Loads all attribute definitions, resolves their inheritance, then indexes each resolved type
     * under every key it was stored with and records which ones are operational.
     */
    private void readOperationalAttributes(DirContext schema) throws NamingException {
        Map<String, AttributeDefinition> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        NamingEnumeration<NameClassPair> names = schema.list("AttributeDefinition");
        try {
            while (names.hasMore()) {
                String entryName = names.next().getName();
                CompositeName path = new CompositeName();
                path.add("AttributeDefinition");
                path.add(entryName);
                Attributes definition = schema.getAttributes(path);
                List<String> declaredNames = values(definition, "NAME");
                String attributeName = declaredNames.isEmpty() ? entryName : declaredNames.get(0);
                if (!LdapQuery.validName(attributeName)) {
                    continue;
                }
                // The syntax is trimmed before the bound is removed, so "1.2.3{64}" becomes
                // "1.2.3"; an absent or empty SYNTAX gives null and the syntax is then taken from
                // a parent.
                Attribute syntax = definition.get("SYNTAX");
                // Syntax OID without the optional length bound suffix
                AttributeDefinition attribute = new AttributeDefinition(
                    attributeName,
                    values(definition, "SUP"),
                    values(definition, "USAGE"),
                    syntax == null || syntax.size() == 0 ? null
                        : syntax.get().toString().trim().replaceFirst("\\{[0-9]+\\}$", ""),
                    definition.get("SINGLE-VALUE") != null
                );
                // Storing under the entry name, each NAME and each OID lets a SUP written in any
                // of these forms resolve.
                attributes.put(entryName, attribute);
                for (String alias : declaredNames) {
                    attributes.put(alias, attribute);
                }
                for (String oid : values(definition, "NUMERICOID")) {
                    attributes.put(oid, attribute);
                }
            }
        } finally {
            names.close();
        }
        Map<String, AttributeType> resolved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (AttributeDefinition attribute : attributes.values()) {
            // resolved memoizes results across the loop, and each root gets a fresh visiting set
            // so that only a true cycle inside one chain is reported.
            resolveAttribute(attribute, attributes, resolved, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        }
        for (Map.Entry<String, AttributeDefinition> entry : attributes.entrySet()) {
            String name = entry.getValue().name;
            AttributeType type = resolved.get(name);
            // Every key, OIDs included, maps to the same resolved type, so lookups by alias give
            // the same answers as lookups by canonical name.
            attributeTypes.put(entry.getKey(), type);
            if (type.operational) {
                operationalAttributes.add(name);
                operationalAliases.put(entry.getKey(), name);
            }
        }
    }

    /**
     * Depth-first resolution of one attribute through its SUP parents. It throws when a parent is
     * missing or a cycle is found. Results are cached in resolved under the attribute's name, so
     * shared ancestors are computed once.
     */
    private static AttributeType resolveAttribute(
        AttributeDefinition attribute,
        Map<String, AttributeDefinition> attributes,
        Map<String, AttributeType> resolved,
        Set<String> visiting
    ) throws NamingException {
        AttributeType cached = resolved.get(attribute.name);
        if (cached != null) {
            return cached;
        }
        if (!visiting.add(attribute.name)) {
            throw new NamingException("Cyclic LDAP attribute inheritance");
        }
        // Only an explicit USAGE other than userApplications makes the attribute operational here,
        // for example directoryOperation.
        boolean operational = !attribute.usage.isEmpty() && !attribute.usage.get(0).equalsIgnoreCase("userApplications");
        String syntax = attribute.syntax;
        boolean singleValue = attribute.singleValue;
        Set<String> supertypes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        supertypes.add(attribute.name);
        for (String parent : attribute.parents) {
            AttributeDefinition superior = attributes.get(parent);
            if (superior == null) {
                throw new NamingException("Incomplete LDAP attribute inheritance");
            }
            AttributeType inherited = resolveAttribute(superior, attributes, resolved, visiting);
            supertypes.addAll(inherited.supertypes);
            // An attribute with no USAGE of its own inherits operational status; an explicit USAGE
            // is never overridden by a parent.
            if (attribute.usage.isEmpty()) {
                operational |= inherited.operational;
            }
            // Syntax comes from the attribute itself, or else from the first parent in SUP order
            // whose resolved syntax is non-null.
            if (syntax == null) {
                syntax = inherited.syntax;
            }
            // Single-valued if the attribute or any ancestor declares SINGLE-VALUE.
            singleValue |= inherited.singleValue;
        }
        visiting.remove(attribute.name);
        AttributeType type = new AttributeType(attribute.name, operational, syntax, singleValue, Set.copyOf(supertypes));
        resolved.put(attribute.name, type);
        return type;
    }

    Set<String> attributeSupertypes(String attribute) {
        // Options such as ";lang-en" are dropped; an unknown attribute is its own only supertype.
        String name = attribute.split(";", 2)[0];
        AttributeType type = attributeTypes.get(name);
        return type == null ? Set.of(name) : type.supertypes;
    }

    /**
     * Converts a string value by the attribute's syntax. Any ";binary" option returns the value
     * unchanged, DN syntax yields an LdapDn, the name-and-optional-UID syntax goes through
     * LdapDn.nameAndOptionalUid, and anything else, or a value that fails to parse, stays a
     * String.
     */
    Object referenceValue(String attribute, String value) {
        String[] parts = attribute.split(";");
        for (int index = 1; index < parts.length; index++) {
            if (parts[index].equalsIgnoreCase("binary")) {
                return value;
            }
        }
        AttributeType type = attributeTypes.get(parts[0]);
        String syntax = type == null ? null : type.syntax;
        try {
            // DN syntax
            if ("1.3.6.1.4.1.1466.115.121.1.12".equals(syntax)) {
                return new LdapDn(value);
            }
            // Name and optional UID syntax
            if (!"1.3.6.1.4.1.1466.115.121.1.34".equals(syntax)) {
                return value;
            }
            return LdapDn.nameAndOptionalUid(value);
        } catch (InvalidNameException e) {
            return value;
        }
    }

    /**
     * Unknown attributes count as single-valued, which also covers the fallback schema and a
     * failed attribute read.
     */
    boolean isMultiValued(String attribute) {
        AttributeType type = attributeTypes.get(attribute.split(";", 2)[0]);
        return type != null && !type.singleValue;
    }

    /**
     * Only the two DN-like syntaxes get special types. For example, a multi-valued attribute with
     * DN syntax gives LDAP_DN_VALUES, a single-valued one gives LDAP_DN, and everything else gives
     * VARCHAR.
     */
    String sqlTypeName(String attribute) {
        if (attribute.equalsIgnoreCase("dn")) {
            return "LDAP_DN";
        }
        AttributeType type = attributeTypes.get(attribute.split(";", 2)[0]);
        if (type != null && (
            "1.3.6.1.4.1.1466.115.121.1.12".equals(type.syntax) || "1.3.6.1.4.1.1466.115.121.1.34".equals(type.syntax)
        )) {
            return type.singleValue ? "LDAP_DN" : "LDAP_DN_VALUES";
        }
        return "VARCHAR";
    }

    /**
     * Builds a normalized key: the canonical attribute name plus its options, sorted without case
     * and deduplicated, with "binary" removed. For example, "CN;lang-fr;binary;lang-de" on an
     * attribute whose first NAME is cn gives "cn;lang-de;lang-fr".
     */
    String attributeKey(String attribute) {
        String[] parts = attribute.split(";");
        AttributeType type = attributeTypes.get(parts[0]);
        Set<String> options = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int index = 1; index < parts.length; index++) {
            if (!parts[index].equalsIgnoreCase("binary")) {
                options.add(parts[index]);
            }
        }
        return (type == null ? parts[0] : type.name) + (options.isEmpty() ? "" : ";" + String.join(";", options));
    }

    /**
     * Splits each value of the named schema attribute on whitespace, '$', parentheses and quotes,
     * and keeps only pieces that pass LdapQuery.validName; "( cn $ sn )" gives [cn, sn]. A missing
     * attribute gives an empty list.
     */
    private static List<String> values(Attributes attributes, String name) throws NamingException {
        Attribute attribute = attributes.get(name);
        List<String> result = new ArrayList<>();
        if (attribute != null) {
            NamingEnumeration<?> values = attribute.getAll();
            try {
                while (values.hasMore()) {
                    String value = values.next().toString();
                    for (String item : value.split("[\\s$()']+")) {
                        if (LdapQuery.validName(item)) {
                            result.add(item);
                        }
                    }
                }
            } finally {
                values.close();
            }
        }
        return result;
    }

    /**
     * Read-only view of the canonical class names, in case-insensitive order.
     */
    Collection<String> tables() {
        return Collections.unmodifiableSet(definitions.keySet());
    }

    /**
     * Returns a new schema with the additions merged in and leaves this one unchanged. An addition
     * that names an existing class, by any alias, has its parent, MUST and MAY lists unioned into
     * that class; otherwise it is added under its own name.
     */
    LdapSchema withDefinitions(Collection<Definition> additions) throws SQLException {
        LdapSchema merged = new LdapSchema(definitions.values(), fallback);
        merged.aliases.putAll(aliases);
        merged.operationalAliases.putAll(operationalAliases);
        merged.operationalAttributes.addAll(operationalAttributes);
        merged.attributeTypes.putAll(attributeTypes);
        merged.operationalAttributesUnavailable = operationalAttributesUnavailable;
        for (Definition addition : additions) {
            String canonical = aliases.getOrDefault(addition.name, addition.name);
            Definition existing = merged.definitions.get(canonical);
            merged.definitions.put(canonical, existing == null ? addition
                : new Definition(
                    existing.name,
                    union(existing.parents, addition.parents),
                    union(existing.required, addition.required),
                    union(existing.optional, addition.optional)
                ));
        }
        // Computing columns for every table throws SQLException on a cycle or a missing parent, so
        // a merged schema that cannot be resolved is never returned.
        for (String name : merged.tables()) {
            merged.columns(name);
        }
        return merged;
    }

    /**
     * Case-insensitive union; the result is sorted and keeps the first spelling seen for each
     * name.
     */
    private static List<String> union(List<String> first, List<String> second) {
        Set<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        values.addAll(first);
        values.addAll(second);
        return List.copyOf(values);
    }

    /**
     * Resolves an alias, OID or differently cased name to the canonical class name; SQLState 42S02
     * marks an unknown table.
     */
    String table(String name) throws SQLException {
        Definition definition = definitions.get(aliases.getOrDefault(name, name));
        if (definition == null) {
            throw new SQLException("Unknown LDAP object class", "42S02");
        }
        return definition.name;
    }

    /**
     * Builds the columns of a class: dn comes first and is required, then inherited attributes and
     * all operational attributes, in case-insensitive name order. Any MUST or MAY entry named dn
     * is replaced by that synthetic column.
     */
    List<Column> columns(String table) throws SQLException {
        Map<String, Column> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        inherit(table(table), columns, new TreeSet<>(String.CASE_INSENSITIVE_ORDER), new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        for (String attribute : operationalAttributes) {
            // Operational attributes are not listed in MUST or MAY, so they are added to every
            // table as optional columns.
            columns.putIfAbsent(attribute, new Column(attribute, false));
        }
        columns.remove("dn");
        List<Column> result = new ArrayList<>();
        result.add(new Column("dn", true));
        result.addAll(columns.values());
        return result;
    }

    /**
     * Depth-first walk up the SUP chain that fills columns. visiting detects cycles, and done
     * skips classes already merged through another parent, as in a diamond.
     */
    private void inherit(
        String name,
        Map<String, Column> columns,
        Set<String> visiting,
        Set<String> done
    ) throws SQLException {
        String canonical = aliases.getOrDefault(name, name);
        if (done.contains(canonical)) {
            return;
        }
        if (!visiting.add(canonical)) {
            throw new SQLException("Cyclic LDAP schema inheritance", "HY000");
        }
        Definition definition = definitions.get(canonical);
        if (definition == null) {
            throw new SQLException("Incomplete LDAP schema inheritance", "HY000");
        }
        // Parents are processed first, so a subclass can turn an inherited optional attribute into
        // a required one.
        for (String parent : definition.parents) {
            inherit(parent, columns, visiting, done);
        }
        for (String optional : definition.optional) {
            optional = operationalAliases.getOrDefault(optional, optional);
            // putIfAbsent keeps a required flag that an ancestor already set.
            columns.putIfAbsent(optional, new Column(optional, false));
        }
        for (String required : definition.required) {
            required = operationalAliases.getOrDefault(required, required);
            // A required attribute always overrides an optional entry with the same name.
            columns.put(required, new Column(required, true));
        }
        visiting.remove(canonical);
        done.add(canonical);
    }

    /**
     * Built-in schema of common object classes, used without any attribute types, so every column
     * is a single-valued VARCHAR and no operational columns are added.
     */
    static LdapSchema fallback() {
        return new LdapSchema(List.of(
            definition("top", "", "objectClass", "memberOf"),
            definition("person", "top", "cn sn", "description seeAlso telephoneNumber userPassword"),
            definition("organizationalPerson", "person", "", "title ou street l st postalCode postalAddress physicalDeliveryOfficeName facsimileTelephoneNumber internationalISDNNumber registeredAddress destinationIndicator preferredDeliveryMethod telexNumber teletexTerminalIdentifier x121Address"),
            definition("inetOrgPerson", "organizationalPerson", "", "uid givenName initials displayName mail mobile homePhone homePostalAddress employeeNumber employeeType departmentNumber manager secretary carLicense businessCategory jpegPhoto photo userCertificate userSMIMECertificate userPKCS12 preferredLanguage labeledURI roomNumber audio pager o"),
            definition("organizationalUnit", "top", "ou", "description businessCategory seeAlso telephoneNumber street l st postalCode postalAddress physicalDeliveryOfficeName facsimileTelephoneNumber"),
            definition("organization", "top", "o", "description businessCategory seeAlso telephoneNumber street l st postalCode postalAddress physicalDeliveryOfficeName facsimileTelephoneNumber"),
            definition("groupOfNames", "top", "cn member", "description businessCategory owner ou o seeAlso"),
            definition("groupOfUniqueNames", "top", "cn uniqueMember", "description businessCategory owner ou o seeAlso"),
            definition("user", "organizationalPerson", "", "sAMAccountName userPrincipalName givenName displayName mail memberOf objectGUID objectSid distinguishedName userAccountControl whenCreated whenChanged lastLogon lastLogonTimestamp pwdLastSet accountExpires department company manager mobile thumbnailPhoto"),
            definition("group", "top", "cn", "sAMAccountName member memberOf groupType description mail objectGUID objectSid distinguishedName whenCreated whenChanged"),
            definition("computer", "user", "", "dNSHostName operatingSystem operatingSystemVersion servicePrincipalName")
        ), true);
    }

    private static Definition definition(String name, String parents, String required, String optional) {
        return new Definition(name, words(parents), words(required), words(optional));
    }

    /**
     * Splits on single spaces; the empty string yields an empty list rather than one empty name.
     */
    private static List<String> words(String value) {
        return value.isEmpty() ? List.of() : List.of(value.split(" "));
    }
}
