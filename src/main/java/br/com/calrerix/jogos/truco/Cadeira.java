/*
 * The four chairs of a table in playing order. seguinte walks the table round, QUATRO back to UM,
 * and dupla tells which pair a chair plays for: alternate chairs are partners.
 */
package br.com.calrerix.jogos.truco;

/**
 * Cadeira da mesa, na ordem em que a vez passa.
 */
public enum Cadeira {
    UM(Dupla.IMPAR),
    DOIS(Dupla.PAR),
    TRES(Dupla.IMPAR),
    QUATRO(Dupla.PAR);

    private final Dupla dupla;

    Cadeira(Dupla dupla) {
        this.dupla = dupla;
    }

    /** A cadeira seguinte na vez; depois da QUATRO vem a UM. */
    public Cadeira seguinte() {
        return values()[(ordinal() + 1) % values().length];
    }

    public Dupla dupla() {
        return dupla;
    }
}
