package com.samsung.android.knox.myknoxexpress.selibrary;

public final class R {
    public static final class string {
        public static final int app_name = 2131165343;
    }
}
