package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Catálogo de la cuenta ({@code GET /api/registry} o mock/registry.json). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Registry {
    public List<AppInfo> apps = new ArrayList<>();
    /** Usuario de la sesión; null en el catálogo de muestra. */
    public User user;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String name;
        public String account;
    }
}
