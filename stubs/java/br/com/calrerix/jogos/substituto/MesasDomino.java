/*
 * STAND-IN for the portal's domino table server, part of ServidorPortal: the tables over TCP, one
 * JSON object per line. The first line is the session token; the player takes the first free
 * chair, and once four sit the project's own Partida and Distribuicao run the match: this class
 * only relays moves and sends each chair its view. No rules of its own.
 */
package br.com.calrerix.jogos.substituto;

import br.com.calrerix.jogos.domino.Acao;
import br.com.calrerix.jogos.domino.Distribuicao;
import br.com.calrerix.jogos.domino.Fase;
import br.com.calrerix.jogos.domino.JogadaRecusadaException;
import br.com.calrerix.jogos.domino.Lado;
import br.com.calrerix.jogos.domino.Mao;
import br.com.calrerix.jogos.domino.Motivo;
import br.com.calrerix.jogos.domino.Partida;
import br.com.calrerix.jogos.domino.Peca;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;
import br.com.calrerix.lib.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class MesasDomino {

    private static final Gson GSON = new Gson();

    /** Uma mesa: quem senta em cada cadeira e a partida, enquanto os quatro estão sentados. */
    private static final class Mesa {
        final int numero;
        final Map<Cadeira, Conexao> cadeiras = new EnumMap<>(Cadeira.class);
        Partida partida;

        Mesa(int numero) {
            this.numero = numero;
        }
    }

    private record Conexao(ServidorPortal.Jogador jogador, PrintWriter saida, Mesa mesa, Cadeira cadeira) {
    }

    private final ServidorPortal portal;
    private final Random sorteio;
    private final List<Mesa> mesas = new ArrayList<>();
    private ServerSocket servidor;

    MesasDomino(ServidorPortal portal, Random sorteio) {
        this.portal = portal;
        this.sorteio = sorteio;
    }

    void abrir(InetSocketAddress endereco) throws IOException {
        servidor = new ServerSocket(endereco.getPort(), 50, endereco.getAddress());
        Thread.ofPlatform().daemon().start(() -> {
            while (!servidor.isClosed()) {
                try {
                    Socket socket = servidor.accept();
                    Thread.ofPlatform().daemon().start(() -> atender(socket));
                } catch (IOException ex) {
                    // fechado: o laço termina
                }
            }
        });
    }

    void fechar() throws IOException {
        servidor.close();
    }

    /** Uma conexão: o token (desconhecido ou substituído fecha), a cadeira, e um comando por linha. */
    private void atender(Socket socket) {
        Conexao conexao = null;
        try (socket) {
            BufferedReader entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            ServidorPortal.Jogador jogador = portal.jogadorDoToken(String.valueOf(entrada.readLine()).trim());
            if (jogador != null) {
                conexao = sentar(jogador, new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8));
                String linha;
                while ((linha = entrada.readLine()) != null && tratar(conexao, linha)) {
                    // cada linha, um comando
                }
            }
        } catch (IOException ex) {
            Log.gerar("Conexão de mesa perdida: " + ex.getMessage());
        } finally {
            if (conexao != null) {
                levantar(conexao);
            }
        }
    }

    /** A primeira cadeira livre da primeira mesa que tiver uma; com quatro, começa a partida. */
    private synchronized Conexao sentar(ServidorPortal.Jogador jogador, PrintWriter saida) {
        Mesa mesa = mesas.stream().filter(m -> m.cadeiras.size() < 4).findFirst().orElseGet(() -> {
            mesas.add(new Mesa(mesas.size() + 1));
            return mesas.getLast();
        });
        Cadeira cadeira = List.of(Cadeira.values()).stream().filter(c -> !mesa.cadeiras.containsKey(c)).findFirst().orElseThrow();
        Conexao conexao = new Conexao(jogador, saida, mesa, cadeira);
        mesa.cadeiras.put(cadeira, conexao);
        portal.sentar(jogador, mesa.numero, cadeira.ordinal() + 1);
        enviar(conexao, mensagem("tipo", "MESA", "mesa", mesa.numero, "cadeira", cadeira));
        if (mesa.cadeiras.size() < 4) {
            aguardar(mesa);
        } else {
            mesa.partida = Partida.iniciar(Distribuicao.sortear(sorteio));
            difundirEstado(mesa);
        }
        return conexao;
    }

    /** Um comando do jogador; false quando ele sai. */
    private synchronized boolean tratar(Conexao conexao, String linha) {
        Mesa mesa = conexao.mesa();
        try {
            JsonObject comando = JsonParser.parseString(linha).getAsJsonObject();
            switch (comando.get("tipo").getAsString()) {
                case "JOGAR" -> {
                    aplicar(mesa, new Acao.Jogar(conexao.cadeira(), GSON.fromJson(comando.get("peca"), Peca.class),
                            Lado.valueOf(comando.get("lado").getAsString())));
                    difundirEstado(mesa);
                }
                case "PASSAR" -> {
                    aplicar(mesa, new Acao.Passar(conexao.cadeira()));
                    difundir(mesa, mensagem("tipo", "ACAO", "acao", "PASSAR", "cadeira", conexao.cadeira()));
                    difundirEstado(mesa);
                }
                case "CONTINUAR" -> continuar(mesa);
                case "FALAR" -> difundir(mesa, mensagem("tipo", "CONVERSA", "cadeira", conexao.cadeira(),
                        "texto", comando.get("texto").getAsString()));
                case "SAIR" -> {
                    return false;
                }
                default -> Log.gerar("Comando desconhecido: " + linha);
            }
        } catch (JogadaRecusadaException ex) {
            enviar(conexao, mensagem("tipo", "RECUSADA", "motivo", ex.motivo()));
        } catch (RuntimeException ex) {
            Log.gerar("Comando inválido: " + linha + " (" + ex + ")");
        }
        return true;
    }

    /** Sem partida (mesa aguardando), a jogada está fora de hora. */
    private void aplicar(Mesa mesa, Acao acao) {
        if (mesa.partida == null) {
            throw new JogadaRecusadaException(Motivo.FORA_DE_HORA);
        }
        mesa.partida = mesa.partida.aplicar(acao);
    }

    /** Nova mão depois de um desfecho, nova partida depois do fim; com a mão em jogo, nada. */
    private void continuar(Mesa mesa) {
        if (mesa.partida != null && mesa.partida.fase() != Fase.JOGANDO) {
            Distribuicao distribuicao = Distribuicao.sortear(sorteio);
            mesa.partida = mesa.partida.fase() == Fase.ENCERRADA ? Partida.iniciar(distribuicao) : mesa.partida.distribuir(distribuicao);
            difundirEstado(mesa);
        }
    }

    /** Libera a cadeira; a partida se desfaz e a mesa volta a aguardar. */
    private synchronized void levantar(Conexao conexao) {
        Mesa mesa = conexao.mesa();
        if (mesa.cadeiras.remove(conexao.cadeira(), conexao)) {
            mesa.partida = null;
            portal.sentar(conexao.jogador(), 0, 0);
            aguardar(mesa);
        }
    }

    private void aguardar(Mesa mesa) {
        difundir(mesa, mensagem("tipo", "AGUARDANDO", "ocupadas", mesa.cadeiras.keySet()));
    }

    private void difundir(Mesa mesa, JsonObject mensagem) {
        mesa.cadeiras.values().forEach(conexao -> enviar(conexao, mensagem));
    }

    private void difundirEstado(Mesa mesa) {
        mesa.cadeiras.forEach((cadeira, conexao) -> enviar(conexao, estado(mesa.partida, cadeira)));
    }

    private static void enviar(Conexao conexao, JsonObject mensagem) {
        conexao.saida().println(mensagem);
    }

    /** A partida como a cadeira a vê: a própria mão; as dos outros só depois do desfecho. */
    private static JsonObject estado(Partida partida, Cadeira cadeira) {
        Mao mao = partida.mao();
        Map<Cadeira, Integer> restantes = new EnumMap<>(Cadeira.class);
        Map<Cadeira, List<Peca>> maos = new EnumMap<>(Cadeira.class);
        for (Cadeira outra : Cadeira.values()) {
            restantes.put(outra, mao.restantes().get(outra).size());
            mao.desfecho().ifPresent(desfecho -> maos.put(outra, mao.restantes().get(outra)));
        }
        Map<Dupla, Integer> pontos = new EnumMap<>(Dupla.class);
        for (Dupla dupla : Dupla.values()) {
            pontos.put(dupla, partida.placar().pontos(dupla));
        }
        JsonObject estado = mensagem("tipo", "ESTADO", "cadeira", cadeira, "fase", partida.fase(), "vez", partida.vez(),
                "tabuleiro", mao.tabuleiro().pecas(), "centro", mao.tabuleiro().centro(), "pecas", mao.restantes().get(cadeira),
                "jogaveis", partida.fase() == Fase.JOGANDO ? partida.listarJogaveis(cadeira) : List.of(),
                "restantes", restantes, "maos", maos, "pontos", pontos);
        // Desfecho traz Optional, que o Gson não escreve: o resultado vai campo a campo.
        mao.desfecho().ifPresent(desfecho -> {
            Map<String, Object> resultado = new LinkedHashMap<>(Map.of("tipo", desfecho.tipo()));
            desfecho.batedor().ifPresent(batedor -> resultado.put("batedor", batedor));
            desfecho.vencedora().ifPresent(vencedora -> resultado.put("vencedora", vencedora));
            estado.add("resultado", GSON.toJsonTree(resultado));
        });
        return estado;
    }

    /** Uma mensagem a partir de pares nome, valor. */
    private static JsonObject mensagem(Object... pares) {
        JsonObject mensagem = new JsonObject();
        for (int i = 0; i < pares.length; i += 2) {
            mensagem.add((String) pares[i], GSON.toJsonTree(pares[i + 1]));
        }
        return mensagem;
    }
}
