package ao.aoi.myaoi.aoiAgentnew.error;

/**
 * Told of failures while a streaming session runs. It may be called from any thread.
 */
public interface ErrorListener {
    void onError(ErrorType errorType);
}
