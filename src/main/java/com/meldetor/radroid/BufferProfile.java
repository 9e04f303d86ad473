package com.meldetor.radroid;

/**
 * How much a station buffers. The byte sizes follow RadioService.buildLoadControl at 128 kbps
 * (16 KiB a second): the maximum holds its largest buffer duration, the start threshold its
 * bufferForPlayback, and the fallback start is half of that or less.
 */
public enum BufferProfile {
    NORMAL("Normal", 1024 * 1024, 16 * 1024, 5_000, 8 * 1024),
    LARGE("Large", 2 * 1024 * 1024, 48 * 1024, 10_000, 16 * 1024),
    HUGE("Huge", 4 * 1024 * 1024, 128 * 1024, 20_000, 32 * 1024);

    private final String label;
    private final int maxBufferBytes;
    private final int startBufferBytes;
    private final long startBufferTimeoutMs;
    private final int minFallbackStartBytes;

    BufferProfile(String label, int maxBufferBytes, int startBufferBytes, long startBufferTimeoutMs,
                  int minFallbackStartBytes) {
        this.label = label;
        this.maxBufferBytes = maxBufferBytes;
        this.startBufferBytes = startBufferBytes;
        this.startBufferTimeoutMs = startBufferTimeoutMs;
        this.minFallbackStartBytes = minFallbackStartBytes;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxBufferBytes() {
        return maxBufferBytes;
    }

    public int getStartBufferBytes() {
        return startBufferBytes;
    }

    public long getStartBufferTimeoutMs() {
        return startBufferTimeoutMs;
    }

    public int getMinFallbackStartBytes() {
        return minFallbackStartBytes;
    }

    /**
     * The reverse of name(), as StationStore writes it. Null and unknown values read as NORMAL.
     */
    public static BufferProfile fromStorage(String value) {
        for (BufferProfile profile : values()) {
            if (profile.name().equals(value)) {
                return profile;
            }
        }
        return NORMAL;
    }
}
