/*
 * Static helpers that report device, app and locale data and drive vibration and URL opening,
 * reading from the running activity, the package manager or Build.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.hg.android.cocos2dx.Application;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCDevicePlatform  {
    
    // vibration

	@SuppressLint("NewApi")
	public static boolean isVibraSupported() {
        Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.hasVibrator exists only from Honeycomb on; on older releases a vibrator is
        // assumed to be present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	return vibrator.hasVibrator();
        }
		return true;
    }
    
    public static void vibrate(float time) {
        Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // The time is in seconds and is truncated to milliseconds: 0.25 becomes 250 ms.
        vibrator.vibrate((long)(time*1000f));
    }
    
    // app metadata
    
    public static String getVersionNumber() {
        // This default is returned if the package lookup fails; a found package returns its
        // versionName as stored.
        String version = "1.0.0";
    	PackageInfo pInfo;
        try {
            Activity activity = (Activity)Cocos2dxActivity.getContext();
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version =  pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
    	return version;
    }
    
    public static String getPackageName() {
    	return Cocos2dxActivity.getInstance().getPackageName();
    }
    
    // device metadata
       
    public static String getDeviceName() {
    	return Build.MODEL;
    }
    
    public static String getVendorName() {
    	return Build.MANUFACTURER;
    }

    public static void openURL(String url) {
        try {
            Utility.openURL(Uri.parse(url));
        } catch (NullPointerException e) {
            // ignore
        }
    }
    
    public static String getCurrentLocale() {
    	Locale locale = Locale.getDefault();
    	String language = locale.getLanguage();
    	// Java's Locale reports the old codes "in", "ji" and "iw"; they are mapped to "id", "yi"
    	// and "he", so Indonesian in Indonesia yields "id_ID".
    	if ("in".equals(language)) {
    	    language = "id";
    	} 
    	else if("ji".equals(language)){
    	    language = "yi";
    	}
    	else if("iw".equals(language)){
    	    language = "he";
    	}    	
    	// With no country set the result ends in an underscore, for example "de_".
    	String languageName = language + "_" + locale.getCountry();
    	return languageName;
    }
    
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}    
}
