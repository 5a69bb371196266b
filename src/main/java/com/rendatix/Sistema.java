/*
 * The operating systems the code tells apart; anything that is not Windows counts as LINUX.
 */
package com.rendatix;

public enum Sistema {
	LINUX, WINDOWS
}
