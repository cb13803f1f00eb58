package br.com.calrerix.jogos.cartas.domino;

import br.com.calrerix.jogos.domino.Peca;
import javafx.scene.image.ImageView;

// ESQUELETO: a ser substituído
public final class PecaFx {
    public static ImageView criar(Peca peca, double largura) { return new ImageView(); }
    public static ImageView criar(Peca peca, double comprimento, double graus) { return new ImageView(); }
    public static ImageView verso(double largura) { return new ImageView(); }
}
