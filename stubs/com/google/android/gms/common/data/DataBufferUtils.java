// Stand-in for Google Play services: copies a buffer's items (they are immutable) and releases the buffer.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {
    }

    public static <T> ArrayList<T> freezeAndClose(AbstractDataBuffer<T> buffer) {
        ArrayList<T> frozen = new ArrayList<>(buffer.items);
        buffer.release();
        return frozen;
    }
}
