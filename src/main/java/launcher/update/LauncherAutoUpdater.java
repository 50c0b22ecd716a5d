/*
 * Compares a version line fetched from a server with a built-in version and, when the remote one
 * is newer, offers a modal dialog that downloads a replacement JAR and swaps it in through a
 * Windows batch script. checkForUpdatesAsync runs the check on a background thread and passes the
 * dialog to the Swing event thread. The dialog's update button calls beginUpdate, which runs the
 * download, size check, script creation and script launch on a second worker thread and posts each
 * dialog change back through invokeLater. The script is started only after the new file is
 * complete, and the JVM then exits so the script can replace the running JAR.
 */
package launcher.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class LauncherAutoUpdater {
    /**
     * Compared against the remote version by isRemoteNewer, sent in the User-Agent header of both
     * requests, and shown in the dialog.
     */
    private static final String CURRENT_VERSION = "1.9.0";
    private static final String VERSION_URL = "https://launcher-updates.example/files/version.txt";
    private static final String JAR_DOWNLOAD_URL = "https://launcher-updates.example/files/launcher.jar";
    private static final String JAR_FILE_NAME = "LimeusCraft-Launcher.jar";
    /**
     * The download lands under this name next to the launcher, and the script moves it over the
     * current JAR's name.
     */
    private static final String NEW_JAR_NAME = JAR_FILE_NAME + ".new";
    /**
     * Written into the launcher folder and started with that folder as the working directory, so
     * the bare name is enough to run it.
     */
    private static final String UPDATE_BAT_NAME = "launcher_update_jar.bat";

    private LauncherAutoUpdater() {}

    /**
     * Returns at once. The worker thread stops quietly when the first line is null or blank, or
     * when the version is not newer. Any Throwable is printed rather than passed up, so a network
     * failure never reaches the caller.
     */
    public static void checkForUpdatesAsync(JFrame owner) {
        Thread thread = new Thread(() -> {
            try {
                String remoteRaw = fetchRemoteVersion(VERSION_URL);
                if (remoteRaw == null || remoteRaw.trim().isEmpty()) return;
                String remote = remoteRaw.trim();
                if (!isRemoteNewer(remote, CURRENT_VERSION)) {
                    System.out.println("[Updater] Лаунчер актуален: " + CURRENT_VERSION);
                    return;
                }
                // Remote is effectively final here, so the event-thread lambda can capture it; the
                // dialog is built on the event thread, as Swing components require.
                SwingUtilities.invokeLater(() -> new UpdateDialog(owner, remote).setVisible(true));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, "LimeusCraft-UpdateCheck");
        thread.start();
    }

    /**
     * Reads only the first line of the body; readLine returns null for an empty body, which the
     * caller treats as no update. A status of 400 or more becomes an IOException, and the
     * connection is disconnected on both the success and the failure path.
     */
    private static String fetchRemoteVersion(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "LimeusCraft-Launcher/" + CURRENT_VERSION);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                return reader.readLine();
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs on the event thread from the button, so the first three dialog calls are made directly.
     * Disabling the controls keeps a second click from starting a second worker. They are
     * re-enabled only on failure, because success ends in System.exit.
     */
    private static void beginUpdate(UpdateDialog dialog, String remoteVersion) {
        dialog.setStatus("Подготовка обновления...");
        dialog.setProgress(0);
        dialog.setControlsEnabled(false);

        Thread worker = new Thread(() -> {
            try {
                Path launcherDir = detectLauncherDir();
                Files.createDirectories(launcherDir);
                // Only the file name of this path goes into the script, which resolves it against
                // its own folder.
                Path currentJar = detectCurrentJar(launcherDir);
                Path newJar = launcherDir.resolve(NEW_JAR_NAME);

                SwingUtilities.invokeLater(() -> dialog.setStatus("Скачиваем новый JAR лаунчера..."));
                // The callback fires on the worker thread, so each percent value is posted to the
                // event thread before it touches the progress bar.
                downloadToFile(JAR_DOWNLOAD_URL, newJar, percent -> SwingUtilities.invokeLater(() -> dialog.setProgress(percent)));

                // Anything under 1,048,576 bytes is rejected. For example, a small error page
                // served with status 200 would stop the update here, before any script is written.
                if (!Files.isRegularFile(newJar) || Files.size(newJar) < 1024 * 1024) {
                    throw new IOException("Скачанный JAR выглядит повреждённым или слишком маленьким.");
                }

                Path restartExe = detectRestartExe(launcherDir);
                Path updateBat = createJarUpdateBat(launcherDir, currentJar.getFileName().toString(), NEW_JAR_NAME, restartExe);

                SwingUtilities.invokeLater(() -> {
                    dialog.setProgress(100);
                    dialog.setStatus("Обновление скачано. Лаунчер сейчас перезапустится...");
                });
                // Gives the event thread time to paint the final status before the process ends.
                Thread.sleep(900L);
                // The empty quoted argument is the window title for start; without it, start would
                // treat the first quoted argument as the title. The script runs as its own
                // process, so it keeps running after this JVM exits.
                new ProcessBuilder("cmd", "/c", "start", "\"\"", updateBat.getFileName().toString()).directory(launcherDir.toFile()).start();
                // Exiting releases the running JAR, which the script's move loop is waiting for.
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    dialog.setStatus("Ошибка обновления: " + safeMessage(t));
                    dialog.setControlsEnabled(true);
                });
            }
        }, "LimeusCraft-UpdateApply");
        worker.start();
    }

    /**
     * Uses where this class was loaded from. A JAR file gives its parent folder, and a class
     * directory gives that directory. Any exception or any other kind of location falls back to
     * the process working directory.
     */
    private static Path detectLauncherDir() {
        try {
            CodeSource codeSource = LauncherAutoUpdater.class.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                Path location = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
                if (Files.isRegularFile(location)) return location.getParent();
                if (Files.isDirectory(location)) return location;
            }
        } catch (Exception ignored) {}
        return Paths.get(".").toAbsolutePath().normalize();
    }

    /**
     * The same location counts only if it is a regular file whose name ends in .jar, ignoring
     * case; otherwise the default JAR name in the launcher folder is used.
     */
    private static Path detectCurrentJar(Path launcherDir) {
        try {
            CodeSource codeSource = LauncherAutoUpdater.class.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                Path location = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
                if (Files.isRegularFile(location) && location.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    return location;
                }
            }
        } catch (Exception ignored) {}
        return launcherDir.resolve(JAR_FILE_NAME);
    }

    /**
     * The environment override wins if it names an existing file; otherwise the first of three
     * spellings that exists is used. If none exist, the first spelling is still returned, so the
     * result may not exist; the script checks for this with if exist.
     */
    private static Path detectRestartExe(Path launcherDir) {
        String override = System.getenv("LIMEUS_LAUNCHER_EXE");
        if (override != null && !override.isBlank()) {
            try {
                Path exe = Paths.get(override).toAbsolutePath().normalize();
                if (Files.isRegularFile(exe)) return exe;
            } catch (Exception ignored) {}
        }
        Path[] candidates = new Path[] {
                launcherDir.resolve("Limeus-craft.exe"),
                launcherDir.resolve("LimeusCraft.exe"),
                launcherDir.resolve("Limeus-Craft.exe")
        };
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return launcherDir.resolve("Limeus-craft.exe");
    }

    /**
     * Streams into a .part sibling and moves it over the output only after the stream ends, so the
     * output never holds a partial body from this call. The finally block removes a .part left by
     * a failure; after a successful move the file is already gone. Progress stays at 99 or below
     * until the move, and only then reports 100.
     */
    private static void downloadToFile(String url, Path output, Progress progress) throws IOException {
        Files.createDirectories(output.getParent());
        Path temp = output.resolveSibling(output.getFileName().toString() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "LimeusCraft-Launcher/" + CURRENT_VERSION);
            // Read before the status code; it is -1 when the server sends no length, which selects
            // the cycling branch below.
            long total = connection.getContentLengthLong();
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream(); OutputStream fileOutput = Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0L;
                int read;
                int lastPercent = -1;
                while ((read = input.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, read);
                    downloaded += read;
                    int percent;
                    // Example: with a total of 10,000,000 and 4,500,000 bytes downloaded, the
                    // result is 45. It stays capped at 99 even if more bytes arrive than the
                    // server declared.
                    if (total > 0L) percent = (int) Math.max(0L, Math.min(99L, (downloaded * 100L) / total));
                    // Unknown length: cycle the bar so it still shows activity
                    else percent = (int) ((downloaded / (512L * 1024L)) % 95L);
                    // Only changes are reported. A 20 MB file with a known length takes about
                    // 2,560 reads but triggers at most 100 callbacks here.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.accept(percent);
                    }
                }
            }
            // REPLACE_EXISTING overwrites a .new file left over from an earlier attempt.
            Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING);
            progress.accept(100);
        } finally {
            if (connection != null) connection.disconnect();
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
        }
    }

    // The script keeps retrying the move until the running JAR is released, then restarts the launcher and deletes itself
    private static Path createJarUpdateBat(Path launcherDir, String currentJarName, String newJarName, Path restartExe) throws IOException {
        Path bat = launcherDir.resolve(UPDATE_BAT_NAME);
        String restartExeAbs = restartExe.toAbsolutePath().toString();
        StringBuilder text = new StringBuilder();
        text.append("@echo off").append("\r\n");
        // Switches the console to UTF-8, so the non-ASCII echo text, written as UTF-8 bytes,
        // displays correctly.
        text.append("chcp 65001 >nul").append("\r\n");
        // %~dp0 is the script's own drive and folder, so the relative JAR names resolve there
        // whatever directory launched it.
        text.append("cd /d \"%~dp0\"").append("\r\n");
        text.append("echo Обновление Limeus-Craft Launcher...").append("\r\n");
        text.append("timeout /t 1 /nobreak >nul").append("\r\n");
        text.append(":waitLoop").append("\r\n");
        // The move sets errorlevel to 1 or more while the old JAR is still locked by the exiting
        // JVM. The loop then waits a second and tries again, with no retry limit.
        text.append("move /y \"").append(newJarName).append("\" \"").append(currentJarName).append("\" >nul 2>&1").append("\r\n");
        text.append("if errorlevel 1 (").append("\r\n");
        text.append("  timeout /t 1 /nobreak >nul").append("\r\n");
        text.append("  goto waitLoop").append("\r\n");
        text.append(")").append("\r\n");
        // Prefers the absolute executable path; if it is absent, it tries the bare file name in
        // the script's folder.
        text.append("if exist \"").append(restartExeAbs).append("\" (").append("\r\n");
        text.append("  start \"\" \"").append(restartExeAbs).append("\"").append("\r\n");
        text.append(") else (").append("\r\n");
        text.append("  start \"\" \"").append(restartExe.getFileName()).append("\"").append("\r\n");
        text.append(")").append("\r\n");
        // %~f0 is the script's full path, so the script deletes itself as its last step.
        text.append("del \"%~f0\"").append("\r\n");
        // Lines end in CRLF, as cmd expects, and are stored as UTF-8 to match the code page set
        // above.
        Files.write(bat, text.toString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return bat;
    }

    /**
     * Compares numbers part by part and treats missing parts as 0. Example: "1.10" against "1.9.0"
     * gives [1,10] and [1,9,0]; 10 is greater than 9, so the result is true. "1.9" against "1.9.0"
     * compares as equal and returns false. If parsing throws, for instance on a part too large for
     * an int, plain string ordering decides instead.
     */
    private static boolean isRemoteNewer(String remote, String current) {
        try {
            int[] r = parseVersion(remote);
            int[] c = parseVersion(current);
            int max = Math.max(r.length, c.length);
            for (int i = 0; i < max; i++) {
                int rv = i < r.length ? r[i] : 0;
                int cv = i < c.length ? c[i] : 0;
                if (rv > cv) return true;
                if (rv < cv) return false;
            }
            return false;
        } catch (Exception ignored) {
            return remote.compareTo(current) > 0;
        }
    }

    private static int[] parseVersion(String value) {
        String[] parts = value.trim().toLowerCase(Locale.ROOT).split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Drops every non-digit in a part. Example: "2.0-beta" becomes [2,0], and a part with
            // no digits, such as "rc", counts as 0.
            String digits = parts[i].replaceAll("[^0-9]", "");
            result[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return result;
    }

    /**
     * When the message is null or blank, the class's simple name is shown instead, for example
     * NullPointerException.
     */
    private static String safeMessage(Throwable t) {
        String message = t.getMessage();
        return message == null || message.isBlank() ? t.getClass().getSimpleName() : message;
    }

    /**
     * Receives 0 to 99 during a download of known length, 0 to 94 in a repeating cycle when the
     * length is unknown, and 100 once the file is moved into place.
     */
    private interface Progress { void accept(int percent); }

    /**
     * The dialog is modal, so setVisible(true) blocks the invokeLater task that opened it. Swing
     * still processes other events meanwhile, so the worker's posted status and progress updates
     * keep appearing.
     */
    private static final class UpdateDialog extends JDialog {
        private final JProgressBar progressBar = new JProgressBar(0, 100);
        private final JLabel statusLabel = new JLabel("Готово к обновлению");
        private final JButton updateButton = new JButton("Обновить");
        private final JButton laterButton = new JButton("Позже");

        UpdateDialog(JFrame owner, String remoteVersion) {
            super(owner, "Обновление Limeus-Craft", true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(460, 250);
            setLocationRelativeTo(owner);
            setResizable(false);

            JPanel root = new JPanel(new BorderLayout(14, 14));
            root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
            root.setBackground(new Color(18, 12, 34));

            JLabel title = new JLabel("Доступна новая версия лаунчера");
            title.setFont(new Font("Segoe UI", Font.BOLD, 18));
            title.setForeground(Color.WHITE);

            JTextArea text = new JTextArea(
                    "Новая версия: " + remoteVersion + "\n"
                            + "Текущая версия: " + CURRENT_VERSION + "\n\n"
                            + "Теперь автообновление заменяет файл JAR лаунчера,\n"
                            + "а установленный Limeus-craft.exe и ярлыки остаются на месте."
            );
            text.setEditable(false);
            // Transparent so the dark root background shows behind the text.
            text.setOpaque(false);
            text.setForeground(new Color(220, 214, 238));
            text.setFont(new Font("Segoe UI", Font.PLAIN, 13));

            JPanel center = new JPanel();
            center.setOpaque(false);
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
            center.add(title);
            center.add(Box.createVerticalStrut(10));
            center.add(text);
            center.add(Box.createVerticalStrut(12));
            center.add(progressBar);
            center.add(Box.createVerticalStrut(8));
            statusLabel.setForeground(new Color(190, 180, 220));
            statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            center.add(statusLabel);

            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            south.setOpaque(false);
            south.add(laterButton);
            south.add(updateButton);

            // The dialog stays open during the update and shows its status; this listener runs on
            // the event thread.
            updateButton.addActionListener(event -> beginUpdate(this, remoteVersion));
            // Only closes the dialog; nothing is stored, so a later check offers the same version
            // again.
            laterButton.addActionListener(event -> dispose());

            root.add(center, BorderLayout.CENTER);
            root.add(south, BorderLayout.SOUTH);
            setContentPane(root);
        }

        void setStatus(String value) { statusLabel.setText(value); }
        /**
         * Clamped to the bar's 0 to 100 range.
         */
        void setProgress(int value) { progressBar.setValue(Math.max(0, Math.min(100, value))); }
        void setControlsEnabled(boolean value) { updateButton.setEnabled(value); laterButton.setEnabled(value); }
    }
}
