/*
 * Implements ISnapshooter. On success it turns the received pixels into an RGB_565 bitmap, writes
 * it as a JPEG at quality 100 into the app's external "snapshot" files directory, and reports the
 * path to SnapshotCallback. Failure, a missing directory or permission, or a write error reports
 * false with a null path.
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class SnapshotSaver implements ISnapshooter {
    /**
     * The counter is static, so snapshots taken within the same second by any instance still get
     * distinct file names.
     */
    private static AtomicInteger snapshotIndex = new AtomicInteger(0);

    private long userId;
    private Context context;
    private SnapshotCallback callback;

    public interface SnapshotCallback {
        void onSnapshotResult(long uid, boolean result, String path);
    }

    public SnapshotSaver(Context context, long userId, SnapshotCallback callback) {
        this.context = context;
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * A false result skips saving entirely. The callback then sees false, just as when saving
     * fails.
     */
    @Override
    public final void onSnapshotData(boolean result, ByteBuffer buffer, int width, int height) {
        String path = null;
        if (result) { // 保存为jpeg文件
            path = this.saveSnapshot(context, buffer, width, height);
        }

        // 回调结果
        if (callback != null) {
            if (StringUtils.isNotEmpty(path)) {
                callback.onSnapshotResult(userId, true, path);
            } else {
                callback.onSnapshotResult(userId, false, null);
            }
        }
    }

    private String saveSnapshot(Context context, ByteBuffer buffer, int width, int height) {
        String snapshotPath = null;
        // Without storage permission or an external files directory, snapshotPath stays null and
        // nothing is written.
        if (PermissionUtils.hasStoragePermission(context)) {
            if (context.getExternalFilesDir("snapshot") != null) {

                File snapshotFile = context.getExternalFilesDir("snapshot");
                String snapshotDir = snapshotFile != null ?
                        snapshotFile.getAbsolutePath()
                        : null;

                if (StringUtils.isNotEmpty(snapshotDir)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                    Date curDate = new Date();
                    // Names take the form snapshot_<yyyy_MM_dd_HH_mm_ss>_<n>.jpeg, in the default
                    // locale.
                    String fileName = snapshotDir + "/snapshot_" + formatter.format(curDate) + "_" + snapshotIndex.getAndIncrement() + ".jpeg";

                    File file = new File(fileName);

                    // Any existing file of that name is deleted before the new image is written.
                    if (file.exists()) {
                        file.delete();
                    }
                    snapshotPath = file.getAbsolutePath();
                }
            }
        }

        if (StringUtils.isEmpty(snapshotPath)) {
            Trace.logError("Snapshooter", userId, "snapshot path is null");
            return null;
        }

        // RGB_565 uses two bytes per pixel, so the buffer must hold width*height*2 bytes from its
        // start.
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Rewinding makes the copy start at position 0 whatever the buffer's position was.
        buffer.rewind();

        snapshot.copyPixelsFromBuffer(buffer);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The JPEG is built in memory first and then written to the file in one call.
        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, output);

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(snapshotPath));
            bos.write(output.toByteArray());
            bos.flush();
            bos.close();
            // Clearing bos stops the finally block from closing the stream a second time.
            bos = null;
            return snapshotPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while writing becomes a null path, so the caller reports false.
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The bitmap is recycled on both the success and the failure path once it exists.
            snapshot.recycle();
        }
    }
}
