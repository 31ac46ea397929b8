package app.archive;

public interface ProgressListener {

    void onProgress(int bytes);
}
