/*
 * Checks a download URL in a fixed order: scheme, host, blocked domains, optional domain
 * allowlist, then blocked and allowed path extensions. It stops at the first failure, and success
 * returns the lowercased host, without a trailing dot. isRedirectAllowed reuses the same checks for
 * a redirect target.
 */
package com.fenbelia.security;

import com.fenbelia.config.ConfigManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Validates download URLs for security and policy compliance.
 */
public final class UrlValidator {

    private final ConfigManager config;

    public record ValidationResult(boolean valid, String reason, String domain) {
        public static ValidationResult ok(String domain) {
            return new ValidationResult(true, null, domain);
        }
        public static ValidationResult fail(String reason) {
            return new ValidationResult(false, reason, null);
        }
    }

    public UrlValidator(ConfigManager config) {
        this.config = config;
    }

    /**
     * Validates a URL string against all configured policies.
     */
    public ValidationResult validate(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return ValidationResult.fail("URL is empty.");
        }

        URI uri;
        try {
            // The string is parsed with URI, which only checks syntax and does no network lookup.
            uri = new URI(rawUrl.strip());
        } catch (URISyntaxException e) {
            return ValidationResult.fail("Malformed URL: " + e.getMessage());
        }

        // Protocol check
        String scheme = uri.getScheme();
        // Text with no scheme, such as "files.test/a.zip", parses as a relative URI with a null
        // scheme and fails here.
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            return ValidationResult.fail("Only http and https protocols are allowed.");
        }

        // Must have a host
        String host = uri.getHost();
        // getHost is null when the authority is not a valid host name, for example a host
        // containing an underscore.
        if (host == null || host.isBlank()) {
            return ValidationResult.fail("URL has no valid host.");
        }

        // A fully qualified host ends with a dot, which names the same domain
        String domain = host.toLowerCase().replaceFirst("\\.$", "");

        // Blocked domains
        List<String> blocked = config.getBlockedDomains();
        for (String b : blocked) {
            // Matching is exact or by dot-prefixed suffix: the entry host.test matches
            // cdn.host.test but not badhost.test.
            if (domain.equalsIgnoreCase(b) || domain.endsWith("." + b.toLowerCase())) {
                return ValidationResult.fail("Domain is blocked: " + domain);
            }
        }

        // Optional allowlist
        List<String> allowed = config.getAllowedDomains();
        // An empty allowlist places no limit on domains.
        if (!allowed.isEmpty()) {
            boolean matched = false;
            for (String a : allowed) {
                if (domain.equalsIgnoreCase(a) || domain.endsWith("." + a.toLowerCase())) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return ValidationResult.fail("Domain is not in the allowed list: " + domain);
            }
        }

        // Extension check
        String path = uri.getPath();
        // Only the path is tested, not the query: "/get?f=a.exe" has the path "/get". Blocked
        // extensions win over allowed ones because they are checked first.
        if (path != null) {
            String lower = path.toLowerCase();
            for (String ext : config.getBlockedExtensions()) {
                if (lower.endsWith(ext.toLowerCase())) {
                    return ValidationResult.fail("File extension is blocked: " + ext);
                }
            }
            List<String> allowedExts = config.getAllowedExtensions();
            if (!allowedExts.isEmpty()) {
                boolean extOk = false;
                for (String ext : allowedExts) {
                    if (lower.endsWith(ext.toLowerCase())) { extOk = true; break; }
                }
                if (!extOk) return ValidationResult.fail("File extension is not in the allowed list.");
            }
        }

        return ValidationResult.ok(domain);
    }

    /**
     * Checks whether a redirect target should be allowed given the original URL.
     */
    public boolean isRedirectAllowed(String original, String redirectUrl) {
        // Re-validate the redirect target
        ValidationResult result = validate(redirectUrl);
        // The redirect target must pass every check above before its host is compared.
        if (!result.valid()) return false;

        if (!config.isAllowCrossDomainRedirects()) {
            try {
                String originalHost = new URI(original).getHost();
                String redirectHost = new URI(redirectUrl).getHost();
                return originalHost != null && originalHost.equalsIgnoreCase(redirectHost);
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return true;
    }
}
