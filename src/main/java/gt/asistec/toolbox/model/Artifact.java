package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Un archivo descargable del catálogo: instalador o actualización de una app. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact {
    public String version;
    /** Absoluta o relativa al servidor (ApiService.resolveUrl). */
    public String url;
    public String sha256;
    public String signature;
    public String changelog;
}
