/*
 * Parses catalog JSON into AppInfo with a plain Jackson ObjectMapper and checks the rules derived
 * from it: installer choice per platform, when an update is counted for libs and for apps, and
 * when closing the app automatically is allowed.
 */
package gt.asistec.toolbox.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AppInfoTest {

    /**
     * Single quotes are turned into double quotes so the JSON literals stay readable; no value
     * here may contain an apostrophe.
     */
    private static AppInfo parse(String json) throws Exception {
        return new ObjectMapper().readValue(json.replace('\'', '"'), AppInfo.class);
    }

    @Test
    void catalogJsonDrivesInstallerAndUpdateRules() throws Exception {
        // The unknown "nuevo" field has to be ignored, or readValue would throw under
        // ObjectMapper's default handling of unknown properties.
        AppInfo libs = parse("{'id':'rt','kind':'libs','shared':true,'folder':'rt','nuevo':1,"
                + "'installers':{'any':{'version':'1.9'}},'update':{'version':'1.10'}}");
        assertTrue(libs.isUtility() && libs.isLibs() && libs.isShared());
        assertEquals("rt", libs.folderName());
        assertEquals("1.9", libs.installerFor("linux").version);
        assertFalse(libs.hasComponentUpdate("linux"));           // sin instalar
        libs.installedVersion = "1.9";
        // Installed 1.9 against update 1.10 counts as an update, so versions are compared by
        // number per segment; as plain text "1.10" would sort before "1.9".
        assertTrue(libs.hasComponentUpdate("linux"));            // libs: cuenta el update
        assertTrue(libs.hasUpdate());

        AppInfo app = parse("{'id':'pos','kind':'app','installers':{'linux':{'version':'2.0'},"
                + "'any':{'version':'1.0'}},'update':{'version':'1.5'}}");
        app.installedVersion = "1.5";
        assertFalse(app.isUtility());
        // A platform-specific installer wins over "any": linux gives 2.0, not 1.0.
        assertEquals("2.0", app.installerFor("linux").version);
        assertTrue(app.hasComponentUpdate("linux"));             // no libs: cuenta el instalador
        // Installed 1.5 equals the update's 1.5, so there is no update, while the installer's 2.0
        // still counts as a component update for a non-libs app.
        assertFalse(app.hasUpdate());
    }

    @Test
    void autoCloseRespectsBreakerAndPolicy() throws Exception {
        // graceful allows auto-close, a local block overrides it, and never forbids it outright.
        AppInfo app = parse("{'id':'pos','closePolicy':'graceful'}");
        assertTrue(app.autoCloseAllowed());
        app.closeBlockedLocally = true;
        assertFalse(app.autoCloseAllowed());
        assertFalse(parse("{'id':'pos','closePolicy':'never'}").autoCloseAllowed());
    }
}
