package ao.aoi.myaoi.aoiAgentnew.error;

/**
 * What failed during a streaming session.
 */
public enum ErrorType {
    CAMERA, MIC, SPEAKER, CONNECTION
}
