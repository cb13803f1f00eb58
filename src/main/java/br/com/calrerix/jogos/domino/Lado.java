/*
 * The two open ends of the chain, as the board is drawn: left and right.
 */
package br.com.calrerix.jogos.domino;

/**
 * Ponta do tabuleiro em que a peça é encaixada.
 */
public enum Lado {
    ESQUERDA,
    DIREITA
}
