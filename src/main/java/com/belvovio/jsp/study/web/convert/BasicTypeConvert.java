/*
 * Converts the first value of a parameter to one scalar of the field's type, treating primitives
 * as their wrappers. Empty input and unsupported types pass to the next converter, or give null if
 * there is none.
 */
package com.belvovio.jsp.study.web.convert;

import com.belvovio.jsp.study.web.Converter;
import com.google.common.base.Strings;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Field;

/**
 * 基础类型转化
 */
public class BasicTypeConvert implements Converter {
    public static final String INT_TYPE = Integer.class.getName();
    public static final String DOUBLE_TYPE = Double.class.getName();
    public static final String FLOAT_TYPE = Float.class.getName();
    public static final String SHORT_TYPE = Short.class.getName();
    public static final String BYTE_TYPE = Byte.class.getName();
    public static final String LONG_TYPE = Long.class.getName();
    public static final String BOOLEAN_TYPE = Boolean.class.getName();
    public static final String CHARACTER_TYPE = Character.class.getName();
    public static final String STRING_TYPE = String.class.getName();

    private Converter converter;

    public BasicTypeConvert(Converter converter) {
        this.converter = converter;
    }

    @Override
    public Object convert(Field field, String[] value) throws Exception {
        // Primitives.wrap maps int.class to Integer.class and leaves other classes unchanged, so
        // int and Integer fields share one branch.
        Class clz = Primitives.wrap(field.getType());
        // Only value[0] is read and extra values are ignored; the array must hold at least one
        // element.
        if (!Strings.isNullOrEmpty(value[0])) {
            if (clz.getTypeName().equalsIgnoreCase(INT_TYPE)) {
                return Integer.parseInt(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(DOUBLE_TYPE)) {
                return Double.parseDouble(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(FLOAT_TYPE)) {
                return Float.parseFloat(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(SHORT_TYPE)) {
                return Short.parseShort(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(BYTE_TYPE)) {
                return Byte.parseByte(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(LONG_TYPE)) {
                return Long.parseLong(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(BOOLEAN_TYPE)) {
                // parseBoolean never throws, because any text other than true (ignoring case)
                // gives false; the numeric branches throw NumberFormatException on bad text.
                return Boolean.parseBoolean(value[0]);
            } else if (clz.getTypeName().equalsIgnoreCase(CHARACTER_TYPE)) {
                // Only the first character is kept, so ab becomes a.
                return value[0].charAt(0);
            } else if (clz.getTypeName().equalsIgnoreCase(STRING_TYPE)) {
                return value[0];
            }
        }
        return converter != null ? converter.convert(field, value) : null;
    }
}
