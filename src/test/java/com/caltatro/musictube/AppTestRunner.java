package com.caltatro.musictube;

import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric with org.apache.http taken from httpclient 4.5 (android-all holds a few old classes of
 * that package, which would otherwise shadow the library's), and TabHost running as on a device
 * (Robolectric's own keeps no TabWidget until the view is in an activity's window).
 */
public class AppTestRunner extends RobolectricTestRunner {
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// org.apache.http is left to the normal class loader, so the library's classes are used
		// instead of the copies in android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		// These two shadows apply to every test method run by this runner.
		return new Class<?>[] {DeviceTabHost.class, DeviceTabSpec.class};
	}
}
