/*
 * Stand-in for Firebase Instance ID's InstanceIdResult (a cloud service that cannot be had here):
 * the token FirebaseInstanceId made locally.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
