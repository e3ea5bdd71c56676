// Stand-in for Firebase Realtime Database (not served at the API this code calls): maps beans to tree values and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) copy.put((String) e.getKey(), copy(e.getValue()));
        return copy;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> tree = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(tree, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) put(tree, String.valueOf(i), list.get(i));
        } else {
            // Only public getters are read; Firebase also maps public fields and honours @Exclude
            // and @PropertyName, which are ignored here.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                        : name.startsWith("is") && name.length() > 2 ? name.substring(2) : null;
                if (property == null) continue;
                try {
                    put(tree, Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(value));
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void put(Map<String, Object> tree, String key, Object value) {
        if (value instanceof android.graphics.Bitmap || value instanceof Class) return;
        Object converted = toTree(value);
        if (converted != null) tree.put(key, converted);
    }

    @SuppressWarnings("unchecked")
    static <T> T toBean(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == String.class) return (T) String.valueOf(value);
        if (type == Long.class) return (T) Long.valueOf(((Number) value).longValue());
        if (type == Integer.class) return (T) Integer.valueOf(((Number) value).intValue());
        if (type == Double.class) return (T) Double.valueOf(((Number) value).doubleValue());
        if (type == Boolean.class || Map.class.isAssignableFrom(type)) return (T) value;
        // A scalar asked for as a bean gives null here, where Firebase throws a DatabaseException.
        if (!(value instanceof Map)) return null;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) set(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot map to " + type.getName(), e);
        }
    }

    private static void set(Object bean, String key, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                m.invoke(bean, convert(value, m.getParameterTypes()[0]));
                return;
            }
        }
        // Falls back to declared fields of any visibility; Firebase only sets public fields, and
        // warns on unknown keys instead of skipping silently.
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (String name : new String[]{key, "is" + Character.toUpperCase(key.charAt(0)) + key.substring(1)}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(bean, convert(value, f.getType()));
                    return;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (type == String.class) return String.valueOf(value);
        if (value instanceof Map && !Map.class.isAssignableFrom(type)) return toBean(value, type);
        return value;
    }
}
