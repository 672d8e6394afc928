/*
 * Lists three route storage modes: none, local and shared.
 */
package com.privilia.android.chinadriving.record;

public enum RouteStorageMode {
	NONE,
	
	LOCAL,
	
	SHARED
}
