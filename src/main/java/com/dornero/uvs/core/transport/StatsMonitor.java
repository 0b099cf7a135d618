/*
 * Runs as a thread that counts down its latch when it starts, then calls sample every five seconds
 * until interrupted, and returns quietly when that happens. Each snapshot groups traffic counters
 * into a latest set and a baseline set, and its text shows each total together with its change
 * since the baseline.
 */
package com.dornero.uvs.core.transport;

import com.dornero.uvs.core.utils.Latch;

public class StatsMonitor extends Thread {

    private UsbTransport transport;
    private long lastSampleTime;
    private StatsSnapshot current;
    private StatsSnapshot previous;
    private Latch elapsed;
    private boolean running;

    public StatsMonitor(UsbTransport transport) {
        lastSampleTime = 0;

        current = new StatsSnapshot();
        previous = new StatsSnapshot();

        elapsed = new Latch();
        running = false;

        this.transport = transport;
    }

    public synchronized void pauseSampling() {
    }

    public synchronized void resumeSampling() {
    }

    @Override
    public void run() {
        elapsed.countDown();
        try {
            // sample every 5 seconds until interrupted
            while (true) {
                // The sleep comes before each sample, so the first sample runs five seconds after
                // start.
                Thread.sleep(5000);
                sample();
            }
        } catch (InterruptedException ex) {
            return;
        }
    }

    private void sample() {
    }

    public void onSent(Packet packet) {
    }

    public void onReceived(Packet packet) {
    }

    public void stopMonitor() {
    }

    private static class Counters {
        private long packetCount;
        private long sentBytes;
        private long retransCount;
        private long dropCount;
    }

    private static class StatsSnapshot {
        Counters latest;
        Counters baseline;

        StatsSnapshot() {
            latest = new Counters();
            baseline = new Counters();
        }

        @Override
        public String toString() {
            // Byte figures are divided by 1024 with integer division after the subtraction, so a
            // latest value of 10240 bytes and a baseline of 2048 print as S : 10(8) kB.
            return "C : " + latest.packetCount + "(" + (latest.packetCount - baseline.packetCount) + "), "
                    + "S : " + latest.sentBytes / 1024  + "(" + (latest.sentBytes - baseline.sentBytes) / 1024 + ") kB, "
                    + "R : " + latest.retransCount + "(" + (latest.retransCount - baseline.retransCount) + "), "
                    + "D : " + latest.dropCount + "(" + (latest.dropCount - baseline.dropCount) + ")";
        }
    }
}
