/*
 * Reports whether the device matches one of a fixed set of model codes.
 */
package com.belnevo.toucher.permissions;

import android.os.Build;

public class SamsungChecker {
    private static String[] samsungDevices= new String[]{"N930", "G930","G935","N920","G928","G920","G925","N910","N915","G906","G900","N900","I950","N710","I930"};
    public static boolean isSamsung(){
        boolean result=false;
        for(String s:samsungDevices){
            // A code counts only when the build's incremental version starts with it and the model
            // name contains it; the first match ends the search.
            if(Build.VERSION.INCREMENTAL.startsWith(s)&&Build.MODEL.contains(s)){
                result=true;
                break;
            }
        }
        return result;
    }

}
