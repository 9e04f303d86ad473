package com.meldetor.radroid;

/**
 * A fixed-capacity byte queue between StreamProxyServer's source thread and its client thread.
 * write() waits while the buffer is full and read() while it is empty; close() wakes both, after
 * which neither waits again.
 */
public class ByteRingBuffer {
    private final byte[] data;
    // Index of the oldest buffered byte.
    private int head;
    private int size;
    private boolean closed;

    public ByteRingBuffer(int capacity) {
        data = new byte[capacity];
    }

    /**
     * Stores all bytes, waiting for room as often as needed. After close() the rest is dropped.
     */
    public synchronized void write(byte[] source, int offset, int length) throws InterruptedException {
        while (length > 0) {
            while (size == data.length && !closed) {
                wait();
            }
            if (closed) {
                return;
            }
            int tail = (head + size) % data.length;
            int count = Math.min(Math.min(length, data.length - size), data.length - tail);
            System.arraycopy(source, offset, data, tail, count);
            size += count;
            offset += count;
            length -= count;
            notifyAll();
        }
    }

    /**
     * Waits for data and copies up to length bytes, at most as far as the end of the array.
     * Returns -1 once the buffer is closed.
     */
    public synchronized int read(byte[] dest, int offset, int length) throws InterruptedException {
        while (size == 0 && !closed) {
            wait();
        }
        if (closed) {
            return -1;
        }
        int count = Math.min(Math.min(length, size), data.length - head);
        System.arraycopy(data, head, dest, offset, count);
        head = (head + count) % data.length;
        size -= count;
        notifyAll();
        return count;
    }

    public synchronized int size() {
        return size;
    }

    /**
     * True if at least bytes are buffered before the timeout runs out.
     */
    public synchronized boolean waitForSize(int bytes, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (size < bytes && !closed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return size >= bytes;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
