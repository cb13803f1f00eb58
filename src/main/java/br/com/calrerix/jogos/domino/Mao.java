/*
 * Holds the state of one hand as immutable values. jogar, passar and encerrar each return a new
 * Mao. jogar removes the played piece and resets the pass streak, passar only advances the turn
 * and counts the pass, and encerrar keeps everything and adds the outcome.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Cadeira;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Uma mão vai passando a vez e encerra batendo ou trancando. A mão também conta os passes seguidos:
 * quando todas as cadeiras passam em seguida, o tabuleiro está trancado.
 *
 * @param restantes peças que cada cadeira ainda tem na mão — vazio vence a mão
 * @param passesSeguidos quantas cadeiras passaram em seguida
 * @param desfecho presente quando a mão acabou
 */
public record Mao(
        Distribuicao distribuicao,
        Map<Cadeira, List<Peca>> restantes,
        Tabuleiro tabuleiro,
        Cadeira vez,
        int passesSeguidos,
        Optional<Desfecho> desfecho) {

    public Mao {
        restantes = Map.copyOf(restantes);
    }

    public static Mao nova(Distribuicao distribuicao, Cadeira iniciante) {
        // Starts from the dealt hands, so every chair begins with its seven pieces, an empty board
        // and no passes.
        return new Mao(distribuicao, distribuicao.maos(), Tabuleiro.vazio(), iniciante, 0, Optional.empty());
    }

    public Mao jogar(Cadeira cadeira, Peca peca, Tabuleiro novoTabuleiro) {
        // The record's map is unmodifiable after the constructor, so an EnumMap copy is edited and
        // then copied again on construction.
        Map<Cadeira, List<Peca>> novoRestantes = new EnumMap<>(restantes);
        // Removes every piece equal to the one played, which is exactly one because the deck has
        // no duplicates; a chair missing from the map would throw here.
        novoRestantes.put(cadeira, restantes.get(cadeira).stream().filter(restante -> !restante.isIgual(peca)).toList());
        // A play breaks any run of passes, so the counter goes back to 0 and the turn moves to the
        // chair after the one that played.
        return new Mao(distribuicao, novoRestantes, novoTabuleiro, cadeira.seguinte(), 0, Optional.empty());
    }

    public Mao passar() {
        return new Mao(distribuicao, restantes, tabuleiro, vez.seguinte(), passesSeguidos + 1, Optional.empty());
    }

    public Mao encerrar(Desfecho resultado) {
        return new Mao(distribuicao, restantes, tabuleiro, vez, passesSeguidos, Optional.of(resultado));
    }

    public int pontosRestantes(Cadeira cadeira) {
        // Sums the points of the pieces still in the chair's hand; trancar uses this to compare
        // the pairs.
        return restantes.get(cadeira).stream().mapToInt(Peca::pontos).sum();
    }
}
