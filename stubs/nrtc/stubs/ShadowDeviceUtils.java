/*
 * Stand-in for the CPU probe of the native engine (the NDK cpu-features queries behind
 * DeviceUtils), run as a Robolectric shadow. It reports this machine's CPU.
 */
package nrtc.stubs;

import com.netease.nrtc.base.device.DeviceUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@Implements(DeviceUtils.class)
public class ShadowDeviceUtils {
    /** The cpu-features bits of each family, from bit 0 up, by their /proc/cpuinfo names. */
    private static final List<String> ARM64_FEATURES = Arrays.asList("fp", "asimd", "aes", "pmull", "sha1", "sha2", "crc32");
    private static final List<String> X86_FEATURES = Arrays.asList("ssse3", "popcnt", "movbe", "sse4_1", "sse4_2", "aes", "avx", "rdrand", "avx2", "sha_ni");

    /** 0 unknown, 1 ARM, 2 x86, 4 ARM64, 5 x86_64, as the NDK numbers them. */
    @Implementation
    public static int getCpuFamily() {
        switch (System.getProperty("os.arch")) {
            case "arm":
                return 1;
            case "x86":
            case "i386":
                return 2;
            case "aarch64":
                return 4;
            case "amd64":
            case "x86_64":
                return 5;
            default:
                return 0;
        }
    }

    @Implementation
    public static long getCpuFeatures() {
        int family = getCpuFamily();
        List<String> names = family == 4 ? ARM64_FEATURES : family == 2 || family == 5 ? X86_FEATURES : null;
        if (names == null) {
            return 0;
        }
        long features = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
                if (line.startsWith("Features") || line.startsWith("flags")) {
                    for (String flag : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
                        int bit = names.indexOf(flag);
                        if (bit >= 0) {
                            features |= 1L << bit;
                        }
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return features;
    }

    @Implementation
    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
