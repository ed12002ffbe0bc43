/*
 * Tests H2DriverWrapper.load against H2 classes that are reachable only through a separate
 * URLClassLoader whose parent is the platform loader. One test builds a result set from column
 * descriptors and row arrays and reads it back. Another rewrites the jar's manifest to probe the
 * version check, and a third passes a loader with no jar at all. The jar is looked up under the
 * driver.lib system property, or target/lib when that property is unset.
 */
package com.renritor.jdbc.wrapper.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * H2 1.4.200 is loaded in its own class loader, as the host that owns the driver would.
 */
class H2DriverWrapperTest {

    /**
     * Resolved once when the class loads. The first two tests need this file, while
     * missingLibraryIsAnSQLException uses no jar.
     */
    private static final File H2_JAR = new File(System.getProperty("driver.lib", "target/lib"), "h2-1.4.200.jar");

    private static URLClassLoader driverLoader(File jar) throws IOException {
        // With the platform loader as parent, JDK classes resolve but nothing from the test class
        // path does, so H2 classes can come only from the given jar.
        return new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
    }

    @Test
    void loadsForDriverLoaderAndBuildsResultSet() throws Exception {
        try (URLClassLoader loader = driverLoader(H2_JAR)) {
            H2DriverWrapper wrapper = H2DriverWrapper.load(loader);
            ResultSet rs = wrapper.createResultSet(
                List.of(new H2DriverWrapper.Column("ID", Types.INTEGER, 10, 0),
                        new H2DriverWrapper.Column("NAME", Types.VARCHAR, 20, 0)),
                List.of(new Object[]{1, "one"}, new Object[]{2, "two"}));
            // Proves the result set is an H2 class defined by the supplied loader rather than one
            // found elsewhere.
            assertEquals(loader, rs.getClass().getClassLoader());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("ID"));
            assertEquals("one", rs.getString("NAME"));
            assertTrue(rs.next());
            // JDBC indexes start at 1, so index 2 is NAME.
            assertEquals("two", rs.getString(2));
            assertFalse(rs.next());

            // The second row carries two values for a single column, so construction must throw
            // instead of returning a result set.
            SQLException e = assertThrows(SQLException.class, () -> wrapper.createResultSet(
                List.of(new H2DriverWrapper.Column("ID", Types.INTEGER, 10, 0)),
                List.of(new Object[]{1}, new Object[]{2, "extra"})));
            assertEquals("Result row size does not match the number of columns", e.getMessage());
        }
    }

    @Test
    void versionGateAcceptsNewerAndRefusesOlderOrMissing(@TempDir Path dir) throws Exception {
        // Compared as numbers part by part: 1.4.1000 is newer than 1.4.200.
        try (URLClassLoader loader = driverLoader(copyWithVersion(dir, "1.4.1000"))) {
            // No assertion here: loading must simply not throw.
            H2DriverWrapper.load(loader);
        }
        try (URLClassLoader loader = driverLoader(copyWithVersion(dir, "1.4.199"))) {
            // 1.4.199 is older than 1.4.200, so the load is refused with a message that names the
            // feature and echoes the version it found.
            SQLException e = assertThrows(SQLException.class, () -> H2DriverWrapper.load(loader));
            assertTrue(e.getMessage().contains("H2 result-set construction"), e.getMessage());
            assertTrue(e.getMessage().contains("1.4.199"), e.getMessage());
        }
        try (URLClassLoader loader = driverLoader(copyWithVersion(dir, null))) {
            // Without an Implementation-Version attribute there is no version to compare, and load
            // must fail rather than assume one.
            SQLException e = assertThrows(SQLException.class, () -> H2DriverWrapper.load(loader));
            assertTrue(e.getMessage().contains("no version"), e.getMessage());
        }
    }

    @Test
    void missingLibraryIsAnSQLException() throws Exception {
        try (URLClassLoader empty = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader())) {
            SQLException e = assertThrows(SQLException.class, () -> H2DriverWrapper.load(empty));
            // The missing H2 class must surface as a NoClassDefFoundError wrapped in an
            // SQLException, not thrown raw.
            assertTrue(e.getCause() instanceof NoClassDefFoundError, e + " / " + e.getCause());
        }
    }

    /**
     * The H2 jar with its manifest replaced: Implementation-Version set to version, or absent.
     */
    private static File copyWithVersion(Path dir, String version) throws IOException {
        // The version is part of the file name, so each call in a test gets its own jar; with
        // version null the name is h2-null.jar.
        File target = dir.resolve("h2-" + version + ".jar").toFile();
        Manifest manifest = new Manifest();
        // The replacement manifest holds only this header and, when a version is given,
        // Implementation-Version.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        try (JarFile source = new JarFile(H2_JAR);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(target), manifest)) {
            for (JarEntry entry : Collections.list(source.entries())) {
                // Every META-INF entry of the source is skipped, including its manifest.
                // JarOutputStream has already written the new manifest, and a second
                // META-INF/MANIFEST.MF would be a duplicate entry.
                if (!entry.getName().startsWith("META-INF/")) {
                    // A fresh JarEntry carries only the name, so the new stream records size and
                    // compression for the copy itself.
                    out.putNextEntry(new JarEntry(entry.getName()));
                    source.getInputStream(entry).transferTo(out);
                    out.closeEntry();
                }
            }
        }
        return target;
    }
}
