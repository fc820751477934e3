package com.netease.nrtc.monitor;

import java.util.ArrayList;

public final class CpuSampleTask implements Runnable
{
    /**
     * Every field of monitor is read and written here without any locking.
     */
    final CpuMonitor monitor;

    public CpuSampleTask(CpuMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Shifts the current sample into the previous slots, takes a fresh one and derives percentages
     * from the deltas. The first run only primes the counters if totalSamples is empty, and reports
     * 0.
     */
    @Override
    public final void run() {
        try {
            if (null == this.monitor.totalSamples || this.monitor.totalSamples.size() <= 0) {
                // With no earlier sample there is nothing to compare against. Both usages become
                // 0, which passes the range check and is published.
                this.monitor.appCpuUsage = 0;
                this.monitor.totalCpuUsage = 0;
            }
            else {
                // Clones are taken before clear(), because the same lists are refilled by
                // sample.
                this.monitor.previousTotalTimes = (ArrayList<Long>)this.monitor.totalSamples.clone();
                this.monitor.previousProcessCpuTime = this.monitor.processCpuTime;
                this.monitor.previousIdleTimes = (ArrayList<Long>)this.monitor.idleSamples.clone();
                this.monitor.totalSamples.clear();
                this.monitor.idleSamples.clear();
                this.monitor.sample();
                // usage in percent of the total CPU time elapsed since the previous sample
                this.monitor.appCpuUsage = (int)(100.0f * (this.monitor.processCpuTime - this.monitor.previousProcessCpuTime) / ((float)this.monitor.totalSamples.get(0) - this.monitor.previousTotalTimes.get(0)));
                // Busy share is the total delta minus the idle delta. For example, total delta 400
                // and idle delta 300 give 25.
                this.monitor.totalCpuUsage = (int)(100.0f * (this.monitor.totalSamples.get(0) - this.monitor.previousTotalTimes.get(0) - (this.monitor.idleSamples.get(0) - this.monitor.previousIdleTimes.get(0))) / ((float)this.monitor.totalSamples.get(0) - this.monitor.previousTotalTimes.get(0)));
            }
            // Values outside 0..99 are dropped, so the published fields keep their last accepted
            // numbers. A genuine 100 is never published.
            if (this.monitor.appCpuUsage < 0 || this.monitor.appCpuUsage >= 100) {
                return;
            }
            if (this.monitor.totalCpuUsage < 0 || this.monitor.totalCpuUsage >= 100) {
                return;
            }
            this.monitor.publishedCpuUsage = this.monitor.totalCpuUsage;
            this.monitor.publishedProcessUsage = this.monitor.appCpuUsage;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
