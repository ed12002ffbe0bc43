/*
 * Tells JNA how ODBC types cross the native boundary. Native short return values become OdbcStatus
 * records, and OdbcHandle arguments become their Pointer. Handle types become their short code,
 * and Strings become null-terminated wide-character Memory. For any other type it returns null, so
 * JNA uses its default conversion.
 */
package com.renritor.jdbc.odbc.bridge.util;

import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.sun.jna.FromNativeContext;
import com.sun.jna.FromNativeConverter;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ToNativeContext;
import com.sun.jna.ToNativeConverter;
import com.sun.jna.TypeMapper;

import java.util.function.Function;

/**
 * Custom converters to pass types of ODBC objects between Java and native layers.
 */
public class OdbcTypeMapper implements TypeMapper {

    /**
     * One shared instance; the mapper keeps no state.
     */
    public static final OdbcTypeMapper INSTANCE = new OdbcTypeMapper();

    @Override
    public FromNativeConverter getFromNativeConverter(Class<?> javaType) {
        if (OdbcStatus.class.isAssignableFrom(javaType)) {
            return new FromNativeAdapter<>(short.class, OdbcStatus::new);
        }
        return null;
    }

    @Override
    public ToNativeConverter getToNativeConverter(Class<?> javaType) {
        if (OdbcHandle.class.isAssignableFrom(javaType)) {
            // isAssignableFrom also matches the nested handle subclasses; getPointer throws on a
            // closed handle before any native call is made.
            return new ToNativeAdapter<>(Pointer.class, OdbcHandle::getPointer);
        } else if (OdbcHandle.Type.class.isAssignableFrom(javaType)) {
            return new ToNativeAdapter<>(short.class, OdbcHandle.Type::getValue);
        } else if (String.class.isAssignableFrom(javaType)) {
            // The text is encoded with the wide-char size in force at call time; for example, "AB"
            // at size 2 gives 4 bytes plus a 2-byte terminator, 6 in all.
            return new ToNativeAdapter<>(Memory.class, JnaUtil::toMemory);
        }
        return null;
    }

    private record FromNativeAdapter<IN, OUT>(
        Class<IN> type,
        Function<IN, OUT> mapper
    ) implements FromNativeConverter {

        @SuppressWarnings("unchecked")
        @Override
        public Object fromNative(Object value, FromNativeContext context) {
            // A null value stays null without calling the mapper, so a null handle or String goes
            // to native code as NULL.
            if (value == null) {
                return null;
            }
            return mapper.apply((IN) value);
        }

        @Override
        public Class<?> nativeType() {
            // JNA reads or writes this native type; for OdbcStatus it is short, which the mapper
            // then wraps.
            return type;
        }
    }

    private record ToNativeAdapter<IN, OUT>(
        Class<OUT> type,
        Function<IN, OUT> mapper
    ) implements ToNativeConverter {

        @SuppressWarnings("unchecked")
        @Override
        public Object toNative(Object value, ToNativeContext context) {
            if (value == null) {
                return null;
            }
            return mapper.apply((IN) value);
        }

        @Override
        public Class<?> nativeType() {
            return type;
        }
    }

}
