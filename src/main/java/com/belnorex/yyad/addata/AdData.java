/*
 * Holds one ad as read from the service's JSON, with its items kept as raw maps and turned into
 * typed objects only when getItems asks for a class. fill builds each object by reflection,
 * walking the class and its superclasses and setting every non-static, non-transient field whose
 * name is a key in the map, with convert coercing the JSON value to the field's type. Typed lists
 * are cached per class, and items that are AdItem get the ad's type.
 */
package com.belnorex.yyad.addata;

import com.belnorex.yyad.AdType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the ad service sends it: its type code, its own position setting, its sort order and
 * its items as plain JSON objects, read as the item class of the type on request. Ads are ordered
 * by sortIndex, smaller first.
 */
public class AdData implements Comparable<AdData> {
    private int type;
    private String adPos;
    private int sortIndex;
    private long startTime;
    private long endTime;
    private List<Map<String, Object>> items;
    /**
     * Transient so it stays out of serialized data; getItems recreates it when it is null, as it
     * is in an instance made without running this initializer.
     */
    private transient Map<Class<?>, List<?>> typedItems = new HashMap<>();

    public int getType() {
        return type;
    }

    public String getAdPos() {
        return adPos;
    }

    /** Start and end of the time the ad may be shown, epoch millis; 0 means open. */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The items read as the given class; null when the ad has none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getItems(Class<T> clazz) {
        if (items == null || clazz == null) {
            return null;
        }
        if (typedItems == null) {
            typedItems = new HashMap<>();
        }
        // Later calls for the same class get this same list object, so changes made to it are seen
        // by every caller.
        List<T> cached = (List<T>) typedItems.get(clazz);
        if (cached != null) {
            return cached;
        }
        List<T> result = new ArrayList<>(items.size());
        for (Map<String, Object> raw : items) {
            T item = fill(clazz, raw);
            // Every AdItem learns the type of the ad it came from.
            if (item instanceof AdItem) {
                ((AdItem) item).adType = AdType.fromType(type);
            }
            result.add(item);
        }
        typedItems.put(clazz, result);
        return result;
    }

    /** Makes an instance of clazz and copies the JSON values into the fields of the same name. */
    public static <T> T fill(Class<T> clazz, Map<String, Object> raw) {
        try {
            T item = clazz.newInstance();
            // Superclass fields are filled too; a key matching a field in both the class and a
            // superclass sets both.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // A null map leaves every field at its default.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || raw == null || !raw.containsKey(field.getName())) {
                        continue;
                    }
                    Object value = convert(raw.get(field.getName()), field.getType());
                    // A null value is not set on a primitive field, since Field.set would throw;
                    // the field keeps its default.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(item, value);
                    }
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            // newInstance needs an accessible no-argument constructor; reflection failures come
            // out as IllegalArgumentException.
            throw new IllegalArgumentException("cannot read ad item as " + clazz.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            // Whole doubles lose their fraction, since JSON numbers may arrive as Double: 12.0
            // gives "12", while 12.5 gives "12.5".
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed, so 3.9 becomes 3; strings are trimmed and parsed, and a
            // non-numeric string throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // A number is true only when it equals 1; a string only for "true" in any case or "1",
            // so "yes" gives false.
            return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).doubleValue() == 1
                    : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
        }
        // Any other type takes the value only when it already is an instance; otherwise null,
        // which leaves a char or short field at its default.
        return type.isInstance(value) ? value : null;
    }

    @Override
    public int compareTo(AdData other) {
        // Integer.compare avoids the overflow that subtracting the indexes could hit; sort index 1
        // comes before 3.
        return Integer.compare(sortIndex, other.sortIndex);
    }
}
