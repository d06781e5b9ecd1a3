package ao.aoi.myaoi.aoiAgentnew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/**
 * What the host and the device do in tests and the launcher.
 */
final class Host {

    /**
     * When negative, what every microphone read returns.
     */
    static volatile int microphoneResult;

    private Host() {
    }

    /**
     * Runs the main looper until the condition holds (at most 5 s).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * @return the latest alert dialog while it shows, else null
     */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Stores the unique id where MainActivity and InspectionActivity read it.
     */
    static void storeId(String uniqueId) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.app_name), Activity.MODE_PRIVATE)
                .edit().putString(app.getString(R.string.uniqueId), uniqueId).commit();
    }

    /**
     * The microphone gives its audio in real time (8000 Hz PCM16), as a device does.
     */
    static void realTimeMicrophone() {
        microphoneResult = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                }
                return microphoneResult < 0 ? microphoneResult : size;
            }
        });
    }
}
