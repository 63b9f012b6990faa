// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): fills each view field of an object
// whose name is an R.id name with the view of that id.
package com.sin.android.sinlibs.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class InjectUtils {

    public interface ViewGetter {
        View findViewById(int id);
    }

    /**
     * Injects from the activity's content. Before setContentView there is nothing to find, so nothing
     * is touched (and the window's decor is not forced into being).
     */
    public static void injectViews(final Activity target, Class<?> idClass) {
        if (target.getWindow() == null || target.getWindow().peekDecorView() == null) {
            return;
        }
        injectViews(target, idClass, new ViewGetter() {
            @Override
            public View findViewById(int id) {
                return target.findViewById(id);
            }
        });
    }

    /**
     * Fields of the target's own classes (not the android/java/sinlibs ones) whose name has an id get
     * the view the getter finds, when it is found and fits the field's type. Nothing is thrown.
     */
    public static void injectViews(Object target, Class<?> idClass, ViewGetter getter) {
        Context ctx = target instanceof Context ? (Context) target
                : target instanceof Fragment ? ((Fragment) target).getActivity() : null;
        for (Class<?> c = target.getClass(); c != null && !isLibraryClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !View.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    int id = idOf(field.getName(), idClass, ctx);
                    if (id == 0) {
                        continue;
                    }
                    View view = getter.findViewById(id);
                    if (view != null && field.getType().isInstance(view)) {
                        field.setAccessible(true);
                        field.set(target, view);
                    }
                } catch (Throwable e) {
                    Log.w("InjectUtils", "cannot inject " + field.getName(), e);
                }
            }
        }
    }

    private static boolean isLibraryClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("com.sin.android.");
    }

    /**
     * The id of that name: the static field of idClass (R.id), else the app's resources; 0 when none.
     */
    private static int idOf(String name, Class<?> idClass, Context ctx) {
        try {
            Field f = idClass.getField(name);
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                return f.getInt(null);
            }
        } catch (Exception e) {
            // not in idClass
        }
        return ctx == null ? 0 : ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }
}
