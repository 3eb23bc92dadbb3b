/*
 * Hands sign-in off to AccountLoginActivity.start and finishes with the result code from that
 * flow. A briefing start forces "briefing" as the source; otherwise extra_nav_from is passed on.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@Deprecated
public class LoginActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        AccountLoginActivity.start(this,
                initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"),
                null, true, false, initializedFromBriefing, false, false, 9946, new Function1<AccountLoginResult, Unit>() {
                    @Override
                    public Unit invoke(AccountLoginResult result) {
                        // The flow's result code is copied, so whoever started this screen
                        // receives it unchanged.
                        setResult(result.getResultCode());
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "login";
    }
}
