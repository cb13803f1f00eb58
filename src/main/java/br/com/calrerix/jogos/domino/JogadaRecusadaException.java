/*
 * Thrown by Partida when a move breaks a rule; unchecked, carrying the Motivo that the server
 * sends back to the player.
 */
package br.com.calrerix.jogos.domino;

/**
 * Jogada que as regras não aceitam.
 */
public class JogadaRecusadaException extends RuntimeException {

    private final Motivo motivo;

    public JogadaRecusadaException(Motivo motivo) {
        super(motivo.name());
        this.motivo = motivo;
    }

    public Motivo motivo() {
        return motivo;
    }
}
