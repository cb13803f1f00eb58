/*
 * The REST client against the portal stand-in, started here on the address the tests' jogos.url
 * names (127.0.0.1:18089). The client keeps one token for all callers, so each test logs in first.
 */
package br.com.calrerix.jogos.ws;

import br.com.calrerix.jogos.cartas.form.IJogador;
import br.com.calrerix.jogos.cartas.form.JogadorListaForm;
import br.com.calrerix.jogos.substituto.ServidorPortal;
import br.com.calrerix.lib.excecao.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsumoRestSingletonTest {

    /**
     * Being static, the same client and its stored token carry over between the test methods,
     * whatever order JUnit runs them in.
     */
    private static final ConsumoRestSingleton REST = ConsumoRestSingleton.getInstancia();
    private static ServidorPortal portal;

    @BeforeAll
    static void iniciarPortal() throws IOException {
        // Unlike AplicacaoMesaTest, this passes 0 as the game port. The fixed seed keeps the
        // portal's draws repeatable.
        portal = ServidorPortal.iniciar(Path.of("stubs/contas.txt"), 18089, 0, new Random(1));
    }

    @AfterAll
    static void pararPortal() throws IOException {
        // Stopping the portal frees port 18089 for other test classes that start their own portal
        // on it.
        portal.parar();
    }

    @Test
    void loginDevolveOJogadorEAsChamadasSeguintesLevamSeuToken() throws Exception {
        IJogador ana = REST.autenticacao("ana", "ana123");
        assertEquals(1, ana.getId());
        assertEquals("ana", ana.getApelido());
        assertEquals("ana.png", ana.getAvatar());
        assertFalse(REST.consultarToken().isEmpty());
        // The messaging user joins the apelido and the id asserted above: ana.1.
        assertEquals("ana.1", REST.consultarMensageria().usuario());

        // Logging in by access code replaces the stored token, so the messaging user now belongs
        // to bruno.
        IJogador bruno = REST.autenticacaoPorCodigo("BRU-0002");
        assertEquals("bruno", bruno.getApelido());
        assertEquals("bruno.2", REST.consultarMensageria().usuario());
    }

    @Test
    void credenciaisErradasTrazemAMensagemDoServidor() {
        LoginException senha = assertThrows(LoginException.class, () -> REST.autenticacao("ana", "errada"));
        assertEquals("Apelido ou senha inválidos.", senha.getMessage());
        LoginException codigo = assertThrows(LoginException.class, () -> REST.autenticacaoPorCodigo("XXX"));
        assertEquals("Código de acesso inválido.", codigo.getMessage());
    }

    @Test
    void listaTrazMesaECadeiraDosJogadoresDoJogo() throws Exception {
        IJogador elisa = REST.autenticacao("elisa", "elisa123");
        // The arguments after the id are 7, which is also passed to the list and the count below,
        // then mesa and cadeira; elisa is recorded with both as 0.
        REST.atualizaAcesso(elisa.getId(), 7, 0, 0);
        IJogador davi = REST.autenticacao("davi", "davi123");
        REST.atualizaAcesso(davi.getId(), 7, 3, 2);

        // The list is sorted by apelido so the assertions do not depend on the order the server
        // returns.
        List<JogadorListaForm> lista = REST.carregaListaJogador(7).stream()
                .sorted(Comparator.comparing(JogadorListaForm::getApelido)).toList();
        assertEquals(List.of("davi", "elisa"), lista.stream().map(JogadorListaForm::getApelido).toList());
        assertEquals(List.of(3, 0), lista.stream().map(JogadorListaForm::getMesa).toList());
        assertEquals(List.of(2, 0), lista.stream().map(JogadorListaForm::getCadeira).toList());
        assertEquals("davi.png", lista.getFirst().getAvatar());
        // Only elisa and davi were registered under 7; the substitution test uses 8.
        assertEquals(2, REST.quantidadeJogador(7));
    }

    @Test
    void sessaoSubstituidaEChamadasFalhasDaoValorNeutro() throws Exception {
        IJogador carla = REST.autenticacao("carla", "carla123");
        REST.atualizaAcesso(carla.getId(), 8, 1, 1);
        assertFalse(REST.isSessaoSubstituida());
        assertEquals(1, REST.quantidadeJogador(8));

        // A mesma conta entra por outro cliente: o token deste fica substituído.
        HttpResponse<String> outra = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:18089/jogos/ServicoRest/sessao"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("apelido=carla&senha=carla123")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, outra.statusCode());

        assertTrue(REST.isSessaoSubstituida());
        // With the replaced token, the count falls back to 0, the list comes back empty, and the
        // messaging call throws IOException.
        assertEquals(0, REST.quantidadeJogador(8));
        assertTrue(REST.carregaListaJogador(8).isEmpty());
        assertThrows(IOException.class, REST::consultarMensageria);
    }
}
