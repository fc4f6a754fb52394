/*
 * Lists four ways of comparing strings: equals, starts-with, ends-with and contains.
 */
package com.gallelin.api.util;

public enum MatchType {
    EQUALS,

    STARTS_WITH,

    ENDS_WITH,

    CONTAINS
}
