/*
 * Declares an empty class with no fields or methods.
 */
package com.zentefen.shufa.utils;

public class StringUtils {
}
