/*
 * Turns a user-typed destination into a normalized Path plus an overwrite policy, or returns a
 * failure reason. validate runs its checks in a fixed order: alias expansion, a blocked-fragment
 * scan, resolution, a '..' recheck and, for relative input only, containment under the server
 * root. isSensitivePath is a separate test applied to a resolved path.
 */
package com.fenbelia.security;

import com.fenbelia.config.ConfigManager;
import com.fenbelia.config.PathsConfig;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Validates destination paths to prevent path traversal attacks and
 * relative paths that escape the server directory.
 */
public final class PathValidator {

    private final Path serverRoot;
    private final ConfigManager config;
    private final PathsConfig paths;

    /**
     * Failures always carry a null path and the policy "deny"; successes carry a null reason.
     */
    public record ValidationResult(
            boolean valid,
            String reason,
            Path resolvedPath,
            String overwritePolicy
    ) {
        public static ValidationResult ok(Path resolved, String policy) {
            return new ValidationResult(true, null, resolved, policy);
        }
        public static ValidationResult fail(String reason) {
            return new ValidationResult(false, reason, null, "deny");
        }
    }

    public PathValidator(Path serverRoot, ConfigManager config, PathsConfig paths) {
        // The root is made absolute and normalized once here, so later startsWith comparisons
        // match like with like.
        this.serverRoot = serverRoot.toAbsolutePath().normalize();
        this.config = config;
        this.paths = paths;
    }

    /**
     * Validates and resolves a destination string.
     * Supports aliases, traversal detection, and absolute paths.
     */
    public ValidationResult validate(String rawDestination) {
        if (rawDestination == null || rawDestination.isBlank()) {
            return ValidationResult.fail("Destination path is empty.");
        }

        String dest = rawDestination.strip();

        // Resolve alias
        dest = resolveAlias(dest);

        // Check blocked fragments
        List<String> blocked = paths.getBlockedFragments();
        // The scan runs on the alias-expanded text, so a fragment inside an alias target also
        // fails. Matching is a case-sensitive substring test.
        for (String frag : blocked) {
            if (dest.contains(frag)) {
                return ValidationResult.fail("Path contains a blocked fragment: '" + frag + "'.");
            }
        }

        // Determine if absolute path
        boolean looksAbsolute = isAbsolute(dest);

        Path resolved;
        try {
            // Absolute input is taken as written; anything else is resolved against serverRoot.
            // Both are normalized.
            if (looksAbsolute) {
                resolved = Paths.get(dest).normalize();
            } else {
                resolved = serverRoot.resolve(dest).normalize();
            }
        } catch (InvalidPathException e) {
            return ValidationResult.fail("Invalid path characters: " + e.getMessage());
        }

        // After normalization, re-check for traversal components
        String normalized = resolved.toString();
        // This is a plain substring test, so any name with two dots in a row, such as "a..b",
        // fails as well.
        if (normalized.contains("..")) {
            return ValidationResult.fail("Path traversal detected after normalization.");
        }

        // For relative paths, ensure it stays under server root
        if (!looksAbsolute && !resolved.startsWith(serverRoot)) {
            // Path.startsWith compares whole name elements: with root /srv/mc, the path /srv/mc2/x
            // fails while /srv/mc/x passes. Absolute input skips this check.
            return ValidationResult.fail("Resolved path escapes the server root directory. " +
                    "Use an absolute path to write outside the server directory.");
        }

        // Determine overwrite policy
        String policy = config.isOverwriteDefault() ? "allow" : "confirm";

        return ValidationResult.ok(resolved, policy);
    }

    /**
     * Resolves a path alias. If the destination exactly matches an alias key,
     * replace it. Also handles alias-prefixed paths like "plugins/myfile.jar".
     */
    private String resolveAlias(String input) {
        Map<String, String> aliases = paths.getAliases();

        // Exact alias match
        if (aliases.containsKey(input.toLowerCase())) {
            return aliases.get(input.toLowerCase());
        }

        // Prefix match: "plugins/foo.jar" → check if "plugins" is an alias key
        int sep = indexOfFirstSeparator(input);
        // sep > 0 rules out input with no separator (-1) and input that starts with one. For
        // example, an alias plugins → /data/plugins turns "Plugins/foo.jar" into
        // "/data/plugins/foo.jar", keeping the separator.
        if (sep > 0) {
            String first = input.substring(0, sep).toLowerCase();
            if (aliases.containsKey(first)) {
                return aliases.get(first) + input.substring(sep);
            }
        }

        return input;
    }

    private static int indexOfFirstSeparator(String path) {
        // Returns the earlier of '/' and '\\', or -1 when neither occurs; for example, "a\\b/c"
        // gives 1.
        int slash = path.indexOf('/');
        int backslash = path.indexOf('\\');
        if (slash < 0) return backslash;
        if (backslash < 0) return slash;
        return Math.min(slash, backslash);
    }

    private static boolean isAbsolute(String dest) {
        // Any string whose second character is ':' counts, so "C:\\x" is absolute. The test runs
        // after alias expansion, so an alias target decides the result.
        return dest.startsWith("/") || dest.startsWith("\\") ||
                (dest.length() >= 2 && dest.charAt(1) == ':'); // Windows drive letter
    }

    /**
     * Checks if a path lies under one of the configured sensitive locations
     * relative to the server root.
     */
    public boolean isSensitivePath(Path resolved) {
        // Each entry is resolved and normalized against serverRoot. The first element-wise prefix
        // match returns true, and an empty list returns false. resolved should already be
        // normalized and absolute, as validate returns it.
        for (String sensitive : paths.getSensitivePaths()) {
            Path sensitivePath = serverRoot.resolve(sensitive).normalize();
            if (resolved.startsWith(sensitivePath)) {
                return true;
            }
        }
        return false;
    }
}
