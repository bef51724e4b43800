package com.dradania.gshockplus.gts;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * One SNTP (RFC 4330) request over UDP. The host may carry a port as "host:port"; without it
 * port 123 is used. After a successful request the getters give the server's answer; after a
 * failed one getError() gives the cause (SocketTimeoutException, UnknownHostException or another).
 */
class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int STRATUM_OFFSET = 1;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private String mIPAddress;
    private int mStratum;
    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;
    private Exception mError;

    /**
     * @param host      "host" or "host:port"
     * @param timeoutMs receive timeout
     * @return true when a valid answer arrived
     */
    public boolean requestTime(String host, int timeoutMs) {
        mError = null;
        String hostName = host;
        int port = NTP_PORT;
        int colon = host.lastIndexOf(':');
        // A single colon separates the port; more than one is a bare IPv6 address.
        if (colon > 0 && host.indexOf(':') == colon) {
            hostName = host.substring(0, colon);
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                mError = e;
                return false;
            }
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(hostName);
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            byte[] sentTimeStamp = Arrays.copyOfRange(buffer, TRANSMIT_TIME_OFFSET, NTP_PACKET_SIZE);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            // The server must echo our transmit timestamp as its originate timestamp.
            boolean echoed = Arrays.equals(sentTimeStamp,
                    Arrays.copyOfRange(buffer, ORIGINATE_TIME_OFFSET, RECEIVE_TIME_OFFSET));
            long originateTime = requestTime;
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            if (response.getLength() < NTP_PACKET_SIZE || leap == NTP_LEAP_NOSYNC
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || transmitTime == 0 || !echoed) {
                throw new IOException("Invalid SNTP response from " + host);
            }
            // Round trip less the server's processing time; offset as in RFC 4330.
            mRoundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            mStratum = buffer[STRATUM_OFFSET] & 0xff;
            mIPAddress = address.getHostAddress();
            return true;
        } catch (Exception e) {
            mError = e;
            return false;
        }
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    public int getStratum() {
        return mStratum;
    }

    /** Server time (ms since 1970) at getNtpTimeReference(). */
    public long getNtpTime() {
        return mNtpTime;
    }

    /** SystemClock.elapsedRealtime() when the answer arrived. */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    public long getRoundTripTime() {
        return mRoundTripTime;
    }

    public Exception getError() {
        return mError;
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /** An NTP timestamp as ms since 1970, 0 for an all-zero timestamp. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        long fraction = milliseconds * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[offset + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
