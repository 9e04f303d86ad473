/*
 * Stand-in radio station, for tests and tries only: no internet station can be reached here.
 * It serves one endless MP3 stream over HTTP/1.0 on 127.0.0.1, as an ICY (Shoutcast/Icecast)
 * server does: icy-br and icy-name headers and, for a request with "Icy-MetaData: 1", an
 * icy-metaint header and a StreamTitle block after every META_INT audio bytes. The titles given
 * are stepped through in turn, each sent in two blocks in a row. The audio is the bytes of an MP3
 * file that is given, or silent MPEG-1 Layer III frames, repeated for as long as a client reads.
 *
 * Start: java stubs/station/StandInStation.java PORT [FILE.mp3] [TITLE...]
 */
package station;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInStation implements Closeable {
    public static final int BITRATE_KBPS = 128;
    public static final String NAME = "Stand-in Radio";
    public static final int META_INT = 16000;

    private final byte[] audio;
    private final String[] titles;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /**
     * Port 0 takes a free port. A null audio plays silence.
     */
    public StandInStation(int port, byte[] audio, String... titles) throws IOException {
        this.audio = audio != null ? audio : silentFrame();
        this.titles = titles;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::acceptLoop, "stand-in-station").start();
    }

    public static void main(String[] args) throws IOException {
        int first = args.length > 1 && args[1].endsWith(".mp3") ? 2 : 1;
        byte[] audio = first == 2 ? Files.readAllBytes(Paths.get(args[1])) : null;
        StandInStation station = new StandInStation(Integer.parseInt(args[0]), audio,
                Arrays.copyOfRange(args, first, args.length));
        System.out.println("Stand-in station at " + station.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream";
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /**
     * 128 kbps at 44.1 kHz, mono: a 4-byte header, then 413 zero bytes, whose side information
     * gives every granule no audio data.
     */
    private static byte[] silentFrame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        return frame;
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "stand-in-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean icy = false;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String[] header = line.split(":", 2);
                icy |= header.length == 2 && header[0].trim().equalsIgnoreCase("Icy-MetaData")
                        && header[1].trim().equals("1");
            }
            OutputStream output = new BufferedOutputStream(client.getOutputStream());
            output.write(("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: audio/mpeg\r\n"
                    + "icy-br: " + BITRATE_KBPS + "\r\n"
                    + "icy-name: " + NAME + "\r\n"
                    + (icy ? "icy-metaint: " + META_INT + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int position = 0;
            int untilMeta = META_INT;
            for (int block = 0; ; ) {
                int count = Math.min(audio.length - position, icy ? untilMeta : audio.length);
                output.write(audio, position, count);
                position = (position + count) % audio.length;
                untilMeta -= count;
                if (icy && untilMeta == 0) {
                    output.write(metadataBlock(block++));
                    untilMeta = META_INT;
                }
            }
        } catch (IOException gone) {
            // The client left, or close() was called.
        }
    }

    /**
     * One length byte counting 16-byte units, then the text padded with NULs; 0 with no titles.
     */
    private byte[] metadataBlock(int block) {
        if (titles.length == 0) {
            return new byte[1];
        }
        byte[] text = ("StreamTitle='" + titles[block / 2 % titles.length] + "';")
                .getBytes(StandardCharsets.ISO_8859_1);
        int units = (text.length + 15) / 16;
        byte[] result = new byte[1 + units * 16];
        result[0] = (byte) units;
        System.arraycopy(text, 0, result, 1, text.length);
        return result;
    }
}
