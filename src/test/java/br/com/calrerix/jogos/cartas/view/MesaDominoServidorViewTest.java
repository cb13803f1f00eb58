/*
 * Drives the domino table screen as the start does: loaded from its FXML with its texts, opened on
 * a table and on a Canal over a loopback socket, fed server messages through receber. What the
 * screen sends is read back from the other end of the socket.
 */
package br.com.calrerix.jogos.cartas.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.calrerix.jogos.cartas.domino.servidor.ComandoDomino;
import br.com.calrerix.jogos.cartas.form.JogadorListaForm;
import br.com.calrerix.jogos.cartas.truco.servidor.AmbienteMesa;
import br.com.calrerix.jogos.cartas.truco.servidor.Canal;
import br.com.calrerix.jogos.truco.Cadeira;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test turns a server state into JSON with estado and pecas, hands it to the screen through
 * receber, then checks nodes fetched by fx:id from the loader's namespace and reads the commands
 * the screen sent, one line at a time, from recebidas. abrir builds a fresh socket pair, table and
 * window before every test and fechar leaves the table and closes them afterwards, so no test sees
 * another's state. All work on the screen goes through fx, which runs it on the FX thread and
 * waits for it; iniciarFx must have started that thread first.
 */
class MesaDominoServidorViewTest {

    /**
     * The same bundle the application loads, so expected texts are read from it rather than
     * written out and stay right if the wording changes.
     */
    private static final ResourceBundle TEXTOS = ResourceBundle.getBundle("br.com.calrerix.jogos.cartas.view.textos");

    /** Mesa [3-6][6-5], pontas 3 e 5: 5-3 encaixa nas duas, 3-4 só na esquerda, 5-1 só na direita. */
    private static final String MESA = "36 65";
    /**
     * Chair UM's hand: 5-3, 3-4 and 5-1 touch an end of MESA, while 2-2 and 0-0 contain neither 3
     * nor 5, which is why the estado calls below list only the first three as jogaveis.
     */
    private static final String MAO = "53 34 51 22 00";

    /**
     * Bound to port 0, so the system picks a free port, read back through getLocalPort.
     */
    private ServerSocket servidor;
    /**
     * The accepted end of the connection; what the screen writes into canal is read here.
     */
    private Socket outraPonta;
    /**
     * Reads UTF-8 lines, the encoding Canal writes; with the socket timeout, a readLine waiting
     * for a command that never comes fails the test instead of hanging it.
     */
    private BufferedReader recebidas;
    private Canal canal;
    /**
     * Set by the sair action given to AmbienteMesa; only the confirmed exit in
     * escapePerguntaAntesDeSair should turn it true.
     */
    private boolean saiu;
    private MesaDominoServidorView tela;
    /**
     * The FXMLLoader namespace, mapping each fx:id to its node; no and texto look nodes up here.
     */
    private Map<String, Object> nos;
    private AnchorPane raiz;
    private Stage janela;

    @BeforeAll
    static void iniciarFx() {
        // Platform.startup throws IllegalStateException when the FX toolkit is already running in
        // this JVM, which is then simply reused.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException jaIniciado) {
            // outra classe já iniciou
        }
        // Keeps the FX runtime alive when fechar closes the last window, so the next test can
        // still open a Stage.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void abrir() throws Exception {
        servidor = new ServerSocket(0);
        // The connection is queued in the server socket's backlog, so connecting before accept
        // works on this single thread.
        canal = new Canal(new Socket("127.0.0.1", servidor.getLocalPort()));
        outraPonta = servidor.accept();
        // Three seconds for every read on recebidas.
        outraPonta.setSoTimeout(3000);
        recebidas = new BufferedReader(new InputStreamReader(outraPonta.getInputStream(), StandardCharsets.UTF_8));
        AmbienteMesa ambiente = new AmbienteMesa(1, Cadeira.UM, () -> saiu = true);
        // All four chairs of table 1 have a player; the tests expect ana for chair UM and bia for
        // chair DOIS.
        List<JogadorListaForm> jogadores = new Gson().fromJson("""
                [{"id":1,"apelido":"ana","avatar":"a.png","mesa":1,"cadeira":1},
                 {"id":2,"apelido":"bia","avatar":"b.png","mesa":1,"cadeira":2},
                 {"id":3,"apelido":"caio","avatar":"c.png","mesa":1,"cadeira":3},
                 {"id":4,"apelido":"duda","avatar":"d.png","mesa":1,"cadeira":4}]""",
                new TypeToken<List<JogadorListaForm>>() { }.getType());
        ambiente.atualizar(jogadores);
        // Stage must be created on the FX thread, so loading, showing and opening all happen
        // inside fx.
        fx(() -> {
            FXMLLoader loader = new FXMLLoader(MesaDominoServidorView.class.getResource("MesaDominoServidor.fxml"),
                    TEXTOS);
            try {
                raiz = loader.load();
            } catch (Exception ex) {
                // load throws a checked exception that a Runnable cannot pass on; fx turns the
                // wrapped exception into an AssertionError.
                throw new IllegalStateException(ex);
            }
            nos = loader.getNamespace();
            tela = loader.getController();
            janela = new Stage();
            janela.setScene(new Scene(raiz, tela.largura(), tela.altura()));
            // The window is shown so nodes sit in a live scene, which the scene-coordinate
            // conversions in centro and arrastar rely on.
            janela.show();
            tela.abrir(ambiente, canal);
        });
    }

    @AfterEach
    void fechar() throws Exception {
        fx(() -> {
            // The screen leaves the table before its window closes, both on the FX thread.
            tela.abandonar();
            janela.close();
        });
        outraPonta.close();
        servidor.close();
    }

    @Test
    void aguardandoMostraQuemSentouEContaOsPresentes() {
        // Only UM and DOIS are listed as occupied, so the other chairs show no name and no
        // portrait although the player list names all four, and the message counts 2.
        receber("{\"tipo\":\"AGUARDANDO\",\"ocupadas\":[\"UM\",\"DOIS\"]}");
        assertEquals("ana", texto("lblVoceNome"));
        assertEquals("bia", texto("lblOponenteDireitaNome"));
        assertEquals("", texto("lblParceiroNome"));
        assertEquals("", texto("lblOponenteEsquerdaNome"));
        assertNull(no(ImageView.class, "imgviewParceiro").getImage());
        assertEquals(MessageFormat.format(TEXTOS.getString("message.domino.aguardando"), 2), texto("lblMensagem"));
    }

    @Test
    void naMinhaVezSobemAsJogaveisEOCliqueJogaNoLadoQueEncaixa() throws Exception {
        receber(estado("JOGANDO", "UM", MESA, MAO, "53 34 51", ""));
        List<Node> mao = no(Pane.class, "pnlMinhaMao").getChildrenUnmodifiable();
        // It is chair UM's turn and the three playable pieces come first in the hand, so they sit
        // 14 pixels higher than 2-2 and 0-0.
        assertEquals(List.of(0.0, 0.0, 0.0, 14.0, 14.0), mao.stream().map(Node::getLayoutY).toList());
        // 3-4 fits only the left end, 3, so a click sends ESQUERDA at once without asking for a
        // side.
        clicar(mao.get(1));
        assertEquals(jogar(3, 4, "ESQUERDA"), recebidas.readLine());
        // 5-1 fits only the right end, 5.
        clicar(mao.get(2));
        assertEquals(jogar(5, 1, "DIREITA"), recebidas.readLine());

        // On the empty board every piece can open it; clicking 2-2, at index 3, sends DIREITA.
        receber(estado("JOGANDO", "UM", "", MAO, MAO, ""));
        clicar(no(Pane.class, "pnlMinhaMao").getChildrenUnmodifiable().get(3));
        assertEquals(jogar(2, 2, "DIREITA"), recebidas.readLine());
    }

    @Test
    void aPecaArrastadaVaiParaOLadoMaisPertoESoltaLongeNaoJoga() throws Exception {
        receber(estado("JOGANDO", "UM", MESA, MAO, "53 34 51", ""));
        // 5-3 fits both ends; dropped at x 300 in board coordinates it goes to the left end, at x
        // 700 below to the right end.
        arrastar(0, new Point2D(300, 233));
        assertEquals(jogar(5, 3, "ESQUERDA"), recebidas.readLine());

        // The same state is sent again before each drag, so every drag starts from the same hand.
        receber(estado("JOGANDO", "UM", MESA, MAO, "53 34 51", ""));
        arrastar(0, new Point2D(700, 233));
        assertEquals(jogar(5, 3, "DIREITA"), recebidas.readLine());

        receber(estado("JOGANDO", "UM", MESA, MAO, "53 34 51", ""));
        // A drop at y 800 falls outside the board, so no JOGAR is sent.
        arrastar(0, new Point2D(450, 800));
        assertNadaEnviado();

        // Na mesa vazia o alvo marca o centro, onde a primeira peça é desenhada.
        receber(estado("JOGANDO", "UM", "", MAO, MAO, ""));
        // Pressed and dragged but not released, so the drop target is still drawn when it is
        // checked below.
        fx(() -> {
            Node peca = no(Pane.class, "pnlMinhaMao").getChildrenUnmodifiable().get(0);
            mouse(peca, MouseEvent.MOUSE_PRESSED, centro(peca));
            mouse(peca, MouseEvent.MOUSE_DRAGGED, centro(peca).add(0, -40));
        });
        // The target is the first Rectangle among the board's children; on an empty board its
        // centre must equal the board's preferred centre.
        Pane tabuleiro = no(Pane.class, "pnlTabuleiro");
        Bounds alvo = tabuleiro.getChildrenUnmodifiable().stream().filter(Rectangle.class::isInstance)
                .findFirst().orElseThrow().getBoundsInParent();
        assertEquals(new Point2D(tabuleiro.getPrefWidth() / 2, tabuleiro.getPrefHeight() / 2),
                new Point2D(alvo.getCenterX(), alvo.getCenterY()));
    }

    @Test
    void aPecaQueEncaixaNasDuasPontasPerguntaOLado() throws Exception {
        receber(estado("JOGANDO", "UM", MESA, MAO, "53 34 51", ""));
        assertFalse(no(Node.class, "boxLados").isVisible());
        // 5-3 fits both ends, so the click opens the side box, whose buttons show the end values 3
        // and 5.
        clicar(no(Pane.class, "pnlMinhaMao").getChildrenUnmodifiable().get(0));
        assertTrue(no(Node.class, "boxLados").isVisible());
        assertEquals(TEXTOS.getString("label.domino.esquerda") + " (3)", texto("btnEsquerda"));
        assertEquals(TEXTOS.getString("label.domino.direita") + " (5)", texto("btnDireita"));
        fx(() -> no(Button.class, "btnDireita").fire());
        assertEquals(jogar(5, 3, "DIREITA"), recebidas.readLine());
        assertFalse(no(Node.class, "boxLados").isVisible());
    }

    @Test
    void oBotaoDeAcaoPassaContinuaOuComecaNovaPartida() throws Exception {
        Button acao = no(Button.class, "btnAcao");
        // With chair DOIS to play the button is hidden; with UM to play and no playable piece it
        // passes.
        receber(estado("JOGANDO", "DOIS", MESA, MAO, "", ""));
        assertFalse(acao.isVisible());

        receber(estado("JOGANDO", "UM", MESA, MAO, "", ""));
        assertTrue(acao.isVisible());
        assertEquals(TEXTOS.getString("label.domino.passar"), acao.getText());
        fx(acao::fire);
        assertEquals(ComandoDomino.passar().linha(), recebidas.readLine());

        receber(estado("AGUARDANDO_DISTRIBUICAO", "UM", MESA, MAO, "", ""));
        assertEquals(TEXTOS.getString("label.domino.continuar"), acao.getText());
        fx(acao::fire);
        assertEquals(ComandoDomino.continuar().linha(), recebidas.readLine());

        // After the match ends the label changes to a new match, but the command sent is still
        // continuar.
        receber(estado("ENCERRADA", "UM", MESA, MAO, "", ""));
        assertTrue(acao.isVisible());
        assertEquals(TEXTOS.getString("label.domino.novaPartida"), acao.getText());
        fx(acao::fire);
        assertEquals(ComandoDomino.continuar().linha(), recebidas.readLine());
    }

    @Test
    void oDesfechoDizQuemBateuEOFimDaPartidaAcendeOsVencedores() {
        // DOIS went out with a carroça; the message carries bia's name and 2, the points of
        // CARROCA in Desfecho.Tipo.
        receber(estado("AGUARDANDO_DISTRIBUICAO", "DOIS", MESA, MAO, "",
                ",\"resultado\":{\"tipo\":\"CARROCA\",\"batedor\":\"DOIS\",\"vencedora\":\"PAR\"}"));
        assertEquals(MessageFormat.format(TEXTOS.getString("message.domino.desfecho.CARROCA"), "bia", 2),
                texto("lblMensagem"));

        // Raising PAR's score to 6 reaches PONTOS_VITORIA, so the match is over with PAR ahead;
        // chair UM plays for IMPAR, hence the defeat text, and only the PAR side's name, score and
        // portrait are marked.
        receber(estado("ENCERRADA", "DOIS", MESA, MAO, "",
                ",\"resultado\":{\"tipo\":\"TRANCADO\",\"vencedora\":\"PAR\"}")
                .replace("\"PAR\":0", "\"PAR\":6"));
        assertTrue(texto("lblMensagem").endsWith(TEXTOS.getString("message.domino.fimPartida.derrota")));
        assertFalse(no(Label.class, "lblOponenteDireitaNome").getStyle().isEmpty());
        assertFalse(no(Label.class, "lblPlacarDuplaPar").getStyle().isEmpty());
        assertNotNull(no(ImageView.class, "imgviewOponenteEsquerda").getEffect());
        assertTrue(no(Label.class, "lblVoceNome").getStyle().isEmpty());
        assertNull(no(ImageView.class, "imgviewVoce").getEffect());
    }

    @Test
    void aConversaSaiComEnterEChegaAoHistorico() throws Exception {
        TextField campo = no(TextField.class, "txtBoxMensagem");
        // The text is trimmed before sending, " oi, mesa " becoming "oi, mesa", and the field is
        // emptied.
        fx(() -> campo.setText(" oi, mesa "));
        teclar(campo, KeyCode.ENTER);
        assertEquals(ComandoDomino.falar("oi, mesa").linha(), recebidas.readLine());
        assertEquals("", campo.getText());

        // A text of spaces only trims to nothing, so Enter sends no command.
        fx(() -> campo.setText("   "));
        teclar(campo, KeyCode.ENTER);
        assertNadaEnviado();

        // Chat from chair DOIS reaches the history under that chair's player name.
        receber("{\"tipo\":\"CONVERSA\",\"cadeira\":\"DOIS\",\"texto\":\"boa sorte\"}");
        assertTrue(no(TextArea.class, "txtAreaHistorico").getText().contains("bia: boa sorte"));
    }

    @Test
    void aRecusaMostraOMotivo() {
        receber("{\"tipo\":\"RECUSADA\",\"motivo\":\"PECA_NAO_ENCAIXA\"}");
        assertEquals(TEXTOS.getString("message.domino.recusa.PECA_NAO_ENCAIXA"), texto("lblMensagem"));
        // A motive the bundle has no text for is shown as its raw name.
        receber("{\"tipo\":\"RECUSADA\",\"motivo\":\"MOTIVO_NOVO\"}");
        assertEquals("MOTIVO_NOVO", texto("lblMensagem"));
    }

    @Test
    void escapePerguntaAntesDeSair() throws Exception {
        // During a hand Escape asks for confirmation; cancelling hides the question, sends nothing
        // and does not call sair.
        receber(estado("JOGANDO", "DOIS", MESA, MAO, "", ""));
        escape();
        assertTrue(visivel(comTexto(TEXTOS.getString("message.domino.sairEmAndamento"))));
        fx(() -> ((Button) comTexto(TEXTOS.getString("label.cancelar"))).fire());
        assertFalse(visivel(comTexto(TEXTOS.getString("message.domino.sairEmAndamento"))));
        assertNadaEnviado();
        assertFalse(saiu);

        escape();
        fx(() -> ((Button) comTexto(TEXTOS.getString("label.sair"))).fire());
        assertEquals(ComandoDomino.sair().linha(), recebidas.readLine());
        // After SAIR the screen closes its channel, so this end reads end of stream, null, rather
        // than timing out.
        assertNull(recebidas.readLine());
        assertTrue(saiu);
    }

    // ============================================================
    // Apoio
    // ============================================================

    /** Peças como "53 34": cada par de algarismos é esquerda e direita. */
    private static String pecas(String pecas) {
        // Each two-character token becomes one JSON piece, first digit on the left: "53 34" gives
        // [{"esquerda":5,"direita":3},{"esquerda":3,"direita":4}]; an empty string gives []
        // because the single empty token is filtered out.
        return Arrays.stream(pecas.split(" ")).filter(peca -> !peca.isEmpty())
                .map(peca -> "{\"esquerda\":" + peca.charAt(0) + ",\"direita\":" + peca.charAt(1) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Always seen from chair UM, with centro 0, fixed piece counts and a 0-0 score; resto is
     * spliced in before the closing brace, so it must start with a comma.
     */
    private static String estado(String fase, String vez, String mesa, String mao, String jogaveis, String resto) {
        return "{\"tipo\":\"ESTADO\",\"cadeira\":\"UM\",\"fase\":\"" + fase + "\",\"vez\":\"" + vez
                + "\",\"tabuleiro\":" + pecas(mesa) + ",\"centro\":0,\"pecas\":" + pecas(mao)
                + ",\"jogaveis\":" + pecas(jogaveis)
                + ",\"restantes\":{\"UM\":5,\"DOIS\":7,\"TRES\":7,\"QUATRO\":7},\"maos\":{}"
                + ",\"pontos\":{\"IMPAR\":0,\"PAR\":0}" + resto + "}";
    }

    /**
     * Compared with the sent line as exact text, so field order and spacing must match the
     * screen's output.
     */
    private static String jogar(int esquerda, int direita, String lado) {
        return "{\"tipo\":\"JOGAR\",\"peca\":{\"esquerda\":" + esquerda + ",\"direita\":" + direita
                + "},\"lado\":\"" + lado + "\"}";
    }

    private void receber(String mensagem) {
        fx(() -> tela.receber(mensagem));
    }

    /** Nada saiu antes de uma marca mandada agora pelo próprio canal. */
    private void assertNadaEnviado() throws Exception {
        // The socket keeps order, so if the next line read is this mark, the screen sent nothing
        // before it.
        canal.enviar(ComandoDomino.falar("marca"));
        assertEquals(ComandoDomino.falar("marca").linha(), recebidas.readLine());
    }

    private <T> T no(Class<T> tipo, String id) {
        // Returns null for an unknown fx:id and throws ClassCastException when the node has
        // another type.
        return tipo.cast(nos.get(id));
    }

    private String texto(String id) {
        return no(Labeled.class, id).getText();
    }

    private Node comTexto(String texto) {
        // Searches labels and buttons by style class and takes the first with exactly this text;
        // orElseThrow fails the test when none matches.
        return Stream.concat(raiz.lookupAll(".label").stream(), raiz.lookupAll(".button").stream())
                .filter(no -> texto.equals(((Labeled) no).getText())).findFirst().orElseThrow();
    }

    private static boolean visivel(Node no) {
        // A node counts as visible only if it and every ancestor are visible, since a hidden
        // parent hides a visible child.
        for (Node atual = no; atual != null; atual = atual.getParent()) {
            if (!atual.isVisible()) {
                return false;
            }
        }
        return true;
    }

    private void escape() {
        // Goes straight to processarTeclasAtalho, as the scene's key handler in AplicacaoMesa
        // does.
        fx(() -> tela.processarTeclasAtalho(raiz, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE,
                false, false, false, false)));
    }

    private static void teclar(Node alvo, KeyCode tecla) {
        // Fired on the node itself, so the field's own key handler receives it.
        fx(() -> Event.fireEvent(alvo, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", tecla, false, false, false,
                false)));
    }

    private static void clicar(Node peca) {
        fx(() -> mouse(peca, MouseEvent.MOUSE_CLICKED, centro(peca)));
    }

    /** Arrasta a peça da mão até um ponto dado em coordenadas do tabuleiro. */
    private void arrastar(int indice, Point2D naMesa) {
        fx(() -> {
            Node peca = no(Pane.class, "pnlMinhaMao").getChildrenUnmodifiable().get(indice);
            Point2D destino = no(Pane.class, "pnlTabuleiro").localToScene(naMesa);
            Point2D inicio = centro(peca);
            mouse(peca, MouseEvent.MOUSE_PRESSED, inicio);
            mouse(peca, MouseEvent.MOUSE_DRAGGED, inicio.midpoint(destino));
            mouse(peca, MouseEvent.MOUSE_DRAGGED, destino);
            mouse(peca, MouseEvent.MOUSE_RELEASED, destino);
        });
    }

    private static Point2D centro(Node no) {
        return no.localToScene(no.getBoundsInLocal().getCenterX(), no.getBoundsInLocal().getCenterY());
    }

    private static void mouse(Node alvo, EventType<MouseEvent> tipo, Point2D cena) {
        // Scene coordinates serve as both scene and screen position; the primary button counts as
        // held for every type but CLICKED, and only CLICKED is marked still since the press.
        Event.fireEvent(alvo, new MouseEvent(tipo, cena.getX(), cena.getY(), cena.getX(), cena.getY(),
                MouseButton.PRIMARY, 1, false, false, false, false, tipo != MouseEvent.MOUSE_CLICKED,
                false, false, false, false, tipo == MouseEvent.MOUSE_CLICKED, null));
    }

    private static void fx(Runnable tarefa) {
        // fx blocks the test thread until the task has run on the FX thread, at most five seconds.
        CountDownLatch feito = new CountDownLatch(1);
        // A one-element array, since the lambda cannot assign a local variable; it carries the
        // task's failure back to this thread.
        Throwable[] falha = new Throwable[1];
        Platform.runLater(() -> {
            try {
                tarefa.run();
            } catch (Throwable erro) {
                falha[0] = erro;
            } finally {
                feito.countDown();
            }
        });
        try {
            assertTrue(feito.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
        if (falha[0] != null) {
            // Rethrown here so that a failed assertion inside the task fails the test instead of
            // being lost on the FX thread.
            throw new AssertionError(falha[0]);
        }
    }
}
