// Stand-in for Google Play services: the stand-in client never fails to connect, so this is never handed out.
package com.google.android.gms.common;

public final class ConnectionResult {
}
