/*
 * Declares an empty class in the scheme package with no members.
 */
package com.jalvozo.xunyu.scheme;

public class SchemeUtils {
}
