package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x user (see com.facebook.Session).
 */
public interface GraphUser {
}
