package br.com.calrerix.jogos.cartas.domino;

import javafx.scene.layout.AnchorPane;

// ESQUELETO: a ser substituído
public class BalaoMesa {
    public record Moldura(String imagem, double x, double y, double largura, double altura) { }
    public BalaoMesa(AnchorPane pagina, Moldura moldura) { }
    public void mostrar(String texto) { }
    public void ocultar() { }
}
