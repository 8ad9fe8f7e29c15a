/*
 * Keeps a pool of five frames, each allocated up front at the model resolution, and cycles one
 * shared index through only the first capacity of them; every accessor is synchronized on the
 * buffer.
 */
package com.welterex.androidsdk.video;

import android.util.Size;

public class CircularFrameBuffer {

    private static final int MAX_CAPACITY = 5;
    private final Frame[] frames;
    private int currentIndex;
    private int capacity;

    public CircularFrameBuffer(int requestedCapacity, Size modelResolution) {
        this.currentIndex = 0;
        this.capacity = requestedCapacity;
        this.frames = new Frame[MAX_CAPACITY];
        for (int i = 0; i < MAX_CAPACITY; i++) {
            this.frames[i] = new Frame(modelResolution);
        }
    }

    public synchronized void advance() {
        // Wraps at the current capacity, not at the pool size: with capacity 3, index 2 advances
        // to 0.
        currentIndex = (currentIndex + 1) % capacity;
    }

    public synchronized Frame get() {
        return frames[currentIndex];
    }

    public synchronized void updateCapacity(int newCapacity) {
        if (newCapacity > MAX_CAPACITY || newCapacity <= 0) {
            throw new RuntimeException("Invalid capacity of circular buffer");
        }
        this.capacity = newCapacity;
    }
}
