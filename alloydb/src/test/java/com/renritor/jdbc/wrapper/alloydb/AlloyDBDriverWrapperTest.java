package com.renritor.jdbc.wrapper.alloydb;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector and its dependencies are loaded in their own class loader, as the host that owns
 * the driver would.
 */
class AlloyDBDriverWrapperTest {

    private static URLClassLoader driverLoader;

    @BeforeAll
    static void openDriverLoader() throws Exception {
        List<URL> jars = new ArrayList<>();
        for (File jar : new File(System.getProperty("driver.lib", "target/lib")).listFiles()) {
            jars.add(jar.toURI().toURL());
        }
        driverLoader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    @AfterAll
    static void closeDriverLoader() throws Exception {
        Class.forName("com.google.cloud.alloydb.ConnectorRegistry", true, driverLoader).getMethod("reset").invoke(null);
        driverLoader.close();
    }

    /** GoogleCredentials.create(new AccessToken(token, null)) from the given loader's classes. */
    private static Object credentials(ClassLoader loader) throws Exception {
        Class<?> tokenClass = Class.forName("com.google.auth.oauth2.AccessToken", true, loader);
        Object token = tokenClass.getConstructor(String.class, Date.class).newInstance("token", null);
        return Class.forName("com.google.auth.oauth2.GoogleCredentials", true, loader)
            .getMethod("create", tokenClass).invoke(null, token);
    }

    @Test
    void registersNamedConnector() throws Exception {
        AlloyDBDriverWrapper wrapper = AlloyDBDriverWrapper.load(driverLoader);
        wrapper.register("w2", credentials(driverLoader));
        // The name is now taken in the connector's registry.
        assertThrows(IllegalArgumentException.class, () -> wrapper.register("w2", credentials(driverLoader)));
    }

    @Test
    void refusesCredentialsOfAnotherType() throws Exception {
        AlloyDBDriverWrapper wrapper = AlloyDBDriverWrapper.load(driverLoader);
        assertThrows(SQLException.class, () -> wrapper.register("other", "token"));
        // The same class from the application's class path is another class.
        assertThrows(SQLException.class, () -> wrapper.register("other", credentials(getClass().getClassLoader())));
        assertThrows(SQLException.class, () -> wrapper.register("other", null));
    }
}
