/*
 * Holds one saved radio station: a fixed name and URL, plus a buffer profile and last observed
 * bitrate that playback can update. The full constructor and both setters normalize input, turning
 * a null profile into NORMAL and a negative bitrate into 0.
 */
package com.meldetor.radroid;

public class Station {
    private final String name;
    private final String url;
    private BufferProfile bufferProfile;
    private int lastBitrateKbps;

    public Station(String name, String url) {
        this(name, url, BufferProfile.NORMAL, 0);
    }

    public Station(String name, String url, BufferProfile bufferProfile, int lastBitrateKbps) {
        this.name = name;
        this.url = url;
        this.bufferProfile = bufferProfile != null ? bufferProfile : BufferProfile.NORMAL;
        this.lastBitrateKbps = Math.max(0, lastBitrateKbps);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public BufferProfile getBufferProfile() {
        return bufferProfile;
    }

    public void setBufferProfile(BufferProfile bufferProfile) {
        this.bufferProfile = bufferProfile != null ? bufferProfile : BufferProfile.NORMAL;
    }

    public int getLastBitrateKbps() {
        return lastBitrateKbps;
    }

    public void setLastBitrateKbps(int lastBitrateKbps) {
        this.lastBitrateKbps = Math.max(0, lastBitrateKbps);
    }

    /**
     * List label, for example Jazz [128 kbps], with the profile label in parentheses added when
     * the profile is not NORMAL.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name);
        if (lastBitrateKbps > 0) {
            builder.append(" [").append(lastBitrateKbps).append(" kbps]");
        }
        if (bufferProfile != null && bufferProfile != BufferProfile.NORMAL) {
            builder.append(" (").append(bufferProfile.getLabel()).append(")");
        }
        return builder.toString();
    }
}
