package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/** manifest.json en la raíz de cada paquete .7z. Rutas relativas a la carpeta de instalación. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppManifest {
    public String id;
    public String name;
    public String version;
    /** JAR a lanzar con Java cuando no hay ejecutable nativo. */
    public String mainJar;
    /** Ejecutable nativo por osKey ("windows", "linux", "mac"). */
    public Map<String, String> launch;
    /** Binario de Java por osKey. */
    public Map<String, String> java;
    /** Configuración a respaldar por osKey (relativa, o con %APPDATA% / ~). */
    public Map<String, String> configPaths;
    public List<String> jvmArgs;
    /** Globs a borrar al actualizar. */
    public List<String> remove;
    public Shortcuts shortcuts;

    /** Accesos directos que pide la app (solo Windows). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shortcuts {
        public String name;
        public String icon;
        public boolean desktop;
        public boolean startMenu;
    }
}
