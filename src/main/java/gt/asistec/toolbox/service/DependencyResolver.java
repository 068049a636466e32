package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class DependencyResolver {
    private final AppRegistryService registry = new AppRegistryService();

    /** Flujo INTERACTIVO (install/update de una app): instala los requeridos que falten y, si withUpdates,
     *  actualiza los que ya estén instalados. */
    public void ensure(AppInfo app, boolean withUpdates, Consumer<String> status) throws Exception {
        if (app == null || app.requires == null || app.requires.isEmpty()) return;
        // One visited set is shared by all top-level requirements. Each id is handled at most once
        // per call, so cycles terminate and shared dependencies are not processed twice.
        Set<String> visited = new LinkedHashSet<>();
        for (String depId : app.requires) {
            ensureOne(depId, withUpdates, status, visited);
        }
    }

    private void ensureOne(String id, boolean withUpdates, Consumer<String> status, Set<String> visited)
            throws Exception {
        // The id is marked before recursing, so a cycle such as A → B → A stops at the second A.
        if (id == null || id.isBlank() || !visited.add(id)) return;

        // Without updates, an installed component is never loaded from the catalog, so its own
        // requirements are not visited either.
        if (!withUpdates && InstallerService.isInstalled(id)) return;

        AppInfo comp = registry.loadAppFresh(id);
        if (comp == null) throw new IOException("Componente requerido no está en el catálogo: " + id);

        // Sub-requirements are ensured before the component itself, so they are in place when it
        // installs.
        if (comp.requires != null) {
            for (String sub : comp.requires) {
                ensureOne(sub, withUpdates, status, visited);
            }
        }

        String os = PlatformUtil.osKey();
        Artifact installerArt = comp.installerFor(os);
        if (!comp.isInstalled()) {
            if (installerArt == null || installerArt.url == null || installerArt.url.isBlank())
                throw new IOException("El componente " + comp.id + " aún no tiene versión para " + os + ".");
            if (status != null) status.accept("Instalando " + comp.name + "…");
            apply(comp, installerArt, false);
            // A fresh install returns here and is not also checked for an update.
            return;
        }
        if (!withUpdates) return;
        if (comp.hasComponentUpdate(os)) {
            if (status != null) status.accept("Actualizando " + comp.name + "…");
            // Libs components take the update artifact. Everything else reinstalls from the full
            // installer artifact.
            Artifact upd = comp.isLibs() ? comp.update : installerArt;
            apply(comp, upd, true);
        }
    }

    /**
     * Mantenimiento SILENCIOSO de utilidades: re-descarga una utilidad instalada que tenga una versión
     * nueva en el catálogo. Usa el artefacto de update si es de tipo libs y el instalador completo si no.
     * NO instala utilidades nuevas y NUNCA alerta ante fallo: loguea y se reintenta en el próximo ciclo
     * (la instalación existente queda intacta).
     */
    public void syncInstalledUtilities(List<AppInfo> catalog, Consumer<String> status) {
        if (catalog == null) return;
        String os = PlatformUtil.osKey();
        for (AppInfo comp : catalog) {
            // Only components that are already-installed utilities are considered. The try below
            // isolates each component, so one failure does not stop the rest.
            if (comp == null || !comp.isUtility() || !comp.isInstalled()) continue;
            try {
                if (!comp.hasComponentUpdate(os)) continue;                 // ya en su versión del catálogo
                Artifact upd = comp.isLibs() ? comp.update : comp.installerFor(os);
                if (upd == null || upd.url == null || upd.url.isBlank()) continue;
                if (status != null) status.accept("Actualizando " + comp.name + " en segundo plano…");
                apply(comp, upd, true);
                System.out.println("[DependencyResolver] " + comp.id + " actualizado en silencio a " + upd.version + ".");
            } catch (Exception e) {
                // No-crítico: se reintenta en el próximo ciclo.
                System.err.println("[DependencyResolver] sync silencioso de " + comp.id + " falló (se reintenta en el próximo ciclo): " + e.getMessage());
            }
        }
    }

    private void apply(AppInfo comp, Artifact art, boolean update) throws Exception {
        // Each apply gets its own temp directory. The finally block always removes it, including
        // after a failed download or install.
        Path tmpDir = Files.createTempDirectory("asistec-dep-" + comp.id + "-");
        try {
            Path archive = tmpDir.resolve(comp.id + (update ? "-update" : "") + ".7z");
            DownloadService.download(art.url, art.sha256, art.signature, archive, null,
                    new DownloadService.Telemetry(comp.id, art.version, DownloadService.fileName(art.url))).get();
            if (update) {
                InstallerService.applyUpdate(archive, comp.id, comp.folderName(), comp.isShared(), true, null);
            } else {
                InstallerService.install(archive, comp.id, comp.folderName(), comp.isShared(), true, null);
            }
        } finally {
            InstallerService.cleanup(tmpDir);
        }
    }
}
