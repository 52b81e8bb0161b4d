/*
 * Reads the display label and icon of an APK file given by URI, and parses that file with the
 * platform's PackageParser. loadAppEntry opens the archive's resources through a new AssetManager
 * and looks up the resource ids already held in the passed ApplicationInfo. parseApk works on the
 * same file path and returns the parsed package, or null.
 */
package com.gartalin.airshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

/**
 * 处理APK的工具类，获取APK的信息
 * 
 */
public class ApkUtils {
    
   /**
    * 加载APK的应用信息，包括图标，名称    
    */
    public static AppInfo loadAppEntry(Context context,
            ApplicationInfo mAppInfo, Uri mPackageUri) {
        CharSequence label = null;
        Drawable icon = null;
        // The URI path is the APK's file path on disk; it is used as the asset path, not as a
        // package name.
        String packageName = mPackageUri.getPath();
        
        Resources localResources = context.getResources();
        AssetManager localAssetManager = new AssetManager();
        // Adds the archive itself as the asset source, so the resource ids in mAppInfo resolve
        // against the APK rather than against this app.
        localAssetManager.addAssetPath(packageName);

        // Uses this app's display metrics and configuration so the APK's strings and drawables are
        // picked for the current screen and locale.
        Resources mResources = new Resources(localAssetManager,
                localResources.getDisplayMetrics(), localResources
                        .getConfiguration());
        if (mAppInfo.labelRes != 0) {
            try {
                label = mResources.getText(mAppInfo.labelRes);
            } catch (Resources.NotFoundException e) {
            }
        }
        // Label fallback order: the APK's label resource, then nonLocalizedLabel, then the package
        // name, so the result is non-null whenever packageName is set.
        if (label == null) {
            label = (mAppInfo.nonLocalizedLabel != null) ? mAppInfo.nonLocalizedLabel
                    : mAppInfo.packageName;
        }

        if (mAppInfo.icon != 0) {
            try {
                icon = mResources.getDrawable(mAppInfo.icon);
            } catch (Resources.NotFoundException e) {
            }
        }
        // A missing or unreadable icon resource falls back to the system default activity icon.
        if (icon == null) {
            icon = context.getPackageManager().getDefaultActivityIcon();
        }
        localAssetManager.close();
        return new AppInfo(label, icon);

    }
    
   /**
    * 解析APK安装包
    */
    @SuppressWarnings("deprecation")
    public static PackageParser.Package parseApk(Uri mPackageUri) {
        String filePath = mPackageUri.getPath();
        PackageParser pkgParser = new PackageParser();
        File sourceFile = new File(filePath);       
        try {
            return pkgParser.parsePackage(sourceFile, 0);
        } catch (PackageParser.PackageParserException e) {
            // A file that fails to parse yields null, so callers must check the result.
            return null;
        }
    }
    
    

   
}
