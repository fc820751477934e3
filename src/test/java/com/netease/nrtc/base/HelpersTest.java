/*
 * Unit tests for small helpers: HttpClient against a local JDK HttpServer, QueryEncoder's
 * escaping, a ByteStream write and read-back, and ObjectPool's reuse rules. Each test builds its
 * own objects, so they share no state.
 */
package com.netease.nrtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.http.QueryEncoder;
import com.netease.nrtc.base.io.ByteStream;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void httpClientSendsRequestAndReturnsAnyStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The server echoes the method, query, Content-Type and body joined by spaces, so one
            // string assertion checks everything the client sent.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The path /missing answers 404, which shows the client returns a response with that
            // code instead of giving nothing.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpClient.HttpResponse posted = HttpClient.post(base + "/up?a=1",
                    Collections.singletonMap("Content-Type", "application/json"), "{\"x\":1}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, posted.code);
            assertEquals("POST a=1 application/json {\"x\":1}", posted.body);

            HttpClient.HttpResponse missing = HttpClient.get(base + "/missing", null, null);
            assertEquals(404, missing.code);
            // A GET with no headers and no body echoes a null query, a null Content-Type and an
            // empty body, which leaves the trailing space.
            assertEquals("GET null null ", missing.body);
        } finally {
            server.stop(0);
        }

        // The socket is closed before use, so nothing listens on the port, the connection fails
        // and get returns null.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(HttpClient.get("http://127.0.0.1:" + closedPort + "/", null, null));
    }

    @Test
    public void queryEncoderKeepsSeparators() throws Exception {
        // Spaces become '+'. Each '&' and the first '=' of a pair are kept, but "==" inside a
        // value becomes %3D%3D. The CJK character becomes its three UTF-8 bytes, and an empty
        // value stays empty.
        assertEquals("appkey=a+b&checksum=x%3D%3D&channelName=%E4%B8%AD&empty=",
                QueryEncoder.encode("appkey=a b&checksum=x==&channelName=\u4e2d&empty=", "UTF-8"));
        // '/' and '?' inside a value are escaped as well.
        assertEquals("k=%2F%3F&v=1", QueryEncoder.encode("k=/?&v=1", "UTF-8"));
    }

    @Test
    public void byteStreamReadsWhatItWrote() {
        byte[] buffer = new byte[64];
        ByteStream writer = new ByteStream().wrap(buffer);
        writer.putInt(-24).putLong(0x0102030405060708L).putShort((short) -640).putByte((byte) 0x7f)
                .putBytes(new byte[]{9, 8, 7}, 3);
        byte[] packet = new byte[64];
        // 4 + 8 + 2 + 1 + 3 = 18 bytes are written and copied out.
        assertEquals(4 + 8 + 2 + 1 + 3, writer.copyTo(packet));
        // packet[4] is the first byte of the long and holds 0x08, the lowest byte of
        // 0x0102030405060708, so multi-byte values are written low byte first.
        assertEquals(0x08, packet[4]);

        ByteStream reader = new ByteStream().wrap(packet);
        assertEquals(-24, reader.readInt());
        assertEquals(0x0102030405060708L, reader.readLong());
        assertEquals(-640, reader.readShort());
        assertEquals(0x7f, reader.readByte());
        byte[] tail = new byte[3];
        reader.readBytes(tail, 3);
        assertEquals(9, tail[0]);
        assertEquals(7, tail[2]);
        // After everything is read back, the position is 18, the same count copyTo returned.
        assertEquals(18, reader.position);
    }

    @Test
    public void framePoolTakesAFrameOnceAndRefusesOversizedOnes() {
        ObjectPool<VideoFrame> pool = new ObjectPool<>(VideoFrame.class, 1000);
        VideoFrame frame = pool.obtain(100);
        pool.recycle(frame);
        // Recycling the same frame twice must store it only once. The first obtain below gets it
        // back, and the second gets a new frame.
        pool.recycle(frame);
        // A request for 50 is served by the kept frame of 100, so a kept frame that is large
        // enough is reused.
        assertSame(frame, pool.obtain(50));
        assertNotSame(frame, pool.obtain(50));

        VideoFrame big = pool.obtain(2000);
        pool.recycle(big);
        // A frame of size 2000 is above the pool's 1000, so recycling does not keep it and obtain
        // builds a new one.
        assertNotSame(big, pool.obtain(2000));
    }
}
