/*
 * Immutable holder whose five values are set once in the constructor and read through getters. The
 * stack-trace list is kept as the reference the caller passed, so later changes to that list show
 * through getStacktrace().
 */
package de.elravex.trace;

import java.util.List;

/**
 * One crash report read back from a stack file by UEHTraceIt.submitStackTraces and sent by a
 * StackInfoSender.
 */
public class StackInfo {

	private final String packageVersion;
	private final String phoneModel;
	private final String androidVersion;
	private final String error;
	private final List<String> stacktrace;

	public StackInfo(String packageVersion, String phoneModel, String androidVersion, String error, List<String> stacktrace) {
		this.packageVersion = packageVersion;
		this.phoneModel = phoneModel;
		this.androidVersion = androidVersion;
		this.error = error;
		this.stacktrace = stacktrace;
	}

	public String getPackageVersion() { return packageVersion; }

	public String getPhoneModel() { return phoneModel; }

	public String getAndroidVersion() { return androidVersion; }

	public List<String> getStacktrace() { return stacktrace; }
}
