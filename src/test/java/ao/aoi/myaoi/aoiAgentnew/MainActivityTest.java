package ao.aoi.myaoi.aoiAgentnew;

import static ao.aoi.myaoi.aoiAgentnew.Host.dialog;
import static ao.aoi.myaoi.aoiAgentnew.Host.storeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ao.aoi.myaoi.aoiAgentnew.util.ConfigReader;
import ao.aoi.myaoi.aoiAgentnew.util.ServerConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CONFIG = "callcenter_number=123\nstreaming_server_host=localhost\n"
            + "streaming_server_port=8766\nbroadcaster_name=AOI\nbroadcaster_version=1.0\n";

    private HttpServer server;

    /**
     * Serves the configuration at the location in res/raw/config.properties.
     */
    private void serve(final String config) throws Exception {
        URL location = new URL(ConfigReader.readConfigLocation(RuntimeEnvironment.getApplication().getResources()));
        server = HttpServer.create(new InetSocketAddress("localhost", location.getPort()), 0);
        server.createContext(location.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, config.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(config.getBytes("ISO-8859-1"));
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static MainActivity launch() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> main.findViewById(R.id.amf2).getVisibility() == View.VISIBLE || dialog() != null);
        return main;
    }

    @Test
    public void loadsConfigurationAndShowsButtons() throws Exception {
        serve(CONFIG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int width = main.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals((int) (width * 0.8), main.findViewById(R.id.buttonZ).getLayoutParams().width);
        Host.waitFor(() -> main.findViewById(R.id.amf2).getVisibility() == View.VISIBLE);
        assertEquals("AOI - v. 1.0", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.pbFL1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pbFL2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.amf3).getVisibility());
        assertNull(dialog());
    }

    @Test
    public void noConnectionDialogRetriesAndExits() throws Exception {
        MainActivity main = launch();
        AlertDialog dialog = dialog();
        assertEquals(main.getString(R.string.no_connection), shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pbFL1).getVisibility());
        serve(CONFIG);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> main.findViewById(R.id.amf2).getVisibility() == View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(main::isFinishing);
    }

    @Test
    public void badConfigurationShowsConfigurationDialog() throws Exception {
        serve(CONFIG.replace("port=8766", "port=x"));
        MainActivity main = launch();
        String title = main.getString(R.string.configuration);
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.amf2).getVisibility());
        dialog().dismiss();
        main.findViewById(R.id.buttonO).performClick();
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        main.findViewById(R.id.buttonZ).performClick();
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        server.stop(0);

        serve(CONFIG.replace("host=localhost", "host="));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> dialog() != null);
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.amf2).getVisibility());
    }

    @Test
    public void otherVersionWarnsAndStillLoads() throws Exception {
        serve(CONFIG.replace("version=1.0", "version=2.0") + "broadcaster_apk_url=http://localhost/a.apk\n");
        MainActivity main = launch();
        Host.waitFor(() -> main.findViewById(R.id.amf2).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.badVersion), shadowOf(dialog()).getTitle().toString());
        assertEquals(main.getString(R.string.badVersionMsg, "1.0", "2.0", "http://localhost/a.apk"),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void callDialsOnceAnIdIsStored() throws Exception {
        serve(CONFIG);
        MainActivity main = launch();
        main.findViewById(R.id.buttonZ).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        // Saving an empty id cancels, so no call follows.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get();
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get();
        ((EditText) activity.findViewById(R.id.uniqueIdText)).setText("AGENT-7");
        activity.findViewById(R.id.saveButton).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(settings.intent, shadowOf(activity).getResultCode(), null);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // Stored now: the next tap dials at once, and Settings shows the stored id.
        main.findViewById(R.id.buttonZ).performClick();
        assertEquals("tel:123", shadowOf(main).getNextStartedActivity().getDataString());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("AGENT-7", ((EditText) activity.findViewById(R.id.uniqueIdText)).getText().toString());
    }

    @Test
    public void callWithoutNumberOpensSettings() throws Exception {
        serve(CONFIG.replace("number=123", "number="));
        MainActivity main = launch();
        Button call = (Button) main.findViewById(R.id.buttonZ);
        assertEquals(main.getString(R.string.menu_settings), call.getText().toString());
        call.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inspectOpensSettingsAsksPermissionsThenStartsInspection() throws Exception {
        serve(CONFIG);
        MainActivity main = launch();
        main.findViewById(R.id.buttonO).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, settings.requestCode);
        shadowOf(main).getNextStartedActivity();
        storeId("AGENT-7");
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.buttonO).performClick();
        Intent inspection = shadowOf(main).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), inspection.getComponent().getClassName());
        InetSocketAddress address = ((ServerConfig) inspection.getSerializableExtra("hpp")).getAddress();
        assertEquals("localhost:8766", address.getHostString() + ":" + address.getPort());
    }

    @Test
    public void menuOpensSettings() throws Exception {
        serve(CONFIG);
        MainActivity main = launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
