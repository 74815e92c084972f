/*
 * Converts a multi-valued parameter into a List when the field is declared as java.util.List,
 * taking the element type from the field's generic type. Otherwise, or if nothing was added, it
 * defers to the next converter and returns null when there is none.
 */
package com.belvovio.jsp.study.web.convert;

import com.belvovio.jsp.study.web.Converter;
import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * List类型的转化
 */
public class ArrayOrListConvert implements Converter {
    /**
     * Each marker is a boxed class name in angle brackets, so List<Integer> matches by substring
     * of its generic type name java.util.List<java.lang.Integer>.
     */
    private static final String GENERIC_CHARACTER = String.format("<%s>", Character.class.getName());
    private static final String GENERIC_INTEGER = String.format("<%s>", Integer.class.getName());
    private static final String GENERIC_SHORT = String.format("<%s>", Short.class.getName());
    private static final String GENERIC_BYTE = String.format("<%s>", Byte.class.getName());
    private static final String GENERIC_LONG = String.format("<%s>", Long.class.getName());
    private static final String GENERIC_BOOLEAN = String.format("<%s>", Boolean.class.getName());
    private static final String GENERIC_DOUBLE = String.format("<%s>", Double.class.getName());
    private static final String GENERIC_FLOAT = String.format("<%s>", Float.class.getName());

    private Converter converter;

    public ArrayOrListConvert(Converter converter) {
        this.converter = converter;
    }

    @Override
    public Object convert(Field field, String[] value) throws Exception {
        List<Object> list = new ArrayList<>();
        // Only fields declared exactly as java.util.List qualify; ArrayList or array fields fall
        // through to the next converter.
        if (List.class.getName().equals(field.getType().getName())) {
            String type = field.getGenericType().getTypeName();
            for (int i = 0; i < value.length; i++) {
                // Blank entries are dropped, so values ["1", "", "3"] for List<Integer> give [1,
                // 3]; parse errors propagate.
                if (Strings.isNullOrEmpty(value[i])) continue;
                if (type.contains(GENERIC_INTEGER)) {
                    list.add(Integer.parseInt(value[i]));
                } else if (type.contains(GENERIC_DOUBLE)) {
                    list.add(Double.parseDouble(value[i]));
                } else if (type.contains(GENERIC_FLOAT)) {
                    list.add(Float.parseFloat(value[i]));
                } else if (type.contains(GENERIC_SHORT)) {
                    list.add(Short.parseShort(value[i]));
                } else if (type.contains(GENERIC_BYTE)) {
                    list.add(Byte.parseByte(value[i]));
                } else if (type.contains(GENERIC_LONG)) {
                    list.add(Long.parseLong(value[i]));
                } else if (type.contains(GENERIC_BOOLEAN)) {
                    list.add(Boolean.parseBoolean(value[i]));
                } else if (type.contains(GENERIC_CHARACTER)) {
                    list.add(value[i].charAt(0));
                } else {
                    // Raw lists and unlisted element types keep the raw strings.
                    list.add(value[i]);
                }
            }
        }
        // An empty result, including a List whose values were all blank, delegates rather than
        // returning an empty list.
        if (list.size() > 0) {
            return list;
        }
        return converter != null ? converter.convert(field, value) : null;
    }
}
