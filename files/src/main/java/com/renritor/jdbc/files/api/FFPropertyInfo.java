/*
 * Describes one connection property as an immutable record and assembles it through a fluent
 * builder. builder() starts from the defaults of no choices, not required and overridable, while
 * from() copies every component of an existing record into a fresh builder, so a caller can change
 * a few settings and build a variant. The builder holds mutable state until build(), which hands
 * its current fields to the record constructor as they stand. Nothing is checked, so a name or
 * parser that was never set stays null in the record.
 */
package com.renritor.jdbc.files.api;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * One connection property: its name, description, default value, choices, parser, whether it is
 * required, and whether the multi driver may set it per format (overridable, true by default).
 */
public record FFPropertyInfo<T>(String name, String description, T defaultValue, List<T> choices,
        Function<String, T> parser, boolean required, boolean overridable) {

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Copies all seven components, so calling build() on the untouched result gives an equal
     * record; the choices list is the same list object, not a copy.
     */
    public static <T> Builder<T> from(FFPropertyInfo<T> info) {
        Builder<T> builder = new Builder<>();
        builder.name = info.name;
        builder.description = info.description;
        builder.defaultValue = info.defaultValue;
        builder.choices = info.choices;
        builder.parser = info.parser;
        builder.required = info.required;
        builder.overridable = info.overridable;
        return builder;
    }

    public static final class Builder<T> {
        private String name;
        private String description;
        private T defaultValue;
        /**
         * Empty rather than null by default, so a property built without withChoices reports no
         * fixed set of values.
         */
        private List<T> choices = List.of();
        private Function<String, T> parser;
        private boolean required;
        /**
         * A property stays overridable unless isOverridable(false) is called.
         */
        private boolean overridable = true;

        private Builder() {
        }

        public Builder<T> withName(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder<T> withValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @SafeVarargs
        public final Builder<T> withChoices(T... choices) {
            // Arrays.asList wraps the varargs array in a fixed-size list; each call replaces the
            // earlier choices instead of adding to them.
            this.choices = Arrays.asList(choices);
            return this;
        }

        public Builder<T> withParser(Function<String, T> parser) {
            this.parser = parser;
            return this;
        }

        public Builder<T> isRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Builder<T> isOverridable(boolean overridable) {
            this.overridable = overridable;
            return this;
        }

        public FFPropertyInfo<T> build() {
            return new FFPropertyInfo<>(name, description, defaultValue, choices, parser, required, overridable);
        }
    }
}
