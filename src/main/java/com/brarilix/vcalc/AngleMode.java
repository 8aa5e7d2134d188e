/*
 * Declares the two angle units, RAD and DEG, as enum constants.
 */
package com.brarilix.vcalc;

enum AngleMode {
    RAD,
    DEG
}
