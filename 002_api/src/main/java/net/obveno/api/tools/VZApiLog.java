/*
 * Debug logging that prints "tag: message" lines to standard output.
 */
package net.obveno.api.tools;

public class VZApiLog {

	public static boolean ENABLED = true;
	
	public static void d(String tag, String message){
		System.out.println(tag + ": " + message);
	}
}
