/*
 * Alters only the class-loader configuration that Robolectric's runner builds for each test
 * method. It starts from the default configuration and adds two exclusions, so everything else the
 * default instruments is kept.
 */
package com.braronix.trackalia.lite;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving org.apache.http to the test class path: android-all's few
 * org.apache.http classes (SSLSocketFactory etc.) would otherwise hide httpclient's, and https
 * through DefaultHttpClient fails with IncompatibleClassChangeError. The class named too makes the
 * configuration unequal to the default one (whose equality ignores packages), so a sandbox of
 * earlier test classes is not reused.
 */
public class HttpsRunner extends RobolectricTestRunner {
	public HttpsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Building on super's configuration keeps its other instrumented and excluded packages;
		// the package exclusion matches by prefix, hence the trailing dot.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
