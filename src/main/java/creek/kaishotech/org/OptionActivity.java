/*
 * Shows and edits sync settings. On create, the account comes from GlobeFunc and the terminal id,
 * cached hosts, hosts input and resync flag come from MyPref; the terminal id and cached hosts are
 * only displayed. The save button writes back the account, the hosts input and the resync flag.
 */
package creek.kaishotech.org;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * Account, sync hosts and resync, kept in the prefs that PuffService reads.
 */
public class OptionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Records this moment in the shared GlobeFunc.last_used_time when the screen opens.
        GlobeFunc.last_used_time = System.currentTimeMillis();

        final EditText account = findViewById(R.id.option_account);
        final EditText hosts = findViewById(R.id.option_hosts_input);
        final CheckBox resync = findViewById(R.id.option_resync);
        final TextView message = findViewById(R.id.option_message);
        account.setText(GlobeFunc.readAccount(this));
        ((TextView) findViewById(R.id.option_terminal)).setText(String.format(Locale.getDefault(), "%d",
                MyPref.get(this, "terminal_id", 0)));
        ((TextView) findViewById(R.id.option_hosts_cached)).setText(MyPref.get(this, "hosts_cached", ""));
        hosts.setText(MyPref.get(this, "hosts_input", ""));
        resync.setChecked(MyPref.get(this, "resync", false));

        Button save = findViewById(R.id.option_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newAccount = account.getText().toString().trim();
                // checkPassword returning null rejects the account. The early return means the
                // hosts input and the resync flag are not saved either, so a bad account discards
                // all edits on this tap.
                if (GlobeFunc.checkPassword(newAccount) == null) {
                    message.setText(getString(R.string.err_account));
                    return;
                }
                GlobeFunc.saveAccount(OptionActivity.this, newAccount);
                // Hosts are trimmed before storing, so surrounding spaces never reach the prefs.
                MyPref.put(OptionActivity.this, "hosts_input", hosts.getText().toString().trim());
                MyPref.put(OptionActivity.this, "resync", resync.isChecked());
                message.setText(getString(R.string.saved));
            }
        });
    }
}
