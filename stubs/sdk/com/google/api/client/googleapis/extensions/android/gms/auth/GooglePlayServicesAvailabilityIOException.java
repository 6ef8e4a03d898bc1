// Stand-in for the Google API client's GooglePlayServicesAvailabilityIOException (sign-in service, not rebuilt).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

/**
 * The real class extends UserRecoverableAuthIOException; this stub does not.
 */
public class GooglePlayServicesAvailabilityIOException extends IOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode) {
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
