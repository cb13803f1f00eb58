/*
 * The player that a login returns, as the REST service sends it.
 */
package br.com.calrerix.jogos.cartas.form;

/**
 * Jogador autenticado.
 */
public interface IJogador {

    long getId();

    String getApelido();

    String getAvatar();
}
