package com.dradania.gshockplus.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for the NTP servers the app asks (gts.NtpServer, set by the system property
 * "gshockplus.ntp.servers"): a small SNTP server on loopback UDP. Its clock runs a fixed offset
 * ahead of the asking device: it answers the client's own transmit time plus that offset as both
 * its receive and transmit time, so the offset the app works out does not depend on which clock
 * the test JVM gives either side.
 */
public class SntpStandIn implements AutoCloseable {
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final long OFFSET_1900_TO_1970_MS = ((365L * 70L) + 17L) * 24L * 60L * 60L * 1000L;

    private final DatagramSocket mSocket;
    private final long mOffsetMillis;
    private final int mStratum;
    private final Thread mThread;

    /** Listens on a free loopback port; see {@link #getHost()}. */
    public SntpStandIn(long offsetMillis, int stratum) throws SocketException {
        mOffsetMillis = offsetMillis;
        mStratum = stratum;
        mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        mThread = new Thread(this::serve, "SntpStandIn");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** "127.0.0.1:port", as NtpServer takes it. */
    public String getHost() {
        return mSocket.getLocalAddress().getHostAddress() + ":" + mSocket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                byte[] answer = new byte[NTP_PACKET_SIZE];
                answer[0] = (byte) (NTP_MODE_SERVER | (NTP_VERSION << 3));
                answer[1] = (byte) mStratum;
                // Originate = the client's transmit timestamp, as sent.
                System.arraycopy(buffer, 40, answer, 24, 8);
                long clientTime = readTimeStamp(buffer, 40);
                long serverTime = clientTime + mOffsetMillis;
                writeTimeStamp(answer, 16, serverTime);
                writeTimeStamp(answer, 32, serverTime);
                writeTimeStamp(answer, 40, serverTime);
                mSocket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // Closed, or one bad packet: the loop condition decides.
            }
        }
    }

    private static long readTimeStamp(byte[] b, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (b[offset + i] & 0xff);
            fraction = (fraction << 8) | (b[offset + 4 + i] & 0xff);
        }
        return seconds * 1000L + ((fraction * 1000L) >> 32) - OFFSET_1900_TO_1970_MS;
    }

    private static void writeTimeStamp(byte[] b, int offset, long time) {
        long ntp = time + OFFSET_1900_TO_1970_MS;
        long seconds = ntp / 1000L;
        long fraction = (ntp % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            b[offset + i] = (byte) seconds;
            b[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
