/*
 * Audits the HTTPS page shown in the activity's WebView. An injected script collects the page's
 * visible text and policy-looking links. A single background worker then checks the hostname
 * against a threat index, fetches the linked pages over HttpURLConnection on a small pool, and
 * runs the text rules over the page and each fetched policy. Findings are sorted, de-duplicated
 * and capped, then posted back to the main thread to update the status line and perhaps open a
 * dialog. Automatic audits are throttled per URL, manual ones reuse the last report for the same
 * URL, and a per-host preference can silence automatic warnings.
 */
package org.bravotia.foreverguardian;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SamSiteAuditor {
    /**
     * Immutable result of one audit, built on the worker thread and read on the main thread. The
     * threat signals are copied into a new list, while the sources and findings lists are stored
     * as passed in.
     */
    public static final class Report {
        public final String host, url; public final boolean listed, feedAvailable, feedStale;
        public final int feedCount, policiesFound, policiesOpened, policiesFailed;
        public final List<String> sources; public final List<SamPolicyRules.Finding> findings; public final List<String> signals;
        Report(String host, String url, SamThreatIndex.Result threat, int found, int opened, int failed, List<String> sources, List<SamPolicyRules.Finding> findings) {
            this.host = host; this.url = url; this.listed = threat.matched; this.feedAvailable = threat.available;
            this.feedStale = threat.stale; this.feedCount = threat.entries; policiesFound = found;
            policiesOpened = opened; policiesFailed = failed; signals = new ArrayList<>(threat.signals);
            this.sources = sources; this.findings = findings;
        }
    }

    /**
     * MAX_LINKS caps how many policy links the script returns and the worker fetches.
     * MAX_POLICY_BYTES caps how much of each policy body is kept.
     */
    private static final int MAX_LINKS = 12, MAX_POLICY_BYTES = 180000;
    private static final Pattern TAGS = Pattern.compile("<[^>]*>", Pattern.DOTALL);
    /**
     * Removes whole script, style, noscript, svg and template blocks, including their contents,
     * before generic tag stripping. Without this step, code and CSS text would survive as if it
     * were policy wording.
     */
    private static final Pattern SCRIPTS = Pattern.compile("(?is)<(?:script|style|noscript|svg|template)\\b[^>]*>.*?</(?:script|style|noscript|svg|template)>");
    /**
     * Returns a JSON string holding up to 190000 characters of body text, a login hint, the title
     * and at most MAX_LINKS HTTPS links. A link is kept only if its text or URL matches the policy
     * keyword pattern. Links are de-duplicated by URL, with the first occurrence kept.
     */
    private static final String SCAN_JS = "(function(){"
            + "let text=(document.body?document.body.innerText:'').slice(0,190000);"
            + "let hints=/(login|log in|sign in|signin|sign up|register|create account|password|consent|checkout|subscribe)/i.test((document.title||'')+' '+location.pathname+' '+text.slice(0,6000));"
            + "let re=/(terms|conditions|privacy|polic(?:y|ies)|cookie|tracking|subscription|billing|refund|returns?|cancel|arbitration|legal|consent|eula|disclaimer|guidelines|licen[cs]e|agreement|data usage|data collection|rights)/i;"
            + "let links=[...document.querySelectorAll('a[href]')].map(a=>({name:(a.innerText||a.getAttribute('aria-label')||'Policy').trim().slice(0,85),url:a.href})).filter(a=>re.test(a.name+' '+a.url)&&a.url.startsWith('https://'));"
            + "let seen=new Set();links=links.filter(a=>{if(seen.has(a.url))return false;seen.add(a.url);return true;}).slice(0," + MAX_LINKS + ");"
            + "return JSON.stringify({text:text,links:links,login:hints,title:(document.title||'').slice(0,150)});})()";

    private final MainActivity activity; private final SamThreatIndex threatIndex; private final SharedPreferences prefs;
    /**
     * The single-thread worker runs reviews one at a time. Each review blocks while policy fetches
     * run three at a time on the second pool.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(), policyFetchers = Executors.newFixedThreadPool(3);
    /**
     * lastUrl and lastAttempt throttle automatic audits. lastReport caches the most recently shown
     * report so a manual request for the same URL skips re-scanning.
     */
    private final Handler ui = new Handler(Looper.getMainLooper()); private String lastUrl = ""; private long lastAttempt = 0L; private Report lastReport = null;

    public SamSiteAuditor(MainActivity activity) { this.activity = activity; threatIndex = new SamThreatIndex(activity); prefs = activity.getPreferences(Context.MODE_PRIVATE); }
    /**
     * shutdownNow interrupts a running review and any in-flight fetches. Neither pool accepts work
     * afterwards.
     */
    public void close() { worker.shutdownNow(); policyFetchers.shutdownNow(); }
    public void onPage(WebView view, String url) { inspect(view, url, false); }

    public void manual() {
        String url = activity.page == null ? null : activity.page.getUrl();
        if (url == null || !url.startsWith("https://")) {
            new AlertDialog.Builder(activity).setTitle("🛡 Guardian Sam").setMessage("Open an HTTPS website to audit it. Sam reviews the current page, linked policies and the cached phishing-domain list. A no-match result does not prove safety.").setPositiveButton("OK", null).show(); return;
        }
        // The cache is keyed only by exact URL. A reload of the same URL shows the old report
        // instead of running a new audit.
        if (lastReport != null && url.equals(lastReport.url)) { showReport(lastReport, false); return; }
        inspect(activity.page, url, true);
    }

    public void inspect(final WebView view, final String pageUrl, final boolean manual) {
        if (pageUrl == null || !pageUrl.startsWith("https://") || view == null) return;
        Uri uri = Uri.parse(pageUrl); String host = uri.getHost(); if (host == null || SamThreatMatcher.normalize(host) == null) return;
        final long now = System.currentTimeMillis();
        // Automatic calls for the same URL within 12 seconds are dropped, so repeated
        // page-finished callbacks for one load start a single audit. Manual calls bypass this
        // check.
        if (!manual && pageUrl.equals(lastUrl) && (now - lastAttempt) < 12000) return;
        lastUrl = pageUrl; lastAttempt = now;
        activity.samTraffic.setText("🛡 CHECK"); activity.status.setText("🛡 Sam is checking this site and linked policies…");
        // Waits 900 ms before scanning so the page can render. If the WebView was replaced or has
        // navigated meanwhile, the scan is skipped.
        ui.postDelayed(() -> {
            if (view != activity.page || !pageUrl.equals(view.getUrl())) return;
            view.evaluateJavascript(SCAN_JS, value -> {
                // Checked again because the script result arrives asynchronously and the page may
                // have changed in between.
                if (view != activity.page || !pageUrl.equals(view.getUrl())) return;
                // evaluateJavascript delivers the script's return value JSON-encoded, so a
                // returned string arrives quoted and escaped. Wrapping it in brackets and reading
                // element 0 unescapes it before parsing. Any failure, such as a literal null
                // result, yields an empty object, which the review treats as no text and no links.
                JSONObject object; try { object = new JSONObject(new JSONArray("[" + value + "]").getString(0)); } catch (Exception e) { object = new JSONObject(); }
                final JSONObject scan = object;
                worker.execute(() -> review(host, pageUrl, scan, manual));
            });
        }, 900L);
    }

    private static String checkPolicyUrl(String value) throws Exception {
        // Rejects any explicit port, because getPort is -1 when none is given. Also rejects user
        // info and fragments. Exceptions from this method are all turned into one IOException by
        // readPolicy.
        URI uri = new URI(value); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() > 0 || uri.getFragment() != null) throw new IOException("Unsafe policy URL");
        // Dotted IPv4 literals are refused by shape alone, before any lookup.
        String host = SamThreatMatcher.normalize(uri.getHost()); if (host == null || host.equals("localhost") || host.endsWith(".local") || host.endsWith(".internal") || host.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) throw new IOException("Local/private policy URL rejected");
        // Resolves the name and refuses it if any returned address is loopback, link-local,
        // site-local, wildcard or multicast. A lookup failure throws here and becomes a rejection.
        for (InetAddress address : InetAddress.getAllByName(host)) if (address.isAnyLocalAddress() || address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()) throw new IOException("Private-network policy link rejected");
        // Matches a listed parameter name at the start of the query or right after an ampersand.
        // For example, "lang=en&token=x" is refused, but "mytoken=x" is not.
        if (uri.getRawQuery() != null && Pattern.compile("(?i)(?:^|[&])(code|token|session|password|key|auth|state|email|id)=").matcher(uri.getRawQuery()).find()) throw new IOException("Policy URL carries sensitive account parameters");
        // The query is kept as is; links carrying account parameters were refused above.
        return uri.toASCIIString();
    }

    private static String readPolicy(String start) throws IOException {
        String current = start;
        // Each hop goes back through checkPolicyUrl, so redirect targets get the same checks as the
        // first link. At most two redirects are followed. A third one ends the loop with an error.
        for (int hop = 0; hop < 3; hop++) {
            try { current = checkPolicyUrl(current); } catch (Exception e) { throw new IOException("Policy link not safe for background review"); }
            HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
            // Redirects are disabled here so that readPolicy can re-validate each Location target
            // itself.
            c.setConnectTimeout(4500); c.setReadTimeout(6500); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "text/html,text/plain,application/xhtml+xml");
            c.setRequestProperty("User-Agent", "ForeverGuardianSam/0.4.8 policy review (no cookies)");
            try {
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = c.getHeaderField("Location"); if (location == null) throw new IOException("Missing redirect destination"); current = new URL(new URL(current), location).toString(); continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("Policy HTTP " + code);
                // Content types are matched by substring, case-insensitively, so parameters like
                // "; charset=" are allowed. PDFs and images are refused.
                String type = c.getContentType(); if (type == null || (!type.toLowerCase(Locale.ROOT).contains("text/html") && !type.toLowerCase(Locale.ROOT).contains("text/plain") && !type.toLowerCase(Locale.ROOT).contains("application/xhtml"))) throw new IOException("Policy is not readable text/HTML");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The chunk that would push the total past MAX_POLICY_BYTES is not written. The
                // kept text therefore stops at the last whole 8192-byte read below the cap.
                try (InputStream stream = c.getInputStream()) { byte[] buffer = new byte[8192]; int total = 0, read; while ((read = stream.read(buffer)) != -1) { total += read; if (total > MAX_POLICY_BYTES) break; bytes.write(buffer, 0, read); } }
                // Block-level tags become newlines so words on either side stay apart. The
                // whitespace collapse on return then folds them into single spaces.
                String html = bytes.toString("UTF-8"); html = SCRIPTS.matcher(html).replaceAll(" "); html = html.replaceAll("(?i)<(?:br|p|div|li|h[1-6])\\b[^>]*>", "\n"); html = TAGS.matcher(html).replaceAll(" ");
                // Only these four entities are decoded. "&nbsp;" is handled before "&amp;", so
                // "&amp;nbsp;" ends as the text "&nbsp;".
                html = html.replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'");
                return html.replaceAll("\\s+", " ").trim();
            } finally { c.disconnect(); }
        }
        throw new IOException("Too many policy redirects");
    }

    /**
     * One successfully fetched policy: the link text shown as its label, the fetched URL, and the
     * flattened text.
     */
    private static final class PolicyDoc { final String label, url, text; PolicyDoc(String label, String url, String text) { this.label = label; this.url = url; this.text = text; } }

    /**
     * Runs on the worker thread and blocks until policy fetches finish or time out, then hands the
     * Report to the main thread.
     */
    private void review(String host, String url, JSONObject scan, boolean manual) {
        SamThreatIndex.Result threat = threatIndex.check(host, url);
        List<SamPolicyRules.Finding> all = new ArrayList<>(SamPolicyRules.analyze(scan.optString("text", "")));
        List<String> sources = new ArrayList<>(); sources.add("Current page (visible text)");
        // found counts every link the script returned, which is at most MAX_LINKS, and is reported
        // as linked policies even if some entries are skipped below.
        JSONArray links = scan.optJSONArray("links"); int found = links == null ? 0 : links.length(), opened = 0, failed = 0;
        List<Callable<PolicyDoc>> tasks = new ArrayList<>();
        for (int i = 0; i < Math.min(found, MAX_LINKS); i++) {
            JSONObject item = links.optJSONObject(i); if (item == null) continue;
            final String link = item.optString("url", ""), label = item.optString("name", "Linked policy");
            tasks.add(() -> new PolicyDoc(label, link, readPolicy(link)));
        }
        try {
            // All fetch tasks share one 20-second deadline. Tasks still running then are cancelled
            // and counted as failed. With twelve links and three threads, fetches run in about
            // four rounds.
            List<Future<PolicyDoc>> futures = policyFetchers.invokeAll(tasks, 20, TimeUnit.SECONDS);
            for (Future<PolicyDoc> future : futures) {
                if (future.isCancelled()) { failed++; continue; }
                // A fetched text shorter than 35 characters counts as a failure, as does any fetch
                // exception. Only pages at or above that length add a source line and findings.
                try { PolicyDoc doc = future.get(); if (doc.text.length() >= 35) { opened++; sources.add(doc.label + " — " + doc.url); all.addAll(SamPolicyRules.analyze(doc.text)); } else failed++; } catch (Exception e) { failed++; }
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); failed += tasks.size(); }
        // The sort is stable, so findings of equal severity keep their order: page findings first,
        // then policies in link order.
        all.sort((a, b) -> Integer.compare(b.severity, a.severity));
        LinkedHashMap<String, SamPolicyRules.Finding> unique = new LinkedHashMap<>();
        for (SamPolicyRules.Finding finding : all) {
            // Two findings are duplicates when they share a kind and the same first 80 excerpt
            // characters, ignoring case. Because of the sort, the higher-severity one is kept. For
            // example, a clause quoted on both the page and a policy appears once.
            String key = finding.kind + " " + finding.excerpt.substring(0, Math.min(80, finding.excerpt.length())).toLowerCase(Locale.ROOT);
            if (!unique.containsKey(key)) unique.put(key, finding);
        }
        // At most 28 findings are kept, the most severe ones.
        List<SamPolicyRules.Finding> findings = unique.size() > 28 ? new ArrayList<>(unique.values()).subList(0, 28) : new ArrayList<>(unique.values());
        Report report = new Report(host, url, threat, found, opened, failed, sources, findings);
        ui.post(() -> {
            // Results for a page the user has already left are discarded without updating the UI.
            if (activity.page != null && url.equals(activity.page.getUrl())) showFinished(report, manual);
        });
    }

    private void showFinished(Report report, boolean manual) {
        // The report is cached only here, on the main thread, so the cache reflects what was
        // shown.
        lastReport = report; String headline;
        // Precedence: a threat-list match outranks an unavailable feed, which outranks a stale
        // feed. The no-match wording appears only when the feed is present and current.
        if (report.listed) headline = "⚠️ Sam: this hostname appears in a phishing threat list";
        else if (!report.feedAvailable) headline = "🛡 Sam: reputation list unavailable; cannot verify this site";
        else if (report.feedStale) headline = "🛡 Sam: phishing indicators are outdated; treat results cautiously";
        else headline = "🛡 Sam: no phishing-feed match (not proof of safety)";
        if (!report.findings.isEmpty()) headline += " • " + report.findings.size() + " possible policy issue(s)";
        activity.status.setText(headline); activity.samTraffic.setText((!report.listed && report.findings.isEmpty()) ? "🛡 SAM" : "⚠ SAM"); activity.samTraffic.setTextColor(report.listed ? Color.RED : activity.blue);
        // An automatic popup needs a threat-list match, any site signal, or a finding of severity
        // 4 or higher.
        boolean alert = report.listed || !report.signals.isEmpty(); for (SamPolicyRules.Finding f : report.findings) if (f.severity >= 4) { alert = true; break; }
        // Manual audits always open the plain audit dialog. Automatic ones open the warning dialog
        // only if the host has not been silenced.
        if (manual) showReport(report, false);
        else if (alert && !prefs.getBoolean("sam_silent_site_" + report.host, false)) showReport(report, true);
    }

    private void showReport(Report report, boolean isAlert) {
        ScrollView scroll = new ScrollView(activity); LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(22, 14, 22, 18); scroll.addView(box); scroll.setBackgroundColor(Color.WHITE);
        TextView top = new TextView(activity); String topLine = report.listed ? "⚠️ LISTED IN PHISHING-DOMAIN DATABASE" : report.feedAvailable ? "No matching hostname in current phishing feed. This does NOT verify the site's safety." : "Phishing intelligence is unavailable. Site reputation could NOT be checked.";
        StringBuilder topText = new StringBuilder(topLine).append("\n\nSite: ").append(report.host);
        topText.append("\nSource: Phishing.Database active-host feed (MIT)\nEntries checked: ").append(report.feedCount);
        if (report.feedStale) topText.append("\n⚠ Local intelligence feed is stale.");
        topText.append("\nPolicies linked: ").append(report.policiesFound).append(" · successfully inspected: ").append(report.policiesOpened);
        if (report.policiesFailed > 0) topText.append(" · unavailable/unreadable: ").append(report.policiesFailed);
        // Only fires when more links were found than the cap. With the script's own limit, found
        // normally does not exceed MAX_LINKS.
        if (report.policiesFound > MAX_LINKS) topText.append("\nFirst ").append(MAX_LINKS).append(" policy links checked automatically.");
        topText.append("\n\nNo made-up trust score. No company reputation or review history was independently verified.");
        top.setText(topText.toString()); top.setTextColor(0xFF1A1A25); top.setTextSize(14); box.addView(top);
        for (String signal : report.signals) { TextView row = new TextView(activity); row.setText("⚠️ Site indicator: " + signal); row.setTextColor(0xFF8A2510); row.setTextSize(14); row.setPadding(4,12,4,8); box.addView(row); }
        if (report.findings.isEmpty()) {
            TextView none = new TextView(activity); none.setText("\nNo matching one-sided clauses found in readable text. This does NOT mean the full policies are fair; some pages may be dynamic, private or PDFs."); none.setTextColor(0xFF222222); box.addView(none);
        } else {
            TextView title = new TextView(activity); title.setText("\nMOST CONCERNING CLAUSES FIRST (" + report.findings.size() + ")"); title.setTypeface(null, Typeface.BOLD); title.setTextColor(0xFF790022); title.setTextSize(16); box.addView(title);
            for (SamPolicyRules.Finding finding : report.findings) {
                TextView row = new TextView(activity); row.setText("\n" + SamPolicyRules.severityName(finding.severity) + " · " + finding.kind + "\n" + finding.explanation + "\n\nSource wording:\n“" + finding.excerpt + "”\n");
                row.setTextColor(0xFF171823); row.setTextSize(15); row.setPadding(10,8,10,8); box.addView(row);
            }
        }
        TextView sourcesView = new TextView(activity); StringBuilder s = new StringBuilder("\nPolicy sources inspected:\n"); for (String source : report.sources) s.append("• ").append(source).append("\n"); sourcesView.setText(s.toString()); sourcesView.setTextSize(13); sourcesView.setTextColor(0xFF303030); box.addView(sourcesView);
        TextView note = new TextView(activity); note.setText("\nSam checks public indicators locally and retrieves publicly linked policy pages without your website cookies. No visited URL or policy text is uploaded to Larkfield Labs. This is an indicator review, not a legal finding or safety guarantee."); note.setTextColor(0xFF55505C); note.setTextSize(12); box.addView(note);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(isAlert ? "🛡 Guardian Sam — website warning" : "🛡 Guardian Sam — site audit").setView(scroll).setPositiveButton(isAlert ? "Dismiss for this site" : "Close", (d, w) -> {});
        // Only the non-warning dialog offers this button. Clearing the per-host key re-enables
        // automatic warnings that a dismissed warning turned off.
        if (!isAlert) builder.setNeutralButton("Enable automatic warnings for this site", (d, w) -> prefs.edit().remove("sam_silent_site_" + report.host).apply());
        // The dismiss listener runs on every way a warning dialog closes, including the button,
        // back and an outside tap. Any dismissal of a warning therefore silences automatic
        // warnings for that host.
        AlertDialog dialog = builder.create(); if (isAlert) dialog.setOnDismissListener(d -> prefs.edit().putBoolean("sam_silent_site_" + report.host, true).apply()); dialog.show();
    }
}
