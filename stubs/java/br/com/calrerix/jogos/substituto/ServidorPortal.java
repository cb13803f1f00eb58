/*
 * STAND-IN for the game portal's server, not part of this project. On loopback only: the REST
 * service that ConsumoRestSingleton calls (/jogos/ServicoRest), blank avatars (/jogos/avatar/) and,
 * through MesasDomino, the domino tables over TCP. Accounts from stubs/contas.txt. From the root:
 *   java -cp target/mesa-virtual-domino-1.4.8.jar br.com.calrerix.jogos.substituto.ServidorPortal
 *        [--http 8080] [--tcp 51311] [--contas stubs/contas.txt] [--semente N]
 * Sessions made by /sessao/automatico need JOGOS_BOTS_CHAVE in the server's environment.
 */
package br.com.calrerix.jogos.substituto;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.jogos.cartas.truco.servidor.AmbienteMesa;
import br.com.calrerix.lib.util.Log;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

public final class ServidorPortal {

    private static final String SERVICO = "/jogos/ServicoRest";
    private static final Gson GSON = new Gson();
    /** O avatar de todos: um PNG 64×64 cinza-claro, em branco. */
    private static final byte[] AVATAR = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAAAAACPAi4CAAAANElEQVR4"
            + "Xu3MoREAIBDAsN9/IsbjanEcBpHKisx6bM5xGwBQAEABAAUAFABQAEABAAX4AdiKG4Cm5UFfsQAAAABJRU5ErkJggg==");

    /** Um jogador: a conta (do arquivo, ou um bot), a sessão atual e onde está. */
    static final class Jogador {
        long id;
        String apelido, senha, codigo, avatar, token = "";
        boolean aceitaBots;
        int jogo, mesa, cadeira;
        Instant acesso;
    }

    private record Perfil(long id, String apelido, String avatar) {
    }

    private record Lugar(long id, String apelido, String avatar, int mesa, int cadeira) {
        Lugar(Jogador j) {
            this(j.id, j.apelido, j.avatar, j.mesa, j.cadeira);
        }
    }

    private record Acesso(long jogador, int jogo, int mesa, int cadeira, String acesso) {
    }

    private record Resposta(int codigo, String corpo, String token) {
        Resposta(int codigo, String corpo) {
            this(codigo, corpo, null);
        }
    }

    private final List<Jogador> jogadores = new ArrayList<>();
    /** Todo token já emitido: o atual do jogador, ou um substituído (410). */
    private final Map<String, Jogador> sessoes = new HashMap<>();
    private final List<Object> resultados = new ArrayList<>();
    private final SecureRandom aleatorio = new SecureRandom();
    private HttpServer http;
    private MesasDomino mesas;
    private int bots;

    public static void main(String[] args) throws IOException {
        Map<String, String> opcoes = new HashMap<>(Map.of("--http", "8080",
                "--tcp", String.valueOf(Parametro.PORTA_SOCKET_JOGO_TCP), "--contas", "stubs/contas.txt"));
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length || !List.of("--http", "--tcp", "--contas", "--semente").contains(args[i])) {
                System.err.println("uso: ServidorPortal [--http PORTA] [--tcp PORTA] [--contas ARQUIVO] [--semente N]");
                System.exit(2);
            }
            opcoes.put(args[i], args[i + 1]);
        }
        String semente = opcoes.get("--semente");
        iniciar(Path.of(opcoes.get("--contas")), Integer.parseInt(opcoes.get("--http")),
                Integer.parseInt(opcoes.get("--tcp")), semente == null ? new Random() : new Random(Long.parseLong(semente)));
        Log.gerar("Portal substituto em http://127.0.0.1:" + opcoes.get("--http") + "/jogos, mesas na porta " + opcoes.get("--tcp"));
    }

    /** Lê as contas e abre o HTTP e as mesas em 127.0.0.1 (porta 0: qualquer livre). */
    public static ServidorPortal iniciar(Path contas, int portaHttp, int portaTcp, Random sorteio) throws IOException {
        ServidorPortal portal = new ServidorPortal();
        // Cada linha: apelido;senha;codigo;avatar — o id é a ordem no arquivo, a partir de 1.
        for (String linha : Files.readAllLines(contas, StandardCharsets.UTF_8)) {
            if (!linha.isBlank() && !linha.startsWith("#")) {
                String[] campo = linha.trim().split(";");
                portal.criar(campo[0], campo[1], campo[2], campo[3]);
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        portal.http = HttpServer.create(new InetSocketAddress(local, portaHttp), 0);
        portal.http.createContext(SERVICO, portal::atender);
        portal.http.createContext("/jogos/avatar/", troca -> escrever(troca, 200, "image/png", AVATAR));
        portal.http.start();
        portal.mesas = new MesasDomino(portal, sorteio);
        portal.mesas.abrir(new InetSocketAddress(local, portaTcp));
        return portal;
    }

    public void parar() throws IOException {
        http.stop(0);
        mesas.fechar();
    }

    private Jogador criar(String apelido, String senha, String codigo, String avatar) {
        Jogador jogador = new Jogador();
        jogador.id = jogadores.size() + 1;
        jogador.apelido = apelido;
        jogador.senha = senha;
        jogador.codigo = codigo;
        jogador.avatar = avatar;
        jogadores.add(jogador);
        return jogador;
    }

    private void atender(HttpExchange troca) throws IOException {
        Resposta resposta;
        try {
            // "/sessao/codigo" → rota "POST sessao/codigo"; "/quantidadeJogador/5" → "GET quantidadeJogador" e args [5].
            List<String> partes = Arrays.stream(troca.getRequestURI().getPath().substring(SERVICO.length()).split("/"))
                    .filter(parte -> !parte.isEmpty()).toList();
            boolean sessao = !partes.isEmpty() && partes.getFirst().equals("sessao");
            String rota = troca.getRequestMethod() + " " + (sessao ? String.join("/", partes) : partes.isEmpty() ? "" : partes.getFirst());
            Map<String, String> campos = new HashMap<>();
            for (String par : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] chaveValor = par.split("=", 2);
                if (chaveValor.length == 2) {
                    campos.put(chaveValor[0], URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8));
                }
            }
            String portador = Objects.toString(troca.getRequestHeaders().getFirst("Authorization"), "").replaceFirst("^Bearer ", "");
            synchronized (this) {
                resposta = responder(rota, partes.isEmpty() ? partes : partes.subList(1, partes.size()), campos, portador,
                        troca.getRequestHeaders().getFirst(Parametro.CABECALHO_CHAVE_BOTS));
            }
        } catch (RuntimeException ex) {
            resposta = new Resposta(400, "Pedido inválido: " + ex.getMessage());
        }
        if (resposta.token() != null) {
            troca.getResponseHeaders().set("X-Jogos-Token", resposta.token());
        }
        escrever(troca, resposta.codigo(), resposta.codigo() == 200 ? "application/json; charset=utf-8"
                : "text/plain; charset=utf-8", resposta.corpo().getBytes(StandardCharsets.UTF_8));
    }

    private Resposta responder(String rota, List<String> args, Map<String, String> campos, String portador, String chaveBots) {
        switch (rota) {
            case "POST sessao":
                return entrar(j -> !j.senha.isEmpty() && j.apelido.equals(campos.get("apelido"))
                        && j.senha.equals(campos.get("senha")), "Apelido ou senha inválidos.");
            case "POST sessao/codigo":
                return entrar(j -> !j.codigo.isEmpty() && j.codigo.equals(campos.get("codigo")), "Código de acesso inválido.");
            case "POST sessao/automatico":
                String chave = System.getenv(Parametro.VARIAVEL_CHAVE_BOTS);
                if (chave == null || chave.isEmpty()) {
                    return new Resposta(401, "Sessão automática desativada neste servidor.");
                }
                if (!chave.equals(chaveBots)) {
                    return new Resposta(401, "Chave de bots inválida.");
                }
                Jogador bot = criar(Parametro.PREFIXO_APELIDO_BOT + ++bots, "", "", "bot.png");
                return entrar(j -> j == bot, null);
            case "GET sessao/situacao":
                Jogador dono = sessoes.get(portador);
                return dono == null ? new Resposta(401, "Sessão desconhecida.") : dono.token.equals(portador)
                        ? new Resposta(200, "") : new Resposta(410, "Sessão substituída por um novo acesso.");
            default:
        }
        Jogador eu = jogadorDoToken(portador);
        if (eu == null) {
            return new Resposta(401, "Sessão inválida ou substituída.");
        }
        Object corpo = switch (rota) {
            case "POST aceiteBots" -> Map.of("aceita", eu.aceitaBots = Boolean.parseBoolean(campos.get("aceita")));
            // A conta de mensageria deriva da conta do jogador.
            case "GET mensageria" -> Map.of("usuario", eu.apelido.toLowerCase() + "." + eu.id,
                    "senha", Integer.toHexString(Objects.hash(eu.id, eu.apelido, eu.senha)));
            case "GET carregaListaJogador" -> jogadores.stream().filter(j -> j.jogo == numero(args, 0)).map(Lugar::new).toList();
            case "GET quantidadeJogador" -> jogadores.stream().filter(j -> j.jogo == numero(args, 0)).count();
            case "GET atualizaAcesso" -> {
                Jogador jogador = jogadores.get(numero(args, 0) - 1);
                posicionar(jogador, numero(args, 1), numero(args, 2), numero(args, 3));
                yield new Acesso(jogador.id, jogador.jogo, jogador.mesa, jogador.cadeira, jogador.acesso.toString());
            }
            case "GET gravaPartidaCacheta" -> gravar(Map.of("mesa", numero(args, 0),
                    "jogadores", args.subList(1, 5).stream().map(Long::valueOf).toList(),
                    "pontos", args.subList(5, 9).stream().map(Integer::valueOf).toList()));
            case "GET gravaPartidaQuebraTijolo" -> gravar(Map.of("jogador", Long.valueOf(args.get(0)), "pontuacao", numero(args, 1)));
            default -> null;
        };
        return corpo == null ? new Resposta(404, "Serviço inexistente: " + rota) : new Resposta(200, GSON.toJson(corpo));
    }

    private Object gravar(Object resultado) {
        resultados.add(resultado);
        return resultado;
    }

    private static int numero(List<String> args, int indice) {
        return Integer.parseInt(args.get(indice));
    }

    /** Nova sessão do jogador: um token novo, e o anterior passa a substituído. */
    private Resposta entrar(Predicate<Jogador> criterio, String recusa) {
        Jogador jogador = jogadores.stream().filter(criterio).findFirst().orElse(null);
        if (jogador == null) {
            return new Resposta(401, recusa);
        }
        byte[] bytes = new byte[24];
        aleatorio.nextBytes(bytes);
        jogador.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessoes.put(jogador.token, jogador);
        return new Resposta(200, GSON.toJson(new Perfil(jogador.id, jogador.apelido, jogador.avatar)), jogador.token);
    }

    /** O jogador cuja sessão atual é este token, ou null. */
    synchronized Jogador jogadorDoToken(String token) {
        Jogador jogador = sessoes.get(token);
        return jogador != null && jogador.token.equals(token) ? jogador : null;
    }

    /** Onde o jogador está agora (mesa e cadeira 0: em nenhuma), e desde quando. */
    synchronized void posicionar(Jogador jogador, int jogo, int mesa, int cadeira) {
        jogador.jogo = jogo;
        jogador.mesa = mesa;
        jogador.cadeira = cadeira;
        jogador.acesso = Instant.now();
    }

    void sentar(Jogador jogador, int mesa, int cadeira) {
        posicionar(jogador, AmbienteMesa.JOGO_DOMINO, mesa, cadeira);
    }

    private static void escrever(HttpExchange troca, int codigo, String tipo, byte[] corpo) throws IOException {
        try (troca) {
            troca.getResponseHeaders().set("Content-Type", tipo);
            troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
            troca.getResponseBody().write(corpo);
        }
    }
}
