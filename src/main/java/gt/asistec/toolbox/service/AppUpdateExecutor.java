package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;

import java.io.IOException;

/**
 * Ejecutor compartido de actualización por app: re-fetch fresco del registro,
 * descarga con reintento (URL re-resuelta), apply (cerrar→escribir→relanzar) y
 * limpieza del staging.
 *
 * <p>El ejecutor <b>no da feedback visual</b> ni pide confirmación: reporta el
 * progreso por el {@link ProgressSink} y delega la decisión de cierre al
 * {@link gt.asistec.toolbox.service.AppCloseService.CloseUi} recibido.</p>
 */
public class AppUpdateExecutor {

    private AppUpdateExecutor() {}

    /** Canal de progreso (fase/fracción/estadísticas) que cada superficie implementa a su gusto. */
    public interface ProgressSink {
        void phase(String phase);
        void progress(double fraction);
        void stats(String text);
    }

    /** Resultado de aplicar: el manifest para marcar la app instalada y si la cerramos NOSOTROS. */
    public record ApplyResult(AppManifest manifest, boolean weClosedIt) {}

    /** Re-fetch FRESCO del registro justo antes del download; también toma el
     *  {@code update} vigente. Tira si ya no hay artefacto. */
    public static Artifact pickFresh(AppInfo app, java.util.function.Function<AppInfo, Artifact> pick,
                                     String noneMsg) throws Exception {
        AppInfo fresh = new AppRegistryService().loadAppFresh(app.id);
        Artifact art = fresh != null ? pick.apply(fresh) : null;
        if (art == null || art.url == null || art.url.isBlank()) throw new IOException(noneMsg);
        // A fresh entry without update does not clear the current one. Fresh cannot be null here,
        // since the null art check already threw.
        if (fresh.update != null) app.update = fresh.update;
        return art;
    }

    /** Ruta del instalador pendiente en staging si existe y su SHA coincide; si no, {@code null}. */
    public static java.nio.file.Path cachedIfMatches(String appId, String sha) {
        UpdateService svc = UpdateService.get();
        UpdateService.PendingUpdate pending = svc != null ? svc.pendingUpdate(appId) : null;
        if (pending != null && pending.file() != null && java.nio.file.Files.exists(pending.file())
                && gt.asistec.toolbox.service.DownloadService.verifyFile(pending.file(), sha)) {
            return pending.file();
        }
        return null;
    }

    /** Descarga validada con SHA, reportando en vivo al {@link ProgressSink}. Si falla,
     *  re-resuelve el artefacto (re-fetch fresco) y reintenta UNA vez. */
    public static java.nio.file.Path downloadWithRetry(AppInfo app, java.nio.file.Path dest,
                              String phase, Artifact initial,
                              java.util.function.Function<AppInfo, Artifact> pick,
                              String noneMsg, ProgressSink sink) throws Exception {
        try {
            return doDownload(initial.url, initial.sha256, initial.signature, dest, phase, sink,
                    new DownloadService.Telemetry(app.id, initial.version, DownloadService.fileName(initial.url)));
        } catch (Exception firstFail) {
            Artifact again;
            try { again = pickFresh(app, pick, noneMsg); }
            catch (Exception reFetch) { throw firstFail; }     // ya no hay nada → el fallo original manda
            return doDownload(again.url, again.sha256, again.signature, dest, phase, sink,
                    new DownloadService.Telemetry(app.id, again.version, DownloadService.fileName(again.url)));
        }
    }

    /** Descarga y espera el resultado, reportando fracción y estadísticas al {@link ProgressSink};
     *  un fallo de la descarga se relanza con su causa original. */
    public static java.nio.file.Path doDownload(String url, String sha, String signature, java.nio.file.Path dest,
                                                String phase, ProgressSink sink,
                                                DownloadService.Telemetry telemetry) throws Exception {
        // The sink is optional; with null, all reporting is skipped.
        if (sink != null) {
            sink.phase(phase);
            sink.progress(0);
            sink.stats("");
        }
        try {
            return DownloadService.downloadTracked(url, sha, signature, dest, pr -> {
                if (sink != null) {
                    sink.progress(pr.fraction());
                    sink.stats(gt.asistec.toolbox.util.DownloadFormat.stats(pr));
                }
            }, telemetry).get();
        } catch (java.util.concurrent.ExecutionException ee) {
            // Unwraps the future's wrapper so the message is the download's own, falling back to
            // the wrapper when it has no cause.
            Throwable c = ee.getCause() != null ? ee.getCause() : ee;
            throw new Exception(c.getMessage(), c);
        }
    }

    /**
     * Aplica la actualización: cierra la app si hace falta, respalda la configuración,
     * escribe y relanza si la cerramos nosotros. Al terminar libera el pendiente y
     * borra el instalador del staging. Si la cerramos y el apply no se completó, la
     * relanza desde el manifest previo. Tira en fallo de apply.
     */
    public static ApplyResult apply(AppInfo app, java.nio.file.Path installDir, java.nio.file.Path file,
                                    gt.asistec.toolbox.service.AppCloseService.CloseUi ui,
                                    ProgressSink sink) throws Exception {
        if (sink != null) {
            sink.phase("Instalando " + app.name + "…");
            sink.progress(0);
            sink.stats("");
        }
        // Manifest previo, para poder relanzar si la actualización no se aplica.
        gt.asistec.toolbox.model.AppManifest before = null;
        try { before = gt.asistec.toolbox.service.InstallerService.loadManifest(app.id); }
        catch (Exception e) { gt.asistec.toolbox.util.AppCloseLog.log(app.id,
                "no se pudo leer el manifest previo: " + e.getMessage()); }

        // Arreglos de un elemento para que la lambda de cierre pueda escribirlos.
        boolean[] weClosed = {false};
        gt.asistec.toolbox.service.AppCloseService.CloseOutcome[] motivo = {null};
        boolean applied = false;
        try {
            gt.asistec.toolbox.model.AppManifest manifest = gt.asistec.toolbox.service.InstallerService.applyUpdate(file, app.id, app.folderName(), app.isShared(), false, p -> {
                if (sink != null) {
                    sink.progress(p);
                    sink.stats(Math.round(p * 100) + "%");
                }
            }, (targets, dir) -> {
                // Cierra según closePolicy; si no se puede escribir, aborta guardando el motivo.
                // El respaldo de configuración va después de cerrar y antes de escribir.
                AppCloseService.CloseResult r = closeIfNeeded(app, dir, targets, ui, sink);
                // Set before the canWrite check, so if the app was closed but writing is refused,
                // the finally block still relaunches it.
                weClosed[0] = r.weClosedIt();
                if (!r.canWrite()) {
                    motivo[0] = r.outcome();
                    return false;
                }
                // Runs only once writing is allowed: after closing and before any file is
                // replaced.
                backupBeforeWriting(app);
                return true;
            });
            // Set as soon as applyUpdate returns; a later exception, for example from
            // clearPending, does not trigger the old-manifest relaunch on top of the new version.
            applied = true;
            app.installedVersion = manifest.version;
            // An app that was not running before the update stays closed.
            if (weClosed[0]) relaunch(app, manifest);
            UpdateService svc = UpdateService.get();
            if (svc != null) svc.clearPending(app.id);
            // Reached only on success; on failure the pending entry and the staged file are kept,
            // so cachedIfMatches can reuse them when the SHA still matches.
            try { java.nio.file.Files.deleteIfExists(file); } catch (Exception ignored) { }
            return new ApplyResult(manifest, weClosed[0]);
        } catch (InstallerService.UpdateAbortedException aborted) {
            if (motivo[0] != null) {
                gt.asistec.toolbox.util.AppCloseLog.log(app.id, "actualización abortada · motivo=" + motivo[0]);
                // Rethrown with the close outcome attached so the caller learns why writing was
                // refused; the message is kept.
                throw new InstallerService.UpdateAbortedException(aborted.getMessage(), motivo[0]);
            }
            throw aborted;
        } finally {
            // Si cerramos y la actualización NO se aplicó, relanzamos desde el manifest previo.
            if (weClosed[0] && !applied) {
                gt.asistec.toolbox.util.AppCloseLog.log(app.id,
                        "la actualización no se aplicó → se relanza la app que cerramos");
                // Prefers the manifest read before the update and reads the current one only if
                // that read failed.
                gt.asistec.toolbox.model.AppManifest m = before;
                if (m == null) {
                    try { m = gt.asistec.toolbox.service.InstallerService.loadManifest(app.id); }
                    catch (Exception ignored) { }
                }
                if (m != null) {
                    try { gt.asistec.toolbox.service.InstallerService.launch(app.id, m); }
                    catch (Exception le) {
                        System.err.println("[update] no se pudo relanzar " + app.name + ": " + le.getMessage());
                        gt.asistec.toolbox.util.AppCloseLog.log(app.id, "FALLO al relanzar tras update fallida: " + le.getMessage());
                    }
                } else {
                    gt.asistec.toolbox.util.AppCloseLog.log(app.id, "FALLO al relanzar: no hay manifest legible");
                }
            }
        }
    }

    /** Decide el cierre según closePolicy. Si el auto-cierre no está permitido, no cierra
     *  nada pero prueba los archivos destino: si alguno está bloqueado el resultado es
     *  {@code DISABLED}; si no, {@code NOT_RUNNING}. Si está permitido, delega en
     *  {@link AppCloseService#closeForUpdate}. */
    private static AppCloseService.CloseResult closeIfNeeded(AppInfo app, java.nio.file.Path installDir,
                                      java.util.List<java.nio.file.Path> targets,
                                      AppCloseService.CloseUi ui, ProgressSink sink) {
        if (!app.autoCloseAllowed()) {
            // Política desactivada: no se cierra nada, pero sí se prueba el reemplazo.
            java.util.List<java.nio.file.Path> locked = gt.asistec.toolbox.util.OverlayTx.probeAside(targets);
            gt.asistec.toolbox.util.AppCloseLog.log(app.id, "auto-cierre DESACTIVADO (closePolicy="
                    + app.closePolicy + ") · bloqueados=" + locked.size());
            // weClosedIt is false in both cases, because nothing was closed.
            return locked.isEmpty()
                    ? new AppCloseService.CloseResult(AppCloseService.CloseOutcome.NOT_RUNNING, false, java.util.List.of(), java.util.List.of())
                    : new AppCloseService.CloseResult(AppCloseService.CloseOutcome.DISABLED, false, java.util.List.of(), locked);
        }
        if (sink != null) { sink.phase("Cerrando " + app.name + "…"); sink.progress(-1); }
        return AppCloseService.closeForUpdate(app.id, app.name, installDir, targets, ui);
    }

    /** Respalda la configuración (solo con sesión iniciada) antes de escribir. Un fallo no bloquea. */
    private static void backupBeforeWriting(AppInfo app) {
        if (!gt.asistec.toolbox.service.AuthService.isLoggedIn()) return;
        try {
            gt.asistec.toolbox.service.BackupService.backup(app.id);
            gt.asistec.toolbox.util.AppCloseLog.log(app.id, "respaldo de configuración OK antes de actualizar");
        } catch (Exception e) {
            // No bloquea: el update sigue.
            gt.asistec.toolbox.util.AppCloseLog.log(app.id,
                    "respaldo de configuración omitido (no aplica o no se pudo, no bloquea): " + e.getMessage());
        }
    }

    /** Relanza la app que la toolbox cerró (por su lanzador del manifest) tras actualizar. */
    private static void relaunch(AppInfo app, gt.asistec.toolbox.model.AppManifest manifest) {
        try {
            gt.asistec.toolbox.service.InstallerService.launch(app.id, manifest);
            gt.asistec.toolbox.util.AppCloseLog.log(app.id, "relanzada tras actualizar (por su lanzador del manifest)");
        } catch (Exception le) {
            System.err.println("Relaunch tras update falló: " + le.getMessage());
            gt.asistec.toolbox.util.AppCloseLog.log(app.id, "FALLO al relanzar tras actualizar: " + le.getMessage());
        }
    }
}
