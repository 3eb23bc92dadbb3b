// Stand-in for the IAB Open Measurement SDK's ScriptInjector (partner build); no served package.
package com.iab.omid.library.flipboard;

import java.util.Locale;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    /** Puts the script in a script tag right after the opening head (or html) tag, else first. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) {
            throw new IllegalArgumentException("Script content is empty");
        }
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("HTML is empty");
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase(Locale.US);
        for (String open : new String[]{"<head", "<html"}) {
            int start = lower.indexOf(open);
            if (start >= 0) {
                int end = lower.indexOf('>', start);
                if (end >= 0) {
                    return html.substring(0, end + 1) + tag + html.substring(end + 1);
                }
            }
        }
        return tag + html;
    }
}
