package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.FileAdapter;

import java.util.HashMap;
import java.util.Map;

public class AndroidUtils {

    public static boolean isSimulator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);             
        String tmDevice = telephonyManager.getDeviceId();
        // Check if this is the simulator
        return "000000000000000".equals(tmDevice);
    }
    
    public static int dipToPx(int dip, Context context) {
        return dipToPx(dip, context.getResources());
    }
    
    public static int pxToDip(int px, Context context) {
    	return pxToDip(px, context.getResources());
    }
    
    public static int dipToPx(int dip, Resources res) {
        // The result is truncated, not rounded. At density 1.5, 10 dip gives 15 px and 3 dip gives
        // 4 px, not 4.5.
        return (int) (dip * res.getDisplayMetrics().density);
    }
    
    public static float dipToPx(float dip, Resources res) {
        return dip * res.getDisplayMetrics().density;
    }
    
    public static int pxToDip(int px, Resources res) {
    	// The result is truncated. At density 1.5, 5 px gives 3 dip, not 3.33.
    	return (int) (px / res.getDisplayMetrics().density);
    }
    
    public static float pxToDip(float px, Resources res) {
    	return px / res.getDisplayMetrics().density;
    }
    
    /**
     * Returns the folder where the data is saved into the device.
     * 
     * @return the path of the private data folder
     */
    public static String getPrivateDataDirectory() {
        // The path is built from the external storage root, not from a Context, so it needs no
        // Context.
        StringBuffer res = new StringBuffer(Environment.getExternalStorageDirectory().toString());        
        res.append(FileAdapter.getFileSeparator()).append("Android")
            .append(FileAdapter.getFileSeparator()).append("data")
            .append(FileAdapter.getFileSeparator()).append("com.telus.cloudapp");
        return res.toString();
    }
    
    /**
     * This utility method converts an array of Long to an array long and uses valueForNull
     * as substitute for the null elements.
     * @param in the array to convert
     * @param valueForNull the value used for null elements
     * @return the converted array, or null if in is null
     */
    public static long[] toPrimitive(Long[] in, long valueForNull) {
        long[] out = null;
        if(in == null) {
            out = null;
        } else {
            out = new long[in.length];
            for(int i = 0; i < in.length; i++) {
                Long b = in[i];
                // Non-null elements are auto-unboxed. Null elements become valueForNull instead of
                // throwing.
                out[i] = b != null ? b : valueForNull;
            }
        }
        return out;
    }
    
    /**
     * This utility method converts an array of long to an array of Long
     * @param in the array to convert
     * @return the converted array, or null if in is null
     */
    public static Long[] toObject(long[] in) {
        Long[] out = null;
        if(in == null) {
            out = null;
        } else {
            out = new Long[in.length];
            for(int i = 0; i < in.length; i++) {
                long b = in[i];
                out[i] = b;
            }
        }
        return out;
    }

    /**
     * This stays null until setIconColorFilterComparedToDeviceModel runs. Until then the set and
     * clear methods below do nothing.
     */
    public static LightingColorFilter iconColorFilter = null;

    public static void setIconColorFilter(Drawable drawableIcon) {
        if (drawableIcon != null && iconColorFilter != null) {
            drawableIcon.setColorFilter(iconColorFilter);
        }
    }

    public static void clearIconColorFilter(Drawable drawableIcon) {
        if (drawableIcon != null && iconColorFilter != null) {
            // Clearing also requires a configured filter, matching setIconColorFilter.
            drawableIcon.clearColorFilter();
        }
    }

    public static void setIconColorFilterComparedToDeviceModel(Configuration configuration) {
        String deviceModel = configuration.getDeviceInfo().getDeviceModel();
        if (deviceModel.equals("DROIDX") || deviceModel.equals("HTC Wildfire S A510e") ||
                deviceModel.equals("GT-P1000") || deviceModel.equals("ADR6300") ||
                deviceModel.equals("SCH-I500") || deviceModel.equals("GT-I9000") ||
                deviceModel.equals("LT15i")) {
            // LightingColorFilter computes each channel as channel * mul / 255 + add, clamped to
            // 255. Here every channel is scaled by 0x44/0xFF, about 27%, which darkens the icon.
            // In the other branch, adding 0xFF to each RGB channel turns every pixel white while
            // alpha is kept.
            iconColorFilter = new LightingColorFilter(0xFF444444, 0xFF000000);
        } else {
            iconColorFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
        }
    }

    /**
     * Darkens the given color by reducing its HSV value by 20%.
     *
     * @param color The color expressed in an integer with 8bit per channels:
     * 0xff131313, etc.
     * @return the darkened color
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Reduce by 20% the value of the color
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Replace the alpha in a color with a new alpha.
     * @param color - The color to which you want to change the alpha level.
     * @param ratio - The ratio of how much you want the new alpha to change
     *                from the old one.
     *                New alpha = round(old alpha * ratio);
     * @return the color with new alpha level.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        // For example, alpha 200 with ratio 0.5 gives 100. The RGB channels are copied unchanged.
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * @param userAgent - The userAgent we receive from web view.
     * @return the String that satisfy what userAgent should be.
     */
    public static String createMobileUserAgent(String userAgent) {
        int index = -1;
        if (userAgent.contains("Chrome")) {
            // Starting one character past "Chrome" (or "Version") skips the '/' and finds the
            // space after the version token. For example, "Chrome/30.0 Safari/537.36" becomes
            // "Chrome/30.0 Mobile Safari/537.36". If there is no space after the version, index
            // stays -1 and the agent is returned unchanged.
            index = userAgent.indexOf(" ", userAgent.indexOf("Chrome") + "Chrome".length() + 1);
        } else if (userAgent.contains("Version")) {
            index = userAgent.indexOf(" ", userAgent.indexOf("Version") + "Version".length() + 1);
        }
        // The check looks only at the text after the insertion point, so an existing "Mobile"
        // there is not added twice.
        if (index != -1 && !userAgent.substring(index).contains("Mobile")) {
            return userAgent.substring(0, index) + " Mobile" + userAgent.substring(index);
        }
        return userAgent;
    }

    /**
     * Converts a HashMap to a Bundle.
     * @param map - The HashMap<String, String>
     * @return The Bundle
     */
    public static Bundle convertStringHashmapToBundle(HashMap<String, String> map) {
        Bundle retval = new Bundle();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String strKey = entry.getKey();
            String strValue = entry.getValue();

            // Null values are stored as null strings under their keys.
            retval.putString(strKey, strValue);
        }
        return retval;
    }

}
