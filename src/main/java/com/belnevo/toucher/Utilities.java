package com.belnevo.toucher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Vibrator;

import com.belnevo.toucher.preference.PrefGetter;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Utilities {

    /**
     * The preference key strings hold their own names, so this gives the key stored under that
     * name.
     */
    public static String getPreferenceKey(Context context, String name) {
        return context.getString(Rchooser.getStringR(name));
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void vibrate(int ms, Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(ms);
    }

    /**
     * Decodes the drawable of that name, tinted with the stick icon colour. Null when there is no
     * such bitmap.
     */
    public static Bitmap getBitmapFromDraw(String name, Context context) {
        return getBitmapFromDraw(name, context, true, null);
    }

    public static Bitmap getBitmapFromDraw(String name, Context context, boolean tint, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR(name), options);
        if (bitmap != null && tint) {
            bitmap = colorMaskBitmap(bitmap, PrefGetter.getInstance(context).getStickIconColor());
        }
        return bitmap;
    }

    /**
     * MD5 of the key in hex, usable as a file name.
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String hex = new BigInteger(1, digest.digest(key.getBytes("UTF-8"))).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * A copy of the bitmap painted in the colour, keeping the bitmap's alpha.
     */
    public static Bitmap colorMaskBitmap(Bitmap src, int color) {
        if (src == null)
            return null;
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    /**
     * The default highlight colour, used to tint the app's own buttons and tabs.
     */
    public static int getDefaultSelectedColor(Context context) {
        return context.getResources().getColor(Rchooser.getColorR("selectedSectorFillColor"));
    }
}
