/*
 * Exercises the app's AuthorizationManager against a PlatformServer created before and stopped
 * after each test. configure stores the client settings through AnalyticsTokens and has
 * MyApplication build the manager. authorize registers a listener, starts one authorization and
 * polls the main looper until the listener has answered. The tests cover live and on-demand
 * tokens, the error codes for unknown media and for a bad client secret, and the reuse of one
 * access token across authorizations until the clock has moved on.
 */
package com.news.dallalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken;
import com.ixletor.vstb7.platform.model.MediaType;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

/** QuickPlay authorization as CustomVideoPlayer runs it, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagerTest {
    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer("news-app", "news-secret", 3600);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** configureQuickplay's part: store the settings, create the manager. */
    private AuthorizationManager configure(String secret) {
        Map<String, String> settings = new HashMap<>();
        settings.put("clientId", "news-app");
        settings.put("clientSecret", secret);
        settings.put("tokenEndpoint", server.baseUrl() + "/oauth2/token");
        settings.put("contentAuthEndpoint", server.baseUrl() + "/media/content/authorize");
        AnalyticsTokens.INSTANCE.setFromFlutter(settings);
        // The settings are stored before initAuthorization, which builds the manager returned on
        // the next line.
        MyApplication.getInstance().initAuthorization();
        return MyApplication.getInstance().getAuthorizationManager();
    }

    /** Starts an authorization and runs the main looper until the listener is answered: {token, type} or {message, code}. */
    private Object[] authorize(AuthorizationManager manager, String contentId, String contentType) throws Exception {
        // answer[1] doubles as the done flag, since both callbacks set it: a type string on
        // success or an Integer code on error. answer[0] holds the token or the message.
        Object[] answer = new Object[2];
        manager.setAuthListener(new QuickplayAuthorizationManagerListener() {
            @Override
            public void onAuthSuccess(ContentAuthorizationToken contentToken, String type) {
                answer[0] = contentToken;
                answer[1] = type;
            }

            @Override
            public void onAuthError(String error, int errorCode) {
                answer[0] = error;
                answer[1] = errorCode;
            }
        });
        manager.startAuthorization(contentId, contentType, "channel", "HLS");
        // At most 500 rounds of 10 ms, about 5 s of real time, while the server answers on its own
        // threads; the clock is not moved here.
        for (int i = 0; i < 500 && answer[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with "no answer" when neither callback ran within that time.
        assertNotNull("no answer", answer[1]);
        return answer;
    }

    @Test
    public void liveAndVodContentAuthorize() throws Exception {
        AuthorizationManager manager = configure("news-secret");

        Object[] live = authorize(manager, "news-live", "LIVE");
        ContentAuthorizationToken token = (ContentAuthorizationToken) live[0];
        assertEquals("LIVE", live[1]);
        assertEquals(server.baseUrl() + "/content/news-live/master.m3u8", token.getContentURL());
        assertEquals(MediaType.HLS, token.getMediaType());
        assertEquals("asset-news-live", token.getAssetKey());

        // On-demand answers carry a content source id and no asset key, unlike the live one above.
        Object[] vod = authorize(manager, "news-vod", "VOD");
        token = (ContentAuthorizationToken) vod[0];
        assertEquals("VOD", vod[1]);
        assertEquals("source-news-vod", token.getContentSourceId());
        assertNull(token.getAssetKey());
    }

    @Test
    public void unknownContentGetsThePlatformsCode() throws Exception {
        Object[] answer = authorize(configure("news-secret"), "no-such-media", "VOD");
        assertEquals(PlatformServer.UNKNOWN_MEDIA, answer[1]);
    }

    @Test
    public void wrongSecretFailsTheTokenRequest() throws Exception {
        Object[] answer = authorize(configure("wrong"), "news-live", "LIVE");
        // A bad secret stops the flow at the token request: the listener gets this code and the
        // server has issued no token.
        assertEquals(131330, answer[1]);
        assertEquals(0, server.tokensIssued());
    }

    @Test
    public void tokenIsReusedUntilItExpires() throws Exception {
        AuthorizationManager manager = configure("news-secret");
        authorize(manager, "news-live", "LIVE");
        authorize(manager, "news-vod", "VOD");
        // The second authorization reuses the access token from the first, so only one was issued.
        assertEquals(1, server.tokensIssued());

        // After 3500 s on the main looper's clock the token is no longer reused: the next
        // authorization still succeeds, and the server has issued a second token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3500));
        assertTrue(authorize(manager, "news-live", "LIVE")[0] instanceof ContentAuthorizationToken);
        assertEquals(2, server.tokensIssued());
    }
}
