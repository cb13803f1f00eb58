package br.com.calrerix.jogos.cartas.domino.servidor;

import br.com.calrerix.jogos.domino.Desfecho;
import br.com.calrerix.jogos.domino.Fase;
import br.com.calrerix.jogos.domino.Peca;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Optional;

// ESQUELETO: a ser substituído
public class EstadoDomino {
    public EstadoDomino(JsonObject json) { }
    public Cadeira cadeira() { return null; }
    public Fase fase() { return null; }
    public Cadeira vez() { return null; }
    public List<Peca> tabuleiro() { return List.of(); }
    public int centro() { return 0; }
    public int pontaEsquerda() { return 0; }
    public int pontaDireita() { return 0; }
    public boolean isTabuleiroVazio() { return true; }
    public List<Peca> pecas() { return List.of(); }
    public List<Peca> jogaveis() { return List.of(); }
    public boolean isSemJogada() { return true; }
    public boolean isMinhaVez() { return false; }
    public int restantes(Cadeira cadeira) { return 0; }
    public List<Peca> mao(Cadeira cadeira) { return List.of(); }
    public int pontos(Dupla dupla) { return 0; }
    public Optional<Desfecho> resultado() { return Optional.empty(); }
}
