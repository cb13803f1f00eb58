/*
 * Draws domino pieces as ImageViews. A piece lies flat, its width twice its height, the first half
 * (esquerda) on the left; the number the callers pass is that width, the long side. Each half shows
 * its value as pips on a 3 by 3 grid, drawn on a Canvas and snapshotted at twice the size, so it
 * stays sharp when scaled; the back is plain. Images are cached per piece and width, so this must
 * run on the FX thread.
 */
package br.com.calrerix.jogos.cartas.domino;

import br.com.calrerix.jogos.domino.Peca;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * Imagem da pecinha de dominó, de frente ou de costas.
 */
public final class PecaFx {

    /** Resolução do desenho em relação ao tamanho exibido. */
    private static final double ESCALA = 2;

    private static final Color MARFIM = Color.web("#f7f2e2");
    private static final Color VERSO = Color.web("#7a1f1f");
    private static final Color CONTORNO = Color.web("#3b3b3b");
    private static final Color PINTA = Color.web("#1a1a1a");

    /** Casas do 3 por 3 (0 a 8, linha a linha) ocupadas por cada valor. */
    private static final int[][] PINTAS = {
        {}, {4}, {0, 8}, {0, 4, 8}, {0, 2, 6, 8}, {0, 2, 4, 6, 8}, {0, 2, 3, 5, 6, 8}};

    private static final Map<String, Image> IMAGENS = new HashMap<>();

    private PecaFx() {
    }

    /** A peça deitada, com {@code largura} de comprimento e metade disso de altura. */
    public static ImageView criar(Peca peca, double largura) {
        return vista(IMAGENS.computeIfAbsent(peca.esquerda() + "|" + peca.direita() + "|" + largura,
                chave -> desenhar(peca, largura)), largura);
    }

    /** A peça com {@code comprimento}, girada {@code graus} em torno do centro. */
    public static ImageView criar(Peca peca, double comprimento, double graus) {
        ImageView vista = criar(peca, comprimento);
        vista.setRotate(graus);
        return vista;
    }

    /** As costas da peça, lisas. */
    public static ImageView verso(double largura) {
        return vista(IMAGENS.computeIfAbsent("verso|" + largura, chave -> {
            Canvas tela = new Canvas(largura * ESCALA, largura * ESCALA / 2);
            pintarFundo(tela, VERSO);
            return fotografar(tela);
        }), largura);
    }

    private static ImageView vista(Image imagem, double largura) {
        ImageView vista = new ImageView(imagem);
        vista.setFitWidth(largura);
        vista.setFitHeight(largura / 2);
        vista.setSmooth(true);
        return vista;
    }

    private static Image desenhar(Peca peca, double largura) {
        double lado = largura * ESCALA / 2;
        Canvas tela = new Canvas(lado * 2, lado);
        pintarFundo(tela, MARFIM);
        GraphicsContext pincel = tela.getGraphicsContext2D();
        pincel.setStroke(CONTORNO);
        pincel.setLineWidth(Math.max(1, lado * 0.03));
        pincel.strokeLine(lado, lado * 0.14, lado, lado * 0.86);
        pintarPintas(pincel, peca.esquerda(), 0, lado);
        pintarPintas(pincel, peca.direita(), lado, lado);
        return fotografar(tela);
    }

    private static void pintarFundo(Canvas tela, Color cor) {
        GraphicsContext pincel = tela.getGraphicsContext2D();
        double borda = Math.max(1, tela.getHeight() * 0.04);
        double curva = tela.getHeight() * 0.25;
        pincel.setFill(cor);
        pincel.fillRoundRect(borda / 2, borda / 2, tela.getWidth() - borda, tela.getHeight() - borda, curva, curva);
        pincel.setStroke(CONTORNO);
        pincel.setLineWidth(borda);
        pincel.strokeRoundRect(borda / 2, borda / 2, tela.getWidth() - borda, tela.getHeight() - borda, curva, curva);
    }

    /** As pintas de uma metade quadrada que começa em {@code x}. */
    private static void pintarPintas(GraphicsContext pincel, int valor, double x, double lado) {
        double raio = lado * 0.085;
        pincel.setFill(PINTA);
        for (int casa : PINTAS[valor]) {
            double centroX = x + lado * (0.25 + 0.25 * (casa % 3));
            double centroY = lado * (0.25 + 0.25 * (casa / 3));
            pincel.fillOval(centroX - raio, centroY - raio, raio * 2, raio * 2);
        }
    }

    private static Image fotografar(Canvas tela) {
        SnapshotParameters parametros = new SnapshotParameters();
        parametros.setFill(Color.TRANSPARENT);
        return tela.snapshot(parametros, null);
    }
}
