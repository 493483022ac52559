/*
 * Message codes that the main-thread handler in ShareableBluetooth switches on to tell a failed
 * beacon decode from a decoded value.
 */
package com.calvezo;

public interface Constants
{
	public static final int ON_DECODEBYTE_ERROR = 1;
	public static final int ON_DECODEBYTE_SUCCESS = 2;
}
