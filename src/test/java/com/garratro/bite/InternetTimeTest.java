/*
 * Tests NTP_UTC_Time against a local SNTP responder on UDP port 123. One test checks that
 * launching the game passes the server's time to the native side through SetInternetTime. The
 * other checks that only a valid reply yields a time and that bad or missing replies fail. Each
 * serve call replaces the previous responder, and the @After hook shuts the last one down.
 */
package com.garratro.bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.ShadowBiteGlue;
import host.Start;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetTimeTest
{
    /**
     * T is 1,893,456,000,000 ms; its millisecond part is 0, so the reply's fraction field is 0.
     */
    static final long T = Instant.parse("2030-01-01T00:00:00Z").toEpochMilli();
    DatagramSocket server;
    Thread responder;

    @After
    public void stopServer() throws InterruptedException
    {
        // The port is freed only once the responder thread has left receive().
        if (server != null) server.close();
        if (responder != null) responder.join();
    }

    /** SNTP responder on 127.0.0.1:123 that answers time T with this mode and stratum; mode 0 never answers. */
    void serve(int mode, int stratum) throws Exception
    {
        stopServer();
        DatagramSocket s = server = new DatagramSocket(123, InetAddress.getLoopbackAddress());
        Thread t = responder = new Thread(() -> {
            try
            {
                while (true)
                {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    s.receive(request);
                    // With mode 0 each request is read and dropped, so the client can only fail at
                    // its time-out.
                    if (mode == 0) continue;
                    // Byte 0 carries version 4 and the given mode with leap 0. The int casts keep
                    // the low 32 bits, which are the unsigned seconds since 1900 and the fraction
                    // that NTP places at offsets 40 and 44.
                    ByteBuffer b = ByteBuffer.allocate(48).put(0, (byte) (4 << 3 | mode)).put(1, (byte) stratum)
                        .putInt(40, (int) (T / 1000 + 2208988800L)).putInt(44, (int) (T % 1000 * 0x100000000L / 1000));
                    s.send(new DatagramPacket(b.array(), 48, request.getSocketAddress()));
                }
            } catch (Exception closed) {}
        });
        // A daemon thread cannot keep the test JVM alive if it is never joined.
        t.setDaemon(true);
        t.start();
    }

    static long msToFail(NTP_UTC_Time client, int timeoutMs)
    {
        long start = System.nanoTime();
        assertFalse(client.requestTime("localhost", timeoutMs));
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void resumingTheGameSendsItTheServersTime() throws Exception
    {
        serve(4, 1);
        Start.launch();
        String call = null;
        // The time arrives after launch without being awaited, so the recorded calls are polled
        // every 10 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; call == null && System.currentTimeMillis() < end; Thread.sleep(10))
        {
            call = ShadowBiteGlue.calls.stream().filter(c -> c.startsWith("SetInternetTime(")).findFirst().orElse(null);
        }
        assertNotNull(call);
        // Stripping non-digits leaves the millisecond value of the recorded call; 1000 ms of slack
        // covers the half round trip the client adds.
        assertEquals(T, Long.parseLong(call.replaceAll("\\D", "")), 1000);
    }

    @Test
    public void onlyAProperAnswerGivesTheTimeAndASilentServerFailsAtTheTimeOut() throws Exception
    {
        NTP_UTC_Time client = new NTP_UTC_Time();
        serve(4, 1);
        assertTrue(client.requestTime("localhost", 2000));
        assertEquals(T, client.getNtpTime(), 1000);

        // Answers that are rejected fail at once, not at the time-out.
        serve(3, 1);
        // A mode-3 reply fails the mode check and a stratum-0 reply fails the stratum check, each
        // well inside the 5000 ms time-out.
        assertTrue(msToFail(client, 5000) < 2000);
        serve(4, 0);
        assertTrue(msToFail(client, 5000) < 2000);

        serve(0, 0);
        long ms = msToFail(client, 300);
        // With nothing answering, the failure must take about the 300 ms time-out: at least 250 ms
        // and under 2000 ms.
        assertTrue(ms + " ms", ms >= 250 && ms < 2000);
    }
}
