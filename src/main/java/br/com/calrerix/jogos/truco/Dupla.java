/*
 * The two pairs of a four-seat table: chairs UM and TRES play as IMPAR, DOIS and QUATRO as PAR.
 */
package br.com.calrerix.jogos.truco;

/**
 * Dupla de parceiros sentados frente a frente.
 */
public enum Dupla {
    IMPAR,
    PAR
}
