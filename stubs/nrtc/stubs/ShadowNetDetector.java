/*
 * Stand-in for the network probe of the native network library (libnrtc_network): the native
 * methods of NetDetector, run as a Robolectric shadow. detect really probes the host it is given,
 * timing TCP connects to it from the stand-in's own thread, and reports what it measured.
 */
package nrtc.stubs;

import com.netease.nrtc.NetDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NetDetector.class)
public class ShadowNetDetector {
    static final int DEFAULT_TRIES = 5;
    static final int CONNECT_TIMEOUT_MS = 1000;
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private NetDetector realDetector;

    @Implementation
    protected long create() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void init(long handle, String appkey, String serverExtra, long flags) {
    }

    /** Accepts a "host:port" target and reports on it once, later, from its own thread. */
    @Implementation
    protected int detect(long handle, long id, int type, String host, String proxy, int sendTime) {
        int colon = host == null ? -1 : host.lastIndexOf(':');
        if (handle == 0 || colon <= 0) {
            return -1;
        }
        String address = host.substring(0, colon);
        int port = Integer.parseInt(host.substring(colon + 1));
        int tries = sendTime > 0 ? sendTime : DEFAULT_TRIES;
        Thread probe = new Thread(() -> probe(id, address, port, tries), "net_detect_" + id);
        probe.setDaemon(true);
        probe.start();
        return 0;
    }

    private void probe(long id, String address, int port, int tries) {
        List<Integer> rtts = new ArrayList<>();
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < tries; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                rtts.add((int) ((System.nanoTime() - start) / 1000000));
            } catch (Exception e) {
                detail.append(e.getClass().getSimpleName()).append(';');
            }
        }
        int loss = (tries - rtts.size()) * 100 / tries;
        int max = 0;
        int min = 0;
        int avg = 0;
        int mdev = 0;
        if (!rtts.isEmpty()) {
            min = Integer.MAX_VALUE;
            long sum = 0;
            for (int rtt : rtts) {
                max = Math.max(max, rtt);
                min = Math.min(min, rtt);
                sum += rtt;
            }
            avg = (int) (sum / rtts.size());
            long deviation = 0;
            for (int rtt : rtts) {
                deviation += Math.abs(rtt - avg);
            }
            mdev = (int) (deviation / rtts.size());
        }
        int code = rtts.isEmpty() ? 408 : 200;
        ReflectionHelpers.callInstanceMethod(realDetector, "onDetectResult",
                ReflectionHelpers.ClassParameter.from(long.class, id),
                ReflectionHelpers.ClassParameter.from(int.class, code),
                ReflectionHelpers.ClassParameter.from(int.class, loss),
                ReflectionHelpers.ClassParameter.from(int.class, max),
                ReflectionHelpers.ClassParameter.from(int.class, min),
                ReflectionHelpers.ClassParameter.from(int.class, avg),
                ReflectionHelpers.ClassParameter.from(int.class, mdev),
                ReflectionHelpers.ClassParameter.from(String.class, detail.toString()));
    }

    @Implementation
    protected void dispose(long handle) {
    }
}
