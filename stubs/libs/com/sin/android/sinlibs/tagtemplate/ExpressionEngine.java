// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): evaluates one template expression,
// a dotted property path with optional filters ("user.icon|smallimage|circle"), against a model.
package com.sin.android.sinlibs.tagtemplate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

public class ExpressionEngine {

    public ExpressionEngine() {
    }

    /**
     * Each path step reads a public field, else the getter getX()/isX(), else a public no-argument
     * method of that exact name (or a Map key). A null on the way gives null. The filters after '|' are
     * then applied in order through evalFilter.
     */
    public Object eval(Object bean, String expression) throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        String[] parts = expression.split("\\|");
        Object value = bean;
        String path = parts[0].trim();
        if (path.length() > 0) {
            for (String name : path.split("\\.")) {
                if (value == null) {
                    break;
                }
                value = property(value, name.trim());
            }
        }
        for (int i = 1; i < parts.length; i++) {
            value = evalFilter(value, parts[i].trim());
        }
        return value;
    }

    /**
     * The library's own filter: "money" gives a number with two decimals. Any other name leaves the
     * value as it is.
     */
    public Object evalFilter(Object value, String filterName) {
        if ("money".equals(filterName) && value != null) {
            try {
                return String.format(Locale.US, "%.2f", Double.parseDouble(value.toString()));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    private Object property(Object obj, String name) throws NoSuchFieldException, IllegalAccessException,
            InvocationTargetException {
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(name);
        }
        Class<?> c = obj.getClass();
        try {
            return c.getField(name).get(obj);
        } catch (NoSuchFieldException e) {
            // try the getters
        }
        String cap = name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String m : new String[]{"get" + cap, "is" + cap, name}) {
            Method method;
            try {
                method = c.getMethod(m);
            } catch (NoSuchMethodException e) {
                continue;
            }
            return method.invoke(obj);
        }
        throw new NoSuchFieldException(name + " in " + c.getName());
    }
}
