package adobe.jdbc.postgresql.portal.impl.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;

/**
* Monitors process memory consumption and reports peak usage.
*
* <p>The memory monitor runs in an optional background thread. It periodically samples the JVM
* process memory using platform-specific tools (tasklist on Windows) and tracks the maximum
* observed memory value.
*
* <p>Peak memory usage is reported when the monitor is finished, allowing the server to diagnose
* memory issues in development or testing environments.
*
* <p>Sampling starts once stopMonitor is called, runs every 1 second, and ends after
* finishAndGetPeak is called.
*/
public class MemoryMonitor extends Thread
{
    /**
     * True once the monitor thread has been signaled to stop.
     */
    private volatile boolean stopRequested;
    
    /**
     * True while the monitor thread waits before sampling begins.
     */
    private volatile boolean running;
    
    /**
     * Current peak memory usage observed (in KB while sampling, converted to bytes when the thread ends).
     */
    private long peakMemory = 0;

    /**
     * Starts the memory monitoring thread.
     *
     * <p>Initializes the monitor state and starts the background thread. Returns false if thread
     * creation fails.
     *
     * @return true if the monitor started successfully, false otherwise
     */
    public boolean startMonitor()
    {
        running = true;
        stopRequested = false;
        try {
            start();
            setName("memory-thread");
            return true;
        } catch (Exception e) {
            System.out.println("Couldn't start memory thread because of " + e);
            stopRequested = true;
            running = false;
            return false;
        }
    }

    /**
     * Memory monitoring loop.
     *
     * <p>After acquiring the process ID and waiting to be released, repeatedly samples the process
     * memory via platform-specific commands (tasklist on Windows). Tracks the maximum memory usage
     * seen during monitoring.
     */
    @Override public void run()
    {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        String pid = name.substring(0, name.indexOf('@'));
        while (running) {
            PortalServer.sleepUninterruptibly(100);
        }
        try {
            byte[] buf = new byte[500];
            do {
                PortalServer.sleepUninterruptibly(1000);
                long sample = readProcessMemory(pid, buf);
                if (sample > peakMemory) {
                    peakMemory = sample;
                }
            } while (!stopRequested);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        peakMemory *= 1024; // WorkingSet value is in KB, convert to bytes
    }

    /**
     * Reads the current process working set size using platform tools.
     *
     * <p>Windows-only implementation using the tasklist command. Parses the output to extract the
     * WorkingSet value (in KB).
     *
     * @param pid the process ID to query
     * @param buf the buffer to use for reading tasklist output
     * @return the WorkingSet value in KB, or 0 if parsing fails
     * @throws IOException if the tasklist command fails
     */
    private static long readProcessMemory(String pid, byte[] buf) throws IOException
    {
        String[] command = new String[] { "cmd", "/c", "tasklist /NH /FI \"PID eq " + pid + "\"" };
        Process p = Runtime.getRuntime().exec(command);
        int i = 0;
        InputStream in = p.getInputStream();
        while (true) {
            int c = in.read(buf, i, buf.length - i);
            if (c == -1) {
                break;
            }
            i += c;
        }
        //windows output without headers will shift the memory context with the length of image name.
        final int w = 65;
        i = w;
        while(buf[i] == ' '){
            i++;
        }
        long x = 0;
        for ( ; i < 80; i++) {
            if (buf[i] <= '9' && buf[i] >= '0') {
                x = x * 10 + buf[i] - '0';
            } else if (buf[i] == ','){
                // skip ','
            } else {
                break; // non-digit, end of WorkingSet value, stop parsing
            }
        }
        return x;
    }

    /**
     * Resets the peak value and lets the monitor thread begin sampling.
     */
    public void stopMonitor()
    {
        peakMemory = 0; // start from a fresh peak
        running = false;
    }

    /**
     * Signals the monitor to stop sampling, waits for the thread to end and returns the peak.
     *
     * @return the peak memory value observed, in bytes
     */
    public long finishAndGetPeak()
    {
        running = false;
        stopRequested = true;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return peakMemory;
    }
}
