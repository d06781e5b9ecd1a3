package ao.aoi.myaoi.aoiAgentnew;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher does, and prints what the
 * main screen shows. With -Dinspect=UNIQUE_ID it then does what the agent and the device do for
 * Inspect: enters the id in Settings, grants camera and microphone, and streams for -Dseconds
 * (default 5), the camera giving a frame every 100 ms and the microphone real-time audio.
 * Left out of the test run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 200 && !main.findViewById(R.id.amf2).isShown() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Version text: " + ((TextView) main.findViewById(R.id.textVersion)).getText());
        System.out.println("Loading frames visible: " + main.findViewById(R.id.pbFL1).isShown() + ", " + main.findViewById(R.id.pbFL2).isShown());
        System.out.println("Call visible: " + main.findViewById(R.id.amf2).isShown() + " (" + ((TextView) main.findViewById(R.id.buttonZ)).getText() + ")");
        System.out.println("Inspect visible: " + main.findViewById(R.id.amf3).isShown());
        printDialog();
        String uniqueId = System.getProperty("inspect");
        if (uniqueId == null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.buttonO).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        if (forResult != null) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, forResult.intent).setup().get();
            ((EditText) settings.findViewById(R.id.uniqueIdText)).setText(uniqueId);
            settings.findViewById(R.id.saveButton).performClick();
            shadowOf(main).receiveResult(forResult.intent, shadowOf(settings).getResultCode(), null);
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(InspectionActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        System.out.println("Inspection started: " + (next != null));
        if (next == null) {
            return;
        }
        Host.realTimeMicrophone();
        final AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        InspectionActivity inspection = Robolectric.buildActivity(InspectionActivity.class, next).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) inspection.findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(inspection, "session"), "camera");
        for (int i = 0; i < Long.getLong("seconds", 5) * 10 && camera != null; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        printDialog();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Audio played: " + played.get() + " bytes");
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    private static void printDialog() {
        AlertDialog dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
