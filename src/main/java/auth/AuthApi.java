/*
 * Carries one optional log-session id from a Builder into an immutable CredentialsOptions, which
 * writes it into a Bundle under "log_session_id". A Builder can start empty or copy an existing
 * options object, so the id can be replaced without changing the original.
 */
package auth;

import android.os.Bundle;

/**
 * Options of the Credentials API client.
 */
public final class AuthApi {

    public static class CredentialsOptions {

        /**
         * Built from an empty Builder, so its session id is null and its bundle holds a null
         * string under the key.
         */
        public static final CredentialsOptions DEFAULT = new CredentialsOptions(new Builder());

        private final String sessionId;

        public CredentialsOptions(Builder builder) {
            this.sessionId = builder.sessionId;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("log_session_id", sessionId);
            return bundle;
        }

        public static class Builder {

            private String sessionId;

            public Builder() {
            }

            /**
             * Copies the session id, the only field there is to copy.
             */
            public Builder(CredentialsOptions options) {
                this.sessionId = options.sessionId;
            }

            public Builder setSessionId(String sessionId) {
                this.sessionId = sessionId;
                return this;
            }
        }
    }
}
