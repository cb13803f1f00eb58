/*
 * A question box over a whole page: a dimmed cover with the question and one button per option.
 * A click hides the box, then runs the option's action. The cover takes the clicks meant for the
 * page while the box shows.
 */
package br.com.calrerix.jogos.cartas.truco.servidor;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Caixa de pergunta com opções.
 */
public class CaixaEscolha {

    /**
     * Uma resposta possível.
     *
     * @param texto o rótulo do botão
     * @param estilo a classe de estilo do botão
     * @param acao o que a escolha faz
     */
    public record Opcao(String texto, String estilo, Runnable acao) {
    }

    private final StackPane cobertura = new StackPane();
    private final Label pergunta = new Label();
    private final HBox botoes = new HBox(12);

    public CaixaEscolha(AnchorPane pagina) {
        pergunta.setWrapText(true);
        pergunta.setMaxWidth(420);
        botoes.setAlignment(Pos.CENTER);
        VBox caixa = new VBox(18, pergunta, botoes);
        caixa.setAlignment(Pos.CENTER);
        caixa.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        caixa.setStyle("-fx-background: #f4f1e8; -fx-background-color: #f4f1e8; -fx-background-radius: 10;"
                + " -fx-padding: 24; -fx-font-size: 15px;");
        cobertura.getChildren().add(caixa);
        cobertura.setStyle("-fx-background-color: rgba(0, 0, 0, 0.45);");
        AnchorPane.setTopAnchor(cobertura, 0.0);
        AnchorPane.setRightAnchor(cobertura, 0.0);
        AnchorPane.setBottomAnchor(cobertura, 0.0);
        AnchorPane.setLeftAnchor(cobertura, 0.0);
        cobertura.setVisible(false);
        pagina.getChildren().add(cobertura);
    }

    public void mostrar(String texto, List<Opcao> opcoes) {
        pergunta.setText(texto);
        botoes.getChildren().setAll(opcoes.stream().map(this::criarBotao).toList());
        cobertura.toFront();
        cobertura.setVisible(true);
    }

    public void ocultar() {
        cobertura.setVisible(false);
    }

    private Button criarBotao(Opcao opcao) {
        Button botao = new Button(opcao.texto());
        botao.getStyleClass().add(opcao.estilo());
        botao.setOnAction(evento -> {
            ocultar();
            opcao.acao().run();
        });
        return botao;
    }
}
