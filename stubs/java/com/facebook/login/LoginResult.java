// Stand-in for the Facebook Android SDK's LoginResult (an SDK no registry serves): what a successful
// login hands to FacebookCallback.onSuccess.
package com.facebook.login;

public class LoginResult {
}
