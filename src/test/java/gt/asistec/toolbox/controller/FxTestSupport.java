package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Arranque de JavaFX (una vez por JVM), datos en un home temporal y un servidor de prueba en 127.0.0.1. */
final class FxTestSupport {

    private FxTestSupport() {}

    /** Home temporal + config cargada + toolkit de JavaFX arrancado. */
    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("toolbox-ui-test").toString());
        AppConfig.load();
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) { /* otra clase de test ya lo arrancó */ }
        Platform.setImplicitExit(false);
    }

    /** Servidor en loopback con un manejador por ruta; deja AppConfig apuntando a él con un token. */
    static HttpServer server(String path, HttpHandler handler) throws Exception {
        return TestSupport.server(path, handler, "token-de-prueba");
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    static <T> T onFx(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        Platform.runLater(f);
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Espera (máx. 10 s) a que la condición, evaluada en el hilo de JavaFX, se cumpla. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!onFx(cond)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no se cumplió a tiempo");
            Thread.sleep(50);
        }
    }
}
