/*
 * Replacement of outside code (org.jkiss.utils.rest), written from this project's calls only:
 * marks a client interface method; the handler passes it to invokeRemoteMethod.
 */
package org.jkiss.utils.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestMapping {
    String value() default "";
}
