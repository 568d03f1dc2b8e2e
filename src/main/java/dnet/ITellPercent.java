package dnet;

/**
 * Download progress from VideoClient.icBigFile.
 */
public interface ITellPercent {
    void tellPercent(int percent);
}
