/*
 * Replacement of outside code (org.jkiss.utils.rest), written from this project's calls only:
 * the name under which a client interface argument is keyed.
 */
package org.jkiss.utils.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParameter {
    String value();
}
