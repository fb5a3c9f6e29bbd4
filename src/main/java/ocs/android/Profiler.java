/*
 * Keeps a bounded in-memory log of the 64 most recent messages and formatted stack traces, and
 * also writes to the Android log when built for debugging. Logging is on for debug builds or when
 * the stored "profile" flag is true, which is also its default. snapshot prints the retained
 * entries, oldest first.
 */
package ocs.android;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import ocs.core.OCSProfiler;

class Profiler implements OCSProfiler {
	private final static String REGISTRY_PROFILE = "profile"; //$NON-NLS-1$
	
	private LinkedList<String> log;
	private int max;
	private boolean isLogging;
	private boolean isDebug;
	private String packageName;
	private SharedPreferences registry;

	Profiler(String packageName, boolean isDebug, SharedPreferences registry) {
		this.log = new LinkedList<String>();
		this.max = 64;

		this.packageName = packageName;
		this.registry = registry;
		this.isDebug = isDebug;
		this.isLogging = isDebug || registry.getBoolean(REGISTRY_PROFILE, true);
	}
	
	/**
	 * Turning logging off only stores false; the current instance keeps logging until a new
	 * Profiler reads the flag.
	 */
	void setLogging(boolean logging) {
		registry.edit().putBoolean(REGISTRY_PROFILE, logging).commit();
		if (logging) isLogging = true;
	}
	
	@Override
	public boolean isLogging() {
		return isLogging;
	}

	@Override
	public void log(Throwable t) {
		if (isDebug) {
			Log.d(packageName, "OCS", t); //$NON-NLS-1$
		}

		if (isLogging) add(t);
	}
	
	@Override
	public void log(String log) {
		if (isDebug) {
			Log.d(packageName, "OCS:" + log); //$NON-NLS-1$
		}
		
		if (isLogging) add(log);
	}
	
	/**
	 * Renders the full stack trace to one string so it occupies a single log entry.
	 */
	void add(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();

		add(sw.toString());
	}
	
	/**
	 * Synchronized with snapshot so appending and trimming never overlap iteration; once above
	 * max, the oldest entry is dropped.
	 */
	synchronized void add(String log) {
		this.log.add(log);
		if (this.log.size() > max) {
			this.log.removeFirst();
		}
	}
	
	synchronized void snapshot(PrintWriter out) {
		for (String line : log) {
			out.println(line);
		}
	}
}
