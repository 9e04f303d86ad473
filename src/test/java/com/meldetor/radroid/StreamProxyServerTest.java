package com.meldetor.radroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import station.StandInStation;

public class StreamProxyServerTest {
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private final List<Integer> bitrates = new CopyOnWriteArrayList<>();
    private final StreamProxyServer.Listener listener = new StreamProxyServer.Listener() {
        @Override
        public void onMetadataChanged(String title) {
            titles.add(title);
        }

        @Override
        public void onBitrateChanged(int kbps) {
            bitrates.add(kbps);
        }
    };

    @Test
    public void aClientGetsTheAudioWithoutIcyBlocksAndTheListenerEachNewTitle() throws Exception {
        // Byte i of the audio is i modulo 256, so any inserted or missing byte breaks the count.
        byte[] audio = new byte[4096];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        try (StandInStation station = new StandInStation(0, audio, "First Song", "Second Song")) {
            StreamProxyServer proxy = new StreamProxyServer(station.getUrl(), BufferProfile.NORMAL, listener);
            proxy.start();
            InputStream client = new URL(proxy.getLocalUrl()).openStream();
            byte[] received = new byte[5 * StandInStation.META_INT];
            new DataInputStream(client).readFully(received);
            for (int i = 0; i < received.length; i++) {
                assertEquals("byte " + i, (byte) i, received[i]);
            }
            assertEquals(List.of(StandInStation.BITRATE_KBPS), bitrates);
            assertEquals(List.of("First Song", "Second Song", "First Song"), titles.subList(0, 3));
            for (int i = 1; i < titles.size(); i++) {
                assertFalse(titles.get(i).equals(titles.get(i - 1)));
            }

            proxy.close();
            while (client.read(received) != -1) {
                // What was sent before close() may still arrive.
            }
        }
    }

    @Test
    public void theProxyReconnectsToTheSource() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StreamProxyServer proxy = new StreamProxyServer("http://127.0.0.1:" + port + "/stream", null, listener);
        proxy.start();
        // The first connection fails: the station starts only after it.
        Thread.sleep(500);
        try (StandInStation station = new StandInStation(port, null, "Song")) {
            InputStream client = new URL(proxy.getLocalUrl()).openStream();
            assertTrue(client.read() != -1);
            assertEquals("Song", titles.get(0));
        } finally {
            proxy.close();
        }
    }

    @Test
    public void theRingBufferWrapsAround() throws InterruptedException {
        ByteRingBuffer buffer = new ByteRingBuffer(8);
        byte[] dest = new byte[8];
        buffer.write(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6);
        assertEquals(6, buffer.read(dest, 0, 8));
        buffer.write(new byte[]{7, 8, 9, 10, 11}, 0, 5);
        assertEquals(5, buffer.size());
        int first = buffer.read(dest, 0, 8);
        int second = buffer.read(dest, first, 8 - first);
        assertEquals(5, first + second);
        assertArrayEquals(new byte[]{7, 8, 9, 10, 11}, java.util.Arrays.copyOf(dest, 5));
    }

    @Test
    public void theRingBufferWriteWaitsWhileFull() throws InterruptedException {
        ByteRingBuffer buffer = new ByteRingBuffer(4);
        Thread writer = new Thread(() -> {
            try {
                buffer.write(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6);
            } catch (InterruptedException ignored) {
            }
        });
        writer.start();
        assertTrue(buffer.waitForSize(4, 5000));
        writer.join(200);
        assertTrue(writer.isAlive());
        byte[] dest = new byte[4];
        assertEquals(4, buffer.read(dest, 0, 4));
        writer.join(5000);
        assertFalse(writer.isAlive());
        assertEquals(2, buffer.size());
    }

    @Test
    public void theRingBufferReadsNothingAfterClose() throws InterruptedException {
        ByteRingBuffer buffer = new ByteRingBuffer(4);
        buffer.write(new byte[]{1, 2}, 0, 2);
        buffer.close();
        assertEquals(-1, buffer.read(new byte[4], 0, 4));
        assertFalse(buffer.waitForSize(4, 60_000));
    }
}
