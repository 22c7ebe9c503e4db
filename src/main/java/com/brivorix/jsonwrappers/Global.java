/*
 * Lists the global keys Globals accepts; location is the only one.
 */
package com.brivorix.jsonwrappers;

public class Global {
	private Global() {
	}
	
	public static enum Keys {
		location
	}
}
