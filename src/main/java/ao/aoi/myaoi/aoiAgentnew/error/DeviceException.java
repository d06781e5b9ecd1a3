package ao.aoi.myaoi.aoiAgentnew.error;

/**
 * Thrown when the camera, microphone or speaker can't be opened.
 */
public class DeviceException extends Exception {

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
