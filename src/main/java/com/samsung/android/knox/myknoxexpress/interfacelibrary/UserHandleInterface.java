package com.samsung.android.knox.myknoxexpress.interfacelibrary;

public interface UserHandleInterface {
	/**
	 * Implementations return the user id of the current process.
	 */
	int myUserId();
}
