/*
 * Client for the game's REST service, shared as one instance created up front with a single
 * HttpClient. Session calls POST form fields, store the token from the X-Jogos-Token response
 * header and parse the player from the body. The other calls GET through consultar, which sends
 * that token as a Bearer header once it is set. The token is one field shared by all callers, so a
 * successful login must come before authenticated requests, and each new session replaces the
 * token for every thread. Most public wrappers catch failures, log them and return a neutral value
 * instead of throwing.
 */
package br.com.calrerix.jogos.ws;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.jogos.cartas.form.ContaMensageria;
import br.com.calrerix.jogos.cartas.form.IJogador;
import br.com.calrerix.jogos.cartas.form.JogadorForm;
import br.com.calrerix.jogos.cartas.form.JogadorListaForm;
import br.com.calrerix.lib.excecao.LoginException;
import br.com.calrerix.lib.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConsumoRestSingleton {

    private static final int HTTP_COD_SUCESSO = 200;

    private final String SESSAO = Parametro.SERVICO_REST + "/sessao";
    private final String SESSAO_AUTOMATICA = Parametro.SERVICO_REST + "/sessao/automatico";
    private final String SESSAO_CODIGO = Parametro.SERVICO_REST + "/sessao/codigo";
    private final HttpClient cliente = HttpClient.newHttpClient();
    /**
     * volatile so a token written by a session call on one thread is seen by requests made on
     * other threads; each successful session overwrites it.
     */
    private volatile String token = "";

    /**
     * String.format fills each %s in path order; for example, quantidadeJogador(3) requests
     * SERVICO_REST followed by /quantidadeJogador/3.
     */
    private final String CARREGA_LISTA_JOGADOR = Parametro.SERVICO_REST + "/carregaListaJogador/%s";
    private final String ATUALIZA_ACESSO = Parametro.SERVICO_REST + "/atualizaAcesso/%s/%s/%s/%s";
    private final String QUANTIDADE_JOGADOR = Parametro.SERVICO_REST + "/quantidadeJogador/%s";
    private final String GRAVA_PARTIDA_CACHETA = Parametro.SERVICO_REST + "/gravaPartidaCacheta/%s/%s/%s/%s/%s/%s/%s/%s/%s";
    private final String GRAVA_PARTIDA_QUEBRA_TIJOLO = Parametro.SERVICO_REST + "/gravaPartidaQuebraTijolo/%s/%s";
    private final String SITUACAO_SESSAO = Parametro.SERVICO_REST + "/sessao/situacao";
    private final String MENSAGERIA = Parametro.SERVICO_REST + "/mensageria";
    private final String ACEITE_BOTS = Parametro.SERVICO_REST + "/aceiteBots";

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final ConsumoRestSingleton INSTANCIA = new ConsumoRestSingleton();

    public static ConsumoRestSingleton getInstancia() {
        return INSTANCIA;
    }

    private ConsumoRestSingleton() {
    }

    public String consultarToken() {
        return token;
    }

    public void gravarPartidaQuebraTijolo(long jogadorId, int pontuacao) {
        try {
            // Only IOException is caught here, so runtime failures reach the caller, whereas the
            // other wrappers catch Exception.
            String json = consultar(String.format(GRAVA_PARTIDA_QUEBRA_TIJOLO, jogadorId, pontuacao));
            Log.gerar(json);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void gravarPartidaCacheta(int mesaId, long jogador1Id, long jogador2Id, long jogador3Id, long jogador4Id
            , int placarJogador1, int placarJogador2, int placarJogador3, int placarJogador4) {

        try {
            String json = consultar(String.format(GRAVA_PARTIDA_CACHETA, mesaId, jogador1Id, jogador2Id, jogador3Id, jogador4Id
                    , placarJogador1, placarJogador2, placarJogador3, placarJogador4));
            Log.gerar(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long quantidadeJogador(int jogoId) {
        try {
            String json = consultar(String.format(QUANTIDADE_JOGADOR, jogoId));
            // Any failure, including a body that cannot be parsed, ends in the catch and returns
            // 0, which looks the same to callers as a real count of zero.
            return new Gson().fromJson(json, Long.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public void atualizaAcesso(long jogadorId, int jogoId, int mesaId, int cadeiraId) {
        try {
            String json = consultar(String.format(ATUALIZA_ACESSO, jogadorId, jogoId, mesaId, cadeiraId));
            Log.gerar(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public IJogador autenticacao(String apelido, String senha) throws LoginException {
        return abrirSessao(SESSAO, Map.of("apelido", apelido, "senha", senha));
    }

    public IJogador autenticacaoPorCodigo(String codigo) throws LoginException {
        return abrirSessao(SESSAO_CODIGO, Map.of("codigo", codigo));
    }

    /** Sessão automática, com a chave de bots lida do ambiente. */
    public IJogador autenticacaoAutomatica() throws LoginException {
        // Sends no form fields; the bot key read from the environment goes in the X-Jogos-Bots
        // header, and the header is still sent when the variable is unset.
        String chave = Objects.toString(System.getenv(Parametro.VARIAVEL_CHAVE_BOTS), "");
        return abrirSessao(criarPedidoSessao(SESSAO_AUTOMATICA, Map.of()).header(Parametro.CABECALHO_CHAVE_BOTS, chave).build());
    }

    private IJogador abrirSessao(String endereco, Map<String, String> campos) throws LoginException {
        return abrirSessao(criarPedidoSessao(endereco, campos).build());
    }

    private static HttpRequest.Builder criarPedidoSessao(String endereco, Map<String, String> campos) {
        // All session POSTs share this builder, which sets the form content type, the client
        // version header and the encoded body; callers may add headers before calling build.
        return HttpRequest.newBuilder(URI.create(endereco))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header(Parametro.CABECALHO_VERSAO, Parametro.VERSAO)   // versão do cliente enviada ao servidor
                .POST(HttpRequest.BodyPublishers.ofString(codificar(campos)));
    }

    private IJogador abrirSessao(HttpRequest pedido) throws LoginException {
        try {
            HttpResponse<String> resposta = enviar(pedido);
            // Any status other than exactly 200 is a failed login, with the server's body as the
            // exception message.
            if (resposta.statusCode() != HTTP_COD_SUCESSO) {
                throw new LoginException(resposta.body());
            }
            // o corpo traz os dados do jogador; o token da sessão vem no cabeçalho
            token = resposta.headers().firstValue("X-Jogos-Token").orElse("");
            // Dates in the player JSON are read as yyyy-MM-dd.
            return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(resposta.body(), JogadorForm.class);
        } catch (IOException ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    private static String codificar(Map<String, String> campos) {
        return campos.entrySet().stream()
                .map(campo -> campo.getKey() + "=" + URLEncoder.encode(campo.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** Melhor esforço: falhas de envio só vão para o log. */
    public void registrarAceiteBots(boolean aceita) {
        // Reuses the session builder, so this is a form POST, with the current session token added
        // as a Bearer header.
        HttpRequest pedido = criarPedidoSessao(ACEITE_BOTS, Map.of("aceita", String.valueOf(aceita)))
                .header("Authorization", "Bearer " + token)
                .build();
        try {
            // The response status is ignored, and only transport failures reach the log.
            enviar(pedido);
        } catch (IOException ex) {
            Log.gerar(ex);
        }
    }

    public ContaMensageria consultarMensageria() throws IOException {
        String json = consultar(MENSAGERIA);
        // Expects a JSON object with string fields usuario and senha; failed HTTP statuses reach
        // the caller as the IOException from consultar.
        JsonObject conta = new Gson().fromJson(json, JsonObject.class);
        String usuario = conta.get("usuario").getAsString();
        String senha = conta.get("senha").getAsString();
        return new ContaMensageria(usuario, senha);
    }

    /** O servidor responde 410 quando a sessão foi substituída. */
    public boolean isSessaoSubstituida() throws IOException {
        // Any other status, errors included, returns false; only transport failures throw.
        return enviar(criarPedidoAutenticado(SITUACAO_SESSAO)).statusCode() == 410;
    }

    private HttpRequest criarPedidoAutenticado(String endereco) {
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create(endereco));
        // The header is left off until a session has stored a token.
        if (!token.isEmpty()) {
            pedido.header("Authorization", "Bearer " + token);
        }
        return pedido.build();
    }

    /** GET autenticado; status 400 ou acima vira IOException. */
    private String consultar(String endereco) throws IOException {
        HttpResponse<String> resposta = enviar(criarPedidoAutenticado(endereco));
        // Statuses below 400, 3xx included, are returned as a normal body.
        if (resposta.statusCode() >= 400) {
            throw new IOException("HTTP " + resposta.statusCode());
        }
        return resposta.body();
    }

    private HttpResponse<String> enviar(HttpRequest pedido) throws IOException {
        try {
            return cliente.send(pedido, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Sets the interrupt flag again so code further up still sees the interruption, then
            // wraps it so callers only need to handle IOException.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    public List<JogadorListaForm> carregaListaJogador(int jogoId) {
        try {
            String json = consultar(String.format(CARREGA_LISTA_JOGADOR, jogoId));
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            // The anonymous subclass keeps the generic List type that Gson needs in order to build
            // JogadorListaForm elements.
            TypeToken<List<JogadorListaForm>> tipo = new TypeToken<List<JogadorListaForm>>() {
            };
            return gson.fromJson(json, tipo.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // On any failure the caller gets a new empty mutable list rather than null.
        return new ArrayList<>();
    }

}
