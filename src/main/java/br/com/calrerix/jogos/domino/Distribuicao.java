/*
 * Shuffles the full 28-piece set and gives each chair a consecutive slice of seven, holding the
 * hands as an unmodifiable per-chair map; dona searches those hands to find which chair holds a
 * given piece.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Cadeira;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Distribuição das peças por cadeira: embaralha as pecinhas e entrega sete para cada um.
 *
 * @param maos peças de cada cadeira, na ordem em que vieram da distribuição
 */
public record Distribuicao(Map<Cadeira, List<Peca>> maos) {

    private static final int PECAS_POR_MAO = 7;

    public Distribuicao {
        // Map.copyOf makes the record's map unmodifiable and rejects null chairs or hands.
        maos = Map.copyOf(maos);
    }

    public static Distribuicao sortear(Random sorteio) {
        List<Peca> pecas = new ArrayList<>(todasAsPecas());
        Collections.shuffle(pecas, sorteio);
        Map<Cadeira, List<Peca>> maos = new EnumMap<>(Cadeira.class);
        for (Cadeira cadeira : Cadeira.values()) {
            // The chair's ordinal picks a slice that no other chair shares, so no piece goes to
            // two chairs: ordinal 2 takes shuffled indices 14 to 20. With 28 pieces, subList
            // throws if Cadeira has more than four values.
            int inicio = cadeira.ordinal() * PECAS_POR_MAO;
            maos.put(cadeira, List.copyOf(pecas.subList(inicio, inicio + PECAS_POR_MAO)));
        }
        return new Distribuicao(maos);
    }

    /** Todo o baralho: 28 pecinhas, sem repetição. */
    public static List<Peca> todasAsPecas() {
        List<Peca> pecas = new ArrayList<>();
        for (int maior = 0; maior <= 6; maior++) {
            for (int menor = 0; menor <= maior; menor++) {
                pecas.add(new Peca(maior, menor));
            }
        }
        return List.copyOf(pecas);
    }

    /** A cadeira que recebeu a peça. */
    public Cadeira dona(Peca peca) {
        // The deck has no repeated pieces, so at most one hand matches; orElseThrow raises
        // NoSuchElementException when no chair holds the piece.
        return maos.entrySet().stream()
                .filter(mao -> mao.getValue().stream().anyMatch(peca::isIgual))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow();
    }
}
