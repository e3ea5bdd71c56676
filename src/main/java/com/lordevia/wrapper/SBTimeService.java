/*
 * Holds one process-wide mutable key string, null until assigned.
 */
package com.lordevia.wrapper;

public class SBTimeService {

    public static String mKey;
}
