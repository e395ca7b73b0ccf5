/*
 * Downloads an update package over HTTP into a partial file, resuming with a Range request from
 * the bytes already on disk, then checks its SHA-256 against the expected hex string and renames
 * it to the final file. A daemon watchdog polls the shared Control every 100 ms, flags total or
 * idle timeouts, and disconnects the live connection on cancel or timeout. The download thread
 * calls check() between steps so those flags surface as Cancelled or SocketTimeoutException. Up to
 * three attempts are made: InvalidPayload deletes the partial file and aborts at once, while other
 * IO errors retry after a short pause.
 */
package cn.bratalin.tinyant;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Resumable, hash-pinned update transfer. */
final class UpdateDownload {
    /**
     * Ceiling for the declared size: 100 MiB, which is 104,857,600 bytes. Larger values are
     * rejected before any network use.
     */
    static final long MAX_BYTES = 100L * 1024 * 1024;

    interface Progress {
        /**
         * Runs on the fetching thread. speed is in bytes per second and is 0 when not measured.
         * attempt is 0 during hash verification.
         */
        void changed(String status, long done, long total, long speed, int attempt);
    }

    /**
     * Extends IOException so cancellation travels through the same IO error paths as network
     * failures.
     */
    static final class Cancelled extends IOException {
        Cancelled() { super("下载已取消，可稍后继续"); }
    }

    /**
     * Marks data that retrying cannot fix; inside the attempt loop fetch deletes the partial file
     * and rethrows it without retrying.
     */
    static final class InvalidPayload extends IOException {
        InvalidPayload(String message) { super(message); }
    }

    /**
     * Shared by the caller, the download thread and the watchdog; volatile fields make writes from
     * one thread visible to the others.
     */
    static final class Control {
        volatile boolean cancelled;
        volatile String timedOut;
        volatile HttpURLConnection connection;
        volatile long lastByteNanos = System.nanoTime();

        void cancel() { cancelled = true; }
        /**
         * Cancellation is checked before timeout, so a user cancel wins when both are set.
         */
        void check() throws IOException {
            if (cancelled) throw new Cancelled();
            if (timedOut != null) throw new SocketTimeoutException(timedOut);
        }
    }

    static void fetch(URL url, File part, File finalFile, long expected, String sha,
                      Control control, Progress progress) throws IOException {
        // Defaults are a 15 s idle limit and a 120 s overall limit.
        fetch(url, part, finalFile, expected, sha, control, progress, 15_000, 120_000);
    }

    static void fetch(URL url, File part, File finalFile, long expected, String sha,
                      Control control, Progress progress, int idleTimeout,
                      int totalTimeout) throws IOException {
        // The hash must be 64 lowercase hex characters, the same format digest() produces, so the
        // later equals() comparison can match.
        if (expected <= 0 || expected > MAX_BYTES || !sha.matches("[a-f0-9]{64}")) {
            throw new InvalidPayload("安装包信息无效，请重新检查更新");
        }
        File parent = part.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建更新目录");
        IOException lastError = null;
        // Start time of the whole fetch; the total timeout is measured from here across all
        // attempts, back-off pauses and hashing.
        long started = System.nanoTime();
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "TinyAnt-update-timeout");
            thread.setDaemon(true);
            return thread;
        });
        // The idle check runs only while a connection is registered, so back-off sleeps and
        // hashing never count as idle. With totalTimeout 120_000 the message reports 120 seconds.
        watchdog.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            if (!control.cancelled && (now - started) / 1_000_000 > totalTimeout) {
                control.timedOut = "下载超过 " + (totalTimeout / 1000) + " 秒，请检查网络后继续";
            } else if (!control.cancelled && control.connection != null
                    && (now - control.lastByteNanos) / 1_000_000 > idleTimeout) {
                control.timedOut = "连接无响应，请检查网络后继续";
            }
            // Disconnecting unblocks a read stuck on the download thread, which then reaches
            // check() and throws.
            if (control.cancelled || control.timedOut != null) {
                HttpURLConnection active = control.connection;
                if (active != null) active.disconnect();
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        try {
            // A partial file longer than the package cannot be a valid prefix, so it is removed
            // rather than resumed.
            if (part.length() > expected && !part.delete()) {
                throw new IOException("无法清理无效的下载文件");
            }
            for (int attempt = 1; attempt <= 3; attempt++) {
                control.check();
                // An already complete partial file skips the network and goes straight to
                // verification.
                if (part.length() == expected) break;
                long done = part.exists() ? part.length() : 0;
                progress.changed(attempt == 1 ? "连接服务器" : "网络中断，正在重连",
                        done, expected, 0, attempt);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    control.connection = connection;
                    control.lastByteNanos = System.nanoTime();
                    // Redirects are not followed, so a 3xx reply falls into the non-200/206 branch
                    // and is retried as an error.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    // The connect phase is capped at 10 s even if the idle limit is longer.
                    connection.setConnectTimeout(Math.min(idleTimeout, 10_000));
                    connection.setReadTimeout(idleTimeout);
                    // Identity encoding keeps transferred byte counts equal to file bytes, which
                    // the Range offset and length checks rely on.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", "TinyAnt-Updater");
                    // With 4096 bytes on disk this sends "bytes=4096-".
                    if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + '-');
                    int code = connection.getResponseCode();
                    control.check();
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        String range = connection.getHeaderField("Content-Range");
                        // The server must return exactly the rest of the file. With expected 1000
                        // and done 400 the header must read "bytes 400-999/1000".
                        if (!("bytes " + done + '-' + (expected - 1) + '/' + expected)
                                .equals(range)) {
                            throw new InvalidPayload("服务器返回的续传范围不正确，请重新下载");
                        }
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        // A 200 reply carries the whole body, so counting restarts at zero and the
                        // file is opened without append below.
                        done = 0;
                    } else {
                        throw new IOException("下载服务器返回 HTTP " + code);
                    }
                    long length = connection.getContentLengthLong();
                    // A length of -1 means unknown and skips this check; otherwise it must equal
                    // the remaining bytes.
                    if (length >= 0 && length != expected - done) {
                        throw new InvalidPayload("安装包大小与版本信息不一致，请重新检查更新");
                    }
                    long speedDone = done;
                    long speedTime = System.nanoTime();
                    try (InputStream input = connection.getInputStream();
                            FileOutputStream output = new FileOutputStream(part, done > 0)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        progress.changed("正在下载", done, expected, 0, attempt);
                        while ((read = input.read(buffer)) != -1) {
                            control.check();
                            done += read;
                            // The size check runs before writing, so the partial file never grows
                            // past the expected size.
                            if (done > expected) {
                                throw new InvalidPayload("安装包超出预期大小，已停止下载");
                            }
                            output.write(buffer, 0, read);
                            long now = System.nanoTime();
                            control.lastByteNanos = now;
                            // Speed is sampled every 250 ms or at completion. For example, 262,144
                            // bytes over 250,000,000 ns gives 262144 × 1e9 / 2.5e8 = 1,048,576
                            // B/s.
                            if (now - speedTime >= 250_000_000L || done == expected) {
                                long byteRate = (long) ((done - speedDone) * 1E09
                                        / Math.max(1L, now - speedTime));
                                speedDone = done;
                                speedTime = now;
                                progress.changed("正在下载", done, expected, byteRate, attempt);
                            }
                        }
                        // Syncing to disk makes the file length a dependable resume offset after a
                        // crash.
                        output.getFD().sync();
                    }
                    // An early end of stream becomes an EOFException, which is retried while the
                    // bytes already written are kept.
                    if (done != expected) {
                        throw new EOFException("下载连接提前中断，已保留进度");
                    }
                    lastError = null;
                    break;
                } catch (InvalidPayload e) {
                    // Removing the file makes the next fetch start from zero instead of resuming
                    // bad data.
                    part.delete();
                    throw e;
                } catch (IOException e) {
                    lastError = e;
                } finally {
                    // Clearing the reference stops the watchdog's idle check during the back-off
                    // pause.
                    control.connection = null;
                    if (connection != null) connection.disconnect();
                }
                // A Cancelled or timeout caught above as an ordinary IOException is raised again
                // here, so neither one is retried.
                control.check();
                // This point is reached only through the IOException catch, so lastError is set
                // when the third attempt rethrows it.
                if (attempt == 3) throw lastError;
                // Pauses for 5 × 100 ms while checking for cancel. An interrupt is treated as
                // cancellation and the interrupt flag is restored.
                for (int step = 0; step < 5; step++) {
                    control.check();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new Cancelled();
                    }
                }
            }

            control.check();
            if (part.length() != expected) {
                // Re-checks the length on disk before hashing and prefers the last network error
                // as the reported cause.
                throw lastError == null ? new EOFException("下载未完成，请继续下载") : lastError;
            }
            progress.changed("正在校验安装包", expected, expected, 0, 0);
            // A hash mismatch deletes the file, so the next fetch downloads the whole package
            // again.
            if (!digest(part, control).equals(sha)) {
                part.delete();
                throw new InvalidPayload("安装包校验失败，请重新下载");
            }
            control.check();
            // The old final file is removed first so the rename has no existing target.
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("无法替换旧更新文件");
            }
            if (!part.renameTo(finalFile)) {
                throw new IOException("无法保存更新安装包，请检查存储空间");
            }
        } finally {
            control.connection = null;
            // Runs on every exit path so the watchdog thread stops.
            watchdog.shutdownNow();
        }
    }

    /**
     * Returns lowercase hex, two characters per byte and 64 for SHA-256. For example, byte -1
     * becomes "ff" through & 0xff. check() runs per 32 KiB chunk so cancel or timeout can stop a
     * long hash.
     */
    static String digest(File file, Control control) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    control.check();
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest()) {
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("系统不支持安装包校验", e);
        }
    }
}
