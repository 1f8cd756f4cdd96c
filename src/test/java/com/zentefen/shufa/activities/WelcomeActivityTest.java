/*
 * Drives WelcomeActivity under Robolectric through its first-launch consent dialog, the agreement
 * links that open ProtocolActivity, and the hand-off to MainActivity. Consent is stored as the int
 * 1 under User_Agree_Protocol, so tests that skip the dialog store it before setupActivity. Each
 * started Intent is taken with awaitNext. The remote-URL test runs one AppConfigServer per case to
 * see which returned URLs reach MainActivity as remote_h5_url.
 */
package com.zentefen.shufa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentefen.shufa.Await;
import com.zentefen.shufa.R;
import com.zentefen.shufa.constant.Url;
import com.zentefen.shufa.stubs.AppConfigServer;
import com.zentefen.shufa.utils.SharePreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Polls through Await.until with peekNextStartedActivity, which leaves the Intent queued, then
     * removes it with getNextStartedActivity, so a later call sees only newer starts.
     */
    private static Intent awaitNext(WelcomeActivity activity) throws InterruptedException {
        Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsConsentAndAgreeStoresItThenOpensMain() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        View dialog = activity.findViewById(R.id.protocolblock);
        // Robolectric gives each test a fresh application, so nothing is stored under
        // User_Agree_Protocol yet and the consent block must show.
        assertEquals(View.VISIBLE, dialog.getVisibility());

        activity.findViewById(R.id.btn_agree).performClick();

        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(1, SharePreferenceUtils.getIntValue(app, "User_Agree_Protocol"));
        // No app-config server answers here, so MainActivity gets the built-in H5.
        Intent next = awaitNext(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("remote_h5_url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelClosesWithoutStoringConsent() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        activity.findViewById(R.id.btn_cancel).performClick();

        assertTrue(activity.isFinishing());
        // Reads the User preferences file directly because getIntValue gives 0 for a missing key
        // as well as for a stored 0, so only contains shows that cancelling wrote nothing.
        assertFalse(app.getSharedPreferences("User", Context.MODE_PRIVATE).contains("User_Agree_Protocol"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLaunchSkipsTheDialog() throws Exception {
        // Stored before setupActivity so the activity finds consent already given while it is
        // created: the block starts hidden and MainActivity follows without a click.
        SharePreferenceUtils.setIntValue(app, "User_Agree_Protocol", 1);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);

        assertEquals(View.GONE, activity.findViewById(R.id.protocolblock).getVisibility());
        assertEquals(MainActivity.class.getName(), awaitNext(activity).getComponent().getClassName());
    }

    @Test
    public void eachLinkOpensItsAgreement() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        TextView content = activity.findViewById(R.id.protocolcontent);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Each row holds the link text, the expected type extra, the ProtocolActivity title and
        // the URL its WebView loads. Rows are matched to spans by index, in the order getSpans
        // returns them.
        String[][] expected = {{"《用户服务协议》", "2", "用户服务协议", Url.URL_USER_PROTOCOL},
                {"《隐私保护政策》", "1", "隐私保护政策", Url.URL_PRIVACY_PROTOCOL}};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = links[i];
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            // Calls the span's onClick with the TextView instead of tapping, then pops the Intent
            // it started; a 0 from getIntExtra would mean no type extra was set.
            link.onClick(content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Integer.parseInt(expected[i][1]), intent.getIntExtra("type", 0));

            // Builds ProtocolActivity from the Intent the link produced, so the title and URL it
            // shows come from that Intent.
            ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
            assertEquals(expected[i][2], ((TextView) protocol.findViewById(R.id.protocol_title)).getText().toString());
            assertEquals(expected[i][3], shadowOf((WebView) protocol.findViewById(R.id.protocol_web)).getLastLoadedUrl());
            protocol.findViewById(R.id.btnClosePage).performClick();
            assertTrue(protocol.isFinishing());
        }
    }

    @Test
    public void appConfigGivesMainTheRemoteUrlOnlyWhenItIsSafe() throws Exception {
        // Each case pairs the URL the server returns with the extra MainActivity should get: only
        // https on web.app-host.example passes, while http on that host or https elsewhere gives
        // null.
        String[][] cases = {{"https://web.app-host.example/sf/", "https://web.app-host.example/sf/"},
                {"http://web.app-host.example/sf/", null}, {"https://other.example/sf/", null}};
        SharePreferenceUtils.setIntValue(app, "User_Agree_Protocol", 1);
        for (String[] c : cases) {
            // try-with-resources stops each server before the next case, since every
            // AppConfigServer binds the same port from shufa.app_config_url.
            try (AppConfigServer ignored = AppConfigServer.start(c[0])) {
                Intent next = awaitNext(Robolectric.setupActivity(WelcomeActivity.class));
                assertEquals(c[0], c[1], next.getStringExtra("remote_h5_url"));
            }
        }
    }
}
