package dnet;

/**
 * Messages from VideoClient's playback: an error type, or above 255 a clip time.
 */
public interface ITellMessage {
    void tellMessage(int type);
}
