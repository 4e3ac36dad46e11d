/*
 * Extends the Robolectric runner only to change which classes its sandbox loader instruments.
 */
package com.bratara.datingapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test: android-all's stale org.apache.http classes must not replace the ones
 * Unirest needs, and the backend stand-in runs outside the sandbox, one per JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages marked doNotAcquirePackage are loaded by the parent class loader instead, so
		// org.apache.http stays the classpath's copy, and stubs classes, with their static state,
		// are shared across all sandboxes.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("stubs.").build();
	}
}
