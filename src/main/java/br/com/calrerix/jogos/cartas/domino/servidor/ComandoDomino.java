/*
 * What the table screen sends to the game server, one JSON object per command: tipo names the
 * command and the other fields carry its data. Canal writes linha() as one line.
 */
package br.com.calrerix.jogos.cartas.domino.servidor;

import br.com.calrerix.jogos.domino.Lado;
import br.com.calrerix.jogos.domino.Peca;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Comando do jogador para a mesa.
 */
public record ComandoDomino(JsonObject json) {

    private static final Gson GSON = new Gson();

    public static ComandoDomino jogar(Peca peca, Lado lado) {
        JsonObject json = tipo("JOGAR");
        json.add("peca", GSON.toJsonTree(peca));
        json.addProperty("lado", lado.name());
        return new ComandoDomino(json);
    }

    public static ComandoDomino passar() {
        return new ComandoDomino(tipo("PASSAR"));
    }

    /** Próxima mão após um desfecho, ou nova partida após o fim. */
    public static ComandoDomino continuar() {
        return new ComandoDomino(tipo("CONTINUAR"));
    }

    public static ComandoDomino falar(String texto) {
        JsonObject json = tipo("FALAR");
        json.addProperty("texto", texto);
        return new ComandoDomino(json);
    }

    public static ComandoDomino sair() {
        return new ComandoDomino(tipo("SAIR"));
    }

    private static JsonObject tipo(String tipo) {
        JsonObject json = new JsonObject();
        json.addProperty("tipo", tipo);
        return json;
    }

    /** O comando numa linha de JSON, sem a quebra. */
    public String linha() {
        return json.toString();
    }
}
