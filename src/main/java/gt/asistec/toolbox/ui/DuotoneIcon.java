package gt.asistec.toolbox.ui;

import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

/**
 * Ícono duotono (dos tonos: fondo tenue + figura principal), coloreado por su
 * clase de estilo (ic-onblue, ic-success, ic-update, ic-neutral, ic-accent en
 * dark-theme.css). El arte de cada ícono no está en el proyecto: se dibuja el
 * mismo marcador en blanco para cualquier nombre.
 */
public class DuotoneIcon extends StackPane {

    private final Rectangle back = new Rectangle();
    private final Circle front = new Circle();

    public DuotoneIcon(String name) {
        getStyleClass().add("duotone");
        setAccessibleText(name);
        back.getStyleClass().add("duotone-secondary");
        front.getStyleClass().add("duotone-primary");
        getChildren().addAll(back, front);
        setSize(16);
    }

    /** Lado del ícono en píxeles. */
    public void setSize(double size) {
        setMinSize(size, size);
        setPrefSize(size, size);
        setMaxSize(size, size);
        back.setWidth(size);
        back.setHeight(size);
        back.setArcWidth(size / 2);
        back.setArcHeight(size / 2);
        front.setRadius(size / 4);
    }
}
