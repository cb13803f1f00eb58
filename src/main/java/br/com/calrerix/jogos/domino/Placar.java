/*
 * Points of each pair over a match, as an immutable value; the match is over once a pair has
 * PONTOS_VITORIA.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Dupla;

/**
 * Placar da partida, por dupla.
 */
public record Placar(int impar, int par) {

    /** Pontos que encerram a partida. */
    private static final int PONTOS_VITORIA = 6;

    public static Placar zerado() {
        return new Placar(0, 0);
    }

    public Placar somar(Dupla dupla, int pontos) {
        return dupla == Dupla.IMPAR ? new Placar(impar + pontos, par) : new Placar(impar, par + pontos);
    }

    public int pontos(Dupla dupla) {
        return dupla == Dupla.IMPAR ? impar : par;
    }

    public boolean isFinalizado() {
        return impar >= PONTOS_VITORIA || par >= PONTOS_VITORIA;
    }
}
