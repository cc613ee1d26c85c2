/*
 * Record tying a player to one pending chat prompt, with its expiry time, the GUI id to reopen and
 * a callback for the typed text. Static helpers classify raw text as cancel or skip.
 */
package com.fenbelia.model;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Tracks a pending chat-input session for a player.
 *
 * @param playerUuid      the player waiting for input
 * @param prompt          the prompt shown to the player
 * @param guiToRestoreId  identifies which GUI to reopen
 * @param expiresAtMs     epoch millis after which the session is invalid
 * @param callback        called with the text the player typed
 */
public record InputSession(
        UUID playerUuid,
        String prompt,
        String guiToRestoreId,
        long expiresAtMs,
        Consumer<String> callback
) {
    /** Returns true if this session has expired. */
    public boolean isExpired() {
        // The comparison is strictly greater than, so the session is still valid at exactly
        // expiresAtMs.
        return System.currentTimeMillis() > expiresAtMs;
    }

    /** Returns true if the raw chat input is the player's cancel intent. */
    public static boolean isCancelKeyword(String input) {
        // Input is stripped and lowercased first, so "  Abort " matches; a null input throws.
        String lower = input.strip().toLowerCase();
        return lower.equals("cancel") || lower.equals("exit") || lower.equals("abort");
    }

    /** Returns true if the raw chat input means "skip this optional field". */
    public static boolean isSkipKeyword(String input) {
        String lower = input.strip().toLowerCase();
        // Whitespace-only input counts as skip, as does a lone dash.
        return lower.equals("skip") || lower.equals("-") || lower.isBlank();
    }
}
