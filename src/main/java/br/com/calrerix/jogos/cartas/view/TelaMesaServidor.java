/*
 * What the start knows of a table screen: its size, how to open it on a table and a channel, how
 * to hand it each server message, the dropped connection and the closed window, and its keys.
 */
package br.com.calrerix.jogos.cartas.view;

import br.com.calrerix.jogos.cartas.truco.servidor.AmbienteMesa;
import br.com.calrerix.jogos.cartas.truco.servidor.Canal;

import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Tela de mesa ligada a um servidor de jogo.
 */
public interface TelaMesaServidor {

    int largura();

    int altura();

    void abrir(AmbienteMesa ambiente, Canal canal);

    /** Uma mensagem JSON do servidor. */
    void receber(String mensagem);

    /** A conexão com o servidor caiu. */
    void desconectar();

    /** O jogador deixa a mesa. */
    void abandonar();

    void processarTeclasAtalho(AnchorPane pagina, KeyEvent key);
}
