/*
 * Shows the help page: after setting the toolbar as the action bar, it builds a file URL into the
 * app's assets from the default locale's language and country, and loads that HTML into the
 * WebView.
 */
package creek.kaishotech.org;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        WebView helpWebView = findViewById(R.id.helpWebView);
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        android.util.Log.w("CreepMoney","language=" + language + " contry=" + country);
        String url = "file:///android_asset/";
        // Chinese splits on country: only cn gets help-cn, and any other country (tw, hk or none)
        // gets help-tw; ja gets help-jp, and every other language gets help.html.
        if(language.equals("zh") == true){
            if(country.equals("cn") == true){
                url += "help-cn.html";
            }
            else{
                url += "help-tw.html";
            }
        }
        else if(language.equals("ja") == true) {
            url += "help-jp.html";
        }
        else {
            url += "help.html";
        }
        helpWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity through finishAfterTransition so an exit transition can run
        // first.
        finishAfterTransition();
    }
}
