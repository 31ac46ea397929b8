package app.archive;

public interface SinkListener {
    void onFailure(ChunkListener source, Throwable error);
}
