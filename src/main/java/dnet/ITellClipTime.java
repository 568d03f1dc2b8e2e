package dnet;

/**
 * The time at which VideoClient's playback was cut.
 */
public interface ITellClipTime {
    void tellClipTime(int time);
}
