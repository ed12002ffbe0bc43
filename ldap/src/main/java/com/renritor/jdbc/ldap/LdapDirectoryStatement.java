/*
 * Directory browsing beside SQL: the base DN, the children or attributes of a DN, and a
 * multi-valued check that defaults to false.
 */
package com.renritor.jdbc.ldap;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface LdapDirectoryStatement {
    String getBaseDn();

    default boolean isMultiValuedAttribute(String name) {
        return false;
    }

    ResultSet readChildren(String distinguishedName) throws SQLException;

    ResultSet readAttributes(String distinguishedName) throws SQLException;
}
