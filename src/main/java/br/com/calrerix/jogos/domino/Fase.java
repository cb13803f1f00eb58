/*
 * Where a match stands: a hand in play, a hand over and the next deal awaited, or the match over.
 */
package br.com.calrerix.jogos.domino;

/**
 * Fase da partida, derivada do placar e da mão.
 */
public enum Fase {
    JOGANDO,
    AGUARDANDO_DISTRIBUICAO,
    ENCERRADA
}
