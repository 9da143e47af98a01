// Stand-in for the Facebook Android SDK's CallbackManager (an SDK no registry serves): the activity
// forwards its results here, and the manager hands the ones with a registered request code (the
// login's) to their callback.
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
