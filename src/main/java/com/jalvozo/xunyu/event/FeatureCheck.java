/*
 * Holds a single query, supports, which takes an integer feature code.
 */
package com.jalvozo.xunyu.event;

public class FeatureCheck {

    public boolean supports(int feature) {
        throw null;
    }
}
