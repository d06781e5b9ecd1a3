package ao.aoi.myaoi.aoiAgentnew;

import static ao.aoi.myaoi.aoiAgentnew.Host.dialog;
import static ao.aoi.myaoi.aoiAgentnew.Host.storeId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ao.aoi.myaoi.aoiAgentnew.media.MediaManager;
import ao.aoi.myaoi.aoiAgentnew.util.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InspectionActivityTest {

    private ServerSocket server;
    private InspectionActivity activity;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void startServerAndMicrophone() throws Exception {
        Host.realTimeMicrophone();
        server = new ServerSocket(0);
    }

    @After
    public void stop() throws Exception {
        server.close();
        if (session() != null) {
            session().stop();
        }
    }

    private void start() {
        storeId("AGENT-7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InspectionActivity.class).putExtra("hpp", new ServerConfig("localhost", server.getLocalPort()));
        activity = Robolectric.buildActivity(InspectionActivity.class, intent).setup().get();
        holder = shadowOf((SurfaceView) activity.findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private MediaManager session() {
        return activity == null ? null : (MediaManager) ReflectionHelpers.getField(activity, "session");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(session(), "camera");
    }

    @Test
    public void streamsWhileTheSurfaceExists() throws Exception {
        final AtomicReference<byte[]> played = new AtomicReference<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.set(data));
        start();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        AudioManager audio = (AudioManager) activity.getSystemService(Application.AUDIO_SERVICE);
        assertTrue(wakeLock.isHeld());
        assertTrue(audio.isSpeakerphoneOn());
        Socket client = server.accept();
        client.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        assertEquals("AGENT-7", in.readUTF());

        Camera camera = camera();
        shadowOf(camera).invokePreviewCallback(new byte[] {1, 2, 3});
        boolean frame = false;
        boolean sound = false;
        while (!frame || !sound) {
            byte type = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            frame |= type == 'V' && Arrays.equals(data, new byte[] {1, 2, 3});
            sound |= type == 'A' && data.length > 0;
        }
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeByte('A');
        out.writeInt(4);
        out.write(new byte[] {5, 6, 7, 8});
        out.flush();
        Host.waitFor(() -> played.get() != null);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, played.get());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(wakeLock.isHeld());
        assertFalse(session().isRunning());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void deviceFailureAtStartStopsTheSession() {
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        start();
        assertFalse(session().isRunning());
        assertNull(camera());
    }

    @Test
    public void refusedConnectionShowsDialogThatReconnectsAndExits() throws Exception {
        int port = server.getLocalPort();
        server.close();
        start();
        Host.waitFor(() -> dialog() != null);
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.check_network_connection), shadowOf(dialog).getMessage().toString());
        assertFalse(session().isRunning());

        server = new ServerSocket(port);
        server.setSoTimeout(5000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> session().isRunning());
        assertEquals("AGENT-7", new DataInputStream(server.accept().getInputStream()).readUTF());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(activity::isFinishing);
    }

    @Test
    public void microphoneFailureShowsItsDialog() throws Exception {
        Host.microphoneResult = -3;
        start();
        Host.waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.audioRecordErrorMsg), shadowOf(dialog()).getMessage().toString());
        assertFalse(session().isRunning());
    }

    @Test
    public void slowConnectionShowsStatusOnce() throws Exception {
        start();
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(camera()).invokePreviewCallback(new byte[1 << 20]);
        }
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.slowConnection), ShadowToast.getTextOfLatestToast());
        shadowOf(camera()).invokePreviewCallback(new byte[1 << 20]);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(session().isRunning());
    }
}
