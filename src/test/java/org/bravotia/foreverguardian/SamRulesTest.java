/*
 * Plain JUnit tests, run without an Android environment, of the policy-text rules in
 * SamPolicyRules and the host handling in SamThreatMatcher. CLAUSES holds one sentence per rule
 * family and is used both to check each family's severity and to build long texts that reach the
 * limits per rule, in total and on input length. The matcher tests cover host normalising, lookup
 * in a sorted file of 16-byte signatures, and warnings drawn from the shape of an address.
 */
package org.bravotia.foreverguardian;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

public class SamRulesTest {
    /**
     * Fifteen clauses, one for each rule family expected below: five at severity 5, seven at 4 and
     * three at 3.
     */
    static final String[] CLAUSES = {"We have a perpetual license to use your content.",
            "You grant a worldwide license to your data.", "We may sell your personal data to data brokers.",
            "We may collect your precise location.", "Disputes go to binding arbitration.", "You waive any class action.",
            "We may change these terms at any time.", "Your subscription will auto renew.", "All fees are non-refundable.",
            "We may suspend your account without notice.", "We retain your data indefinitely.",
            "Your conversations may be used for training.", "We disclaim all liability for any reason whatsoever.",
            "You agree to indemnify us.", "By using this site you agree to these rules."};

    static Map<String, Integer> kinds(List<SamPolicyRules.Finding> findings) {
        // Maps each finding kind to its severity; a repeated kind keeps its first severity, and
        // the sorted map gives a stable order in failure messages.
        return findings.stream().collect(Collectors.toMap(f -> f.kind, f -> f.severity, (a, b) -> a, TreeMap::new));
    }

    @Test public void eachRuleFamilyIsFoundWithItsSeverityMostSevereFirst() {
        List<SamPolicyRules.Finding> findings = SamPolicyRules.analyze(String.join(" ", CLAUSES));
        Map<String, Integer> expected = new TreeMap<>();
        for (String kind : new String[]{"Irrevocable or perpetual rights over your data or content", "Broad data or content rights",
                "Data sales or broad third-party sharing", "Mandatory arbitration", "Class action or jury trial waiver"}) expected.put(kind, 5);
        for (String kind : new String[]{"Data collection beyond the website", "Company can change rules unilaterally",
                "Automatic renewal / recurring charges", "Unclear cancellation or refund rights", "Account suspension without notice",
                "Retention after account deletion", "Use of content or personal data to train AI"}) expected.put(kind, 4);
        for (String kind : new String[]{"Broad liability disclaimer", "Indemnification requirement",
                "Forced consent tied to using the service"}) expected.put(kind, 3);
        assertEquals(expected, kinds(findings));
        // Findings come back ordered by severity, highest first; ties may be in any order.
        for (int next = 1; next < findings.size(); next++) assertTrue(findings.get(next - 1).severity >= findings.get(next).severity);
    }

    @Test public void caseAndWhitespaceDoNotMatterAndNearDuplicatesCollapse() {
        // Upper case, a newline and a no-break space still match, and two copies of the clause
        // close together collapse into one finding whose excerpt has its whitespace squeezed to
        // single spaces.
        List<SamPolicyRules.Finding> findings = SamPolicyRules.analyze("NO\n\u00a0 REFUNDS. No refunds.");
        assertEquals(1, findings.size());
        assertEquals("Unclear cancellation or refund rights", findings.get(0).kind);
        assertEquals("NO REFUNDS. No refunds.", findings.get(0).excerpt);
        // Ordinary wording about using information gives no finding.
        assertTrue(SamPolicyRules.analyze("We improve services and maintain email contact using your information.").isEmpty());
    }

    @Test public void findingsStopAtFivePerRuleAndTwentyEightInAll() {
        StringBuilder refunds = new StringBuilder(), everything = new StringBuilder();
        for (int part = 0; part < 10; part++) {
            // Thirty filler words before each refund clause keep the copies apart so they are not
            // collapsed as near duplicates; ten copies still yield only five findings, the
            // per-rule cap.
            refunds.append(("part" + part + " ").repeat(30)).append("No refunds. ");
            for (int clause = 0; clause < CLAUSES.length; clause++) {
                // Ten rounds of all fifteen clauses with five per rule could allow 75 findings, so
                // a result of 28 shows the overall cap.
                everything.append(("part" + part + "-" + clause + " ").repeat(25)).append(CLAUSES[clause]).append(' ');
            }
        }
        assertEquals(5, SamPolicyRules.analyze(refunds.toString()).size());
        assertEquals(28, SamPolicyRules.analyze(everything.toString()).size());
    }

    @Test public void emptyTextAndTextPastTheLimitGiveNothing() {
        assertTrue(SamPolicyRules.analyze(null).isEmpty());
        assertTrue(SamPolicyRules.analyze("").isEmpty());
        // 200,000 filler characters plus the clause give nothing, while 199,000 plus the clause
        // still find it, so the length limit lies between those sizes.
        assertTrue(SamPolicyRules.analyze("x".repeat(200_000) + " No refunds.").isEmpty());
        assertEquals(1, SamPolicyRules.analyze("x".repeat(199_000) + " No refunds.").size());
    }

    @Test public void severityNames() {
        assertEquals("HIGH PRIORITY", SamPolicyRules.severityName(5));
        assertEquals("IMPORTANT", SamPolicyRules.severityName(4));
        assertEquals("REVIEW", SamPolicyRules.severityName(3));
    }

    @Test public void hostsAreNormalisedOrRefused() {
        // Normalising trims spaces, lowers case, drops a trailing dot and turns Unicode labels
        // into their punycode form.
        assertEquals("example.com", SamThreatMatcher.normalize(" Example.COM. "));
        assertEquals("xn--bcher-kva.example", SamThreatMatcher.normalize("bücher.example"));
        // Each of these inputs gives null; the assertion message names the refused input.
        for (String refused : new String[]{null, "a.b", "localhost", "my_host.example", "a..example", "-bad.example"}) {
            assertNull(refused, SamThreatMatcher.normalize(refused));
        }
    }

    @Test public void indexLookupSearchesUnsignedSortedRecords() throws Exception {
        // Rows are sorted by unsigned byte comparison, the order the lookup searches; a signed
        // sort would place rows with bytes of 128 or more in a different order.
        TreeSet<byte[]> rows = new TreeSet<>(Arrays::compareUnsigned);
        for (int host = 0; host < 64; host++) rows.add(SamThreatMatcher.signature("listed-" + host + ".example"));
        File index = File.createTempFile("index", ".bin");
        index.deleteOnExit();
        // The rows are joined into one file of 64 records at 16 bytes each, 1024 bytes in all.
        Files.write(index.toPath(), rows.stream().reduce(new byte[0], (all, row) -> {
            byte[] joined = Arrays.copyOf(all, all.length + 16);
            System.arraycopy(row, 0, joined, all.length, 16);
            return joined;
        }));
        // Lookups normalise the name first, so upper case and a trailing dot still find the
        // record.
        for (int host = 0; host < 64; host++) assertTrue(SamThreatMatcher.contains(index, "LISTED-" + host + ".example."));
        assertFalse(SamThreatMatcher.contains(index, "unlisted.example"));
        // A 17-byte file is not a whole number of records and an empty file holds none; both raise
        // IOException rather than returning false.
        Files.write(index.toPath(), new byte[17]);
        assertThrows(IOException.class, () -> SamThreatMatcher.contains(index, "listed-1.example"));
        Files.write(index.toPath(), new byte[0]);
        assertThrows(IOException.class, () -> SamThreatMatcher.contains(index, "listed-1.example"));
    }

    @Test public void addressesGiveTheirWarningSignals() {
        assertEquals(List.of("Connection is not HTTPS; your login information may be exposed in transit."),
                SamThreatMatcher.warningSignals("http://plain.example/"));
        assertEquals(List.of("Domain uses internationalized/punycode spelling; verify each character."),
                SamThreatMatcher.warningSignals("https://xn--bcher-kva.example/"));
        assertEquals(List.of("Site uses a raw IP address rather than a domain; verify whom it belongs to."),
                SamThreatMatcher.warningSignals("https://192.0.2.7/login"));
        assertEquals(List.of("Unusually long subdomain chain; verify the exact hostname."),
                SamThreatMatcher.warningSignals("https://a.b.c.d.e.example/"));
        assertEquals(List.of("URL contains an embedded username, which can disguise the real domain."),
                SamThreatMatcher.warningSignals("https://bank.example@evil.example/"));
        // A host containing a space gets both the plain-HTTP warning and a note that the address
        // could not be fully verified.
        assertEquals(List.of("Connection is not HTTPS; your login information may be exposed in transit.",
                "The page address could not be fully verified."), SamThreatMatcher.warningSignals("http://bad host/"));
        // An HTTPS address with a short, ordinary host raises no signals.
        assertEquals(List.of(), SamThreatMatcher.warningSignals("https://example.org/"));
    }
}
