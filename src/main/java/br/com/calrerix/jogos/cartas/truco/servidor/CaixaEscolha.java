package br.com.calrerix.jogos.cartas.truco.servidor;

import java.util.List;
import javafx.scene.layout.AnchorPane;

// ESQUELETO: a ser substituído
public class CaixaEscolha {
    public record Opcao(String texto, String estilo, Runnable acao) { }
    public CaixaEscolha(AnchorPane pagina) { }
    public void mostrar(String pergunta, List<Opcao> opcoes) { }
    public void ocultar() { }
}
