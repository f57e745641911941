/*
 * Builds one Platform from the application, the app name and version, and an optional dump
 * directory, and then acts as a factory that passes that same platform into each broker,
 * connection, controller, page info and view it creates. Its profiling methods forward unchanged
 * to the platform.
 */
package com.renvaria;

import android.app.Application;
import android.content.Context;

public class Framework
{

	private Platform platform;

	/**
	 * Same as the four-argument constructor with a null dump directory.
	 */
	public Framework(	final Application application,
						final String appName,
						final String appVersion)
	{
		construct(application,
				appName,
				appVersion,
				null);
	}
	
	public Framework(	final Application application,
						final String appName,
						final String appVersion,
						final String googleBreakpadDumpDirectory)
	{
		construct(application,
				appName,
				appVersion,
				googleBreakpadDumpDirectory);
	}

	/**
	 * Shared by both constructors so that the Platform is built in one place.
	 */
	private void construct(	final Application application,
							final String appName,
							final String appVersion,
							final String googleBreakpadDumpDirectory)
	{
		this.platform = new Platform(application, appName, appVersion, googleBreakpadDumpDirectory);
	}
		
	public Broker createBroker(final Broker.Def brokerDef)
	{
		return new Broker(platform, brokerDef);
	}
	
	public Connection createConnectionThroughBroker(final Broker broker, final Connection.Def connectionDef)
	{
		return new Connection(platform, broker, connectionDef);
	}

	public Controller createController()
	{
		return new Controller(platform);
	}
	
	public PageInfo createPageInfo()
	{
		return new PageInfo(platform);
	}
	
	public View createView(final Context context)
	{
		return new View(context, platform);
	}
	
	public boolean canProfile() {
		return platform.canProfile();
	}
	
	public boolean isProfiling() {
		return platform.isProfiling();
	}
	
	public void startProfiling() {
		platform.startProfiling();
	}
	 
	public void stopProfiling() {
		platform.stopProfiling();
	 }
	 
	 /**
	  * Passes a gmon output filename on to the platform.
	  */
	 public void stopProfiling(String gmonOutFilename) {
		 platform.stopProfiling(gmonOutFilename);
	 }
	
}
