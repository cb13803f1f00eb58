/*
 * The player's account on the messaging service, as the REST service hands it out.
 */
package br.com.calrerix.jogos.cartas.form;

/**
 * Conta de mensageria do jogador.
 */
public record ContaMensageria(String usuario, String senha) {
}
