/*
 * What the table screen knows of its table beyond the game state: the table number, my chair, and
 * who sits in each chair, from the REST service's player list for the domino game. atualizar takes
 * a new list as messages arrive, so a player who just sat down is named. sair is handed in by the
 * start: in this program, leaving the table closes the window and ends it.
 */
package br.com.calrerix.jogos.cartas.truco.servidor;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.jogos.cartas.form.JogadorListaForm;
import br.com.calrerix.jogos.truco.Cadeira;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Ambiente da mesa: número, minha cadeira e quem ocupa cada uma.
 */
public class AmbienteMesa {

    /** Identificador do dominó no serviço REST. */
    public static final int JOGO_DOMINO = 5;

    private final int mesa;
    private final Cadeira cadeira;
    private final Runnable saida;
    private volatile Map<Cadeira, JogadorListaForm> ocupantes = Map.of();
    private final Map<String, Image> retratos = new HashMap<>();

    public AmbienteMesa(int mesa, Cadeira cadeira, Runnable saida) {
        this.mesa = mesa;
        this.cadeira = cadeira;
        this.saida = saida;
    }

    /** Lê da lista do jogo quem está sentado nesta mesa. */
    public void atualizar(List<JogadorListaForm> jogadores) {
        Map<Cadeira, JogadorListaForm> novos = new EnumMap<>(Cadeira.class);
        // A cadeira da lista conta a partir de 1; 0 é quem não está sentado.
        jogadores.stream()
                .filter(jogador -> jogador.getMesa() == mesa && jogador.getCadeira() > 0)
                .forEach(jogador -> novos.put(Cadeira.values()[jogador.getCadeira() - 1], jogador));
        ocupantes = novos;
    }

    public int mesa() {
        return mesa;
    }

    public Cadeira cadeira() {
        return cadeira;
    }

    /** Apelido de quem ocupa a cadeira; vazio se está livre. */
    public String nomear(Cadeira ocupada) {
        JogadorListaForm jogador = ocupantes.get(ocupada);
        return jogador == null ? "" : jogador.getApelido();
    }

    /** Avatar de quem ocupa a cadeira; {@code null} se está livre. */
    public Image retratar(Cadeira ocupada) {
        JogadorListaForm jogador = ocupantes.get(ocupada);
        if (jogador == null) {
            return null;
        }
        // Carregado em segundo plano, uma vez por endereço.
        return retratos.computeIfAbsent(Parametro.URL_AVATAR + jogador.getAvatar(), url -> new Image(url, true));
    }

    public void sair() {
        saida.run();
    }
}
