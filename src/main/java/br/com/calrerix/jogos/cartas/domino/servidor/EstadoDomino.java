/*
 * One table state as one chair sees it, read from the server's ESTADO message: my chair, the phase
 * and the turn, the chain on the table (kept as a Tabuleiro), my hand and which of its pieces can be
 * played, how many pieces each chair holds, every hand once the hand has an outcome, the points of
 * each pair, and the outcome itself (a Desfecho) when there is one.
 */
package br.com.calrerix.jogos.cartas.domino.servidor;

import br.com.calrerix.jogos.domino.Desfecho;
import br.com.calrerix.jogos.domino.Fase;
import br.com.calrerix.jogos.domino.Peca;
import br.com.calrerix.jogos.domino.Tabuleiro;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Estado da mesa visto por uma cadeira.
 */
public class EstadoDomino {

    private static final Gson GSON = new Gson();

    private final Cadeira cadeira;
    private final Fase fase;
    private final Cadeira vez;
    private final Tabuleiro tabuleiro;
    private final List<Peca> pecas;
    private final List<Peca> jogaveis;
    private final Map<Cadeira, Integer> restantes;
    private final Map<Cadeira, List<Peca>> maos;
    private final Map<Dupla, Integer> pontos;
    private final Optional<Desfecho> resultado;

    public EstadoDomino(JsonObject json) {
        cadeira = GSON.fromJson(json.get("cadeira"), Cadeira.class);
        fase = GSON.fromJson(json.get("fase"), Fase.class);
        vez = GSON.fromJson(json.get("vez"), Cadeira.class);
        tabuleiro = new Tabuleiro(GSON.fromJson(json.get("tabuleiro"), new TypeToken<List<Peca>>() { }),
                json.get("centro").getAsInt());
        pecas = GSON.fromJson(json.get("pecas"), new TypeToken<List<Peca>>() { });
        jogaveis = GSON.fromJson(json.get("jogaveis"), new TypeToken<List<Peca>>() { });
        restantes = GSON.fromJson(json.get("restantes"), new TypeToken<Map<Cadeira, Integer>>() { });
        maos = GSON.fromJson(json.get("maos"), new TypeToken<Map<Cadeira, List<Peca>>>() { });
        pontos = GSON.fromJson(json.get("pontos"), new TypeToken<Map<Dupla, Integer>>() { });
        // Só vem depois do desfecho; batedor e vencedora faltam quando não há.
        resultado = Optional.ofNullable(json.get("resultado")).filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .map(desfecho -> new Desfecho(GSON.fromJson(desfecho.get("tipo"), Desfecho.Tipo.class),
                        Optional.ofNullable(GSON.fromJson(desfecho.get("batedor"), Cadeira.class)),
                        Optional.ofNullable(GSON.fromJson(desfecho.get("vencedora"), Dupla.class))));
    }

    /** A minha cadeira. */
    public Cadeira cadeira() {
        return cadeira;
    }

    public Fase fase() {
        return fase;
    }

    public Cadeira vez() {
        return vez;
    }

    /** A cadeia, da esquerda para a direita. */
    public List<Peca> tabuleiro() {
        return tabuleiro.pecas();
    }

    public int centro() {
        return tabuleiro.centro();
    }

    public int pontaEsquerda() {
        return tabuleiro.pontaEsquerda();
    }

    public int pontaDireita() {
        return tabuleiro.pontaDireita();
    }

    public boolean isTabuleiroVazio() {
        return tabuleiro.isVazio();
    }

    /** A minha mão. */
    public List<Peca> pecas() {
        return pecas;
    }

    /** As peças da minha mão que podem ser jogadas agora. */
    public List<Peca> jogaveis() {
        return jogaveis;
    }

    public boolean isSemJogada() {
        return jogaveis.isEmpty();
    }

    public boolean isMinhaVez() {
        return fase == Fase.JOGANDO && vez == cadeira;
    }

    public int restantes(Cadeira dona) {
        return restantes.getOrDefault(dona, 0);
    }

    /** A mão da cadeira, depois do desfecho; vazia antes dele. */
    public List<Peca> mao(Cadeira dona) {
        return maos.getOrDefault(dona, List.of());
    }

    public int pontos(Dupla dupla) {
        return pontos.getOrDefault(dupla, 0);
    }

    public Optional<Desfecho> resultado() {
        return resultado;
    }
}
