package gt.asistec.toolbox.util;

/**
 * Accesos directos .lnk de las apps instaladas (escritorio y menú Inicio), escritos con
 * WScript.Shell vía PowerShellUtil como los del propio ToolBox. Fuera de Windows no hace nada.
 */
public final class ShortcutUtil {

    private ShortcutUtil() {}

    public static void createWindows(String name, boolean desktop, boolean startMenu, String target,
                                     String arguments, String workDir, String icon) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS || name == null || name.isBlank()) return;
        if (!desktop && !startMenu) return;
        String lnk = PowerShellUtil.quote(fileName(name));
        String paths = (startMenu ? "(Join-Path $progs '" + lnk + "')" : "")
                + (startMenu && desktop ? "," : "")
                + (desktop ? "(Join-Path $desk '" + lnk + "')" : "");
        String iconLine = icon != null && !icon.isBlank()
                ? "$s.IconLocation='" + PowerShellUtil.quote(icon) + "';" : "";
        PowerShellUtil.run(folders()
                + "$w=New-Object -ComObject WScript.Shell;"
                + "foreach($p in @(" + paths + ")){"
                + "$s=$w.CreateShortcut($p);"
                + "$s.TargetPath='" + PowerShellUtil.quote(target) + "';"
                + "$s.Arguments='" + PowerShellUtil.quote(arguments) + "';"
                + "$s.WorkingDirectory='" + PowerShellUtil.quote(workDir) + "';"
                + "$s.Description='" + PowerShellUtil.quote(name) + "';"
                + iconLine
                + "$s.Save();}");
    }

    /** Quita los accesos de {@code name} del escritorio y del menú Inicio, si existen. */
    public static void removeWindows(String name) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS || name == null || name.isBlank()) return;
        String lnk = PowerShellUtil.quote(fileName(name));
        PowerShellUtil.run(folders()
                + "foreach($p in @((Join-Path $progs '" + lnk + "'),(Join-Path $desk '" + lnk + "'))){"
                + "Remove-Item -LiteralPath $p -Force -ErrorAction SilentlyContinue}");
    }

    private static String folders() {
        return "$progs=[Environment]::GetFolderPath('Programs');"
                + "$desk=[Environment]::GetFolderPath('Desktop');";
    }

    /** Nombre del .lnk: sin caracteres que Windows no admite ni separadores de carpeta. */
    private static String fileName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_") + ".lnk";
    }
}
