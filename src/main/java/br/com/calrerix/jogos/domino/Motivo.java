/*
 * Why a move was refused; each value has its text in the table screen's bundle.
 */
package br.com.calrerix.jogos.domino;

/**
 * Motivo da recusa de uma jogada.
 */
public enum Motivo {
    /** Não é a vez da cadeira. */
    FORA_DA_VEZ,
    /** A fase não aceita a ação: mão encerrada ou partida acabada. */
    FORA_DE_HORA,
    /** A peça não está na mão da cadeira. */
    PECA_INEXISTENTE,
    /** A primeira mão abre obrigatoriamente com o seis-seis. */
    JOGADA_OBRIGATORIA,
    /** A peça não encaixa na ponta escolhida. */
    PECA_NAO_ENCAIXA,
    /** Quem tem jogada não pode passar. */
    PASSE_PROIBIDO
}
