package com.example.PalmDemoBuiltIn960;

public final class BuildConfig {
	//Whether or not the current build type is a debug build
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	//Indicates the app Application ID
	public static final String APPLICATION_ID = "com.example.PalmDemoBuiltIn960";
	//Indicates the current build type
	public static final String BUILD_TYPE = "debug";
	//Indicates the internal app version number
	public static final int VERSION_CODE = 1;
	//Indicates the displayed app version name
	public static final String VERSION_NAME = "1.7";
}
