/*
 * Checks a remote plain-text file for a newer plugin version, away from the main server thread.
 * checkAsync runs fetch on a Bukkit async task and compares the remote version with the one in the
 * plugin description. It logs a console warning when the remote version is newer and reports the
 * outcome to the given sender, if one was passed. The remote file is read as two lines: the
 * version first, then an optional download link.
 */
package com.fenveza.InfPassport.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

    private final JavaPlugin plugin;
    /**
     * Address of the version file, fixed at construction.
     */
    private final String url;

    public UpdateChecker(JavaPlugin plugin, String url) {
        this.plugin = plugin;
        this.url = url;
    }

    public void checkAsync(final CommandSender notifyTo) {
        // The HTTP request can block for up to the timeouts below, so it runs on an async task
        // rather than the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = fetch();
                if (info == null) {
                    // With a null recipient, only the warning that fetch logs records the failure.
                    if (notifyTo != null) {
                        notifyTo.sendMessage("§6[InfPassport] §cНе удалось проверить обновления (см. консоль).");
                    }
                    return;
                }

                String current = safe(plugin.getDescription().getVersion());
                String latest = safe(info.latestVersion);

                if (latest.isEmpty()) return;

                boolean newer = isNewer(latest, current);

                if (newer) {
                    // Консоль
                    String msg = "[InfPassport] Update available: " +
                            current + " -> " + latest +
                            (info.downloadUrl.isEmpty() ? "" : " | Download: " + info.downloadUrl);

                    plugin.getLogger().warning(msg);

                    // Получатель уведомления
                    if (notifyTo != null) {
                        notifyTo.sendMessage("§6[InfPassport] §eДоступно обновление: §c" + current + " §e-> §a" + latest);
                        // downloadUrl is never null here, because fetch passes the second line
                        // through safe.
                        if (!info.downloadUrl.isEmpty()) {
                            notifyTo.sendMessage("§6[InfPassport] §eСсылка: §b" + info.downloadUrl);
                        }
                    }
                } else {
                    if (notifyTo != null) {
                        notifyTo.sendMessage("§6[InfPassport] §aУ тебя последняя версия: §e" + current);
                    }
                }
            }
        });
    }

    // --- internal ---

    private UpdateInfo fetch() {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // Six-second limits on both connect and read bound how long one check can hold the
            // async task.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (InfPassport UpdateChecker)");

            int code = conn.getResponseCode();
            // Any status other than 200 counts as failure and is logged together with the URL.
            if (code != 200) {
                plugin.getLogger().warning("Update check failed: HTTP " + code + " from " + url);
                return null;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                // A byte order mark at the start of the file would otherwise stick to the version
                // text and keep it from matching an equal local version.
                String versionLine = stripBom(safe(br.readLine()));
                // A missing second line becomes an empty link rather than null.
                String linkLine = safe(br.readLine());

                plugin.getLogger().info("[InfPassport] Update check: remoteVersion='" + versionLine + "', remoteLink='" + linkLine + "'");

                // An empty first line is handled like a failed check.
                if (versionLine.isEmpty()) return null;

                UpdateInfo info = new UpdateInfo();
                info.latestVersion = versionLine;
                info.downloadUrl = linkLine;
                return info;
            } finally {
                br.close();
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Update check failed: " + e.getMessage());
            return null;
        } finally {
            // This finally block runs on every path, including the early returns, so the
            // connection is always disconnected.
            if (conn != null) conn.disconnect();
        }
    }

    // true если remote > local
    private boolean isNewer(String remote, String local) {
        // Versions equal ignoring case are not newer. If either side has a letter the result is
        // true, and otherwise the numbers are compared part by part.
        String r = safe(remote);
        String l = safe(local);

        if (r.equalsIgnoreCase(l)) return false;

        boolean rN = containsLetters(r);
        boolean lN = containsLetters(l);

        // For example, "1.2-beta" against "1.2" counts as newer, and so does "1.2" against
        // "1.2-beta".
        if (rN || lN) return true; // если есть буквы — считаем новее

        int[] rn = parseNumeric(r);
        int[] ln = parseNumeric(l);

        // A version with no digit parts, such as "---" or "...", yields an empty array and is
        // treated as newer.
        if (rn.length == 0 || ln.length == 0) return true;

        // The shorter version is padded with zeros. "1.2" against "1.2.0" is equal and gives
        // false, while "1.10" against "1.9" gives true at the second part since 10 > 9.
        int max = Math.max(rn.length, ln.length);
        for (int i = 0; i < max; i++) {
            int rv = i < rn.length ? rn[i] : 0;
            int lv = i < ln.length ? ln[i] : 0;
            if (rv > lv) return true;
            if (rv < lv) return false;
        }
        return false;
    }

    private boolean containsLetters(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return true;
        }
        return false;
    }

    private int[] parseNumeric(String v) {
        if (v == null) return new int[0];

        // убираем BOM, пробелы и всё кроме цифр/точек
        String clean = v.replace("\uFEFF", "");
        // Every character other than a digit or dot is dropped, so "1.2-3" becomes "1.23" and
        // parses as [1, 23].
        clean = clean.replaceAll("[^0-9.]", "");
        clean = clean.trim();

        if (clean.isEmpty()) return new int[0];

        // Empty parts between dots fail parseInt and become 0, so "1..2" reads as [1, 0, 2].
        // Trailing dots add nothing, since split drops trailing empty strings.
        String[] parts = clean.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    private String stripBom(String s) {
        if (s == null) return "";
        return s.replace("\uFEFF", "").trim();
    }

    /**
     * Null-safe trim, applied to each string read from the remote file and to the plugin version.
     */
    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private static class UpdateInfo {
        String latestVersion;
        String downloadUrl;
    }
}
