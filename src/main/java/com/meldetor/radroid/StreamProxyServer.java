/*
 * Relays a remote audio stream to a single local HTTP client through an in-memory ring buffer
 * sized by a buffer profile. start binds a loopback server socket on a free port and launches two
 * threads. The source thread connects to the remote URL, strips interleaved ICY metadata, writes
 * the audio into the buffer and reconnects after a short delay whenever a connection ends or
 * fails. The client thread accepts one connection, waits for the buffer to prime and then copies
 * buffered bytes to it. The source thread reports bitrate headers and changed stream titles
 * through the listener, and close stops both threads.
 */
package com.meldetor.radroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class StreamProxyServer implements Closeable {

    /**
     * Callbacks run on the source thread, not on the caller's thread.
     */
    public interface Listener {
        void onMetadataChanged(String title);

        void onBitrateChanged(int kbps);
    }

    private static final int SOURCE_READ_BUFFER = 16 * 1024;
    private static final int CLIENT_WRITE_BUFFER = 16 * 1024;
    private static final long RECONNECT_DELAY_MS = 1500L;

    private final String sourceUrl;
    private final BufferProfile bufferProfile;
    private final ByteRingBuffer buffer;
    private final Listener listener;

    private ServerSocket serverSocket;
    private Thread sourceThread;
    private Thread clientThread;
    private Socket activeClient;
    /**
     * closed and contentType are shared between the two worker threads and the thread calling
     * close, which is why they are volatile.
     */
    private volatile boolean closed;
    private volatile String contentType = "audio/mpeg";
    private volatile String lastTrackTitle;

    public StreamProxyServer(String sourceUrl, BufferProfile bufferProfile, Listener listener) {
        this.sourceUrl = sourceUrl;
        this.bufferProfile = bufferProfile != null ? bufferProfile : BufferProfile.NORMAL;
        this.listener = listener;
        buffer = new ByteRingBuffer(this.bufferProfile.getMaxBufferBytes());
    }

    public void start() throws IOException {
        // Port 0 picks a free port, and binding to the loopback address accepts only connections
        // from this device. start must run before getLocalUrl, which reads the bound port.
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        sourceThread = new Thread(this::runSourceLoop, "radroid-source");
        clientThread = new Thread(this::runClientLoop, "radroid-client");
        sourceThread.start();
        clientThread.start();
    }

    public String getLocalUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream";
    }

    @Override
    public void close() {
        // Setting closed first lets both loops stop at their next check. Closing the server socket
        // makes a pending accept throw, and the interrupts end the reconnect sleep.
        closed = true;
        buffer.close();
        closeQuietly(activeClient);
        closeQuietly(serverSocket);
        interruptQuietly(sourceThread);
        interruptQuietly(clientThread);
    }

    private void runSourceLoop() {
        byte[] chunk = new byte[SOURCE_READ_BUFFER];
        while (!closed) {
            URLConnection connection = null;
            BufferedInputStream input = null;
            // Any failure, including a read timeout or end of stream, ends this attempt. The loop
            // then waits RECONNECT_DELAY_MS and opens a fresh connection that writes into the same
            // buffer.
            try {
                connection = openConnection(sourceUrl);
                parseConnectionHeaders(connection);
                input = new BufferedInputStream(connection.getInputStream(), SOURCE_READ_BUFFER);
                int metaInt = parsePositiveInt(connection.getHeaderField("icy-metaint"));
                if (metaInt > 0) {
                    pumpIcyStream(input, metaInt, chunk);
                } else {
                    pumpPlainStream(input, chunk);
                }
            } catch (Exception ignored) {
            } finally {
                closeQuietly(input);
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            // Skips the delay once closed, so shutdown is not held up by the sleep.
            if (closed) {
                break;
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt during the delay ends the thread for good, with the interrupt flag
                // restored.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void pumpPlainStream(InputStream input, byte[] chunk) throws IOException, InterruptedException {
        int read;
        while (!closed && (read = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
    }

    private void pumpIcyStream(InputStream input, int metaInt, byte[] chunk) throws IOException, InterruptedException {
        int audioBytesUntilMeta = metaInt;
        while (!closed) {
            // Reads are capped at the bytes left before the next metadata block, so metadata never
            // reaches the audio buffer. With metaInt 16000 and a 16384-byte chunk, the first read
            // asks for at most 16000 bytes, and then one length byte follows.
            int max = Math.min(chunk.length, audioBytesUntilMeta);
            int read = input.read(chunk, 0, max);
            if (read == -1) {
                return;
            }
            if (read > 0) {
                buffer.write(chunk, 0, read);
                audioBytesUntilMeta -= read;
            }

            if (audioBytesUntilMeta == 0) {
                int metadataLengthByte = input.read();
                if (metadataLengthByte == -1) {
                    return;
                }
                // The length byte counts 16-byte units. A value of 2 means 32 metadata bytes, and
                // 0 means no metadata in this interval.
                int metadataLength = metadataLengthByte * 16;
                if (metadataLength > 0) {
                    byte[] metadata = new byte[metadataLength];
                    if (!readFully(input, metadata, metadataLength)) {
                        return;
                    }
                    parseMetadata(metadata);
                }
                audioBytesUntilMeta = metaInt;
            }
        }
    }

    /**
     * Loops because one read may return fewer bytes than requested. false means the stream ended
     * before length bytes arrived.
     */
    private boolean readFully(InputStream input, byte[] dest, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = input.read(dest, offset, length - offset);
            if (read == -1) {
                return false;
            }
            offset += read;
        }
        return true;
    }

    private void parseConnectionHeaders(URLConnection connection) {
        // The upstream content type is kept for the local response header. Without one, the
        // default audio/mpeg stays.
        String ct = connection.getContentType();
        if (ct != null && !ct.trim().isEmpty()) {
            contentType = ct;
        }
        int bitrate = parsePositiveInt(connection.getHeaderField("icy-br"));
        if (bitrate > 0 && listener != null) {
            listener.onBitrateChanged(bitrate);
        }
    }

    private void parseMetadata(byte[] metadata) {
        // Metadata is decoded as ISO-8859-1, so every byte maps to one character. For
        // "StreamTitle='Artist - Song';StreamUrl='';" the title becomes "Artist - Song".
        String text = new String(metadata, StandardCharsets.ISO_8859_1).trim();
        if (text.isEmpty()) {
            return;
        }
        String streamTitle = extractField(text, "StreamTitle='", "';");
        if (streamTitle == null || streamTitle.trim().isEmpty()) {
            return;
        }
        // Only a title that differs from the last one reaches the listener, so a title repeated in
        // every block fires once.
        if (!streamTitle.equals(lastTrackTitle)) {
            lastTrackTitle = streamTitle;
            if (listener != null) {
                listener.onMetadataChanged(streamTitle);
            }
        }
    }

    private String extractField(String input, String prefix, String suffix) {
        int start = input.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = input.indexOf(suffix, start);
        // An empty value such as StreamTitle=''; leaves end equal to start and yields null.
        if (end <= start) {
            return null;
        }
        return input.substring(start, end).trim();
    }

    private int parsePositiveInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Null, non-numeric and negative values all become 0, which callers treat as absent.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void runClientLoop() {
        Socket socket = null;
        try {
            // Accepts exactly one client. Once that client disconnects or fails, this thread ends
            // and later connections are not served.
            socket = serverSocket.accept();
            activeClient = socket;
            socket.setTcpNoDelay(true);
            consumeRequestHeaders(socket);

            // Waits up to the profile's timeout for the start amount. On timeout, playback still
            // starts if at least the fallback minimum is buffered; otherwise the socket is closed
            // without any response.
            boolean primed = buffer.waitForSize(bufferProfile.getStartBufferBytes(), bufferProfile.getStartBufferTimeoutMs());
            if (!primed && buffer.size() < bufferProfile.getMinFallbackStartBytes()) {
                return;
            }

            OutputStream output = new BufferedOutputStream(socket.getOutputStream(), CLIENT_WRITE_BUFFER);
            writeResponseHeaders(output);
            byte[] chunk = new byte[CLIENT_WRITE_BUFFER];
            while (!closed) {
                int read = buffer.read(chunk, 0, chunk.length);
                if (read == -1) {
                    return;
                }
                output.write(chunk, 0, read);
                // Flushing each chunk passes audio on as soon as it is read, rather than when the
                // 16 KiB output buffer fills.
                output.flush();
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(socket);
        }
    }

    private URLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "RaDroid/0.1");
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Icy-MetaData asks the server to interleave metadata, which the icy-metaint header then
        // describes. Identity encoding keeps the body uncompressed so the byte counts match.
        connection.setRequestProperty("Icy-MetaData", "1");
        return connection;
    }

    private void consumeRequestHeaders(Socket socket) throws IOException {
        // The request line and headers are read and discarded. The reader is not closed because
        // that would close the socket's input stream.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)
        );
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            // Drain request headers.
        }
    }

    private void writeResponseHeaders(OutputStream output) throws IOException {
        String responseType = contentType != null && !contentType.trim().isEmpty() ? contentType : "audio/mpeg";
        // No Content-Length is sent; with Connection: close the client reads until the socket
        // closes.
        String headers = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: " + responseType + "\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store\r\n"
                + "\r\n";
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void interruptQuietly(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
