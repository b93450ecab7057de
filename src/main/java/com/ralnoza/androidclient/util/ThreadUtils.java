/*
 * Prints each frame of a given thread's current stack to standard output, one line per frame, as
 * class, file, line number and method.
 */
package com.ralnoza.androidclient.util;

public class ThreadUtils {

	/**
	 * 显示栈元素
	 * @param thread
	 */
	public static void writeStackTraceElements(Thread thread) {
		StackTraceElement[] stackTraceElements = thread.getStackTrace();
		for(int i=0; i<stackTraceElements.length; i++) {
			System.out.println("   StackTraceElement: " + stackTraceElements[i].getClassName() + "," + stackTraceElements[i].getFileName() + "," + stackTraceElements[i].getLineNumber() + "," +stackTraceElements[i].getMethodName());
		}
	}
}
