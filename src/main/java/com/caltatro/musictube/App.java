/*
 * At startup, copies a bundled libs.apk from assets into private storage and splices a
 * DexClassLoader over it into the app's class-loader chain, so classes in that archive resolve
 * through the normal loader. The copy is skipped when the stored file's length equals the asset's
 * available() count. Any I/O failure returns before the loader is installed, which leaves the app
 * on its usual loader.
 */
package com.caltatro.musictube;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class App extends Application {

	public void onCreate() {
		super.onCreate();
		// The mkdir result is ignored; it is false when the directory already exists.
		File dlibs = new File(getFilesDir(), "dlibs");
		dlibs.mkdir();
        File dlibsapk = new File(dlibs, "libs.apk");
        File cl = getCacheDir();
        try {
                InputStream statLib = getAssets().open("libs.apk");
                // This is a size check only: a stored file of equal length is reused without
                // comparing bytes, and available() is taken as the asset's full size.
                if (dlibsapk.length() != statLib.available())
                {
                        FileOutputStream fout = new FileOutputStream(dlibsapk);
                        byte[] buf = new byte[4096];
                        int rd = 0;
                        while ((rd = statLib.read(buf)) != -1)
                        {
                                fout.write(buf, 0, rd);
                        }
                        fout.close();
                }
                statLib.close();
        } catch (Exception e) {
                return;
        }
        ClassLoader dcl = getClassLoader();
        ApplicationInfo src = getApplicationInfo();
        String libsP;
        if (Build.VERSION.SDK_INT > 8)
        {
                libsP = src.nativeLibraryDir;
        }
        else
        {
                // Fallback native library path for API 8 and below, where nativeLibraryDir does
                // not exist.
                libsP = "/data/data/" + src.packageName + "/lib/";
        }
        // The new loader takes the app loader's old parent as its own parent, so lookups go to
        // that old parent first, then libs.apk, then the app's own classes.
        DexClassLoader dc = new DexClassLoader(dlibsapk.getAbsolutePath(), cl.getAbsolutePath(), libsP, dcl.getParent());
        try
        {
                Field parent = ClassLoader.class.getDeclaredField("parent");
                parent.setAccessible(true);
                // Replaces the private parent field of the app loader by reflection, and if that
                // fails the RuntimeException below stops app start.
                parent.set(dcl, dc);
        }
        catch (Exception e)
        {
                throw new RuntimeException(e);
        }
	}
}
