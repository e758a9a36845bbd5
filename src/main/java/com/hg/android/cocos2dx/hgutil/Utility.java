/*
 * Static helpers: typed lookups in a string property map with an Android-prefixed override, a
 * per-install UUID kept in shared preferences, thread checks, and UI actions for opening links,
 * showing a web view dialog and sharing text or an image. The integer, float and boolean getters
 * all read through getStringProperty and fall back to a default when the key is missing. openURL
 * tries an external app first and falls back to openWebViewForUrl.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utility {
    /**
     * Lookup order is "android." plus the name (only when isUsePlatform), then the bare name, then
     * def; e.g. for name "x" with data {android.x=1, x=2} the result is "1", or "2" when
     * isUsePlatform is false.
     */
    public static String getStringProperty(String propertyName, HashMap<String, String> data, boolean isUsePlatform, String def) {
        String value = null;
        
        if (isUsePlatform) {
            value = data.get("android." + propertyName);
        }
        
        if (value == null) {
            value = data.get(propertyName);
        }
        
        if (value == null) {
            value = def;
        }
        return value;
    }

    public static int getIntegerProperty(String propertyName, HashMap<String, String> data, boolean isUsePlatform, int def) {
        // Asking with a null default lets a missing key and an unparsable value both end in def,
        // e.g. "12a" returns def instead of throwing.
        String value = getStringProperty(propertyName, data, isUsePlatform, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static float getFloatProperty(String propertyName, HashMap<String, String> data, boolean isUsePlatform, float def) {
        String value = getStringProperty(propertyName, data, isUsePlatform, null);
        if (value != null) {
            try {
                return Float.parseFloat(value);
            }
            catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }
    
    public static boolean getBooleanProperty(String propertyName, HashMap<String, String> data, boolean isUsePlatform, boolean def) {
        String value = getStringProperty(propertyName, data, isUsePlatform, null);
        if (value != null) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any case, so a present value
                // such as "yes" returns false, not def; def applies only when the key is missing.
                return Boolean.parseBoolean(value);
            }
            catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getUuid() {
        SharedPreferences preferencesManager = Cocos2dxActivity.getContext().getSharedPreferences("options",
                Context.MODE_PRIVATE);
        String uuid = preferencesManager.getString("UniqueIdent", null);
        // Generated once and written under "UniqueIdent" in the private "options" preferences;
        // commit writes synchronously, so later calls, including after a restart, return the same
        // id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferencesManager.edit();
            editor.putString("UniqueIdent", uuid);
            editor.commit();
        }
        return uuid;
    }

    public static boolean isUiThread() {
        // Compares threads directly; isRunningOnMainThread reaches the same answer by comparing
        // loopers.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    
    public static void openURL(final Uri url) {
        // Resolution and startActivity run on the UI thread; a failure there, or having no
        // handler, leads to the in-app web view.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isAppAvailable = false;
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    final ComponentName componentName = intent.resolveActivity(Application.getInstance().getPackageManager());
                    // A handler whose component name contains "BrowserStub" counts as no app, so
                    // the link goes to the web view instead.
                    if (componentName != null && !componentName.toShortString().contains("BrowserStub"))
                    {
                        Application.getInstance().startActivity(intent);
                        isAppAvailable = true;
                    }
                } catch (Exception e) { }
                // Any exception above was swallowed, leaving isAppAvailable false so this fallback
                // runs.
                if(!isAppAvailable) {
                    String okButtonText = "Ok";
                    try {
                        // Uses the platform's localized OK label, keeping "Ok" if the resource
                        // lookup fails.
                        okButtonText = Application.getInstance().getResources().getString(android.R.string.ok);
                    } catch (Resources.NotFoundException ex) { }
                    
                    Utility.openWebViewForUrl(null, url.toString(), okButtonText);
                }
            }
        });
    }
    
    public static void openWebViewForUrl (final String title, final String url, final String closeButtonText) {
        Activity activity = Cocos2dxActivity.getInstance();
        // The dialog and WebView are built inside runOnUiThread because Android requires views to
        // be created on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("cc", "Display WebView: " + url);
                AlertDialog.Builder alert = new AlertDialog.Builder(Cocos2dxActivity.getInstance());
                // The title is optional; null shows the dialog without one.
                if (title != null) alert.setTitle(title);
                
                WebView wv = new WebView(Cocos2dxActivity.getInstance());
                wv.loadUrl(url);
                // Returning true after loading the URL keeps followed links inside this WebView
                // instead of handing them to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                alert.setView(wv);
                alert.setNegativeButton(closeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
    }

    public static void share(final String title, final String message,
            final String bitmapPath) {
        if (title != null || message != null || bitmapPath != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            if (bitmapPath != null) {
                File f = new File(bitmapPath);
                intent.setType("image/*");
                // Uri.fromFile turns the path as given into a file URI.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            } else {
                intent.setType("text/plain");
            }

            if (title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            if (message != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            // A chooser with a null title lets the user pick the receiving app.
            Application.getInstance().startActivity(
                    Intent.createChooser(intent, null));
        }
    }

    public static String getThreadInfo() {
        // Returns "UI Thread" on the main thread, otherwise the thread name and id joined by a
        // slash, e.g. "pool-1-thread-1/42".
        return isRunningOnMainThread() ? "UI Thread" : (Thread.currentThread().getName() + "/" + Thread.currentThread().getId());

    }

    public static boolean isRunningOnMainThread() {
        // Looper.myLooper() is null on threads without a looper, which makes this false.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }
}
