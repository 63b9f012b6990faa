// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): renders a model into a view tree by
// the templates in the views' android:tag ("{name}", "{icon|circle}", "v-if: expr; v-t: {tmpl}").
package com.sin.android.sinlibs.tagtemplate;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sin.android.sinlibs.exutils.ImgUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewRender {

    private static final Pattern ANNOTATION = Pattern.compile("(v\\-[a-zA-Z0-9\\-]+)\\s*:\\s*([^;]+)");
    private static final Pattern ANNOTATED = Pattern.compile("^\\s*v\\-[a-zA-Z0-9\\-]+\\s*:");

    protected TemplateEngine templateEngine;

    public ViewRender(TemplateEngine t) {
        this.templateEngine = t;
    }

    /**
     * Renders root and its descendants. A view is rendered when its tag is a String holding "{" or
     * starting with a "v-...:" annotation; other tags are left alone and never changed. Below root, a view
     * tagged with an object other than a String (a row bound to its own model) and the rows of an
     * AdapterView are not entered. One view failing is logged and the rest are still rendered.
     */
    public void renderView(View root, Object bean) {
        walk(root, bean, true);
    }

    private void walk(View view, Object bean, boolean isRoot) {
        Object tag = view.getTag();
        if (!isRoot && tag != null && !(tag instanceof String)) {
            return;
        }
        if (tag instanceof String) {
            String template = (String) tag;
            if (template.indexOf('{') >= 0 || ANNOTATED.matcher(template).find()) {
                try {
                    renderView(view, bean, template);
                } catch (Exception e) {
                    Log.w("ViewRender", "cannot render " + template, e);
                }
            }
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), bean, false);
            }
        }
    }

    /**
     * "v-if: expr" shows the view (VISIBLE) when expr is not empty and hides it (GONE) otherwise;
     * "v-t: tmpl" is then the template rendered. An ImageView loads the filled template as an image
     * URL (renderImageView), a TextView shows it as text.
     */
    public void renderView(View view, Object bean, String template) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Matcher m = ANNOTATION.matcher(template);
        if (m.find()) {
            String vif = null;
            String vt = null;
            do {
                if ("v-if".equals(m.group(1))) {
                    vif = m.group(2).trim();
                } else if ("v-t".equals(m.group(1))) {
                    vt = m.group(2).trim();
                }
            } while (m.find());
            if (vif != null) {
                view.setVisibility(isEmpty(templateEngine.evalObject(bean, vif)) ? View.GONE : View.VISIBLE);
            }
            template = vt;
            if (template == null) {
                return;
            }
        }
        if (view instanceof ImageView) {
            renderImageView((ImageView) view, bean, template);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(templateEngine.evalString(bean, template));
        }
    }

    public void renderImageView(ImageView view, Object bean, String template) throws NoSuchFieldException,
            SecurityException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        ImgUtils.loadImage(view.getContext(), view, templateEngine.evalString(bean, template));
    }

    private static boolean isEmpty(Object value) {
        return value == null || Boolean.FALSE.equals(value)
                || (value instanceof CharSequence && value.toString().trim().length() == 0)
                || (value instanceof Number && ((Number) value).doubleValue() == 0);
    }
}
