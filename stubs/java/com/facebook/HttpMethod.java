/*
 * Stand-in for com.facebook.HttpMethod of the Facebook SDK (not available here).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
