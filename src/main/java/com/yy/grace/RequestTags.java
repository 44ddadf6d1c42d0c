package com.yy.grace;

/**
 * Tags that the core passes with each converted call; the OkHttp backend reads none.
 */
public class RequestTags {
}
