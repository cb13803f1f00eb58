/*
 * Tests the domino rules through Partida by building match states directly rather than dealing
 * them. The helpers build each chair's hand, a board grown by playing pieces to the right, and a
 * hand already under way with chair UM to move. Each test applies Acao values one by one, always
 * to the result of the previous aplicar. It then checks the board, the turn, the score, the phase,
 * or the Motivo carried by a refused move.
 */
package br.com.calrerix.jogos.domino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PartidaTest {

    private static Peca p(int esquerda, int direita) {
        return new Peca(esquerda, direita);
    }

    /**
     * Puts the four hands in chair order UM to QUATRO.
     */
    private static Map<Cadeira, List<Peca>> maos(List<Peca> um, List<Peca> dois, List<Peca> tres, List<Peca> quatro) {
        Map<Cadeira, List<Peca>> maos = new EnumMap<>(Cadeira.class);
        maos.put(Cadeira.UM, um);
        maos.put(Cadeira.DOIS, dois);
        maos.put(Cadeira.TRES, tres);
        maos.put(Cadeira.QUATRO, quatro);
        return maos;
    }

    /** Tabuleiro montado jogando as peças à direita, na ordem. */
    private static Tabuleiro tabuleiro(Peca... pecas) {
        Tabuleiro tabuleiro = Tabuleiro.vazio();
        for (Peca peca : pecas) {
            // colocar returns a board that is reassigned here, so each piece must fit the current
            // right end; for example, (3,1) then (1,5) leaves ends 3 and 5.
            tabuleiro = tabuleiro.colocar(peca, Lado.DIREITA);
        }
        return tabuleiro;
    }

    /** Mão em jogo fora da primeira, com a vez da cadeira UM. */
    private static Partida emJogo(Placar placar, Tabuleiro tabuleiro, Map<Cadeira, List<Peca>> maos) {
        // The same map serves as both the deal and the pieces still held. The last Partida
        // argument is the chair that began the hand, which decides who opens the next hand after a
        // tie.
        Mao mao = new Mao(new Distribuicao(maos), maos, tabuleiro, Cadeira.UM, 0, Optional.empty());
        return new Partida(placar, mao, false, Cadeira.UM);
    }

    private static void recusada(Motivo motivo, Executable jogada) {
        // assertThrows fails unless a JogadaRecusadaException is thrown, and it returns that
        // exception so its motivo can be compared.
        assertEquals(motivo, assertThrows(JogadaRecusadaException.class, jogada).motivo());
    }

    @Test
    void aPrimeiraMaoAbreComOSeisSeisDeQuemOTem() {
        // The fixed seed makes the deal repeatable, but the test reads whose turn it is from vez
        // instead of assuming a chair.
        Distribuicao distribuicao = Distribuicao.sortear(new Random(7));
        Partida partida = Partida.iniciar(distribuicao);
        Cadeira dona = partida.vez();

        assertTrue(distribuicao.maos().get(dona).contains(p(6, 6)));
        assertEquals(List.of(p(6, 6)), partida.listarJogaveis(dona));
        Peca outra = distribuicao.maos().get(dona).stream().filter(peca -> !peca.isIgual(p(6, 6)))
                .findFirst().orElseThrow();
        // In the first hand only the 6-6 may open, so any other piece from the same hand is
        // refused.
        recusada(Motivo.JOGADA_OBRIGATORIA, () -> partida.aplicar(new Acao.Jogar(dona, outra, Lado.DIREITA)));

        Partida aberta = partida.aplicar(new Acao.Jogar(dona, p(6, 6), Lado.DIREITA));
        assertEquals(List.of(p(6, 6)), aberta.mao().tabuleiro().pecas());
        assertEquals(dona.seguinte(), aberta.vez());
        // Six pieces left after one play means the deal gave each chair seven.
        assertEquals(6, aberta.mao().restantes().get(dona).size());
    }

    @Test
    void aPecaEncaixaEmCadaLadoVirandoParaAPonta() {
        Map<Cadeira, List<Peca>> maos = maos(List.of(p(2, 3), p(6, 6)), List.of(p(5, 4), p(1, 1)),
                List.of(p(0, 0)), List.of(p(0, 1)));
        Partida partida = emJogo(Placar.zerado(), tabuleiro(p(3, 5)), maos);

        Partida esquerda = partida.aplicar(new Acao.Jogar(Cadeira.UM, p(2, 3), Lado.ESQUERDA));
        assertEquals(List.of(p(2, 3), p(3, 5)), esquerda.mao().tabuleiro().pecas());
        assertEquals(1, esquerda.mao().tabuleiro().centro());
        assertEquals(2, esquerda.mao().tabuleiro().pontaEsquerda());

        Partida direita = esquerda.aplicar(new Acao.Jogar(Cadeira.DOIS, p(5, 4), Lado.DIREITA));
        assertEquals(List.of(p(2, 3), p(3, 5), p(5, 4)), direita.mao().tabuleiro().pecas());
        assertEquals(4, direita.mao().tabuleiro().pontaDireita());
        assertEquals(1, direita.mao().tabuleiro().centro());
    }

    @Test
    void cadaRecusaTemSeuMotivo() {
        Map<Cadeira, List<Peca>> maos = maos(List.of(p(2, 3), p(6, 6)), List.of(p(1, 1)),
                List.of(p(0, 0)), List.of(p(0, 1)));
        Partida partida = emJogo(Placar.zerado(), tabuleiro(p(3, 5)), maos);

        recusada(Motivo.FORA_DA_VEZ, () -> partida.aplicar(new Acao.Passar(Cadeira.DOIS)));
        // (1,1) belongs to DOIS, not to UM, so UM cannot play it.
        recusada(Motivo.PECA_INEXISTENTE, () -> partida.aplicar(new Acao.Jogar(Cadeira.UM, p(1, 1), Lado.DIREITA)));
        // The ends are 3 and 5: (2,3) fits only the left end and (6,6) fits neither end.
        recusada(Motivo.PECA_NAO_ENCAIXA, () -> partida.aplicar(new Acao.Jogar(Cadeira.UM, p(2, 3), Lado.DIREITA)));
        recusada(Motivo.PECA_NAO_ENCAIXA, () -> partida.aplicar(new Acao.Jogar(Cadeira.UM, p(6, 6), Lado.ESQUERDA)));
        // UM holds (2,3), which fits the left end, so passing is not allowed.
        recusada(Motivo.PASSE_PROIBIDO, () -> partida.aplicar(new Acao.Passar(Cadeira.UM)));
        recusada(Motivo.FORA_DE_HORA, () -> partida.distribuir(new Distribuicao(maos)));

        // (5,2) is UM's last piece and fits the right end 5, so UM empties its hand and the hand
        // ends; after that, every action is out of turn until a new deal.
        Partida batida = emJogo(Placar.zerado(), tabuleiro(p(3, 5)), maos(List.of(p(5, 2)), List.of(p(1, 1)),
                List.of(p(0, 0)), List.of(p(0, 1)))).aplicar(new Acao.Jogar(Cadeira.UM, p(5, 2), Lado.DIREITA));
        recusada(Motivo.FORA_DE_HORA, () -> batida.aplicar(new Acao.Passar(Cadeira.DOIS)));
    }

    @Test
    void quemBateLevaOsPontosDoTipoDaBatida() {
        // Pontas 3 e 5, ou 4 e 4, e a última peça da cadeira TRES.
        Object[][] casos = {
            {tabuleiro(p(3, 1), p(1, 5)), p(5, 2), Desfecho.Tipo.BATIDA, 1},
            {tabuleiro(p(3, 1), p(1, 5)), p(5, 5), Desfecho.Tipo.CARROCA, 2},
            {tabuleiro(p(3, 1), p(1, 5)), p(5, 3), Desfecho.Tipo.LA_E_LO, 3},
            {tabuleiro(p(4, 1), p(1, 4)), p(4, 4), Desfecho.Tipo.CRUZADA, 4},
        };
        // With ends 3 and 5, (5,2) fits one end for 1 point, (5,5) is a double for 2, and (5,3)
        // fits both ends for 3; with ends 4 and 4, (4,4) is a double fitting both ends for 4.
        for (Object[] caso : casos) {
            Peca ultima = (Peca) caso[1];
            Map<Cadeira, List<Peca>> maos = maos(List.of(p(0, 0)), List.of(p(0, 1)), List.of(ultima), List.of(p(0, 2)));
            Mao mao = new Mao(new Distribuicao(maos), maos, (Tabuleiro) caso[0], Cadeira.TRES, 0, Optional.empty());
            // Placar takes the IMPAR score first and PAR second. Starting PAR at 1 shows that only
            // IMPAR, the team of TRES, receives the points.
            Partida partida = new Partida(new Placar(0, 1), mao, false, Cadeira.UM)
                    .aplicar(new Acao.Jogar(Cadeira.TRES, ultima, Lado.DIREITA));

            assertEquals(Fase.AGUARDANDO_DISTRIBUICAO, partida.fase());
            assertEquals(caso[2], partida.mao().desfecho().orElseThrow().tipo());
            assertEquals(Optional.of(Cadeira.TRES), partida.mao().desfecho().orElseThrow().batedor());
            assertEquals(caso[3], partida.placar().pontos(Dupla.IMPAR));
            assertEquals(1, partida.placar().pontos(Dupla.PAR));
        }
    }

    private static Partida passarQuatroVezes(Partida partida) {
        for (Cadeira cadeira : List.of(Cadeira.UM, Cadeira.DOIS, Cadeira.TRES, Cadeira.QUATRO)) {
            // Each chair must pass in turn while the hand is still being played; none of the test
            // hands holds a 0 to match the (0,0) board, so all four passes are allowed.
            assertEquals(Fase.JOGANDO, partida.fase());
            partida = partida.aplicar(new Acao.Passar(cadeira));
        }
        return partida;
    }

    @Test
    void tabuleiroTrancadoDaOPontoAMenorSomaOuEmpata() {
        // Ímpar soma 2 + 3 = 5 e par 5 + 9 = 14: leva a ímpar.
        Partida trancada = passarQuatroVezes(emJogo(Placar.zerado(), tabuleiro(p(0, 0)),
                maos(List.of(p(1, 1)), List.of(p(2, 3)), List.of(p(1, 2)), List.of(p(4, 5)))));
        assertEquals(Desfecho.trancado(Dupla.IMPAR), trancada.mao().desfecho().orElseThrow());
        // A blocked hand gives one point to the team with the lower sum.
        assertEquals(new Placar(1, 0), trancada.placar());
        assertEquals(Fase.AGUARDANDO_DISTRIBUICAO, trancada.fase());

        // Ímpar 2 + 7 e par 5 + 4: nove a nove, ninguém pontua.
        Partida empatada = passarQuatroVezes(emJogo(Placar.zerado(), tabuleiro(p(0, 0)),
                maos(List.of(p(1, 1)), List.of(p(2, 3)), List.of(p(2, 5)), List.of(p(1, 3)))));
        assertEquals(Desfecho.Tipo.EMPATADO, empatada.mao().desfecho().orElseThrow().tipo());
        assertEquals(Placar.zerado(), empatada.placar());
    }

    @Test
    void aProximaMaoAbreComQuemBateuOuComASeguinteAIniciante() {
        Distribuicao nova = Distribuicao.sortear(new Random(3));
        Map<Cadeira, List<Peca>> maos = maos(List.of(p(0, 0)), List.of(p(0, 1)), List.of(p(5, 2)), List.of(p(0, 2)));
        Mao mao = new Mao(new Distribuicao(maos), maos, tabuleiro(p(3, 5)), Cadeira.TRES, 0, Optional.empty());
        // The hand begins with the mandatory opening flag set and DOIS as the starting chair, and
        // TRES goes out with (5,2) on the right end 5.
        Partida batida = new Partida(Placar.zerado(), mao, true, Cadeira.DOIS)
                .aplicar(new Acao.Jogar(Cadeira.TRES, p(5, 2), Lado.DIREITA));

        Partida seguinte = batida.distribuir(nova);
        assertEquals(Cadeira.TRES, seguinte.vez());
        assertFalse(seguinte.isAberturaObrigatoria());
        // On the new empty board, without a mandatory opening, every piece in TRES's hand is
        // playable.
        assertEquals(nova.maos().get(Cadeira.TRES), seguinte.listarJogaveis(Cadeira.TRES));
        assertEquals(Fase.JOGANDO, seguinte.fase());

        // These hands tie nine to nine, so nobody went out; the next hand opens with the chair
        // after the starter DOIS, which is TRES.
        Partida empatada = passarQuatroVezes(new Partida(Placar.zerado(), new Mao(new Distribuicao(maos),
                maos(List.of(p(1, 1)), List.of(p(2, 3)), List.of(p(2, 5)), List.of(p(1, 3))), tabuleiro(p(0, 0)),
                Cadeira.UM, 0, Optional.empty()), false, Cadeira.DOIS));
        assertEquals(Cadeira.TRES, empatada.distribuir(nova).vez());
    }

    @Test
    void aPartidaAcabaQuandoUmaDuplaChegaASeis() {
        // IMPAR has 5; UM going out with a single (5,2) adds 1, which reaches 6 and ends the
        // match.
        Partida fim = emJogo(new Placar(5, 4), tabuleiro(p(3, 5)),
                maos(List.of(p(5, 2)), List.of(p(1, 1)), List.of(p(0, 0)), List.of(p(0, 1))))
                .aplicar(new Acao.Jogar(Cadeira.UM, p(5, 2), Lado.DIREITA));

        assertEquals(Fase.ENCERRADA, fim.fase());
        assertEquals(6, fim.placar().pontos(Dupla.IMPAR));
        // An ended match refuses a new deal.
        recusada(Motivo.FORA_DE_HORA, () -> fim.distribuir(Distribuicao.sortear(new Random(1))));
    }
}
