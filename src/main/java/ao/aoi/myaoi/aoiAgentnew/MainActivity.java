/*
 * Runs the start screen: it downloads a properties file on a background task, applies it on the UI
 * thread, and only then swaps the loading frames for the call and inspect buttons. Both buttons
 * are gated by configLoaded and by a stored unique id; when the id is missing, the settings screen
 * opens for a result and onActivityResult resumes the deferred action by its request code. The
 * inspect path passes camera and audio-recording permission names to a helper whose callback
 * starts InspectionActivity with the server config. Connection and config errors show dialogs
 * whose retry button reruns the whole load.
 */
package ao.aoi.myaoi.aoiAgentnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ao.aoi.myaoi.aoiAgentnew.util.ConfigReader;
import ao.aoi.myaoi.aoiAgentnew.util.ServerConfig;
import ao.aoi.myaoi.aoiAgentnew.util.DisplayUtil;
import ao.aoi.myaoi.aoiAgentnew.util.StringUtil;

import com.nabinbhandari.android.permissions.b;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public final class MainActivity extends Activity {

    /**
     * Re-read from preferences on every checkSettings call, with an empty string as the default
     * when nothing is stored.
     */
    private static String uniqueId;

    private Button callButton;
    private Button inspectButton;
    private TextView versionText;

    private SharedPreferences prefs;

    private String callCenterNumber;
    private ServerConfig streamingServer;
    /**
     * Stays false until applyConfig gets through every check; while it is false, both buttons show
     * configErrorDialog instead of acting.
     */
    private boolean configLoaded;
    /**
     * Keeps "0.0" when the package lookup in loadConfig fails, and is compared with the server's
     * broadcaster_version.
     */
    private String appVersion = "0.0";
    private String broadcasterName = "AOI";

    private AlertDialog connectionErrorDialog;
    private AlertDialog configErrorDialog;
    private AlertDialog callDialog;
    private AlertDialog badVersionDialog;

    private FrameLayout loadingFrame1;
    private FrameLayout loadingFrame2;
    private FrameLayout callFrame;
    private FrameLayout inspectFrame;

    /**
     * Shared by the connection and config error dialogs; each retry starts a new download from the
     * configured location.
     */
    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadConfig();
        }
    };

    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * doInBackground runs the download on a worker thread, and onPostExecute hands the result to
     * applyConfig.
     */
    private class ConfigLoader extends AsyncTask<String, Void, Properties> {
        /**
         * Only locations[0] is used. On an IOException it posts connectionErrorDialog to the UI
         * thread and returns null, so applyConfig returns early and the loading frames stay
         * visible.
         */
        protected Properties downloadConfig(String... locations) {
            try {
                URL url = new URL(locations[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                Properties config = new Properties();
                BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                try {
                    config.load(stream);
                } finally {
                    // The stream is closed even when loading fails. A failed close is ignored.
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
                return config;
            } catch (IOException e) {
                Log.e("MainActivity","Couldn't download configuration",e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionErrorDialog.show();
                    }
                });
            }
            return null;
        }

        protected void applyConfig(final Properties properties) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (properties == null) return;
                    try {
                        callCenterNumber = properties.getProperty("callcenter_number");
                        // A missing or non-numeric port makes Integer.parseInt throw, which the
                        // catch below turns into configErrorDialog, the same outcome as a server
                        // config with a null address.
                        streamingServer = new ServerConfig(properties.getProperty("streaming_server_host"), Integer.parseInt(properties.getProperty("streaming_server_port")));
                        if (streamingServer.getAddress() == null) {
                            configErrorDialog.show();
                            return;
                        }
                        // With no call-centre number, the call button is relabelled and its click
                        // handler from onCreate is replaced by one that opens settings.
                        if (callCenterNumber == null || callCenterNumber.length() == 0) {
                            callButton.setText(getString(R.string.menu_settings));
                            callButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                    MainActivity.this.startActivity(intent);
                                }
                            });
                        }
                        broadcasterName = properties.getProperty("broadcaster_name");
                    } catch (Exception e) {
                        configErrorDialog.show();
                        return;
                    }
                    if (versionText != null)
                        versionText.setText(broadcasterName + " - v. " + appVersion);
                    // A mismatch only shows a warning with both versions and the download URL;
                    // loading still completes. For example, app "1.2" against server "1.3" shows
                    // the dialog, and a missing broadcaster_version also counts as a mismatch,
                    // because equals(null) is false.
                    if (!appVersion.equals(properties.getProperty("broadcaster_version"))) {
                        badVersionDialog.setMessage(getString(R.string.badVersionMsg, appVersion, properties.getProperty("broadcaster_version"), properties.getProperty("broadcaster_apk_url")));
                        badVersionDialog.show();
                    }
                    callDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.callTitle)
                            .setMessage(callCenterNumber)
                            .create();

                    // The flag is set only after every check has passed and the dialogs are ready,
                    // so an early return above leaves both buttons hidden and disabled.
                    configLoaded = true;
                    loadingFrame1.setVisibility(View.GONE);
                    loadingFrame2.setVisibility(View.GONE);
                    callFrame.setVisibility(View.VISIBLE);
                    inspectFrame.setVisibility(View.VISIBLE);
                }
            });
        }
        @Override
        protected Properties doInBackground(String... locations) {
            return downloadConfig(locations);
        }
        @Override
        protected void onPostExecute(Properties config) {
            applyConfig(config);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; if no
     * app handles the intent, the failure is only logged.
     */
    private void dialCallCenter() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + callCenterNumber));
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Log.d("MainActivity", "Call failed", e);
        }
    }

    /**
     * The request code records which action to resume: 0 for inspection, 1 for the call. Returning
     * false means settings was opened instead, and onActivityResult continues only on RESULT_OK.
     */
    private boolean checkSettings(int requestCode) {
        uniqueId = prefs.getString(getString(R.string.uniqueId), "");
        if (!StringUtil.isNotEmpty(uniqueId)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, requestCode);
            return false;
        }
        return true;
    }

    private void startInspection() {

    // The callback's a() starts InspectionActivity with streamingServer under the "hpp" extra, the
    // key InspectionActivity reads in its onCreate.
    b.a(this,
        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        null,
        null,
                new com.nabinbhandari.android.permissions.a() {
                    @Override
                    public void a(){
                        Intent intent = new Intent(MainActivity.this, InspectionActivity.class);
                        intent.putExtra("hpp", MainActivity.this.streamingServer);
                        MainActivity.this.startActivity(intent);
                    }
                });
    }



    /**
     * Must run before loadConfig, because the download and apply steps show these dialogs.
     * badVersionDialog gets no buttons, and its message is replaced with the version details in
     * applyConfig.
     */
    private void createDialogs() {
        connectionErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.no_connection)
                .setMessage(R.string.check_network_connection)
                .create();
        connectionErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tryAgain), retryListener);
        connectionErrorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit), exitListener);

        configErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.configuration)
                .setMessage(R.string.configurationMsg)
                .create();
        badVersionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.badVersion)
                .setMessage(R.string.badVersionMsg)
                .create();
        configErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tryAgain), retryListener);
        configErrorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit), exitListener);
    }

    /**
     * A null location from resources stops here with configErrorDialog, and no network request is
     * made.
     */
    private void loadConfig() {
        String configLocation = ConfigReader.readConfigLocation(getResources());
        if (configLocation == null) {
            configErrorDialog.show();
            return;
        }
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        // Each attempt builds a new ConfigLoader, because an AsyncTask instance can be executed
        // only once.
        new ConfigLoader().execute(configLocation);
    }


    /**
     * Sizes every view as a fraction of the screen. On a 1080x1920 screen the header is 972x96,
     * the logo region 1080x1152, each button frame 1080x288 and each button 864x192 with 76.8px
     * text. The heights 0.05+0.60+0.15+0.15+0.05 add up to the full screen, and the loading frames
     * match the 0.15 frames that replace them.
     */
    private void layoutViews() {
        Point size = DisplayUtil.getScreenSize(this);

        FrameLayout header = (FrameLayout)findViewById(R.id.amf0);
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams((int) (size.x * 0.90), (int) (size.y * 0.05));
        headerLayout.gravity = Gravity.CENTER;
        header.setLayoutParams(headerLayout);

        FrameLayout.LayoutParams versionLayout = new FrameLayout.LayoutParams((int) (size.x * 0.9), (int) (size.y * 0.04));
        versionLayout.gravity = Gravity.BOTTOM;
        versionText = (TextView) findViewById(R.id.textVersion);
        versionText.setGravity(Gravity.RIGHT);
        versionText.setLayoutParams(versionLayout);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.025f);

        FrameLayout region = (FrameLayout)findViewById(R.id.amf1);
        LinearLayout.LayoutParams regionLayout = new LinearLayout.LayoutParams(size.x, (int) (size.y * 0.60));
        regionLayout.gravity = Gravity.CENTER;
        region.setLayoutParams(regionLayout);

        ImageView logoView = (ImageView) findViewById(R.id.logoView);
        FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(size.x, (int) (size.y * 0.60));
        logoLayout.gravity = Gravity.CENTER;
        logoView.setLayoutParams(logoLayout);

        callFrame = (FrameLayout) findViewById(R.id.amf2);
        LinearLayout.LayoutParams callFrameLayout = new LinearLayout.LayoutParams(size.x, (int) (size.y * 0.15));
        callFrameLayout.gravity = Gravity.CENTER;
        callFrame.setLayoutParams(callFrameLayout);

        inspectFrame = (FrameLayout) findViewById(R.id.amf3);
        LinearLayout.LayoutParams inspectFrameLayout = new LinearLayout.LayoutParams(size.x, (int) (size.y * 0.15));
        inspectFrameLayout.gravity = Gravity.CENTER;
        inspectFrame.setLayoutParams(inspectFrameLayout);

        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams((int) (size.x * 0.8), (int) (size.y * 0.1));
        buttonLayout.gravity = Gravity.CENTER;
        callButton.setLayoutParams(buttonLayout);
        callButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.04f);
        // Both buttons share one LayoutParams instance, so changing it for one button changes the
        // other as well.
        inspectButton.setLayoutParams(buttonLayout);
        inspectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.04f);

        loadingFrame1 = (FrameLayout) findViewById(R.id.pbFL1);
        LinearLayout.LayoutParams loadingFrame1Layout = new LinearLayout.LayoutParams((int) (size.x * 0.8), (int) (size.y * 0.15));
        loadingFrame1Layout.gravity = Gravity.CENTER;
        loadingFrame1.setLayoutParams(loadingFrame1Layout);

        FrameLayout.LayoutParams progressBarLayout = new FrameLayout.LayoutParams((int) (size.x * 0.8), (int) (size.y * 0.02));
        progressBarLayout.gravity = Gravity.BOTTOM;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.setIndeterminate(true);
        progressBar.postInvalidate();
        progressBar.setLayoutParams(progressBarLayout);

        loadingFrame2 = (FrameLayout) findViewById(R.id.pbFL2);
        LinearLayout.LayoutParams loadingFrame2Layout = new LinearLayout.LayoutParams((int) (size.x * 0.8), (int) (size.y * 0.15));
        loadingFrame2Layout.gravity = Gravity.CENTER;
        loadingFrame2.setLayoutParams(loadingFrame2Layout);

        FrameLayout.LayoutParams loadingTextLayout = new FrameLayout.LayoutParams((int) (size.x * 0.8), (int) (size.y * 0.15));
        loadingTextLayout.gravity = Gravity.TOP;
        TextView loadingText = (TextView) findViewById(R.id.textPB);
        loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingText.setLayoutParams(loadingTextLayout);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.025f);

        FrameLayout footer = (FrameLayout)findViewById(R.id.amf4);
        LinearLayout.LayoutParams footerLayout = new LinearLayout.LayoutParams(size.x, (int) (size.y * 0.05));
        footerLayout.gravity = Gravity.CENTER;
        footer.setLayoutParams(footerLayout);

        // Hidden until applyConfig succeeds, so a failed load leaves only the loading frames on
        // screen.
        callFrame.setVisibility(View.GONE);
        inspectFrame.setVisibility(View.GONE);
    }

    /**
     * Resumes the action that checkSettings deferred, calling it directly without checking the id
     * again; any other result or request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                startInspection();
            } else {
                if(requestCode == 1)
                {dialCallCenter();
                }}}
                }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        callButton = (Button) findViewById(R.id.buttonZ);
        inspectButton = (Button) findViewById(R.id.buttonO);
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        createDialogs();

        // The order matters: config is checked first, then the stored id, and only then is the
        // call-centre number dialled.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!configLoaded)
                    configErrorDialog.show();
                else if (!checkSettings(1))
                    return;
                else {
                    dialCallCenter();
                }
            }
        });

        inspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!configLoaded)
                    configErrorDialog.show();
                else if (!checkSettings(0))
                    return;
                else {
                    startInspection();
                }
            }
        });

        // Must run after the buttons are found above, because it sets their layout, and before
        // loadConfig, whose applyConfig reveals the frames looked up here.
        layoutViews();

        configLoaded = false;
        loadConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is opened here without a result, so nothing is resumed when the user returns.
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }
}
