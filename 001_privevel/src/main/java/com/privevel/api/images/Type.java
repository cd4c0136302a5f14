/*
 * Identifier types accepted as the fifth argument, which main matches in lowercase.
 */
package com.privevel.api.images;

public enum Type {
    cpr,
    unilogin,
}
