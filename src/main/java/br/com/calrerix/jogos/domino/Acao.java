/*
 * A move of one chair: play a piece on a side, or pass. Sealed so that Partida.aplicar switches
 * over both kinds without a default.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Cadeira;

/**
 * Ação de uma cadeira na mão em jogo.
 */
public sealed interface Acao {

    Cadeira cadeira();

    /** Encaixa a peça na ponta indicada. */
    record Jogar(Cadeira cadeira, Peca peca, Lado lado) implements Acao {
    }

    /** Passa a vez, quando não há jogada. */
    record Passar(Cadeira cadeira) implements Acao {
    }
}
