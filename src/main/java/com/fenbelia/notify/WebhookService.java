/*
 * Turns one finished job into a webhook embed and posts it with a blocking HTTP call. Nothing is
 * sent unless the feature is enabled and a URL is set. The result then picks one of three
 * branches, success, cancelled or any other failure, and each branch has its own notify switch,
 * title and colour. The embed carries file and ID fields plus either a size or an error field, a
 * footer with the server name, and the completion time. One client with a 10-second connect
 * timeout is reused for every call.
 */
package com.fenbelia.notify;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.config.WebhookConfig;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.lib.gson.JsonArray;
import com.fenbelia.lib.gson.JsonObject;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.model.DownloadStatus;
import com.fenbelia.util.FormatUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;

/**
 * Posts finished downloads to a Discord webhook as webhook.yml allows.
 * Called off the main thread; failures are logged.
 */
public final class WebhookService {

    private final FenbeLiaPlugin plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public WebhookService(FenbeLiaPlugin plugin) { this.plugin = plugin; }

    public void sendNotification(DownloadJob job, DownloadResult result) {
        WebhookConfig cfg = plugin.getWebhookConfig();
        if (!cfg.isEnabled() || cfg.getWebhookUrl().isBlank()) return;

        String title;
        int color;
        // Success is tested first, so the cancel check only sees failed results; any final status
        // other than CANCELLED falls to the failure branch.
        if (result.isSuccess()) {
            if (!cfg.isNotifyOnSuccess()) return;
            title = "✔ Download complete";
            color = cfg.getColorSuccess();
        } else if (result.finalStatus() == DownloadStatus.CANCELLED) {
            if (!cfg.isNotifyOnCancel()) return;
            title = "⊘ Download cancelled";
            color = cfg.getColorCancel();
        } else {
            if (!cfg.isNotifyOnFailure()) return;
            title = "✘ Download failed";
            color = cfg.getColorFailure();
        }

        JsonArray fields = new JsonArray();
        fields.add(field("File", result.filename()));
        fields.add(field("ID", result.jobId()));
        // A failure without an error message shows the status name instead, for example
        // "CANCELLED" for a cancel that carried no text.
        fields.add(result.isSuccess()
                ? field("Size", FormatUtil.formatBytes(result.fileSizeBytes()))
                : field("Error", Objects.requireNonNullElse(result.errorMessage(), result.finalStatus().name())));

        JsonObject footer = new JsonObject();
        footer.addProperty("text", cfg.getServerName());

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("color", color);
        embed.add("fields", fields);
        embed.add("footer", footer);
        embed.addProperty("timestamp", result.completedAt().toString());

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.addProperty("username", cfg.getUsername());
        // A blank avatar URL is left out of the payload entirely rather than sent as an empty
        // string.
        if (!cfg.getAvatarUrl().isBlank()) body.addProperty("avatar_url", cfg.getAvatarUrl());
        body.add("embeds", embeds);

        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(cfg.getWebhookUrl()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // The response body is thrown away and only the status is read. A 3xx is warned about
            // as well, because a client built without followRedirects does not follow it.
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status >= 300) plugin.getLogger().warning("[FenbeLia] Webhook answered HTTP " + status);
        } catch (Exception e) {
            plugin.getLogger().warning("[FenbeLia] Webhook failed: " + e.getMessage());
        }
    }

    private static JsonObject field(String name, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("value", value);
        f.addProperty("inline", true);
        return f;
    }
}
