/*
 * Parses the first value into a java.util.Date or java.sql.Timestamp, picking the format from the
 * separators in the text; other field types pass to the next converter.
 */
package com.belvovio.jsp.study.web.convert;

import com.belvovio.jsp.study.web.Converter;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转化
 */
public class DateConvert implements Converter {
    /**
     * The chosen pattern persists between calls, so text with no '-' or '/' reuses the pattern set
     * by the previous call.
     */
    private String pattern = "yyyy-MM-dd";
    private Converter converter;

    public DateConvert(Converter converter) {
        this.converter = converter;
    }

    @Override
    public Object convert(Field field, String[] value) throws Exception {
        // Runs before the type check, so value[0] must be non-null even for non-date fields.
        parsePattern(value[0]);
        if ("java.util.Date".equalsIgnoreCase(field.getType().getTypeName())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            return simpleDateFormat.parse(value[0]);
        } else if ("java.sql.TimeStamp".equalsIgnoreCase(field.getType().getTypeName())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            Date date = simpleDateFormat.parse(value[0]);
            return new Timestamp(date.getTime());
        }
        return converter != null ? converter.convert(field, value) : null;
    }

    /**
     * 用于解析日期的格式
     *
     * @param value 日期值
     */
    private void parsePattern(String value) throws ParseException {
        // This check must come first because date-time text also contains '-'.
        if (value.contains("-") && value.contains(":")) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if (value.contains("-")) {
            pattern = "yyyy-MM-dd";
        } else if (value.contains("/")) {
            pattern = "yyyy/MM/dd";
        }
    }
}
