/*
 * Stand-in for the Firebase client library (stubs/): the options an app is set up with. Only the
 * members that Push calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String projectId, applicationId, apiKey, gcmSenderId;

    FirebaseOptions(Builder b) {
        projectId = b.projectId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        String projectId, applicationId, apiKey, gcmSenderId;

        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
