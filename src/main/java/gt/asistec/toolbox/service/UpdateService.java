package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.controller.AppActionController;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.ToolboxRelease;
import gt.asistec.toolbox.ui.SelfUpdateToast;
import gt.asistec.toolbox.util.PlatformUtil;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitor de actualizaciones del ToolBox + auto-update de las apps.
 *
 * Cada 30 minutos consulta el API para verificar si hay versiones nuevas.
 * Las actualizaciones de las apps se pre-descargan en segundo plano y, una
 * vez listas, se aplican en silencio (app cerrada) o se pregunta al usuario
 * con un pop-up (app abierta).
 *
 * Auto-update del ToolBox: cuando el API publica una versión superior, se
 * descarga y se aplica vía {@link SelfUpdateService}.
 */
public class UpdateService {

    // Instancia compartida, asignada en start().
    private static UpdateService instance;

    public static UpdateService get() {
        return instance;
    }

    // Intervalo del chequeo (entre vueltas) y de recordatorio de pendientes.
    private static final int CHECK_INTERVAL_MINUTES = 30;
    private static final int REMIND_INTERVAL_MINUTES = 5;

    /**
     * Daemon, so the JVM can exit without shutdown(). With a single thread, checks, checkNow and
     * snooze re-evaluations run one at a time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "update-checker");
                t.setDaemon(true);
                return t;
            });

    private TrayService trayService;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    // Bandera anti-reentrada del auto-update del ToolBox: con checks cada N min, sin
    // esto una 2ª descarga se dispara mientras la primera sigue. Se libera si la
    // descarga falla (para reintentar); tras éxito queda fija.
    private final AtomicBoolean selfUpdating = new AtomicBoolean(false);

    private final AppRegistryService registryService = new AppRegistryService();
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER =
            new com.fasterxml.jackson.databind.ObjectMapper();

    /** Actualización lista en caché: SOLO tras descargar Y verificar sha256. */
    public record PendingUpdate(String version, String changelog, java.nio.file.Path file) {}

    /**
     * Written from the checker thread and read from UI and worker threads, hence the concurrent
     * map.
     */
    private final Map<String, PendingUpdate> ready = new ConcurrentHashMap<>();
    // appId@version ya notificado al tray (2º aviso SOLO con versión nueva).
    private final Set<String> notified = ConcurrentHashMap.newKeySet();

    // ===== Auto-update (zero-click) =====
    /**
     * appId → hora hasta la que el aviso quedó pospuesto. Respaldo en
     * memoria; la fuente de verdad es {@link AppConfig} (persiste entre
     * reinicios del ToolBox).
     */
    private final Map<String, java.time.Instant> snoozedUntil = new ConcurrentHashMap<>();

    /** Cola del prompt *acción pendiente* (una app a la vez). */
    private final java.util.Deque<AppInfo> promptQueue =
            new java.util.ArrayDeque<>();
    /** Anti-reentrada del prompt: solo un pop-up activo para actualizar apps. */
    private final AtomicBoolean promptShowing = new AtomicBoolean(false);

    /** Minutos que se pospone un aviso (propiedad {@code asistec.snoozeMinutes}). */
    private static final long SNOOZE_MINUTES =
            Long.getLong("asistec.snoozeMinutes", 30L);

    /** Devuelve la actualización lista (descargada+verificada) o null. */
    public PendingUpdate pendingUpdate(String appId) { return ready.get(appId); }

    /** true si hay una versión lista para instalar USABLE: archivo
     *  registrado y aún presente en disco. Un archivo borrado manualmente
     *  no cuenta como "lista". */
    public boolean isUpdateReady(String appId) {
        PendingUpdate p = ready.get(appId);
        // A registered entry whose file was deleted, or that has no file, does not count as ready.
        return p != null && p.file() != null
                && java.nio.file.Files.exists(p.file());
    }

    /** Descarta la actualización lista registrada para la app. */
    public void clearPending(String appId) { ready.remove(appId); }

    public void start(TrayService tray) {
        this.trayService = tray;
        // get() returns null until start() has run.
        instance = this;
        // Si actualizamos hace un rato, confirmá la versión NUEVA visiblemente.
        announceSelfUpdateIfJustUpdated();
        // Initial delay 0 makes the first check run at start, then every 30 minutes. The single
        // thread means checks never overlap.
        scheduler.scheduleAtFixedRate(this::checkUpdates, 0, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
        scheduler.scheduleAtFixedRate(this::remindIfPending, REMIND_INTERVAL_MINUTES, REMIND_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /** showNotification del tray (punto único para el toast-botón). */
    public void notifyTray(String title, String message,
                           java.awt.TrayIcon.MessageType type) {
        if (trayService != null) trayService.showNotification(title, message, type);
    }

    /**
     * Tras un auto-update EXITOSO, la versión instalada coincide con la que
     * intentamos instalar: se registra en el historial y, si no está en modo
     * silencioso, se emite una confirmación VISIBLE (tray). Luego se limpia
     * el marcador de "intento pendiente".
     */
    private void announceSelfUpdateIfJustUpdated() {
        String attempted = AppConfig.get("lastSelfUpdateAttempt", "");
        // A non-blank marker equal to the running version means the last self-update took effect.
        // A blank marker means no attempt is pending.
        if (!attempted.isBlank() && attempted.equals(AppConfig.TOOLBOX_VERSION)) {
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox",
                    "UPDATE", AppConfig.TOOLBOX_VERSION, true, null);
            // El aviso VISIBLE solo fuera del modo silencioso; en todo caso queda en el Historial.
            if (!AppConfig.silentUpdate()) {
                String resumen = changelogResumen(AppConfig.TOOLBOX_VERSION);
                String msg = "Ya estás en la v" + AppConfig.TOOLBOX_VERSION
                        + (resumen.isBlank() ? " — más fresco que nunca."
                        : ". Novedad: " + resumen);
                notifyTray("AsisTec ToolBox se actualizó", msg,
                        java.awt.TrayIcon.MessageType.INFO);
            }
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try { AppConfig.save(); } catch (Exception ignored) {}
            return;
        }
        // Hubo intento pero NO se actualizó (el relanzador nunca terminó de
        // reemplazar el JAR). Comparamos el JAR en DISCO con el que estaba al
        // intentar: si es el MISMO archivo, no se aplicó → rehabilitamos el
        // reintento limpiando el marcador, y el próximo check vuelve a intentar.
        String huella = AppConfig.get("lastSelfUpdateJar", "");
        // The marker stays set when the JAR on disk did change but the version did not match.
        // checkToolboxSelfUpdate then refuses to retry that same version.
        if (!attempted.isBlank() && !huella.isBlank()
                && huella.equals(SelfUpdateService.jarFingerprint())) {
            System.out.println("El intento de auto-update a " + attempted +
                    " no llegó a reemplazar el JAR (el relanzador no terminó): "
                    + "se rehabilita el reintento.");
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try { AppConfig.save(); } catch (Exception ignored) {}
        }
    }

    /** Primer punto del changelog de la versión actual (para el toast). */
    private String changelogResumen(String version) {
        try (java.io.InputStream in = getClass()
                .getResourceAsStream("/gt/asistec/toolbox/changelog.json")) {
            // A missing changelog resource yields an empty summary, which picks the generic toast
            // text.
            if (in == null) return "";
            java.util.List<java.util.Map<String, Object>> versions =
                    MAPPER.readValue(in,
                            new com.fasterxml.jackson.core.type.TypeReference<>() {});
            for (java.util.Map<String, Object> v : versions) {
                // Versions are compared as strings, and only the first item of the matching entry
                // is used.
                if (version.equals(String.valueOf(v.get("version")))
                        && v.get("items") instanceof java.util.List<?> items
                        && !items.isEmpty()) {
                    return String.valueOf(items.get(0));
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Fuerza un chequeo inmediato (al abrir el menú). */
    public void checkNow() { scheduler.submit(this::checkUpdates); }

    public int getPendingCount() { return pendingCount.get(); }

    /**
     * shutdownNow interrupts a running check and discards pending snooze re-evaluations.
     */
    public void shutdown() { scheduler.shutdownNow(); }

    /**
     * Un tick NO debe morir en SILENCIO: {@code scheduleAtFixedRate}
     * cancela las ejecuciones futuras en CUANTO una corrida lanza. Esto es
     * el guardado de ÚLTIMO NIVEL: si CUALQUIER cosa del ciclo truena, el
     * siguiente chequeo debe ocurrir. Por eso se captura Throwable.
     */
    private void checkUpdates() {
        // Throwable is caught because one escaping run would cancel every future run of
        // scheduleAtFixedRate.
        try {
            checkUpdatesUnguarded();
        } catch (Throwable t) {
            System.err.println("Ciclo de chequeo de actualizaciones falló: " + t);
        }
    }

    private void checkUpdatesUnguarded() {
        // 1) Auto-update del propio ToolBox (no en desarrollo)
        checkToolboxSelfUpdate();

        // 2) Chequear updates de apps instaladas
        try {
            List<AppInfo> apps;
            // Si hay sesión, el registro manda. El mock solo con sesión cerrada
            // o si el servidor no responde.
            if (AuthService.isLoggedIn()) {
                try {
                    apps = registryService.loadFromServer();
                } catch (AppRegistryService.SessionExpiredException revoked) {
                    // A revoked session also wipes the ready updates and the badge, and the return
                    // skips pre-downloads, dependency sync and the heartbeat for this cycle.
                    try { AuthService.logout(); } catch (Exception ignored) {}
                    pendingCount.set(0);
                    ready.clear();
                    if (trayService != null) {
                        trayService.clearBadge();
                        trayService.showNotification("Sesión cerrada",
                                "Tu cuenta de AsisTec ya no está activa. "
                                        + "Inicia sesión nuevamente.",
                                java.awt.TrayIcon.MessageType.WARNING);
                    }
                    return;
                } catch (Exception netErr) {
                    // Any other server error falls back to the mock list, so the cycle still runs.
                    apps = registryService.loadFromMock();
                }
            } else {
                apps = registryService.loadFromMock();
            }
            long updates = apps.stream().filter(AppInfo::hasUpdate).count();
            // The long count is narrowed to int for the badge and the counter.
            pendingCount.set((int) updates);

            if (updates > 0) {
                trayService.showUpdateBadge((int) updates);
            } else {
                trayService.clearBadge();
            }

            // Pre-descarga PROACTIVA: el usuario NO pide nada. Si hay
            // update, se baja en segundo plano y SOLO se notifica cuando
            // ya está verificada y lista.
            for (var app : apps) {
                if (app.hasUpdate() && app.update != null
                        && app.update.url != null
                        && !app.update.url.isBlank()) {
                    ensureDownloaded(app);
                }
            }

            // Dependencias de apps instaladas (utilidades/prerrequisitos).
            new DependencyResolver().syncInstalledUtilities(apps, null);

            // Repara el inventario si alguna acción quedó sin reportar.
            gt.asistec.toolbox.service.InventoryService.reportHeartbeat();

        } catch (Exception e) {
            System.err.println("Error buscando actualizaciones: " + e.getMessage());
        }
    }

    /**
     * Descarga en SEGUNDO PLANO la versión nueva de una app y la verifica
     * por sha256. Cache: una sola descarga por (appId, version). Al terminar
     * exitosamente se evalúa el auto-update/prompt.
     */
    private void ensureDownloaded(gt.asistec.toolbox.model.AppInfo app) {
        final String appId = app.id;
        final String version = app.update.version;
        if (version == null || version.isBlank()) return;

        // ¿Ya tengo esta versión bajada, verificada y con archivo EN DISCO?
        // Si el archivo se borró manualmente, NO hay caché: se re-descarga.
        PendingUpdate cur = ready.get(appId);
        // Skips the whole step only when the same version is registered and its file is still on
        // disk. A newer version or a deleted file falls through to download again.
        if (cur != null && version.equals(cur.version())
                && cur.file() != null
                && java.nio.file.Files.exists(cur.file())) return;

        try {
            java.nio.file.Path dir = gt.asistec.toolbox.util.PlatformUtil
                    .getAppDataDir().resolve("updates").resolve(appId);
            java.nio.file.Files.createDirectories(dir);
            // Nombre POR VERSIÓN.
            java.nio.file.Path file = dir.resolve(version + ".7z");
            // Cachés .7z de OTRAS versiones: las purgamos (evita acumular cientos de MB
            // entre versiones); conservamos solo `file`.
            purgeStaleCache(dir, version + ".7z");

            // DEDUP: si el .7z de ESTA versión YA está en disco y su sha256
            // coincide, NO se baja de nuevo (cero tráfico).
            boolean cached = java.nio.file.Files.exists(file)
                    && gt.asistec.toolbox.service.DownloadService.verifyFile(
                            file, app.update.sha256);
            if (!cached) {
                gt.asistec.toolbox.service.DownloadService.download(
                        app.update.url, app.update.sha256,
                        app.update.signature, file, null,
                        new gt.asistec.toolbox.service.DownloadService.Telemetry(
                                appId, version, gt.asistec.toolbox.service
                                        .DownloadService.fileName(app.update.url))).get();
            }
            // Guardia dura: nunca registrar un "listo" sin archivo real.
            if (!java.nio.file.Files.exists(file)) {
                System.err.println("[Update] el archivo descargado desapareció: "
                        + file);
                return;
            }

            // Replaces any entry for an older version of the same app, and is reached only after
            // the file was confirmed on disk.
            ready.put(appId, new PendingUpdate(version, app.update.changelog, file));
            String key = appId + "@" + version;
            if (notified.add(key)) {
                notifyTray("Actualización lista",
                        app.name + " v" + version + " está lista para actualizar.",
                        java.awt.TrayIcon.MessageType.INFO);
            }
            maybeAutoUpdateOrPrompt(app);
        } catch (Exception e) {
            System.err.println("[Update] no se pudo pre-descargar " + appId
                    + " v" + version + ": " + e.getMessage());
        }
    }

    /**
     * Borra los cachés .7z de versiones ANTERIORES de la carpeta (todos los .7z
     * excepto {@code keep}). Evita acumular cientos de MB entre versiones.
     */
    private void purgeStaleCache(java.nio.file.Path dir, String keep) {
        // try-with-resources closes the directory stream. A file that cannot be deleted is skipped
        // without stopping the purge.
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
            s.filter(p -> {
                String n = p.getFileName().toString();
                return n.endsWith(".7z") && !n.equals(keep);
            }).forEach(p -> {
                try { java.nio.file.Files.deleteIfExists(p);
                    System.out.println("[Update] caché: borrado .7z obsoleto " + p.getFileName());
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * App recién pre-descargada y verificada. Si está pospuesta, no se
     * pregunta. Una app a la vez (las demás esperan en cola): si la app está
     * abierta se muestra el pop-up de actualización; si está cerrada se
     * auto-actualiza en silencio.
     */
    private void maybeAutoUpdateOrPrompt(gt.asistec.toolbox.model.AppInfo app) {
        // The ToolBox itself and utilities are never prompted or auto-updated through this path.
        if (app.id == null || app.isUtility()
                || "asistec-toolbox".equals(app.id)) return;

        // Demasiados intentos fallidos para esta versión → bloqueada local.
        if (app.update != null
                && gt.asistec.toolbox.service.UpdateAttempts.blocked(
                        app.id, app.update.version)) {
            // The flag is only marked on the app. The prompt or silent update still proceeds and
            // the window decides what to do with it.
            app.closeBlockedLocally = true;
        }

        // ¿Pospuesta y todavía dentro del plazo? No volver a preguntar.
        // Memoria primero; si ToolBox se reinició, la lee de AppConfig.
        java.time.Instant until = snoozedUntil.get(app.id);
        if (until == null) {
            long stored = AppConfig.snoozedUntil(app.id);
            // Only a positive stored value counts as a snooze, so 0 (cleared) falls through to
            // prompting.
            if (stored > 0) until = java.time.Instant.ofEpochMilli(stored);
        }
        if (until != null) {
            // A snoozed app returns before taking the prompt slot, so it neither blocks nor joins
            // the queue. An expired snooze is cleared in memory and in AppConfig, with 0 as the
            // stored "no snooze" value.
            if (java.time.Instant.now().isBefore(until)) return;
            snoozedUntil.remove(app.id);
            AppConfig.setSnoozedUntil(app.id, 0);
        }

        // Una sola a la vez; las demás esperan su turno.
        if (!promptShowing.compareAndSet(false, true)) {
            synchronized (promptQueue) {
                boolean already = promptQueue.stream()
                        .anyMatch(a -> a.id.equals(app.id));
                if (!already) promptQueue.addLast(app);
            }
            return;
        }
        java.nio.file.Path installDir;
        try {
            // If the install dir cannot be resolved, the slot is released so queued apps still get
            // their turn.
            installDir = InstallerService.installedDir(app.id);
        } catch (Exception e) {
            onPromptClosed(); // error puntual: no bloquear la cola
            return;
        }
        // App abierta → pop-up; cerrada → actualización silenciosa.
        if (AppProcessService.isRunning(installDir)) {
            // The slot stays held while the window is open and is released by the window's hidden
            // callback.
            javafx.application.Platform.runLater(
                    () -> showUpdatePromptWindow(app));
        } else {
            javafx.application.Platform.runLater(
                    () -> runSilentAutoUpdate(app, installDir));
        }
    }

    /** Llamar al cerrar UN popup: libera y dispara la siguiente app
     *  pendiente (cola FIFO). */
    private void onPromptClosed() {
        promptShowing.set(false);
        AppInfo next;
        // The next app goes back through the full check, so its snooze and blocked state are
        // re-read at dequeue time rather than at enqueue time. One that is still snoozed does not
        // take the slot, so the following one is tried until one takes it or the queue is empty.
        do {
            synchronized (promptQueue) {
                next = promptQueue.pollFirst();
            }
            if (next != null) maybeAutoUpdateOrPrompt(next);
        } while (next != null && !promptShowing.get());
    }

    /**
     * Pop-up de actualización: versión y changelog (de la descarga lista o,
     * si no hay, del registro), "Actualizar ahora" y "Recordar en 30 minutos".
     */
    private void showUpdatePromptWindow(AppInfo app) {
        PendingUpdate pending = ready.get(app.id);
        // Prefers the verified download's version and changelog, falling back to the registry
        // entry, and uses an empty version when neither exists.
        String version = pending != null ? pending.version()
                : (app.update != null ? app.update.version : "");
        String changelog = pending != null ? pending.changelog()
                : (app.update != null ? app.update.changelog : null);

        AppActionController win = AppActionController.openWindow();
        if (win == null) { // ventana no disponible: liberar la cola
            onPromptClosed();
            return;
        }
        win.setApp(app);
        // Cerrar la ventana por cualquier vía libera la cola.
        win.setOnHiddenCallback(this::onPromptClosed);

        win.beginUpdatePrompt(version, changelog,
                "Actualizar ahora", () -> onPromptUpdateClicked(win, app),
                "Recordar en 30 minutos",
                () -> scheduleSnooze(app));
        win.showRestartWarning(app.name);
    }

    /** "Actualizar ahora": busca la instalación y aplica el update bajo
     *  la misma ventana. */
    private void onPromptUpdateClicked(AppActionController win, AppInfo app) {
        win.showProgress();
        win.phase("Preparando actualización de " + app.name + "…");
        win.setProgress(-1);
        win.stats("");

        // Runs off the FX thread because install lookup and apply block.
        Thread t = new Thread(() -> {
            java.nio.file.Path installDir;
            try {
                installDir = InstallerService.installedDir(app.id);
            } catch (Exception e) {
                javafx.application.Platform.runLater(() -> win.finishError(
                        "No se encontró la instalación: " + e.getMessage(),
                        null, null));
                return;
            }
            runSilentApply(win, app, installDir, false);
        }, "prompt-update");
        t.setDaemon(true);
        t.start();
    }

    /** Pospone: registra el evento y vuelve a evaluar en {@code asistec.snoozeMinutes}. */
    private void scheduleSnooze(AppInfo app) {
        gt.asistec.toolbox.service.HistoryService.record(app.id, app.name,
                "POSTPONED",
                app.update != null ? app.update.version : null, true, null);
        // With the default of 30 minutes this is 1800 s. The asistec.snoozeMinutes property
        // changes both this deadline and the scheduled delay.
        java.time.Instant until = java.time.Instant.now()
                .plusSeconds(SNOOZE_MINUTES * 60);
        snoozedUntil.put(app.id, until);
        AppConfig.setSnoozedUntil(app.id, until.toEpochMilli()); // sobrevive a reinicio
        // The re-evaluation runs on the single update-checker thread, so it is serialised with the
        // periodic checks. It is dropped if shutdown() runs first.
        scheduler.schedule(() -> maybeAutoUpdateOrPrompt(app),
                SNOOZE_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Auto-actualiza una app cerrada SIN pregunta: abre la ventana de progreso
     * y aplica el update con el mismo cuerpo que el botón "Actualizar ahora".
     */
    private void runSilentAutoUpdate(AppInfo app, java.nio.file.Path installDir) {
        AppActionController win = AppActionController.openWindow();
        if (win == null) { onPromptClosed(); return; } // no bloquear la cola
        win.setApp(app);
        win.setOnHiddenCallback(this::onPromptClosed);
        // Sin beginUpdatePrompt: no pintamos "Actualizar ahora".
        runSilentApply(win, app, installDir, true);
    }

    /** Cuerpo compartido: verificar/descargar → cerrar la app → instalar, todo
     *  bajo el popup. Éxito: "Actualizado" + toast. Fallo: mensaje con
     *  "Reintentar". */
    private void runSilentApply(AppActionController win, AppInfo app,
                                java.nio.file.Path installDir, boolean silent) {
        // This method is reached from the FX thread (silent path) and from a worker thread (button
        // path), so UI changes are always posted with runLater.
        javafx.application.Platform.runLater(() -> {
            win.showProgress();
            win.phase("Actualizando " + app.name + "…");
            win.setProgress(-1);
            win.stats("");
        });

        Thread t = new Thread(() -> {
            // La versión que se quiere lograr (para UpdateAttempts).
            String targetVersion = app.update != null ? app.update.version : null;
            try {
                var art = AppUpdateExecutor.pickFresh(app,
                        a -> a.update, "No hay actualización disponible.");
                // A null result means no cached file matches the sha256, and only then is a fresh
                // copy fetched into a new temp directory.
                java.nio.file.Path file =
                        AppUpdateExecutor.cachedIfMatches(app.id, art.sha256);
                // ¿Estaba cerrada la app al empezar? Si abre durante la descarga
                // NO se cierra en silencio: se cede al popup.
                boolean wasClosed = !AppProcessService.isRunning(installDir);
                if (file == null) {
                    // Sin caché válida: se baja AHORA con la barra en la ventana.
                    java.nio.file.Path tmpDir =
                            java.nio.file.Files.createTempDirectory("asistec-autoupd-");
                    java.nio.file.Path dest = tmpDir.resolve(app.id + "-update.7z");
                    file = AppUpdateExecutor.downloadWithRetry(app, dest,
                            "Descargando " + app.name + "…", art,
                            a -> a.update, "No hay actualización disponible.",
                            win.asProgressSink());
                }
                // wasClosed was sampled before the download, and this deep check runs after it. If
                // the app was opened in between, it is not closed silently. The progress window is
                // closed first, then the interactive prompt is opened, both on the FX thread.
                // Solo en modo silencioso: tras "Actualizar ahora" no se vuelve a preguntar.
                if (silent && wasClosed && AppProcessService.isRunningDeep(installDir)) {
                    gt.asistec.toolbox.util.AppCloseLog.log(app.id,
                            "abrió durante la descarga → se cancela el modo "
                            + "silencioso y se pregunta");
                    javafx.application.Platform.runLater(() -> {
                        // El turno pasa al pop-up: cerrar esta ventana no lo libera.
                        win.setOnHiddenCallback(null);
                        win.close();
                        showUpdatePromptWindow(app);
                    });
                    return;
                }
                AppUpdateExecutor.ApplyResult r = AppUpdateExecutor.apply(app,
                        installDir, file, closeUi(win, app), win.asProgressSink());
                // Recorded only after apply returned without throwing, against the version
                // captured before the work began.
                gt.asistec.toolbox.service.UpdateAttempts.recordSuccess(app.id, targetVersion);
                javafx.application.Platform.runLater(() -> {
                    win.finishOk();
                    notifyTray("Actualización completa",
                            app.name + " se actualizó a la v"
                                    + r.manifest().version + ".",
                            java.awt.TrayIcon.MessageType.INFO);
                    // La versión instalada cambió YA: se reporta el inventario ahora.
                    gt.asistec.toolbox.service.InventoryService.reportAsync();
                });
            } catch (InstallerService.UpdateAbortedException aborted) {
                // Abortado (no es un fallo): se pospone el aviso.
                scheduleSnooze(app);
                if (aborted.pospuesto()) {
                    // Pospuesto por el operador: se CIERRA el popup.
                    javafx.application.Platform.runLater(win::close);
                } else {
                    // "Reintentar" quita primero la pospuesta recién puesta; si no, no haría nada.
                    javafx.application.Platform.runLater(() -> win.finishError(
                            gt.asistec.toolbox.service.AppCloseService
                                    .porQueNoSePudo(aborted.outcome, app.name),
                            () -> {
                                snoozedUntil.remove(app.id);
                                AppConfig.setSnoozedUntil(app.id, 0);
                                maybeAutoUpdateOrPrompt(app);
                            }, null));
                }
            } catch (Exception e) {
                // Fracaso de VERDAD (descarga/cierre/instalación).
                gt.asistec.toolbox.service.UpdateAttempts.recordFailure(app.id, targetVersion);
                javafx.application.Platform.runLater(() -> win.finishError(
                        errorMessage(app, e),
                        () -> maybeAutoUpdateOrPrompt(app), null));
            }
        }, "silent-auto-update");
        t.setDaemon(true);
        t.start();
    }

    /** Texto del fallo: FileInUse → su mensaje + "reinicia y reintenta". */
    private String errorMessage(AppInfo app, Exception e) {
        if (e instanceof FileInUseException fiu) {
            return fiu.userMessage(app.name)
                    + "\nReinicia el equipo y presiona Reintentar.";
        }
        return "No se pudo actualizar " + app.name + ": " + e.getMessage();
    }

    /** Puente del cierre de la app → ventana del popup (cierre, cuenta
     *  regresiva, cancelación y decisión de forzar). */
    private AppCloseService.CloseUi closeUi(AppActionController win, AppInfo app) {
        return new AppCloseService.CloseUi() {
            @Override public void closing(String appName) {
                javafx.application.Platform.runLater(() ->
                        win.showClosing(appName, null));
            }
            @Override public void countdown(int secondsLeft) {
                javafx.application.Platform.runLater(
                        () -> win.tickClosing(secondsLeft));
            }
            @Override public boolean cancelled() { return win.isCancelled(); }
            @Override public AppCloseService.ForceDecision askForce(
                    List<String> alive) {
                // askForce bloquea el hilo del auto-update: se presenta la decisión
                // en la ventana y se espera. Si la ventana se cancela, se pospone
                // para no colgar el auto-update.
                java.util.concurrent.ArrayBlockingQueue<AppCloseService.ForceDecision> answer =
                        new java.util.concurrent.ArrayBlockingQueue<>(1);
                javafx.application.Platform.runLater(() -> win.showForcePrompt(app.name, alive,
                        () -> answer.offer(AppCloseService.ForceDecision.WAIT_MORE),   // "Seguir esperando"
                        () -> win.beginAuthCustom("Forzar el cierre de " + app.name,
                                "Vas a cerrar " + app.name + " a la fuerza. Todo lo que no "
                                        + "esté guardado (órdenes o mesas sin cobrar) se perderá. "
                                        + "Ingresa la clave de AsisTec para confirmar.",
                                "Forzar el cierre",
                                () -> answer.offer(AppCloseService.ForceDecision.FORCE), false),
                        () -> answer.offer(AppCloseService.ForceDecision.POSTPONE)));         // "Aún no puedo cerrarla"
                try {
                    // Polling every 300 ms instead of a blocking take lets the worker notice a
                    // cancelled window even when no button was ever pressed. The queue holds one
                    // answer, so a second click before the poll is dropped by offer.
                    while (true) {
                        AppCloseService.ForceDecision d = answer.poll(300,
                                java.util.concurrent.TimeUnit.MILLISECONDS);
                        // A decision that arrives after the window was cancelled is still turned
                        // into POSTPONE, so cancelling always wins over a late button click.
                        if (d != null) return win.isCancelled()
                                ? AppCloseService.ForceDecision.POSTPONE : d;
                        if (win.isCancelled()) return AppCloseService.ForceDecision.POSTPONE;
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and treats the interruption as a
                    // postponement, so the close flow is never left waiting.
                    Thread.currentThread().interrupt();
                    return AppCloseService.ForceDecision.POSTPONE;
                }
            }
        };
    }

    /** Auto-update del ToolBox con barra de descarga en toast. */
    private void checkToolboxSelfUpdate() {
        if (selfUpdating.get()) return;

        // En desarrollo el auto-update no aplica.
        if (PlatformUtil.isDev()) {
            return;
        }

        // Sistemas sin auto-update: ahí el ToolBox se actualiza a mano.
        if (!SelfUpdateService.selfUpdateAllowedHere()) {
            System.out.println("Auto-update del ToolBox no disponible en este sistema ("
                    + PlatformUtil.osDisplayName() + "): la actualización es manual por ahora.");
            return;
        }
        try {
            // Se pide la versión para la arquitectura; fuera de Windows también el SO.
            String latestQuery = "/api/toolbox/latest?arch=" + PlatformUtil.archKey()
                    + (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS
                       ? "" : "&os=" + PlatformUtil.osKey());
            HttpResponse<String> r =
                    ApiService.get(latestQuery);
            // A non-200 reply ends the attempt quietly without touching the selfUpdating flag or
            // the markers.
            if (r.statusCode() != 200) return;

            ToolboxRelease latest = ApiService.parseBody(r, ToolboxRelease.class);
            if (latest == null || latest.version == null || latest.url == null) return;

            // Candado anti-brick: solo versiones puramente numéricas se comparan;
            // si no lo es → rechazo (ni barra ni intento).
            if (!gt.asistec.toolbox.util.VersionComparator.isStrictlyNumeric(latest.version)) {
                System.err.println("Auto-update del ToolBox rechazado: la versión publicada \""
                        + latest.version + "\" no es puramente numérica (candado anti-brick).");
                return;
            }
            if (!gt.asistec.toolbox.util.VersionComparator.isNewer(latest.version, AppConfig.TOOLBOX_VERSION)) return;

            // Si esta misma versión ya se intentó y la instalada no cambió, no se reintenta.
            if (!latest.version.equals(AppConfig.get("lastSelfUpdateAttempt", ""))) {
                // No correr dos a la vez.
                if (selfUpdating.compareAndSet(false, true)) {
                    AppConfig.set("lastSelfUpdateAttempt", latest.version);
                    AppConfig.set("lastSelfUpdateJar", SelfUpdateService.jarFingerprint());
                    try { AppConfig.save(); } catch (Exception ignored) {}
                    if (trayService != null && !AppConfig.silentUpdate()) {
                        trayService.showNotification("AsisTec ToolBox",
                                "Actualizando a la versión " + latest.version + "...",
                                java.awt.TrayIcon.MessageType.INFO);
                    }
                    String url = ApiService.resolveUrl(latest.url);
                    // Runs on the update-checker thread and blocks it until applyUpdate returns or
                    // throws.
                    runSelfUpdateWithProgress(url, latest.sha256, latest.signature, latest.version);
                }
                return;
            }
            System.out.println("Auto-update suspendido para " + latest.version
                    + ": ya se intentó y la versión instalada no cambió. Revisa que el JAR publicado tenga TOOLBOX_VERSION="
                    + latest.version + ".");
            return;
        } catch (Exception e) {
            // Releases the gate so an exception here does not block every later check.
            selfUpdating.set(false);
            System.err.println("Auto-update del ToolBox falló: " + e.getMessage());
        }
    }

    /** Descarga la nueva versión del ToolBox mostrando progreso en el toast. */
    private void runSelfUpdateWithProgress(String url, String sha256, String signature, String version) {
        // Toast de descarga solo fuera del modo silencioso; en silencioso queda
        // NULL (los callbacks guardan contra null). El update se APLICA igual.
        SelfUpdateToast toast = AppConfig.silentUpdate() ? null : showSelfUpdateToast();

        try {
            SelfUpdateService.applyUpdate(url, sha256, signature, version,
                    pr -> {
                        if (toast != null) {
                            javafx.application.Platform.runLater(
                                    () -> { toast.setProgress(pr.fraction());
                                            toast.setStats(gt.asistec.toolbox.util.DownloadFormat.stats(pr)); });
                        }
                    });
        } catch (Throwable dlErr) {
            // Fallo de descarga/verificación: libera el gate y avisa.
            selfUpdating.set(false);
            // Se limpia el intento pendiente para que el próximo check vuelva a intentar.
            AppConfig.set("lastSelfUpdateAttempt", "");
            AppConfig.set("lastSelfUpdateJar", "");
            try { AppConfig.save(); } catch (Exception ignored) { }
            gt.asistec.toolbox.service.HistoryService.record("asistec-toolbox", "AsisTec ToolBox",
                    "UPDATE", version, false,
                    dlErr.getMessage());
            System.err.println("Auto-update del ToolBox falló: " + dlErr.getMessage());
            // El aviso de fallo solo si hay toast.
            if (toast != null) {
                javafx.application.Platform.runLater(() -> toast.showError(
                        "No se pudo descargar la actualización. Se reintentará."));
            }
        }
    }

    /** Crea el toast de auto-actualización (en el hilo FX) y lo RETORNA para
     *  poder empujarle el progreso de la descarga. Espera hasta 10 s; si no
     *  se pudo crear a tiempo devuelve null. */
    private SelfUpdateToast showSelfUpdateToast() {
        // A one-slot array lets the FX lambda hand back the toast, since locals captured by a
        // lambda must stay effectively final.
        final SelfUpdateToast[] holder = new SelfUpdateToast[1];
        final java.util.concurrent.CountDownLatch toastReady = new java.util.concurrent.CountDownLatch(1);
        javafx.application.Platform.runLater(() -> {
            try {
                holder[0] = SelfUpdateToast.show();
            } catch (Exception e) {
                System.err.println("No se pudo mostrar el toast de actualización: " + e.getMessage());
            } finally {
                // Counted down in finally so the waiting thread is released even when show()
                // throws.
                toastReady.countDown();
            }
        });
        try {
            // Waits at most 10 s. A toast created later than that is never returned, and the
            // download goes on without progress.
            toastReady.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }

    private void remindIfPending() {
        int count = pendingCount.get();
        if (count > 0) {
            trayService.showNotification(
                    "Recordatorio — Actualizaciones pendientes",
                    count + " aplicación(es) esperando actualización. "
                            + "Abra AsisTec ToolBox para instalar.",
                    java.awt.TrayIcon.MessageType.WARNING
            );
        }
    }
}
