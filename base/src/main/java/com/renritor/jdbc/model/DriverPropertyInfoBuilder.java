package com.renritor.jdbc.model;

import java.sql.DriverPropertyInfo;

public final class DriverPropertyInfoBuilder {

    private final DriverPropertyInfo info;

    private DriverPropertyInfoBuilder(String name, String value) {
        this.info = new DriverPropertyInfo(name, value);
    }

    public static DriverPropertyInfoBuilder from(String name, String value) {
        return new DriverPropertyInfoBuilder(name, value);
    }

    public DriverPropertyInfoBuilder withDescription(String description) {
        info.description = description;
        return this;
    }

    public DriverPropertyInfo build() {
        return info;
    }
}
