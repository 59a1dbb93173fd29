/*
 * Declares an empty class with no fields, constructors or methods beyond the defaults.
 */
package com.jalvozo.xunyu.event;

public class EmptyHolder {
}
