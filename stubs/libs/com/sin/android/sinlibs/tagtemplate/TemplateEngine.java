// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): fills a text template such as
// "¥{price|money} / {unit.value}" from a model, each "{expr}" through the ExpressionEngine.
package com.sin.android.sinlibs.tagtemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateEngine {

    private static final Pattern EXPR = Pattern.compile("\\{([^}]*)\\}");

    protected ExpressionEngine expressionEngine;

    public TemplateEngine(ExpressionEngine e) {
        this.expressionEngine = e;
    }

    /**
     * Every "{expr}" is replaced by its value's text; a null value gives "".
     */
    public String evalString(Object bean, String template) throws NoSuchFieldException, SecurityException,
            IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Matcher m = EXPR.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = expressionEngine.eval(bean, m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The value of one expression, bare ("user") or in braces ("{user}").
     */
    public Object evalObject(Object bean, String expr) throws NoSuchFieldException, SecurityException,
            IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String e = expr.trim();
        if (e.startsWith("{") && e.endsWith("}")) {
            e = e.substring(1, e.length() - 1).trim();
        }
        return expressionEngine.eval(bean, e);
    }
}
