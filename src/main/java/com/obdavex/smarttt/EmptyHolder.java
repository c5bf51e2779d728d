/*
 * Declares an empty final class with no members or behaviour.
 */
package com.obdavex.smarttt;

public final class EmptyHolder {
}
