/*
 * Declares an empty class in the protocol package with no state or behavior.
 */
package com.renritor.jdbc.upd.protocol;

public class UPDWarning {
}
