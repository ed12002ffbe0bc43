/*
 * Declares how named AlloyDB connector credentials are registered, plus a static factory that gets
 * the version-specific implementation for a given driver class loader.
 */
package com.renritor.jdbc.wrapper.alloydb;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.JDBCWrapperLoader;

import java.sql.SQLException;

/**
 * Abstraction over the AlloyDB connector loaded by the driver class loader.
 */
public interface AlloyDBDriverWrapper extends JDBCDriverWrapper {

    /**
     * The implementation is referenced only by its class-name string, so this interface imports no
     * connector SDK types.
     */
    public static AlloyDBDriverWrapper load(ClassLoader driverLoader) throws SQLException {
        return JDBCWrapperLoader.load(
                AlloyDBDriverWrapper.class, driverLoader,
                AlloyDBDriverWrapper.class, "com.renritor.jdbc.wrapper.alloydb.internal.v020.AlloyDBDriverWrapper_0_2_0");
    }

    void register(String name, Object credentials) throws SQLException;

}
