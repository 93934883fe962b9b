/*
 * Gets the current UTC time from an SNTP server over UDP. requestTime builds a 48-byte client
 * packet stamped with the local clock and sends it. The same buffer then receives the reply, whose
 * header is checked before the server's transmit time plus half the measured round trip is kept.
 * getNtpTime returns the last value kept, or 0 if no request has succeeded.
 */
package com.garratro.bite;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): asks one server for the time and keeps it, corrected by half the round trip.
 */
class NTP_UTC_Time
{
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long m_NtpTime;

    public boolean requestTime(String host, int timeoutMs)
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            // This bounds receive(): a server that never answers makes it throw after timeoutMs,
            // and the catch turns that into false.
            socket.setSoTimeout(timeoutMs);

            InetAddress address = InetAddress.getByName(host);
            // Connected, so a host with no NTP server fails at once rather than at the time-out.
            socket.connect(address, NTP_PORT);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // LI 0, version 3, mode 3 (client).
            buffer[0] = (3 << 3) | 3;

            long requestTime = System.currentTimeMillis();
            // The round trip is timed with nanoTime, so a wall-clock change during the request
            // cannot skew it.
            long requestTicks = System.nanoTime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // The reply lands in the same array as the request, so every field read below comes
            // from the server.
            socket.receive(response);

            long responseTicks = System.nanoTime();

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // Following RFC 4330, the answer must be a full server reply (mode 4) from stratum 1
            // to 15, since 0 is a refusal. It must not be flagged unsynchronised (leap 3) and must
            // carry a transmit time.
            if (response.getLength() < NTP_PACKET_SIZE || mode != 4 || stratum < 1 || stratum > 15 || leap == 3 || transmitTime == 0)
            {
                return false;
            }

            long roundTripMs = (responseTicks - requestTicks) / 1000000;

            // For example, a reply that arrives 80 ms after sending adds 40 ms to the server's
            // transmit time.
            m_NtpTime = transmitTime + roundTripMs / 2;

            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public long getNtpTime()
    {
        return m_NtpTime;
    }

    private static long read32(byte[] buffer, int offset)
    {
        // Masking with 0xffL stops sign extension, so a byte 0x80 adds 128 rather than a negative
        // value.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
            | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * Milliseconds since 1970, or 0 for an all-zero timestamp.
     */
    private static long readTimeStamp(byte[] buffer, int offset)
    {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);

        if (seconds == 0 && fraction == 0)
        {
            return 0;
        }

        // Example: a seconds field 1 past the 1970 offset with a fraction of 0x80000000 gives 1000
        // + 500 = 1500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time)
    {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;

        for (int i = 0; i < 4; i++)
        {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
