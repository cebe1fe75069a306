// Stand-in for Google Play services: a buffer is a plain list here, kept with the Status of the call that made it.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataBuffer<T> {
    final ArrayList<T> items;
    private final Status status;

    protected AbstractDataBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    public Status getStatus() {
        return status;
    }

    public T get(int position) {
        return items.get(position);
    }

    public void release() {
        items.clear();
    }
}
