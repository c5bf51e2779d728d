/*
 * Stand-in for the smart-config library's task interface (com.c.a.a.d_2), outside code that can't
 * be had: a() runs the smart-config and returns its result.
 */
package com.c.a.a;

public interface d_2 {
	c_2 a();
}
