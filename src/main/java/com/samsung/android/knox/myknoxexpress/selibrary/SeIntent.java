/*
 * Holds the platform intent action and extra names for user added and removed broadcasts as public
 * static fields.
 */
package com.samsung.android.knox.myknoxexpress.selibrary;

public class SeIntent {
    static public String ACTION_USER_ADDED = "android.intent.action.USER_ADDED";
    static public String ACTION_USER_REMOVED = "android.intent.action.USER_REMOVED";
    static public String EXTRA_USER_HANDLE = "android.intent.extra.user_handle";
}
