package ao.aoi.myaoi.aoiAgentnew.control;

/**
 * Told of status changes of a streaming session. It may be called from any thread.
 */
public interface StatusListener {
    /**
     * @param stringId id of the string resource describing the status
     * @param duration a Toast duration
     */
    void onStatusChanged(int stringId, int duration);
}
