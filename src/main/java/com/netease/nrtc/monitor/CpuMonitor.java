/*
 * Reads CPU time counters from procfs. sample() first sums this process's own time fields from
 * /proc/<pid>/stat into processCpuTime, then calls readCpuStat() to append one idle value and one
 * total value per cpu line of /proc/stat to idleSamples and totalSamples. The two lists are only
 * appended to here, so they grow by the same count on every call and stay index-aligned. A failure
 * reading the process file is logged and does not stop the /proc/stat read.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class CpuMonitor
{
    public Handler handler;

    /**
     * Holds the value from the last read that parsed; a failed read leaves the previous value in
     * place.
     */
    long processCpuTime;

    ArrayList<Long> previousIdleTimes;

    ArrayList<Long> previousTotalTimes;

    public int appCpuUsage;
    public long cpuFreq;

    long previousProcessCpuTime;

    public int totalCpuUsage;

    private int pid;

    public ArrayList<Long> idleSamples;

    public ArrayList<Long> totalSamples;

    public int publishedCpuUsage;

    public int publishedProcessUsage;

    public long lastSampleTime;

    /**
     * The pid is cached once, so every sample() reads the same process file.
     */
    public CpuMonitor()
    {
        this.publishedCpuUsage = 0;
        this.publishedProcessUsage = 0;
        this.lastSampleTime = 0L;
        this.handler = new Handler(Looper.getMainLooper());
        this.idleSamples = new ArrayList<Long>();
        this.totalSamples = new ArrayList<Long>();
        this.previousIdleTimes = new ArrayList<Long>();
        this.previousTotalTimes = new ArrayList<Long>();
        this.pid = android.os.Process.myPid();
    }

    public final void sample() {
        final String pidStr = Integer.toString(this.pid);
        final String path = "/proc/" + pidStr + "/stat";
        try {
            final RandomAccessFile procFile = new RandomAccessFile(path, "r");
            String str = null;
            final StringBuffer statText = new StringBuffer();
            statText.setLength(0);
            while ((str = procFile.readLine()) != null) {
                statText.append(str + "\n");
            }
            // Index 13 is the fourteenth space-separated field, counting the pid as index 0; a
            // missing field or a non-numeric token throws an unchecked exception that is not
            // caught here.
            final String[] statTextArray = statText.toString().split(" ");
            // utime + stime + cutime + cstime of this process
            this.processCpuTime = Long.parseLong(statTextArray[13]) + Long.parseLong(statTextArray[14]) + Long.parseLong(statTextArray[15]) + Long.parseLong(statTextArray[16]);
            procFile.close();
        }
        catch (FileNotFoundException ex) {
            Trace.logWarn("Monitor", "FileNotFoundException: " + ex.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.readCpuStat();
    }

    private void readCpuStat() {
        try {
            final RandomAccessFile statFile = new RandomAccessFile("/proc/stat", "r");
            String str;
            // The loop stops at the first line that does not start with "cpu". In /proc/stat the
            // aggregate line and the per-core lines come first, so with four cores each call adds
            // five entries to each list.
            while (null != (str = statFile.readLine()) && str.startsWith("cpu")) {
                // Splitting on \s+ absorbs the double space after the aggregate "cpu" label, so
                // toks[1] is the first counter on both kinds of line.
                final String[] toks = str.split("\\s+");
                // column 4 is idle time, columns 1..7 together are the total time
                this.idleSamples.add(Long.parseLong(toks[4]));
                this.totalSamples.add(Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[5]) + Long.parseLong(toks[7]));
            }
            statFile.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
