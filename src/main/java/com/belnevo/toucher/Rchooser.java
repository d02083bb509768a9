package com.belnevo.toucher;

import android.content.Context;

/**
 * Looks resource ids up by name in the generated R class (com.belnevo.toucher.R and its nested
 * classes), so it works before any context is set. A missing name gives 0.
 */
public class Rchooser {
    public static Context mContext;

    private static Object getField(String type, String name) {
        try {
            return Class.forName("com.belnevo.toucher.R$" + type).getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static int getR(String type, String name) {
        Object value = getField(type, name);
        return (value instanceof Integer) ? (Integer) value : 0;
    }

    public static int getIdR(String name) {
        return getR("id", name);
    }

    public static int getStringR(String name) {
        return getR("string", name);
    }

    public static int getLayoutR(String name) {
        return getR("layout", name);
    }

    public static int getDrawableR(String name) {
        return getR("drawable", name);
    }

    public static int getColorR(String name) {
        return getR("color", name);
    }

    public static int getDimenR(String name) {
        return getR("dimen", name);
    }

    public static int getArrayR(String name) {
        return getR("array", name);
    }

    public static int getAnimatorR(String name) {
        return getR("animator", name);
    }

    public static int getAnimR(String name) {
        return getR("anim", name);
    }

    public static int getXmlR(String name) {
        return getR("xml", name);
    }

    public static int getStyleR(String name) {
        return getR("style", name);
    }

    public static int getStyleableR(String name) {
        return getR("styleable", name);
    }

    public static int[] getStyleableAr(String name) {
        Object value = getField("styleable", name);
        return (value instanceof int[]) ? (int[]) value : new int[0];
    }
}
