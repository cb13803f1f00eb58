/*
 * Drives a domino match as immutable states: iniciar finds the holder of the double six, aplicar
 * validates and applies each move while the phase is JOGANDO, and distribuir starts a new hand
 * once the current one has an outcome. Every move returns a new Partida carrying the placar, the
 * current Mao, the first-hand flag and the starting chair. A play that empties a hand, or a full
 * round of passes, ends the hand and scores it. fase is derived from the placar and the hand, so
 * callers alternate aplicar until an outcome, then distribuir, until the placar is finished.
 */
package br.com.calrerix.jogos.domino;

import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;

import java.util.Arrays;
import java.util.List;

/**
 * A partida: placar de duplas, mão em jogo, e a regra das mãos.
 *
 * <p>Na primeira mão, quem tem o seis-seis começa e é obrigado a abrir com ele. Nas seguintes, quem
 * bateu a anterior abre a próxima; sem batedor, abre a cadeira seguinte à que iniciou a anterior. A
 * distribuição da mão nova chega de fora por {@link #distribuir(Distribuicao)}.
 *
 * @param placar acumulado da partida
 * @param mao mão em jogo (ou encerrada)
 * @param primeiraMao {@code true} na primeira mão da partida, em que a abertura com o seis-seis é obrigatória
 * @param iniciante cadeira que começou a mão em jogo
 */
public record Partida(Placar placar, Mao mao, boolean primeiraMao, Cadeira iniciante) {

    private static final Peca SENA = new Peca(6, 6);

    /** Abertura da partida: quem tem o seis-seis começa. */
    public static Partida iniciar(Distribuicao distribuicao) {
        // dona throws if no hand holds the double six.
        Cadeira iniciante = distribuicao.dona(SENA);
        return new Partida(Placar.zerado(), Mao.nova(distribuicao, iniciante), true, iniciante);
    }

    /** Abre a próxima mão: quem bateu a anterior abre; sem batedor, abre a cadeira seguinte à iniciante. */
    public Partida distribuir(Distribuicao distribuicao) {
        exigir(Fase.AGUARDANDO_DISTRIBUICAO);
        // If the previous outcome has a batedor, that chair opens. Otherwise the opener is the
        // chair after the previous starter, not after the last chair to play.
        Cadeira proxima = mao.desfecho().flatMap(Desfecho::batedor).orElse(iniciante.seguinte());
        // primeiraMao is false from here on, so the double-six obligation never applies again.
        return new Partida(placar, Mao.nova(distribuicao, proxima), false, proxima);
    }

    public Fase fase() {
        // A finished placar takes priority over the hand state, so the hand that ends the match
        // reports ENCERRADA and distribuir is refused.
        if (placar.isFinalizado()) {
            return Fase.ENCERRADA;
        }
        return mao.desfecho().isPresent() ? Fase.AGUARDANDO_DISTRIBUICAO : Fase.JOGANDO;
    }

    public Cadeira vez() {
        return mao.vez();
    }

    public Partida aplicar(Acao acao) {
        exigir(Fase.JOGANDO);
        // Phase is checked before turn, so a move in the wrong phase reports FORA_DE_HORA even
        // when it comes from the wrong chair.
        if (acao.cadeira() != mao.vez()) {
            throw new JogadaRecusadaException(Motivo.FORA_DA_VEZ);
        }
        return switch (acao) {
            case Acao.Jogar jogada -> jogar(jogada);
            case Acao.Passar passe -> passar(passe.cadeira());
        };
    }

    /** Peças da mão que encaixam em algum lado agora. Na abertura obrigatória, só o seis-seis conta. */
    public List<Peca> listarJogaveis(Cadeira cadeira) {
        // Applies the same rule as the play check, so during the mandatory opening every chair
        // without the double six has nothing playable and may pass.
        return mao.restantes().get(cadeira).stream().filter(this::isJogavel).toList();
    }

    public boolean isSemJogada(Cadeira cadeira) {
        return listarJogaveis(cadeira).isEmpty();
    }

    /** {@code true} na primeira mão enquanto o tabuleiro está vazio — a abertura tem de ser o seis-seis. */
    public boolean isAberturaObrigatoria() {
        return primeiraMao && mao.tabuleiro().isVazio();
    }

    private boolean isJogavel(Peca peca) {
        if (isAberturaObrigatoria()) {
            return peca.isIgual(SENA);
        }
        return mao.tabuleiro().isEncaixavelEmAlgumLado(peca);
    }

    private void exigir(Fase esperada) {
        if (fase() != esperada) {
            throw new JogadaRecusadaException(Motivo.FORA_DE_HORA);
        }
    }

    private Partida jogar(Acao.Jogar jogada) {
        Cadeira cadeira = jogada.cadeira();
        // Checks run in a fixed order: the piece must be in the hand, then the mandatory opening
        // applies, then the piece must fit the chosen side. Only after all three pass does
        // anything change.
        Peca peca = localizar(cadeira, jogada.peca());
        if (isAberturaObrigatoria() && !peca.isIgual(SENA)) {
            throw new JogadaRecusadaException(Motivo.JOGADA_OBRIGATORIA);
        }
        if (!mao.tabuleiro().isEncaixavel(peca, jogada.lado())) {
            throw new JogadaRecusadaException(Motivo.PECA_NAO_ENCAIXA);
        }
        Tabuleiro novoTabuleiro = mao.tabuleiro().colocar(peca, jogada.lado());
        Mao apos = mao.jogar(cadeira, peca, novoTabuleiro);
        // classificarBatida still reads this.mao, whose board is the one before the piece was
        // placed, and that is the board the classification needs.
        if (apos.restantes().get(cadeira).isEmpty()) {
            return bater(cadeira, apos, classificarBatida(peca));
        }
        // primeiraMao stays as it is; isAberturaObrigatoria becomes false on its own once the
        // board is no longer empty.
        return new Partida(placar, apos, primeiraMao, iniciante);
    }

    private Peca localizar(Cadeira cadeira, Peca informada) {
        return mao.restantes().get(cadeira).stream()
                .filter(informada::isIgual)
                .findFirst()
                .orElseThrow(() -> new JogadaRecusadaException(Motivo.PECA_INEXISTENTE));
    }

    /** Tipo da batida conforme a última peça e as pontas do tabuleiro antes dela. */
    private Desfecho.Tipo classificarBatida(Peca peca) {
        Tabuleiro antes = mao.tabuleiro();
        // With no ends to compare, only whether the piece is a double matters.
        if (antes.isVazio()) {
            return peca.isCarroca() ? Desfecho.Tipo.CARROCA : Desfecho.Tipo.BATIDA;
        }
        // Example: with ends 3 and 5, a final 5-3 serves both ends and gives LA_E_LO.
        if (isServindoNasDuasPontasDiferentes(antes, peca)) {
            return Desfecho.Tipo.LA_E_LO;
        }
        // Example: with ends 4 and 4, a final 4-4 gives CRUZADA and a 4-2 falls through to BATIDA;
        // with ends 3 and 5, a 5-5 gives CARROCA.
        if (isCarrocaServindoNasDuasPontas(antes, peca)) {
            return Desfecho.Tipo.CRUZADA;
        }
        return peca.isCarroca() ? Desfecho.Tipo.CARROCA : Desfecho.Tipo.BATIDA;
    }

    /** A peça serve nas duas pontas, que são diferentes entre si. */
    private static boolean isServindoNasDuasPontasDiferentes(Tabuleiro antes, Peca peca) {
        if (antes.pontaEsquerda() == antes.pontaDireita()) {
            return false;
        }
        return peca.contem(antes.pontaEsquerda()) && peca.contem(antes.pontaDireita());
    }

    /** Carroça que serve nas duas pontas, quando elas são iguais. */
    private static boolean isCarrocaServindoNasDuasPontas(Tabuleiro antes, Peca peca) {
        if (antes.pontaEsquerda() != antes.pontaDireita()) {
            return false;
        }
        return peca.isCarroca() && peca.contem(antes.pontaEsquerda());
    }

    private Partida bater(Cadeira batedor, Mao apos, Desfecho.Tipo tipo) {
        // The points for the tipo go to the pair of the chair that went out.
        Placar novoPlacar = placar.somar(batedor.dupla(), tipo.pontos());
        // Keeps primeiraMao and iniciante so that distribuir can pick the next opener from this
        // outcome and this starter.
        return new Partida(novoPlacar, apos.encerrar(Desfecho.batida(batedor, tipo)), primeiraMao, iniciante);
    }

    private Partida passar(Cadeira cadeira) {
        // Passing is allowed only when listarJogaveis is empty for the chair.
        if (!isSemJogada(cadeira)) {
            throw new JogadaRecusadaException(Motivo.PASSE_PROIBIDO);
        }
        Mao passada = mao.passar();
        // Plays reset the counter, so it equals the number of chairs only after every chair has
        // passed in a row, for example on the fourth straight pass with four chairs.
        if (passada.passesSeguidos() == Cadeira.values().length) {
            return trancar(passada);
        }
        return new Partida(placar, passada, primeiraMao, iniciante);
    }

    /** Tabuleiro trancado: vence a dupla com menor soma de pontos nas mãos; soma igual empata. */
    private Partida trancar(Mao passada) {
        int impar = pontosDaDupla(passada, Dupla.IMPAR);
        int par = pontosDaDupla(passada, Dupla.PAR);
        // On a tie the hand ends with no points for either pair.
        if (impar == par) {
            return new Partida(placar, passada.encerrar(Desfecho.empatado()), primeiraMao, iniciante);
        }
        // Example: the impar chairs hold 12 points and the par chairs hold 9, so PAR wins and gets
        // desfecho.pontos() added to the placar.
        Dupla vencedora = impar < par ? Dupla.IMPAR : Dupla.PAR;
        Desfecho desfecho = Desfecho.trancado(vencedora);
        return new Partida(
                placar.somar(vencedora, desfecho.pontos()), passada.encerrar(desfecho), primeiraMao, iniciante);
    }

    private static int pontosDaDupla(Mao passada, Dupla dupla) {
        // Adds the remaining points of every chair whose dupla matches.
        return Arrays.stream(Cadeira.values())
                .filter(cadeira -> cadeira.dupla() == dupla)
                .mapToInt(passada::pontosRestantes)
                .sum();
    }
}
