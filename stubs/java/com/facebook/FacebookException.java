// Stand-in for the Facebook Android SDK's FacebookException (an SDK no registry serves).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
