/*
 * How a hand ended: a chair went out (batida, of one of four kinds), or the board locked and the
 * pair with the lower count won, or the counts tied. The points come from the Tipo.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;

import java.util.Optional;

/**
 * Desfecho de uma mão.
 *
 * @param batedor quem bateu, se alguém bateu
 * @param vencedora a dupla que leva os pontos, se alguma leva
 */
public record Desfecho(Tipo tipo, Optional<Cadeira> batedor, Optional<Dupla> vencedora) {

    /** Tipo do desfecho e quanto vale. */
    public enum Tipo {
        BATIDA(1),
        CARROCA(2),
        LA_E_LO(3),
        CRUZADA(4),
        TRANCADO(1),
        EMPATADO(0);

        private final int pontos;

        Tipo(int pontos) {
            this.pontos = pontos;
        }

        public int pontos() {
            return pontos;
        }
    }

    public static Desfecho batida(Cadeira batedor, Tipo tipo) {
        return new Desfecho(tipo, Optional.of(batedor), Optional.of(batedor.dupla()));
    }

    /** Tabuleiro trancado: leva a dupla com menos pontos na mão. */
    public static Desfecho trancado(Dupla vencedora) {
        return new Desfecho(Tipo.TRANCADO, Optional.empty(), Optional.of(vencedora));
    }

    /** Tabuleiro trancado com somas iguais: ninguém pontua. */
    public static Desfecho empatado() {
        return new Desfecho(Tipo.EMPATADO, Optional.empty(), Optional.empty());
    }

    public int pontos() {
        return tipo.pontos();
    }
}
