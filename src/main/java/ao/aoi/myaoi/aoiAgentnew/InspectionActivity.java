package ao.aoi.myaoi.aoiAgentnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import ao.aoi.myaoi.aoiAgentnew.error.DeviceException;
import ao.aoi.myaoi.aoiAgentnew.error.ErrorListener;
import ao.aoi.myaoi.aoiAgentnew.error.ErrorType;
import ao.aoi.myaoi.aoiAgentnew.media.MediaManager;
import ao.aoi.myaoi.aoiAgentnew.control.StatusListener;
import ao.aoi.myaoi.aoiAgentnew.util.ServerConfig;

/**
 * Streams through a MediaManager session while the preview surface exists. It starts in
 * surfaceCreated and stops in surfaceDestroyed.
 */
public final class InspectionActivity extends Activity
        implements SurfaceHolder.Callback, ErrorListener, StatusListener {
    /**
     * Reference to the camera preview
     */
    private SurfaceView cameraView;

    /**
     * Holder of camera picture
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Keeps the screen bright while the surface exists
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Streaming server configuration
     */
    private ServerConfig streamingServer;

    /**
     * Session manager: describes the streaming session
     */
    private MediaManager session;

    /**
     * The error dialogs
     */
    private AlertDialog connectionErrorDialog;

    private AlertDialog cameraErrorDialog;
    private AlertDialog micErrorDialog;
    private AlertDialog speakerErrorDialog;

    /**
     * Creates the error dialogs
     */
    private void createDialogs() {
        connectionErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.no_connection)
                .setMessage(R.string.check_network_connection)
                .create();
        connectionErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.reconnect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reconnecting runs start on a new thread instead of the UI thread that
                        // delivers the click. On DeviceException the session is stopped again.
                        new Thread(){
                            @Override
                            public void run(){
                                try {
                                    session.start();
                                }catch(DeviceException e){
                                    session.stop();}
                            }
                        }.start();
                    }
                });
        connectionErrorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        cameraErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.recordErrorTitle)
                .setMessage(R.string.cameraRecordErrorMsg)
                .create();
        micErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.recordErrorTitle)
                .setMessage(R.string.audioRecordErrorMsg)
                .create();
        speakerErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.playErrorTitle)
                .setMessage(R.string.audioPlayErrorMsg)
                .create();
    }

    /**
     * Shows a dialog if the streaming is running.
     * The streaming is stopped before.
     *
     * @param dialog the dialog to show
     */
    private synchronized void showDialog(final Dialog dialog) {
		// Synchronized so that error callbacks from several threads do not interleave the check
		// and the stop. An error that arrives while the session is not running shows nothing.
		if (session != null && session.isRunning()) {
			session.stop();
			// Dialogs must be shown on the UI thread, and this method may be entered from any
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
                }
			});
		}
	}

    /**
     * Shows a status message as a toast.
     *
     * @param stringId id of the message describing the status
     * @param duration notification duration
     */
    @Override
    public void onStatusChanged(final int stringId, final int duration) {
        // stringId must be a string resource id. The toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InspectionActivity.this,
                        InspectionActivity.this.getString(stringId),
                        duration).show();
            }
        });
    }

    /**
     * Shows the dialog matching the error type.
     *
     * @param errorType the error type
     */
    @Override
    public void onError(ErrorType errorType) {
		// Error types not listed fall back to the connection dialog, the only one with reconnect
		// and exit buttons.
		AlertDialog dialog;
		switch (errorType) {
		case CAMERA:
			dialog = cameraErrorDialog;
			break;
		case MIC:
			dialog = micErrorDialog;
			break;
		case SPEAKER:
			dialog = speakerErrorDialog;
			break;
		default:
			dialog = connectionErrorDialog;
			break;
		}
		showDialog(dialog);
	}

    /**
     * Creates the activity
     *
     * @param savedInstanceState the saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cameraView = (SurfaceView) findViewById(R.id.cameraView);
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are needed for camera preview on older Android versions and are ignored on
        // newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The "hpp" extra is the ServerConfig put by MainActivity. getExtras() returns null when
        // the intent has no extras, which would throw here.
        streamingServer = (ServerConfig) getIntent().getExtras().get("hpp");
        // The unique id defaults to an empty string when the preference is unset.
        session = new MediaManager(streamingServer, this, this, surfaceHolder, prefs.getString(getString(R.string.uniqueId), ""), audioManager);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in surfaceCreated and released in surfaceDestroyed. The lock is reference
        // counted, so a release without a matching acquire throws.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "InspectionActivity");

        createDialogs();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Unlike the reconnect path, this start runs on the UI thread.
        wakeLock.acquire();
        try {
            session.start();
        }catch(DeviceException e){
            session.stop();}
    }

    /**
     * Called when streaming view is destroyed.
     *
     * @param holder target surface
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        wakeLock.release();
        session.stop();
    }
}
