package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Última versión publicada del propio ToolBox ({@code GET /api/toolbox/latest}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolboxRelease {
    public String version;
    public String url;
    public String sha256;
    public String signature;
}
