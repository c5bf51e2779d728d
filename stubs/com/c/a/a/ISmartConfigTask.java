/*
 * Stand-in for the smart-config library's task interface, outside code that can't be had:
 * execute() runs the smart-config and returns its result.
 */
package com.c.a.a;

public interface ISmartConfigTask {
	SmartConfigResult execute();
}
