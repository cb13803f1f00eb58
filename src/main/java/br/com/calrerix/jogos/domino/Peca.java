/*
 * One domino piece as its two halves. The first half is the one drawn on the left; the same piece
 * turned round is another Peca value, so comparisons of identity go through isIgual.
 */
package br.com.calrerix.jogos.domino;

/**
 * Pecinha do dominó.
 *
 * @param esquerda metade desenhada à esquerda
 * @param direita metade desenhada à direita
 */
public record Peca(int esquerda, int direita) {

    /** A mesma pecinha, em qualquer sentido. */
    public boolean isIgual(Peca outra) {
        return (esquerda == outra.esquerda && direita == outra.direita)
                || (esquerda == outra.direita && direita == outra.esquerda);
    }

    /** Carroça: as duas metades iguais. */
    public boolean isCarroca() {
        return esquerda == direita;
    }

    public boolean contem(int valor) {
        return esquerda == valor || direita == valor;
    }

    public int pontos() {
        return esquerda + direita;
    }
}
