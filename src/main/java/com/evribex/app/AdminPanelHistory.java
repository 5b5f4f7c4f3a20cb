/*
 * Holds pure helpers for AdminPanelActivity: one spots the navigation back to the customer site,
 * and one computes a back-history offset to the previous panel page from a URL lookup by index.
 */
package com.evribex.app;

import java.net.URI;
import java.util.Locale;
import java.util.function.IntFunction;

final class AdminPanelHistory {

    private AdminPanelHistory() {
    }

    static boolean isCustomerReturn(
            String customerOrigin, String url, String method) {
        // The match is exact: the method must be "GET" and the URL must be customerOrigin plus
        // "/home", with no query, fragment or trailing slash.
        return "GET".equals(method) && (customerOrigin + "/home").equals(url);
    }

    /**
     * Returns the negative history offset of the nearest earlier panel page
     * on the given origin, or 0 if there is none.
     */
    static int previousPageOffset(
            String origin, int currentIndex, IntFunction<String> urlAt) {
        String prefix = origin + "/";
        // The scan runs from just before the current entry down to 0. For example, currentIndex 5
        // with a panel page at index 2 returns -3. A currentIndex of 0 skips the loop and returns
        // 0.
        for (int i = currentIndex - 1; i >= 0; i--) {
            String url = urlAt.apply(i);
            if (url != null && url.startsWith(prefix) && isPanelPage(url)) {
                return i - currentIndex;
            }
        }
        return 0;
    }

    private static boolean isPanelPage(String url) {
        try {
            // Lowercasing also excludes "/API/x" and "/Login". A malformed URL makes URI.create
            // throw, and that counts as not a panel page.
            String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
            boolean api = path.equals("/api") || path.startsWith("/api/");
            boolean handoff = path.equals("/handoff")
                    || path.equals("/handoff/");
            return !api && !handoff
                    && !path.equals("/") && !path.equals("/login")
                    && !path.equals("/login/");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
