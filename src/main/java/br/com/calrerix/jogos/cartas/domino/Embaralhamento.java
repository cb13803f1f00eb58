/*
 * The deal at a hand's start: the backs of the 28 pieces pile up in the middle of a pane and fly,
 * one after another, to the given points (piece n to destinos.get(n % destinos.size())), in about
 * two seconds. Each back is removed as it lands and its number handed to chegada; fim runs after
 * the last. cancelar stops it, removes what it drew and calls neither.
 */
package br.com.calrerix.jogos.cartas.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Point2D;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Animação da distribuição das pecinhas.
 */
public class Embaralhamento {

    private static final int PECAS = 28;

    /** Intervalo entre a saída de uma peça e a da seguinte. */
    private static final Duration INTERVALO = Duration.millis(50);

    /** Duração do voo de cada peça. */
    private static final Duration VOO = Duration.millis(450);

    /** Largura dos versos que voam. */
    private static final double LARGURA = 40;

    private final Pane area;
    private final List<ImageView> versos = new ArrayList<>();
    private ParallelTransition animacao = new ParallelTransition();
    private boolean tocando;

    public Embaralhamento(Pane area) {
        this.area = area;
    }

    /** Distribui as 28 peças; uma distribuição em curso é cancelada antes. */
    public void tocar(List<Point2D> destinos, IntConsumer chegada, Runnable fim) {
        cancelar();
        animacao = new ParallelTransition();
        double meioX = area.getPrefWidth() / 2;
        double meioY = area.getPrefHeight() / 2;
        for (int ordem = 0; ordem < PECAS; ordem++) {
            ImageView verso = PecaFx.verso(LARGURA);
            verso.setLayoutX(meioX - LARGURA / 2);
            verso.setLayoutY(meioY - LARGURA / 4);
            Point2D destino = destinos.get(ordem % destinos.size());
            TranslateTransition voo = new TranslateTransition(VOO, verso);
            voo.setDelay(INTERVALO.multiply(ordem));
            voo.setToX(destino.getX() - meioX);
            voo.setToY(destino.getY() - meioY);
            voo.setInterpolator(Interpolator.EASE_OUT);
            int numero = ordem;
            voo.setOnFinished(evento -> {
                area.getChildren().remove(verso);
                chegada.accept(numero);
            });
            animacao.getChildren().add(voo);
            versos.add(verso);
        }
        // Na pilha, a primeira a sair fica por cima.
        area.getChildren().addAll(versos.reversed());
        animacao.setOnFinished(evento -> {
            versos.clear();
            tocando = false;
            fim.run();
        });
        tocando = true;
        animacao.play();
    }

    public boolean isTocando() {
        return tocando;
    }

    /** Para a distribuição e apaga os versos, sem avisar ninguém. */
    public void cancelar() {
        animacao.stop();
        area.getChildren().removeAll(versos);
        versos.clear();
        tocando = false;
    }
}
