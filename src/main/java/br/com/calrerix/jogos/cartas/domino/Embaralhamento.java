package br.com.calrerix.jogos.cartas.domino;

import java.util.List;
import java.util.function.IntConsumer;
import javafx.geometry.Point2D;
import javafx.scene.layout.Pane;

// ESQUELETO: a ser substituído
public class Embaralhamento {
    public Embaralhamento(Pane area) { }
    public void tocar(List<Point2D> destinos, IntConsumer chegada, Runnable fim) { fim.run(); }
    public boolean isTocando() { return false; }
    public void cancelar() { }
}
