/*
 * Holds the library version string as a single shared constant.
 */
package com.lorbelor.common;

public class Constant {
    public static final String VERSION = "V2.2.23.1";
}
