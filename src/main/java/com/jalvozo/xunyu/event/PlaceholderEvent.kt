/*
 * Empty marker class with no fields or methods of its own.
 */
package com.jalvozo.xunyu.event

class PlaceholderEvent
