import java.nio.file.Files;
import java.nio.file.Path;

/** Programa de ejemplo: anuncia su versión (con un saludo nuevo) y su configuración y sigue abierto hasta que lo cierran. */
public class Demo {
    public static void main(String[] args) throws Exception {
        Path cfg = Path.of("config", "demo.properties");
        String saludo = Files.exists(cfg) ? Files.readString(cfg).trim() : "(sin configuración)";
        System.out.println("Demo AsisTec " + (args.length > 0 ? args[0] : "?")
                + " en marcha, ¡novedades! (PID " + ProcessHandle.current().pid() + "): " + saludo);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Demo AsisTec cerrada.")));
        Thread.sleep(Long.MAX_VALUE);
    }
}
