/*
 * A speech balloon at a fixed place on the table page: a frame image with the text inside it.
 * mostrar shows a text for Parametro.TEMPO_MILI_SEGUNDO_MOSTRAR_BALAO, after which the balloon
 * hides by itself; a new text restarts the time. The balloon lets the mouse through.
 */
package br.com.calrerix.jogos.cartas.domino;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * Balão de fala de um assento da mesa.
 */
public class BalaoMesa {

    /**
     * Moldura do balão.
     *
     * @param imagem nome do recurso da imagem, relativo a este pacote
     * @param x posição na página
     * @param y posição na página
     * @param largura tamanho na página
     * @param altura tamanho na página
     */
    public record Moldura(String imagem, double x, double y, double largura, double altura) {
    }

    /** Folga entre a borda da moldura e o texto. */
    private static final double MARGEM = 14;

    private final Pane balao = new Pane();
    private final Label texto = new Label();
    private final PauseTransition espera =
            new PauseTransition(Duration.millis(Parametro.TEMPO_MILI_SEGUNDO_MOSTRAR_BALAO));

    public BalaoMesa(AnchorPane pagina, Moldura moldura) {
        ImageView fundo = new ImageView(new Image(BalaoMesa.class.getResource(moldura.imagem()).toExternalForm()));
        fundo.setFitWidth(moldura.largura());
        fundo.setFitHeight(moldura.altura());
        texto.setWrapText(true);
        texto.setAlignment(Pos.CENTER);
        texto.setTextAlignment(TextAlignment.CENTER);
        texto.relocate(MARGEM, MARGEM);
        texto.setPrefSize(moldura.largura() - 2 * MARGEM, moldura.altura() - 2 * MARGEM);
        texto.setMaxSize(moldura.largura() - 2 * MARGEM, moldura.altura() - 2 * MARGEM);
        balao.getChildren().addAll(fundo, texto);
        // O fundo claro da moldura pede texto escuro.
        balao.setStyle("-fx-background: #ffffff;");
        balao.relocate(moldura.x(), moldura.y());
        balao.setMouseTransparent(true);
        balao.setVisible(false);
        pagina.getChildren().add(balao);
        espera.setOnFinished(evento -> balao.setVisible(false));
    }

    public void mostrar(String fala) {
        texto.setText(fala);
        balao.toFront();
        balao.setVisible(true);
        espera.playFromStart();
    }

    public void ocultar() {
        espera.stop();
        balao.setVisible(false);
    }
}
