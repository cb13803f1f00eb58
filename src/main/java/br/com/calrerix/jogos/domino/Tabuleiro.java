/*
 * The chain on the table as an immutable value: the pieces from left to right, each turned so
 * that touching halves match, and centro, the index of the first piece played. colocar returns a
 * new Tabuleiro; a piece put on the left shifts every index, centro included, up by one.
 */
package br.com.calrerix.jogos.domino;

import java.util.ArrayList;
import java.util.List;

/**
 * A cadeia de pecinhas na mesa.
 *
 * @param pecas da esquerda para a direita, já viradas para encaixar
 * @param centro índice da primeira peça jogada
 */
public record Tabuleiro(List<Peca> pecas, int centro) {

    public Tabuleiro {
        pecas = List.copyOf(pecas);
    }

    public static Tabuleiro vazio() {
        return new Tabuleiro(List.of(), 0);
    }

    public boolean isVazio() {
        return pecas.isEmpty();
    }

    public int pontaEsquerda() {
        return pecas.getFirst().esquerda();
    }

    public int pontaDireita() {
        return pecas.getLast().direita();
    }

    /** Qualquer peça abre o tabuleiro vazio. */
    public boolean isEncaixavel(Peca peca, Lado lado) {
        if (isVazio()) {
            return true;
        }
        return peca.contem(lado == Lado.ESQUERDA ? pontaEsquerda() : pontaDireita());
    }

    public boolean isEncaixavelEmAlgumLado(Peca peca) {
        return isEncaixavel(peca, Lado.ESQUERDA) || isEncaixavel(peca, Lado.DIREITA);
    }

    /** Encaixa a peça na ponta, virada para que a metade que toca seja igual à ponta. */
    public Tabuleiro colocar(Peca peca, Lado lado) {
        List<Peca> novas = new ArrayList<>(pecas);
        if (isVazio()) {
            novas.add(peca);
            return new Tabuleiro(novas, 0);
        }
        if (lado == Lado.ESQUERDA) {
            // A metade direita da peça encosta na ponta esquerda.
            novas.addFirst(peca.direita() == pontaEsquerda() ? peca : new Peca(peca.direita(), peca.esquerda()));
            return new Tabuleiro(novas, centro + 1);
        }
        novas.add(peca.esquerda() == pontaDireita() ? peca : new Peca(peca.direita(), peca.esquerda()));
        return new Tabuleiro(novas, centro);
    }
}
