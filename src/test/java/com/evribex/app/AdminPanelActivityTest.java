/*
 * Checks the admin panel flow under Robolectric. MainActivity's openAdmin call, sent through
 * WebLayer, checks an origin and a one-time code and starts AdminPanelActivity. That activity
 * loads a local page that posts the code to the panel's handoff endpoint, and it removes the code
 * from its intent. The other tests drive the activity's WebViewClient, back handling and teardown,
 * and call AdminPanelActivity.isValidLaunch and the AdminPanelHistory helpers directly. Each test
 * builds its own activities, so no state carries from one test to the next.
 */
package com.evribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminPanelActivityTest {
    /**
     * The panel origin has an explicit port, so the same host without ":8443" counts as a
     * different origin in the navigation test.
     */
    private static final String PANEL = "https://panel.example:8443";
    private static final String CUSTOMER = "https://app.portal.example";
    /**
     * The code is 43 letters, digits, '_' and '-'. The launch tests show that dropping one
     * character gets it rejected, so the length matters as well as the characters.
     */
    private static final String CODE = "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJ-01234";

    /**
     * Builds and fully starts AdminPanelActivity with the three extras it reads. Because setup
     * runs create, start and resume, a rejected launch is already finishing when this returns.
     */
    private static ActivityController<AdminPanelActivity> open(String origin, String code, String customerOrigin) {
        Intent intent = new Intent()
            .putExtra("origin", origin)
            .putExtra("code", code)
            .putExtra("customerOrigin", customerOrigin);
        return Robolectric.buildActivity(AdminPanelActivity.class, intent).setup();
    }

    /**
     * Takes the WebView as the first child of the content frame, which holds only while it is the
     * activity's sole content view.
     */
    private static WebView webView(AdminPanelActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openAdminOpensThePanelOnItsHandoffPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject answer = WebLayer.call(main, "openAdmin",
            new JSONObject().put("origin", PANEL).put("code", CODE).toString());
        assertTrue(answer.toString(), answer.getBoolean("success"));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminPanelActivity.class.getName(), started.getComponent().getClassName());
        // The call's options carry no customer origin, so MainActivity supplies it itself; here it
        // equals CUSTOMER.
        assertEquals(CUSTOMER, started.getStringExtra("customerOrigin"));
        AdminPanelActivity panel = Robolectric.buildActivity(AdminPanelActivity.class, started).setup().get();
        assertFalse(panel.isFinishing());
        // After setup the one-time code is no longer on the activity's intent.
        assertNull(panel.getIntent().getStringExtra("code"));

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(panel)).getLastLoadDataWithBaseURL();
        assertEquals("https://localhost", page.baseUrl);
        assertTrue(page.data, page.data.contains("action=\"" + PANEL + "/api/v1/auth/admin-handoff/receive\""));
        assertTrue(page.data, page.data.contains("value=\"" + CODE + "\""));
    }

    @Test
    public void invalidLaunchIsRejectedOrFinishes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject answer = WebLayer.call(main, "openAdmin",
            new JSONObject().put("origin", "http://panel.example").put("code", CODE).toString());
        // openAdmin refuses a plain-http origin and starts nothing.
        assertFalse(answer.getBoolean("success"));
        assertNull(shadowOf(main).getNextStartedActivity());

        assertTrue(AdminPanelActivity.isValidLaunch("https://a.example", CODE, "https://b.example:1"));
        // Rejected launches: an origin with a trailing slash, a non-https customer origin, null
        // fields, a short code, and a code containing '"', which the page would embed inside
        // value="...".
        List<String[]> invalid = Arrays.asList(
            new String[] {"https://a.example/", CODE, "https://b.example"},
            new String[] {"https://a.example", CODE, "http://b.example"},
            new String[] {null, CODE, "https://b.example"},
            new String[] {"https://a.example", CODE.substring(1), "https://b.example"},
            new String[] {"https://a.example", CODE.substring(1) + "\"", "https://b.example"},
            new String[] {"https://a.example", null, "https://b.example"});
        for (String[] launch : invalid) {
            assertFalse(Arrays.toString(launch), AdminPanelActivity.isValidLaunch(launch[0], launch[1], launch[2]));
        }

        // Launched through the activity, a bad code makes it finish during setup, and the code
        // extra is still removed.
        AdminPanelActivity panel = open(PANEL, CODE.substring(1), CUSTOMER).get();
        assertTrue(panel.isFinishing());
        assertNull(panel.getIntent().getStringExtra("code"));
    }

    @Test
    public void navigationStaysOnThePanelAndEndsOnCustomerHome() {
        AdminPanelActivity panel = open(PANEL, CODE, CUSTOMER).get();
        WebView webView = webView(panel);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load and true holds the request back. Panel URLs with
        // the exact origin load. The same host without the port and a foreign main-frame URL are
        // held. A foreign subframe request is left to load. A POST to the customer home is held
        // but does not end the activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, WebLayer.request(PANEL + "/users", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, WebLayer.request("https://panel.example/users", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, WebLayer.request("https://evil.example/", "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, WebLayer.request("https://evil.example/", "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView,
            WebLayer.request(CUSTOMER + "/home", "POST", true)));
        assertFalse(panel.isFinishing());

        // Only a GET of the customer's /home finishes the panel.
        assertTrue(client.shouldOverrideUrlLoading(webView,
            WebLayer.request(CUSTOMER + "/home", "GET", true)));
        assertTrue(panel.isFinishing());
    }

    @Test
    public void customerReturnIsAnExactGetOfHome() {
        // The return check is exact: a trailing slash or any other method does not count.
        assertTrue(AdminPanelHistory.isCustomerReturn(CUSTOMER, CUSTOMER + "/home", "GET"));
        assertFalse(AdminPanelHistory.isCustomerReturn(CUSTOMER, CUSTOMER + "/home/", "GET"));
        assertFalse(AdminPanelHistory.isCustomerReturn(CUSTOMER, CUSTOMER + "/home", "POST"));
    }

    @Test
    public void backGoesToTheNearestEarlierPanelPageOrFinishes() {
        AdminPanelActivity panel = open(PANEL, CODE, CUSTOMER).get();
        ShadowWebView web = shadowOf(webView(panel));
        // The history runs as follows: the local handoff page, the dashboard, the receive step,
        // then the current /users page.
        web.pushEntryToHistory("https://localhost");
        web.pushEntryToHistory(PANEL + "/dashboard");
        web.pushEntryToHistory(PANEL + "/api/v1/auth/admin-handoff/receive");
        web.pushEntryToHistory(PANEL + "/users");

        // Back from /users skips the receive step and lands on the dashboard, the nearest earlier
        // panel page.
        panel.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(panel.isFinishing());
        assertEquals(PANEL + "/dashboard", webView(panel).getUrl());

        // Before the dashboard there is only the local page, which is not on the panel origin, so
        // back finishes the activity.
        panel.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void previousPageOffsetSkipsWhatIsNotAPanelPage() {
        // Only index 0 counts as a panel page, and index 10 is the current page. The entries
        // between are skipped: a space in the path, differently cased API and Login paths, the
        // bare root, handoff and api paths, another origin, a URL that merely begins with the
        // panel origin string, and null.
        List<String> history = Arrays.asList(
            PANEL + "/orders",
            PANEL + "/x y",
            PANEL + "/API/users",
            PANEL + "/Login/",
            PANEL + "/",
            PANEL + "/handoff/",
            PANEL + "/api",
            "https://other.example/orders",
            PANEL + ".evil.example/orders",
            null,
            PANEL + "/current");
        // Walking back from index 10 reaches index 0, so the result is the negative step -10.
        assertEquals(-10, AdminPanelHistory.previousPageOffset(PANEL, 10, history::get));
        // At index 0 nothing lies earlier, and 0 means no panel page was found.
        assertEquals(0, AdminPanelHistory.previousPageOffset(PANEL, 0, history::get));
        // Shifting by one makes index 9 the current page and maps indexes 0 to 8 onto the skipped
        // entries, so the result is again 0.
        assertEquals(0, AdminPanelHistory.previousPageOffset(PANEL, 9, i -> history.get(i + 1)));
    }

    @Test
    public void destroyDetachesAndDestroysTheWebView() {
        ActivityController<AdminPanelActivity> controller = open(PANEL, CODE, CUSTOMER);
        WebView webView = webView(controller.get());
        // A full teardown must detach the WebView from its parent and call its destroy.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
