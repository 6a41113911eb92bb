/*
 * Holds the app's custom permission name as a string constant inside a nested class named
 * permission.
 */
package com.ixlelio.mailboxuser.activity;

public final class Manifest {
    public static final class permission {

        /**
         * permission to register for push-notification messages
         */
        public static final String C2D_MESSAGE =
                "com.ixlelio.mailboxuser.activity.permission.C2D_MESSAGE";
    }
}
