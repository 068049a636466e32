package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.AppCloseLog;
import gt.asistec.toolbox.util.OverlayTx;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Path;
import java.util.List;

/**
 * Cierre de una app en ejecución para actualizarla: se le pide que se cierre (canal
 * cooperativo o cierre normal de sus procesos raíz), se espera con cuenta regresiva y, si no
 * cierra, el usuario decide entre seguir esperando, forzar o posponer. Al final se prueba que
 * los archivos a reemplazar se puedan apartar. Cada paso queda en {@link AppCloseLog}.
 */
public final class AppCloseService {

    private AppCloseService() {}

    /** Segundos de cada cuenta regresiva antes de preguntar si se fuerza. */
    static int esperaSegundos = 60;

    public enum CloseOutcome {
        /** No estaba abierta: se puede escribir. */
        NOT_RUNNING,
        /** Se cerró al pedírselo. */
        CLOSED,
        /** Se cerró a la fuerza. */
        FORCED,
        /** Cerrada (o no abierta), pero hay archivos que siguen en uso. */
        LOCKED,
        /** No se pudo leer la tabla de procesos: no se puede confirmar que esté cerrada. */
        UNKNOWN,
        /** El auto-cierre está desactivado y hay archivos en uso. */
        DISABLED,
        /** El usuario canceló o pospuso. */
        CANCELLED
    }

    public enum ForceDecision { WAIT_MORE, FORCE, POSTPONE }

    /** Cómo terminó el cierre: si la cerramos nosotros, qué sigue vivo y qué archivos están en uso. */
    public record CloseResult(CloseOutcome outcome, boolean weClosedIt, List<String> alive, List<Path> locked) {
        public boolean canWrite() {
            return outcome == CloseOutcome.NOT_RUNNING || outcome == CloseOutcome.CLOSED
                    || outcome == CloseOutcome.FORCED;
        }
    }

    /** Lo que el cierre le muestra y le pregunta al usuario. */
    public interface CloseUi {
        void closing(String appName);
        void countdown(int secondsLeft);
        boolean cancelled();
        ForceDecision askForce(List<String> alive);
    }

    public static CloseResult closeForUpdate(String appId, String appName, Path installDir,
                                             List<Path> targets, CloseUi ui) {
        AppProcessService.Owners o = AppProcessService.owners(installDir, 0);
        AppCloseLog.log(appId, "cierre para actualizar · procesos=" + o.labels()
                + (o.unknown() ? " · tabla de procesos DESCONOCIDA" : ""));
        if (o.isEmpty()) {
            // Una tabla ilegible nunca cuenta como "cerrada".
            if (o.unknown()) return result(appId, CloseOutcome.UNKNOWN, false, List.of(), List.of());
            return probe(appId, targets, CloseOutcome.NOT_RUNNING, false);
        }
        boolean forced = false;
        boolean first = true;
        while (true) {
            ui.closing(appName);
            if (first) {
                pedirCierre(appId, installDir, o);
                first = false;
            }
            long fin = System.currentTimeMillis() + esperaSegundos * 1000L;
            while (true) {
                if (ui.cancelled()) return result(appId, CloseOutcome.CANCELLED, false, o.labels(), List.of());
                o = AppProcessService.owners(installDir, 0);
                if (!o.unknown() && o.isEmpty()) {
                    return probe(appId, targets, forced ? CloseOutcome.FORCED : CloseOutcome.CLOSED, true);
                }
                long left = fin - System.currentTimeMillis();
                if (left <= 0) break;
                ui.countdown((int) ((left + 999) / 1000));
                try {
                    Thread.sleep(Math.min(1000, left));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return result(appId, CloseOutcome.CANCELLED, false, o.labels(), List.of());
                }
            }
            ui.countdown(0);
            // Sin procesos visibles pero con la tabla ilegible: no hay qué forzar ni cómo confirmar.
            if (o.isEmpty()) return result(appId, CloseOutcome.UNKNOWN, false, List.of(), List.of());
            List<String> alive = o.labels();
            ForceDecision d = ui.askForce(alive);
            AppCloseLog.log(appId, "no cerró a tiempo · siguen " + alive + " · decisión=" + d);
            if (d == ForceDecision.POSTPONE) return result(appId, CloseOutcome.CANCELLED, false, alive, List.of());
            if (d == ForceDecision.FORCE) {
                forzar(appId, o);
                forced = true;
            }
        }
    }

    /** Motivo, para el usuario, de un cierre que impide escribir. */
    public static String porQueNoSePudo(CloseOutcome outcome, String appName) {
        if (outcome == null) outcome = CloseOutcome.CANCELLED;
        return switch (outcome) {
            case DISABLED -> appName + " está abierta y no se cierra sola para actualizarse. "
                    + "Ciérrala y presiona Reintentar; no se modificó nada.";
            case LOCKED -> "Algunos archivos de " + appName + " siguen en uso por otro programa. "
                    + "No se modificó nada: reinicia el equipo y presiona Reintentar.";
            case UNKNOWN -> "No se pudo confirmar que " + appName + " esté cerrada (no se pudo leer la "
                    + "lista de procesos del equipo). No se modificó nada: ciérrala y presiona Reintentar.";
            case CANCELLED -> "Se pospuso la actualización de " + appName + "; sigue en la versión anterior.";
            default -> "No se pudo actualizar " + appName + ".";
        };
    }

    /** Canal cooperativo; si la app no lo tiene, cierre normal de sus procesos raíz. */
    private static void pedirCierre(String appId, Path installDir, AppProcessService.Owners o) {
        if (CoopCloseService.requestQuit(appId, installDir) == CoopCloseService.CoopResult.ACCEPTED) {
            AppCloseLog.log(appId, "se pidió el cierre por el canal cooperativo");
            return;
        }
        for (AppProcessService.Owned p : o.roots()) {
            try {
                if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
                    // Sin /F: la ventana recibe el aviso de cierre y la app puede guardar.
                    new ProcessBuilder("taskkill", "/PID", Long.toString(p.pid()))
                            .redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                } else {
                    ProcessHandle.of(p.pid()).ifPresent(ProcessHandle::destroy);
                }
                AppCloseLog.log(appId, "se pidió el cierre normal de " + p.label());
            } catch (Exception e) {
                AppCloseLog.log(appId, "no se pudo pedir el cierre de " + p.label() + ": " + e.getMessage());
            }
        }
    }

    /** Cierre a la fuerza del árbol de procesos de la app (hijos primero). */
    private static void forzar(String appId, AppProcessService.Owners o) {
        for (AppProcessService.Owned p : o.list()) {
            ProcessHandle.of(p.pid()).ifPresent(ph -> {
                ph.descendants().forEach(ProcessHandle::destroyForcibly);
                boolean ok = ph.destroyForcibly();
                AppCloseLog.log(appId, "cierre forzado de " + p.label() + (ok ? "" : " · RECHAZADO por el sistema"));
            });
        }
    }

    /** Ya cerrada: se prueba que los archivos a reemplazar se puedan apartar. */
    private static CloseResult probe(String appId, List<Path> targets, CloseOutcome ok, boolean weClosedIt) {
        List<Path> locked = OverlayTx.probeAside(targets);
        return result(appId, locked.isEmpty() ? ok : CloseOutcome.LOCKED, weClosedIt, List.of(), locked);
    }

    private static CloseResult result(String appId, CloseOutcome outcome, boolean weClosedIt,
                                      List<String> alive, List<Path> locked) {
        AppCloseLog.log(appId, "resultado del cierre=" + outcome + (weClosedIt ? " (la cerramos nosotros)" : "")
                + (locked.isEmpty() ? "" : " · en uso=" + locked));
        return new CloseResult(outcome, weClosedIt, alive, locked);
    }
}
