package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import gt.asistec.toolbox.util.VersionComparator;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Una app del catálogo, con su estado local ({@code installedVersion}) ya resuelto. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfo {

    /** closePolicy con la que nunca se cierra la app sola para actualizarla. */
    private static final Set<String> SIN_AUTOCIERRE = Set.of("never", "manual");

    public String id;
    public String name;
    public String description;
    public String iconUrl;
    /** Versión instalada en este equipo (la llena el cliente desde la base local). */
    public String installedVersion;
    /** Cómo cerrar la app para actualizarla: null, "graceful", "never"… */
    public String closePolicy;
    /** "app", "utility" (Recursos) o "libs" (módulo compartido). */
    public String kind;
    /** true: se instala en la carpeta compartida del runtime. */
    public boolean shared;
    /** Carpeta de instalación; null: el id del manifest del paquete. */
    public String folder;
    public Map<String, Artifact> installers;
    /** Versión nueva para copias instaladas, o null. */
    public Artifact update;
    /** Ids que se instalan antes (DependencyResolver). */
    public List<String> requires;
    public boolean selfUpdates;
    /** Circuit breaker local (UpdateAttempts): demasiados fallos con esta versión. */
    public boolean closeBlockedLocally;

    /** Instalador para el SO dado, o el genérico ("any"). */
    public Artifact installerFor(String os) {
        if (installers == null) return null;
        Artifact a = installers.get(os);
        return a != null ? a : installers.get("any");
    }

    public boolean isInstalled() {
        return installedVersion != null && !installedVersion.isBlank();
    }

    public boolean hasUpdate() {
        return isInstalled() && newer(update);
    }

    /** Instalado y el artefacto que se aplicaría (libs: update; si no, el instalador) es más nuevo. */
    public boolean hasComponentUpdate(String os) {
        return isInstalled() && newer(isLibs() ? update : installerFor(os));
    }

    private boolean newer(Artifact a) {
        return a != null && a.version != null && VersionComparator.isNewer(a.version, installedVersion);
    }

    public boolean isUtility() { return "utility".equals(kind) || isLibs(); }

    public boolean isLibs() { return "libs".equals(kind); }

    public boolean isShared() { return shared; }

    public String folderName() { return folder; }

    /** Se puede cerrar la app sola para actualizarla. */
    public boolean autoCloseAllowed() {
        return !closeBlockedLocally
                && (closePolicy == null || !SIN_AUTOCIERRE.contains(closePolicy.trim().toLowerCase()));
    }
}
