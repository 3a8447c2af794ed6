/*
 * Scans policy or terms text for risky clauses using a fixed list of case-insensitive regular
 * expressions. Each match becomes a finding carrying a kind, a plain-language explanation, a
 * severity and the text around the match. analyze caps and normalises the input and runs every
 * rule over it, keeping at most five matches per rule and dropping near-duplicate excerpts. It
 * then sorts the findings by severity and kind and cuts the list to 28. severityName turns a
 * severity number into a display label; calls share no state beyond the rule list, which is only
 * read.
 */
package org.bravotia.foreverguardian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SamPolicyRules {
    /**
     * One reported match; all fields are final, and severity is copied from the rule that matched,
     * so in practice it is 3, 4 or 5.
     */
    public static final class Finding {
        public final String kind;
        public final String explanation;
        public final int severity;
        public final String excerpt;

        Finding(String kind, String explanation, int severity, String excerpt) {
            this.kind = kind;
            this.explanation = explanation;
            this.severity = severity;
            this.excerpt = excerpt;
        }
    }

    /**
     * Holds one check; the pattern is compiled once here, so a bad pattern string would fail when
     * the class loads rather than at analysis time.
     */
    private static final class Rule {
        final String kind;
        final String explanation;
        final int severity;
        final Pattern regex;

        Rule(String kind, String explanation, int severity, String pattern) {
            this.kind = kind;
            this.explanation = explanation;
            this.severity = severity;
            // DOTALL lets the bounded gaps such as .{0,180} span any character; UNICODE_CASE makes
            // case folding work beyond ASCII letters.
            this.regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        }
    }

    /**
     * The bounded gaps in each pattern keep a match local, so two keywords far apart in the text
     * do not pair up; rule order affects only the order in which matches of the same kind are
     * found.
     */
    private static final List<Rule> RULES = Arrays.asList(
            new Rule("Irrevocable or perpetual rights over your data or content",
                    "A company may be claiming lasting rights to your information or uploads, potentially even after you leave. Check scope, exceptions and termination.",
                    5,
                    "(?:(?:perpetual|irrevocable|in perpetuity|forever|without time limit).{0,180}(?:license|licence|right|permission|authorization).{0,260}(?:your|user|personal|content|data|information|materials|upload|collect|use|reproduce|sublicens|distribut))|(?:(?:content|data|information|uploads|materials|personal).{0,200}(?:perpetual|irrevocable|in perpetuity|forever))"),
            new Rule("Broad data or content rights",
                    "Potentially very broad rights to use, sell, sublicense, distribute or exploit your information, files or posts.",
                    5,
                    "(?:unrestricted|unlimited|worldwide|royalty.free|transferable|sublicensable).{0,170}(?:license|licence|rights?).{0,190}(?:data|personal|content|information|posts?|uploads?|materials?)|(?:data|information|content|uploads?).{0,140}(?:commercialize|sublicens|royalty.free|transferable|unlimited)"),
            new Rule("Data sales or broad third-party sharing",
                    "Your personal data may be sold, disclosed or transferred to partners, data brokers or advertisers.",
                    5,
                    "(?:sell|share|disclos\\w*|licens\\w*|transfer|provide).{0,175}(?:personal\\s+(?:data|information)|your\\s+(?:data|information)|browsing\\s+history|location\\s+data).{0,160}(?:broker|third.part|partner|advertis|marketing|affiliate)|(?:personal\\s+(?:data|information)|your\\s+(?:data|information)).{0,140}(?:sell|data brokers?|third.part|advertis)"),
            new Rule("Data collection beyond the website",
                    "The language may permit device, location, activity, or cross-service tracking.",
                    4,
                    "(?:collect|monitor|track|access|record).{0,150}(?:all (?:your )?devices?|installed apps|device identifiers?|precise location|other websites|browsing history|cross.device|cross.service|microphone|contacts|call logs)"),
            new Rule("Mandatory arbitration",
                    "You may be required to resolve disputes through arbitration instead of court.",
                    5,
                    "(?:mandatory|binding|individual|final).{0,60}arbitration|arbitrat\\w*.{0,110}(?:binding|final|mandatory|required)|(?:disputes?|claims?).{0,110}(?:shall|must|required).{0,100}arbitrat"),
            new Rule("Class action or jury trial waiver",
                    "You may lose the ability to bring a class action or request a jury trial.",
                    5,
                    "(?:class.action.{0,60}waiv|waiv.{0,65}class.action|jury.trial.{0,60}waiv|waiv.{0,70}jury.trial|no\\s+class\\s+actions?)"),
            new Rule("Company can change rules unilaterally",
                    "Rules may change without meaningful notice or consent.",
                    4,
                    "(?:we|company|provider).{0,110}(?:change|modify|amend|update).{0,140}(?:terms|agreement|policies|policy|conditions).{0,150}(?:without\\s+(?:prior\\s+)?notice|at\\s+any\\s+time|sole\\s+discretion)"),
            new Rule("Automatic renewal / recurring charges",
                    "Charges may repeat without a new decision unless cancellation is completed.",
                    4,
                    "(?:auto\\s*renew|automatically\\s+renew|subscription.{0,100}renew|recurring\\s+(?:charge|billing|payment)|continue\\s+to\\s+bill)"),
            new Rule("Unclear cancellation or refund rights",
                    "Ending service or getting a refund may be restricted.",
                    4,
                    "(?:non.refundable|no\\s+refunds?|cancellations?\\s+not\\s+permitted|cannot\\s+cancel|waiv.{0,90}right\\s+to\\s+cancel)"),
            new Rule("Account suspension without notice",
                    "The company may terminate access or keep account data without a fair opportunity to challenge.",
                    4,
                    "(?:suspend|terminate|disable|delete).{0,120}(?:your\\s+)?(?:account|access|service).{0,160}(?:without\\s+(?:prior\\s+)?notice|sole\\s+discretion|any\\s+reason|no\\s+appeal)"),
            new Rule("Retention after account deletion",
                    "Some information may remain stored or used even after deletion.",
                    4,
                    "(?:retain|keep|store|continue\\s+to\\s+use).{0,150}(?:your\\s+)?(?:data|information|content).{0,170}(?:after\\s+(?:account\\s+)?delet|after\\s+terminat|indefinitely|in\\s+perpetuity)"),
            new Rule("Use of content or personal data to train AI",
                    "The company may use your activity, uploads, or personal information for machine learning or model training.",
                    4,
                    "(?:your\\s+)?(?:data|information|content|uploads?|conversations?|prompts?).{0,200}(?:train|training|machine\\s+learning|artificial\\s+intelligence|AI\\s+models?)|(?:train|improve).{0,120}(?:\\bAI\\b|models?|algorithms?).{0,180}(?:your\\s+)?(?:data|information|content)"),
            new Rule("Broad liability disclaimer",
                    "Terms may shift substantial responsibility for harm, service failure or data loss to you.",
                    3,
                    "(?:limit|exclude|disclaim|waive).{0,100}(?:all\\s+)?(?:liability|damages|responsibility).{0,180}(?:any\\s+reason|whatsoever|data\\s+loss|indirect|consequential)"),
            new Rule("Indemnification requirement",
                    "You may have to cover the company's legal costs or claims.",
                    3,
                    "(?:agree\\s+to\\s+indemnify|indemnif\\w*\\s+(?:and\\s+)?hold\\s+harmless|defend\\s+and\\s+indemnify)"),
            new Rule("Forced consent tied to using the service",
                    "The service may require consent to unrelated processing or policy changes.",
                    3,
                    "(?:by\\s+using\\s+(?:this|our|the)\\s+(?:site|service|app)).{0,135}(?:agree|consent|accept)|(?:must\\s+consent|consent\\s+is\\s+required).{0,120}(?:marketing|data\\s+sharing|tracking)")
    );

    private SamPolicyRules() {
    }

    /**
     * Returns a shared empty list for null or empty input; otherwise it returns a new list of at
     * most 28 findings.
     */
    public static List<Finding> analyze(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first 200000 characters are scanned, which bounds regex work; clauses beyond
        // that point are never reported.
        String source = text.length() > 200000 ? text.substring(0, 200000) : text;
        // U+00A0 is replaced first because \s without UNICODE_CHARACTER_CLASS does not match it;
        // collapsing whitespace then makes the gap limits count real text, so "a\n\n  b" becomes
        // "a b".
        source = source.replace('\u00A0', ' ').replaceAll("\\s+", " ");
        List<Finding> out = new ArrayList<Finding>();
        // Keys of findings already kept, shared across all rules so that a repeated excerpt is
        // dropped.
        Set<String> seen = new HashSet<String>();
        for (Rule rule : RULES) {
            Matcher m = rule.regex.matcher(source);
            int count = 0;
            // The limit is checked after find, so a sixth match may still be located but is
            // discarded; successive finds resume after the previous match, so the matches of one
            // rule do not overlap.
            while (m.find() && count < 5) {
                // Takes 115 characters before the match and 125 after, clamped to the text; a
                // match spanning 50 to 90 in 1000 characters gives the range 0 to 215.
                String excerpt = source.substring(Math.max(0, m.start() - 115),
                        Math.min(source.length(), m.end() + 125)).trim();
                // The key is the kind plus the first 55 lowercased characters of the excerpt, so
                // two matches of the same rule whose windows both start at index 0 count as one
                // finding.
                String key = rule.kind + ":" + excerpt.substring(0, Math.min(55, excerpt.length()))
                        .toLowerCase(Locale.ROOT);
                if (seen.add(key)) {
                    out.add(new Finding(rule.kind, rule.explanation, rule.severity, excerpt));
                }
                // Duplicates still count toward the limit of five, so deduplication never lets one
                // rule scan further into the text.
                count++;
            }
        }
        // Sorts higher severity first, then by kind alphabetically; Collections.sort is stable, so
        // findings of the same kind keep the order in which they matched.
        Collections.sort(out, new Comparator<Finding>() {
            @Override public int compare(Finding a, Finding b) {
                int sev = Integer.compare(b.severity, a.severity);
                if (sev != 0) return sev;
                return a.kind.compareTo(b.kind);
            }
        });
        if (out.size() > 28) {
            // Copies the sublist so the caller gets an independent list rather than a view backed
            // by the full result.
            return new ArrayList<Finding>(out.subList(0, 28));
        }
        return out;
    }

    /**
     * Any value of 5 or more maps to the top label and exactly 4 to the middle one; everything
     * else, including 3, zero and negatives, falls through to REVIEW.
     */
    public static String severityName(int severity) {
        if (severity >= 5) return "HIGH PRIORITY";
        if (severity == 4) return "IMPORTANT";
        return "REVIEW";
    }
}
