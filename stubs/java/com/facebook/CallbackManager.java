/*
 * Stand-in for com.facebook.CallbackManager of the Facebook SDK (not available here). The
 * stand-in login and share dialogs deliver their results straight to the callbacks registered
 * with a manager, so onActivityResult has nothing to hand on.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
