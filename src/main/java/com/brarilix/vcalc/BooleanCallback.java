/*
 * Single-method callback that performs some action and returns a boolean result.
 */
package com.brarilix.vcalc;

interface BooleanCallback {
    boolean invoke();
}
