package ao.aoi.myaoi.aoiAgentnew;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ao.aoi.myaoi.aoiAgentnew.util.StringUtil;

/**
 * Edits the agent's unique id. The result is RESULT_OK only when a non-empty id is stored.
 */
public final class SettingsActivity extends Activity {

    private EditText uniqueIdText;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        uniqueIdText = (EditText) findViewById(R.id.uniqueIdText);
        uniqueIdText.setText(prefs.getString(getString(R.string.uniqueId), ""));

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uniqueId = uniqueIdText.getText().toString();
                prefs.edit().putString(getString(R.string.uniqueId), uniqueId).apply();
                setResult(StringUtil.isNotEmpty(uniqueId) ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }
}
