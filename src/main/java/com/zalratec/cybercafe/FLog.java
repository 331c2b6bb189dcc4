/*
 * Thin static wrappers over android.util.Log under one fixed tag. json logs its text at debug
 * level, unchanged.
 */
package com.zalratec.cybercafe;

import android.util.Log;

/**
 * Friendly Log
 */
public class FLog {

	private static final String TAGNAME = "com.tch.log";
	
	public static void d(String msg){
		Log.d(TAGNAME,msg);
	}
	public static void w(String msg){
		Log.w(TAGNAME,msg);
	}
	public static void e(String msg){
		Log.e(TAGNAME, msg);
	}
	public static void json(String msg){
		Log.d(TAGNAME, msg);
	}
}
