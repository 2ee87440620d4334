/*
 * Mutable progress record for one download, updated by whoever runs it.
 */
package unnamed;

/** The state of one download: status -1 or 2 paused, 1 running, 3 waiting, 4 done; sizes in bytes. */
public class DownloadTask {
    public int status = -1;
    public long downloadedBytes;
    public long totalBytes;
    public long speed;

    public double getProgress() {
        // A zero or unknown total gives 0 instead of dividing by zero; 512 of 2048 bytes gives
        // 0.25.
        return totalBytes <= 0 ? 0 : (double) downloadedBytes / totalBytes;
    }
}
