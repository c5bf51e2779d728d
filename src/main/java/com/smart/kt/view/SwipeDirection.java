/*
 * LEFT when the finger lifted left of where it went down; RIGHT otherwise.
 */
package com.smart.kt.view;

/**
 * The way a row of a KtListView was swiped.
 */
public enum SwipeDirection {
	LEFT, RIGHT
}
