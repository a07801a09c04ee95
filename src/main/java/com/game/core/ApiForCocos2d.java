/*
 * Reports external storage capacity through one lazily created shared instance; each call builds a
 * fresh StatFs on the external storage path and converts bytes to megabytes.
 */
package com.game.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage queries for GameHelper. Sizes are of external storage, in whole megabytes.
 */
public class ApiForCocos2d {
	private static ApiForCocos2d instance;

	public static ApiForCocos2d getInstance() {
		if(instance==null){
			instance=new ApiForCocos2d();
		}
		return instance;
	}

	public long freeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Integer division truncates, so 1,048,575 available bytes reports 0 and a partial
		// megabyte is never rounded up.
		return stat.getAvailableBytes() / (1024 * 1024);
	}

	public long totalSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getTotalBytes() / (1024 * 1024);
	}
}
