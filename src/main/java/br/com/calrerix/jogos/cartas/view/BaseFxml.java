/*
 * Base of the FXML controllers: the shortcuts every screen shares, and the window's own minimise
 * and exit controls, since the window is undecorated. The controls are told apart by their fx:id.
 */
package br.com.calrerix.jogos.cartas.view;

import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controlador FXML com os atalhos e os controles de janela comuns.
 */
public abstract class BaseFxml implements Initializable {

    /** fx:id do controle que minimiza a janela; qualquer outro controle é o de sair. */
    private static final String MINIMIZAR = "lblMinimizar";

    /** Atalhos comuns a todas as telas; nenhum por enquanto. */
    public void processarTeclasAtalho(AnchorPane pagina, KeyEvent key) {
    }

    /** Minimizar iconifica a janela; sair executa {@code sair}. */
    protected void tratarControlesJanela(MouseEvent mouse, Runnable sair) {
        Node controle = (Node) mouse.getSource();
        if (MINIMIZAR.equals(controle.getId())) {
            ((Stage) controle.getScene().getWindow()).setIconified(true);
        } else {
            sair.run();
        }
    }
}
