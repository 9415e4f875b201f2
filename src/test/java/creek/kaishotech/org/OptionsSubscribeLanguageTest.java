/*
 * Checks three things: the options screen, the subscribe screen for a Google Play install on the
 * trial account, and the language detector. The options test seeds preferences before it builds
 * the activity, and the screen then shows them in its fields. ACCOUNT is a valid account string
 * that RulesTest also uses.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsSubscribeLanguageTest extends AppTestBase {
    static final String ACCOUNT = "SkB92YpWm4Q2ijQHH34cqbKkCZWszsiQgHVjtNeFF2Dnmkp3";

    @Test
    public void optionsSaveValidAccountHostsAndResyncAndRefuseBadAccount() {
        // These values are seeded before the activity is built, so the screen can show them in its
        // fields.
        MyPref.put(app, "terminal_id", 123456);
        MyPref.put(app, "hosts_cached", "0 Dec 1  127.0.0.1:8448\n");
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();
        EditText account = options.findViewById(R.id.option_account);
        assertEquals(GlobeFunc.TRIAL_ACCOUNT, account.getText().toString());
        assertEquals("123456", ((TextView) options.findViewById(R.id.option_terminal)).getText().toString());
        assertEquals("0 Dec 1  127.0.0.1:8448\n", ((TextView) options.findViewById(R.id.option_hosts_cached)).getText().toString());
        TextView message = options.findViewById(R.id.option_message);

        account.setText("not-an-account");
        // An invalid account is refused with a message and leaves the stored account as the trial
        // one.
        options.findViewById(R.id.option_save).performClick();
        assertEquals("Invalid account", message.getText().toString());
        assertEquals(GlobeFunc.TRIAL_ACCOUNT, GlobeFunc.readAccount(app));

        // A valid account, the hosts and the resync box are all saved together by one click.
        account.setText(ACCOUNT);
        ((EditText) options.findViewById(R.id.option_hosts_input)).setText("127.0.0.1:8448");
        ((CheckBox) options.findViewById(R.id.option_resync)).setChecked(true);
        options.findViewById(R.id.option_save).performClick();
        assertEquals("Saved", message.getText().toString());
        assertEquals(ACCOUNT, GlobeFunc.readAccount(app));
        // Saving a real account clears the default-account flag and marks the account as changed
        // in MyPref.
        assertFalse(GlobeFunc.defaultAccount);
        assertTrue(MyPref.isAccountChanged(app));
        assertEquals("127.0.0.1:8448", MyPref.get(app, "hosts_input", ""));
        assertTrue(MyPref.get(app, "resync", false));
    }

    @Test
    public void googlePlayInstallOpensSubscribeUnpaidWithTrialAccount() {
        // Marks the app as installed from Google Play before MainActivity starts.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any activity started during launch, so the next read returns the one opened by
        // the subscribe menu.
        shadowOf(main).getNextStartedActivity();
        clickMenu(main, R.id.action_subscribe);
        assertEquals(SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The trial account may not send data.
        assertFalse(GlobeFunc.canSendData(app));

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        idle();
        assertEquals("**********Trial account**********",
                ((TextView) subscribe.findViewById(R.id.accountID)).getText().toString());
        assertEquals("", ((TextView) subscribe.findViewById(R.id.orderID)).getText().toString());
        // With the trial account only buying is enabled: subscribing and signing out stay
        // disabled, and the order ID is empty.
        assertTrue(subscribe.findViewById(R.id.button_buy).isEnabled());
        assertFalse(subscribe.findViewById(R.id.button_subscribe).isEnabled());
        assertFalse(subscribe.findViewById(R.id.button_google_sign_out).isEnabled());
        assertTrue(((TextView) subscribe.findViewById(R.id.infomation)).getText().toString().startsWith("Version : 1.0"));
    }

    @Test
    public void languageDetectorTellsJapaneseFromEnglish() {
        LanguageDetector detector = new LanguageDetector();
        detector.init(app);
        // init loads two language profiles for the app.
        assertEquals(2, detector.langlist.size());
        assertEquals("ja", detector.DetectLanguage("今日は家族と旅行に行きました。"));
        assertEquals("en", detector.DetectLanguage("we paid the rent for the family"));
        // Empty text yields no language rather than a guess, and so does any text once the profile
        // list is empty.
        assertNull(detector.DetectLanguage(""));
        detector.langlist.clear(); // as when no profile could be loaded
        assertNull(detector.DetectLanguage("おはようございます"));
    }
}
