/*
 * Drives the client table screen for a four-seat domino game. Server messages arrive as JSON text
 * in receber and are dispatched by their "tipo" field, and each full EstadoDomino goes through
 * atualizar, which redraws seats, scores, board, hands, action button, status line and turn clock
 * in one pass. Player intent leaves only as ComandoDomino objects sent through the Canal, and the
 * screen waits for the next state to redraw. Shared state is the last applied estado, a piece
 * awaiting a side choice, the drag in progress, a one-shot origin for the entry animation, and a
 * state held back while the dealing animation plays. initialize must run before abrir, and abrir
 * before any message arrives.
 */
package br.com.calrerix.jogos.cartas.view;

import br.com.calrerix.jogos.cartas.domino.BalaoMesa;
import br.com.calrerix.jogos.cartas.domino.DesenhoTabuleiro;
import br.com.calrerix.jogos.cartas.domino.Embaralhamento;
import br.com.calrerix.jogos.cartas.domino.PecaFx;
import br.com.calrerix.jogos.cartas.domino.servidor.ComandoDomino;
import br.com.calrerix.jogos.cartas.domino.servidor.EstadoDomino;
import br.com.calrerix.jogos.cartas.truco.servidor.AmbienteMesa;
import br.com.calrerix.jogos.cartas.truco.servidor.CaixaEscolha;
import br.com.calrerix.jogos.cartas.truco.servidor.Canal;
import br.com.calrerix.jogos.domino.Fase;
import br.com.calrerix.jogos.domino.Lado;
import br.com.calrerix.jogos.domino.Peca;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.truco.Dupla;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Implementa a <strong>tela de mesa</strong> do domin&oacute; via servidor.
 *
 * <p>
 * A tela n&atilde;o conhece sockets. Conhece um {@link Canal} ao qual
 * envia {@link ComandoDomino} e do qual recebe mensagens JSON, e
 * desenha o {@link EstadoDomino} que volta.
 * </p>
 *
 * <p>
 * A jogada &eacute; feita por <strong>arraste</strong> da ficha at&eacute;
 * um dos lados do tabuleiro: enquanto o cursor se move, a tela acende os
 * lados v&aacute;lidos e mostra a ficha seguindo o mouse, e largar fora
 * da mesa devolve a ficha &agrave; m&atilde;o. O clique tamb&eacute;m
 * joga: quando a ficha encaixa nas duas pontas, os bot&otilde;es
 * Esquerda/Direita aparecem e a escolha vai no comando.
 * &ldquo;Passar&rdquo; aparece na pr&oacute;pria vez sem jogada;
 * &ldquo;Continuar&rdquo; segue o desfecho de cada m&atilde;o;
 * &ldquo;Nova partida&rdquo; fecha uma partida encerrada.
 * </p>
 *
 * <p>
 * As conversas entre os jogadores aparecem no hist&oacute;rico e em
 * bal&otilde;es ao redor da mesa.
 * </p>
 *
 * <p>
 * No in&iacute;cio de cada m&atilde;o as fichas s&atilde;o distribu&iacute;das
 * por uma anima&ccedil;&atilde;o; o que chegar do servidor enquanto ela toca
 * &eacute; guardado e aplicado ao fim.
 * </p>
 *
 * @see EstadoDomino
 * @see Canal
 */
public class MesaDominoServidorView extends BaseFxml implements TelaMesaServidor {

    /** Largura da ficha na m&atilde;o do jogador daqui. */
    private static final double LARGURA_MINHA_PECA = 80;

    /** Respiro entre fichas da m&atilde;o do jogador daqui. */
    private static final double ESPACO_MINHA_PECA = 8;

    /** Largura das fichas nas m&atilde;os dos demais. */
    private static final double LARGURA_PECA_ADVERSARIA = 40;

    /** Passo entre fichas sobrepostas nos leques verticais dos demais. */
    private static final double ESPACO_PECA_ADVERSARIA = 24;

    /** Eleva&ccedil;&atilde;o das jog&aacute;veis na m&atilde;o. */
    private static final double ELEVACAO_JOGAVEL = 14;

    /** Atenua&ccedil;&atilde;o da ficha que n&atilde;o encaixa em nenhum lado. */
    private static final double OPACIDADE_BLOQUEADA = 0.5;

    /** Pontos que fecham uma dupla como vencedora de uma partida por pontos. */
    private static final int PONTOS_VITORIA = 6;

    /** Realce do nome e do placar da dupla que levou a partida. */
    private static final String ESTILO_VENCEDORA = "-fx-text-fill: #ffc857; -fx-font-weight: bold;";

    /** Brilho dourado dos avatares vencedores ao fim da partida. */
    private static final DropShadow DESTAQUE_VENCEDORA = criarDestaqueVencedora();

    /**
     * Deslocamento m&iacute;nimo do ponteiro sobre a ficha at&eacute; a
     * press&atilde;o virar arraste: a folga que separa arrastar de clicar.
     */
    private static final double DESLOCAMENTO_MINIMO = 6;

    /** Tamanho da ficha erguida durante o arraste: 15% acima da m&atilde;o. */
    private static final double ESCALA_ARRASTE = 1.15;

    /**
     * Folga, em pixels do tabuleiro, al&eacute;m da borda da mesa em que
     * soltar a ficha ainda conta como alvo, e n&atilde;o como
     * desist&ecirc;ncia.
     */
    private static final double MARGEM_SOLTAR = 70;

    /** Dura&ccedil;&atilde;o da volta da ficha n&atilde;o jogada &agrave; m&atilde;o, em milissegundos. */
    private static final double DURACAO_VOLTA = 150;

    /** Marca de &ldquo;&eacute; a sua vez&rdquo; na barra do rel&oacute;gio, estilada pelo CSS. */
    private static final PseudoClass MINHA_VEZ = PseudoClass.getPseudoClass("minha-vez");

    // ============================================================
    // Componentes desenhados pelo FXML
    // ============================================================

    /** Painel raiz. */
    @FXML
    private AnchorPane anchorpane;

    /** Hist&oacute;rico da mesa, mais recente embaixo. */
    @FXML
    private TextArea txtAreaHistorico;

    /** Campo onde o jogador digita a fala. */
    @FXML
    private TextField txtBoxMensagem;

    /** Passar a vez, continuar ap&oacute;s um desfecho ou come&ccedil;ar nova partida. */
    @FXML
    private Button btnAcao;

    /** Encaixa a ficha escolhida na ponta da esquerda. */
    @FXML
    private Button btnEsquerda;

    /** Encaixa a ficha escolhida na ponta da direita. */
    @FXML
    private Button btnDireita;

    /** Faixa dos bot&otilde;es de lado, vis&iacute;vel s&oacute; na d&uacute;vida. */
    @FXML
    private HBox boxLados;

    /** N&uacute;mero da mesa. */
    @FXML
    private Label lblNumeroMesa;

    /** Recado da mesa: espera, vez ou desfecho. */
    @FXML
    private Label lblMensagem;

    /** Contagem regressiva, em segundos, do prazo para a jogada. */
    @FXML
    private Label lblTempoRestante;

    /** Barra que drena com o rel&oacute;gio da jogada. */
    @FXML
    private ProgressBar prgbarTempoRestante;

    // ============================================================
    // Placares: quatro assentos, duas duplas
    // ============================================================

    @FXML
    private Label lblDuplaImpar;
    /**
     * Team labels: the odd pair is chairs UM and TRES and the even pair is DOIS and QUATRO, filled
     * with names and scores in desenharJogadores.
     */
    @FXML
    private Label lblDuplaPar;
    @FXML
    private Label lblPlacarDuplaImpar;
    @FXML
    private Label lblPlacarDuplaPar;

    /**
     * Names and portraits of the four seats, mapped from my chair through seguinte(): me, right
     * opponent, partner, left opponent.
     */
    @FXML
    private Label lblVoceNome;
    @FXML
    private Label lblOponenteDireitaNome;
    @FXML
    private Label lblParceiroNome;
    @FXML
    private Label lblOponenteEsquerdaNome;

    @FXML
    private ImageView imgviewVoce;
    @FXML
    private ImageView imgviewOponenteDireita;
    @FXML
    private ImageView imgviewParceiro;
    @FXML
    private ImageView imgviewOponenteEsquerda;

    // ============================================================
    // Pain&eacute;is: a mesa e o leque de cada jogador
    // ============================================================

    /** &Aacute;rea da mesa, desenhada por {@link DesenhoTabuleiro}. */
    @FXML
    private Pane pnlTabuleiro;

    /** Sua m&atilde;o, interativa. */
    @FXML
    private Pane pnlMinhaMao;

    /** Leque do parceiro, na horizontal. */
    @FXML
    private Pane pnlMaoParceiro;

    /** Leque do oponente da esquerda. */
    @FXML
    private Pane pnlMaoOponenteEsquerda;

    /** Leque do oponente da direita. */
    @FXML
    private Pane pnlMaoOponenteDireita;

    // ============================================================
    // Estado da sess&atilde;o
    // ============================================================

    /** Cat&aacute;logo de textos, guardado para repetir a consulta a cada troca de estado. */
    private ResourceBundle textos;
    /** Caixa de confirma&ccedil;&atilde;o da sa&iacute;da. */
    private CaixaEscolha caixaSaida;
    /** Desenhadora da mesa. */
    private DesenhoTabuleiro desenhoTabuleiro;
    /** Nomes, retratos e cadeira desta mesa. */
    private AmbienteMesa ambiente;

    /** Onde os comandos saem e as mensagens entram. */
    private Canal canal;

    /** &Uacute;ltimo estado recebido; vazio antes do primeiro sinal do servidor. */
    private Optional<EstadoDomino> estado = Optional.empty();

    /** Pe&ccedil;a guardada enquanto o jogador escolhe o lado da d&uacute;vida; vazia fora dela. */
    private Optional<Peca> aguardandoLado = Optional.empty();

    /** Onde o cursor pousou, em coordenadas do painel da m&atilde;o, ao apertar. */
    private Point2D origemArraste = Point2D.ZERO;

    /** Se o gesto corrente j&aacute; virou arraste, e n&atilde;o clique. */
    private boolean arrastando;

    /** Rel&oacute;gio regressivo visual; reinicia a cada novo estado. */
    private Timeline relogio = new Timeline();

    /** Bal&otilde;es ao redor da mesa, na ordem relativa &agrave; minha cadeira. */
    private List<BalaoMesa> baloes = List.of();

    /** Anima&ccedil;&atilde;o da distribui&ccedil;&atilde;o das fichas no in&iacute;cio da m&atilde;o. */
    private Embaralhamento embaralhamento;

    /**
     * Onde estava a ficha que acabei de jogar, em coordenadas do tabuleiro:
     * o ponto de partida da anima&ccedil;&atilde;o de entrada.
     */
    private Optional<Point2D> origemJogada = Optional.empty();

    /** Estado recebido durante a distribui&ccedil;&atilde;o, aplicado ao fim dela. */
    private Optional<EstadoDomino> pendente = Optional.empty();

    /** Sombra de quem tem a vez. */
    private final DropShadow destaqueVez = new DropShadow();

    /**
     * Builds everything limpar touches (the exit box, board drawer, balloons and dealing
     * animation) before calling it, because limpar hides the box and balloons and cancels the
     * animation. The turn shadow is configured once here and shared by whichever portrait holds
     * the turn.
     */
    @Override
    public void initialize(URL url, ResourceBundle textos) {
        this.textos = textos;
        this.caixaSaida = new CaixaEscolha(anchorpane);
        this.desenhoTabuleiro = new DesenhoTabuleiro(pnlTabuleiro);
        this.baloes = criarBaloes();
        this.embaralhamento = new Embaralhamento(pnlTabuleiro);
        destaqueVez.setColor(Color.web("#10cc00"));
        destaqueVez.setSpread(0.90);
        limpar();
    }

    @Override
    public int largura() {
        // Reports the root pane's preferred width truncated to an int, not its current laid-out
        // width.
        return (int) anchorpane.getPrefWidth();
    }

    @Override
    public int altura() {
        return (int) anchorpane.getPrefHeight();
    }

    @Override
    public void abrir(AmbienteMesa ambiente, Canal canal) {
        // Stored first because the later message handlers read ambiente for names and seat, and
        // every command goes out through canal.
        this.ambiente = ambiente;
        this.canal = canal;
        // Also drops the last state, so isInicioDeMao treats the first game state at this table as
        // a fresh start.
        limpar();
        lblNumeroMesa.setText(
                MessageFormat.format(textos.getString("label.domino.mesa"), ambiente.mesa()));
        // The history is cleared only when a table opens, not in limpar, so the waiting updates
        // that call limpar keep earlier chat lines.
        txtAreaHistorico.clear();
    }

    @Override
    public void receber(String mensagem) {
        // Each message is one JSON object whose "tipo" field picks the handler below.
        JsonObject json = new JsonParser().parse(mensagem).getAsJsonObject();
        switch (json.get("tipo").getAsString()) {
            case "ESTADO"  -> atualizar(new EstadoDomino(json));
            case "AGUARDANDO" -> aguardar(json);
            case "ACAO"    -> narrar(json);
            case "CONVERSA" -> conversar(json);
            case "RECUSADA" -> recusar(json.get("motivo").getAsString());
            // Unknown message types are ignored, so kinds this screen does not handle leave it
            // unchanged.
            default -> { }
        }
    }

    @Override
    public void desconectar() {
        // Only stops the clock and shows the notice; the board, hands and last state stay on
        // screen.
        pararRelogio();
        lblMensagem.setText(textos.getString("message.domino.desconectado"));
    }

    @Override
    public void abandonar() {
        pararRelogio();
        // Before abrir there is no channel, so leaving only stops the clock.
        if (canal == null) {
            return;
        }
        // The leave command is sent before encerrar, while the channel is still open.
        canal.enviar(ComandoDomino.sair());
        canal.encerrar();
    }

    @Override
    public void processarTeclasAtalho(AnchorPane pagina, KeyEvent key) {
        // The base shortcuts run first; Escape then opens the exit confirmation rather than
        // leaving at once.
        super.processarTeclasAtalho(pagina, key);
        if (key.getCode() == KeyCode.ESCAPE) {
            confirmarSaida();
        }
    }

    // ============================================================
    // Handlers: o FXML aponta para estes nomes
    // ============================================================

    @FXML
    public void onKeyPressedMensagem(KeyEvent key) {
        // Only Enter sends; other keys just edit the field.
        if (key.getCode() == KeyCode.ENTER) {
            falar();
        }
    }

    @FXML
    public void onMouseClickedSairMinimizar(MouseEvent mouse) {
        // Hands confirmarSaida to the base class window-control handling as its exit callback.
        tratarControlesJanela(mouse, this::confirmarSaida);
    }

    /**
     * In JOGANDO the button can only be showing Pass, so passar goes out; in every other phase,
     * including a finished match where it reads New match, continuar goes out. The button hides at
     * once so it can't be pressed twice, and the next state decides whether it returns. With no
     * state yet nothing is sent.
     */
    @FXML
    public void onActionAcao(ActionEvent action) {
        // Fora da fase de jogo o mesmo botão pede para continuar.
        estado.ifPresent(atual -> canal.enviar(atual.fase() == Fase.JOGANDO
                ? ComandoDomino.passar()
                : ComandoDomino.continuar()));
        btnAcao.setVisible(false);
    }

    @FXML
    public void onActionEsquerda(ActionEvent action) {
        // Plays the piece stored by perguntarLado on the left end; the right button does the same
        // for the right end.
        jogarNoLado(Lado.ESQUERDA);
    }

    @FXML
    public void onActionDireita(ActionEvent action) {
        jogarNoLado(Lado.DIREITA);
    }

    // ============================================================
    // Construção da visão
    // ============================================================

    /**
     * Apaga leques, mesa e controles, e desliga o rel&oacute;gio e a
     * distribui&ccedil;&atilde;o, para que nada da sess&atilde;o anterior
     * sobreviva a uma troca de mesa.
     */
    private void limpar() {
        // The clock and dealing are stopped first, and pendente is dropped right after the
        // animation is cancelled, so nothing held back from the old table can be applied later.
        pararRelogio();
        embaralhamento.cancelar();
        pendente = Optional.empty();
        baloes.forEach(BalaoMesa::ocultar);
        // Clearing estado makes the next game state count as a hand start, and until a state
        // arrives the action button sends nothing and the exit question is the plain one.
        estado = Optional.empty();
        aguardandoLado = Optional.empty();
        caixaSaida.ocultar();
        boxLados.setVisible(false);
        btnAcao.setVisible(false);
        lblMensagem.setText("");
        // Scores reset to the text "0"; desenharJogadores replaces them from the next state.
        lblPlacarDuplaImpar.setText("0");
        lblPlacarDuplaPar.setText("0");
        // Only the board and the four hand panes are emptied; portraits and names are left for
        // aguardar or desenharJogadores to overwrite.
        List.of(pnlTabuleiro, pnlMinhaMao, pnlMaoParceiro, pnlMaoOponenteEsquerda, pnlMaoOponenteDireita)
                .forEach(painel -> painel.getChildren().clear());
    }

    // ============================================================
    // Assentos
    // ============================================================

    /** Mostra quem j&aacute; est&aacute; sentado e esvazia os assentos vagos. */
    private void aguardar(JsonObject json) {
        // Starts from limpar, so any board or hand from a previous state disappears while the
        // seats fill.
        limpar();
        Set<Cadeira> ocupadas = new HashSet<>();
        // The "ocupadas" array holds Cadeira constant names read with valueOf; the HashSet absorbs
        // duplicates, so the count shown is of distinct seats.
        json.getAsJsonArray("ocupadas")
                .forEach(cadeira -> ocupadas.add(Cadeira.valueOf(cadeira.getAsString())));
        desenharJogadoresPresentes(ocupadas);
        // {0} in the waiting text is that distinct seat count.
        lblMensagem.setText(MessageFormat.format(
                textos.getString("message.domino.aguardando"), ocupadas.size()));
    }

    /** S&oacute; desenha quem est&aacute; presente, numa mesa de quatro. */
    private void desenharJogadoresPresentes(Set<Cadeira> ocupadas) {
        // Each seguinte() moves one seat to the right, so three steps reach the left opponent.
        // This is the same order used by posicaoRelativa, the balloons and the hand-pane lists.
        Cadeira minha = ambiente.cadeira();
        mostrarSeOcupada(ocupadas, minha, imgviewVoce, lblVoceNome);
        mostrarSeOcupada(ocupadas, minha.seguinte(), imgviewOponenteDireita, lblOponenteDireitaNome);
        mostrarSeOcupada(ocupadas, minha.seguinte().seguinte(), imgviewParceiro, lblParceiroNome);
        mostrarSeOcupada(ocupadas, minha.seguinte().seguinte().seguinte(),
                imgviewOponenteEsquerda, lblOponenteEsquerdaNome);
    }

    private void mostrarSeOcupada(Set<Cadeira> ocupadas, Cadeira cadeira,
            ImageView retrato, Label nome) {
        if (ocupadas.contains(cadeira)) {
            mostrarJogador(cadeira, retrato, nome);
        } else {
            esvaziarJogador(retrato, nome);
        }
    }

    /** Deixa o assento vago: sem retrato, sem destaque e sem nome. */
    private static void esvaziarJogador(ImageView retrato, Label nome) {
        // Clearing the effect too removes a turn shadow or winner glow left from an earlier state.
        retrato.setImage(null);
        retrato.setEffect(null);
        nome.setText("");
    }

    /** Se o novo estado abre uma m&atilde;o: jogo com tabuleiro vazio, vindo de outra situa&ccedil;&atilde;o. */
    private boolean isInicioDeMao(EstadoDomino novo) {
        // Example: a JOGANDO state with an empty board that follows one in AGUARDANDO_DISTRIBUICAO
        // is a hand start. A second empty-board JOGANDO state right after it is not, so the deal
        // does not replay.
        if (novo.fase() != Fase.JOGANDO || !novo.isTabuleiroVazio()) {
            return false;
        }
        // With no previous state, as after abrir or aguardar, the first empty-board game state
        // counts as a start.
        return estado.map(anterior -> anterior.fase() != Fase.JOGANDO
                || !anterior.isTabuleiroVazio())
                .orElse(true);
    }

    /**
     * Esconde as fichas das m&atilde;os e as revela &agrave; medida que a
     * distribui&ccedil;&atilde;o as entrega.
     */
    private void embaralharAntesDeComecar(EstadoDomino novo) {
        // atualizar has already drawn all four hands, so their pieces are hidden here and then
        // shown one by one. The pane order must match listarDestinosDaDistribuicao, since the
        // animation's targets and revelarPecaDistribuida index the same positions.
        List<Pane> maos = List.of(pnlMinhaMao, pnlMaoOponenteDireita, pnlMaoParceiro, pnlMaoOponenteEsquerda);
        maos.forEach(mao -> mao.getChildren().forEach(node -> node.setVisible(false)));
        // Each arrival reports its running number; completion shows everything and applies any
        // held-back state.
        embaralhamento.tocar(listarDestinosDaDistribuicao(),
                ordem -> revelarPecaDistribuida(maos, ordem),
                () -> terminarEmbaralhamento(maos));
    }

    /** A ficha de n&uacute;mero {@code ordem} chegou: mostra a ficha correspondente no leque. */
    private void revelarPecaDistribuida(List<Pane> maos, int ordem) {
        // Pieces are dealt round-robin: ordem modulo the four hands picks the pane and the
        // quotient picks the slot. Example: ordem 5 gives pane 1, the right opponent, and its
        // second piece.
        Pane mao = maos.get(ordem % maos.size());
        int posicao = ordem / maos.size();
        // Arrivals beyond the pieces actually drawn in that pane are ignored.
        if (posicao < mao.getChildren().size()) {
            mao.getChildren().get(posicao).setVisible(true);
        }
    }

    /**
     * Centro de cada painel de m&atilde;o, nas coordenadas do tabuleiro,
     * na ordem a partir da minha cadeira.
     */
    private List<Point2D> listarDestinosDaDistribuicao() {
        // The order is me, right, partner, left, matching posicaoRelativa, so index 0 is my hand.
        return List.of(pnlMinhaMao, pnlMaoOponenteDireita, pnlMaoParceiro, pnlMaoOponenteEsquerda)
                .stream()
                .map(this::localizarCentroNoTabuleiro)
                .toList();
    }

    private Point2D localizarCentroNoTabuleiro(Pane mao) {
        // Takes the centre from the pane's preferred size, then converts from scene coordinates
        // into the board pane's space, where the animations draw.
        Point2D centro = mao.localToScene(mao.getPrefWidth() / 2, mao.getPrefHeight() / 2);
        return pnlTabuleiro.sceneToLocal(centro);
    }

    /** Mostra todas as fichas e aplica o estado que chegou durante a distribui&ccedil;&atilde;o. */
    private void terminarEmbaralhamento(List<Pane> maos) {
        // Showing every piece covers any that the animation did not reveal.
        maos.forEach(mao -> mao.getChildren().forEach(node -> node.setVisible(true)));
        // pendente is emptied before atualizar runs, so a state held back again during or after
        // that call is not erased afterwards.
        Optional<EstadoDomino> aplicar = pendente;
        pendente = Optional.empty();
        aplicar.ifPresent(this::atualizar);
    }

    /**
     * Applies one server state. Order matters: the board is drawn before animarJogada so the
     * entering piece's target exists, and the hands are drawn before embaralharAntesDeComecar so
     * there are pieces to hide. Only the latest state received during dealing survives, because
     * each one overwrites pendente.
     */
    private void atualizar(EstadoDomino novo) {
        boolean inicio = isInicioDeMao(novo);
        // The previous state is captured before estado is replaced, for the entry animation.
        Optional<EstadoDomino> anterior = estado;
        // A hand-start state is applied even while a deal plays; anything else waits. estado stays
        // on the state that began the hand, so isInicioDeMao keeps comparing against it.
        if (!inicio && embaralhamento.isTocando()) {
            // As fichas ainda estão sendo distribuídas: guarda o estado
            // para aplicá-lo ao fim da animação.
            pendente = Optional.of(novo);
            return;
        }
        estado = Optional.of(novo);
        // Every new state cancels a pending side choice, because the ends may have moved.
        aguardandoLado = Optional.empty();
        boxLados.setVisible(false);
        desenharJogadores(novo);
        desenhoTabuleiro.desenhar(novo.tabuleiro(), novo.centro());
        desenharMinhaMao(novo);
        desenharMaosAdversarias(novo);
        desenharAcao(novo);
        lblMensagem.setText(descrever(novo));
        atualizarRelogio(novo);
        // A animação de entrada usa o tabuleiro já desenhado.
        animarJogada(anterior, novo);
        if (inicio) {
            embaralharAntesDeComecar(novo);
        }
    }

    /** Marca se o rel&oacute;gio espera por mim e recome&ccedil;a a contagem. */
    private void atualizarRelogio(EstadoDomino atual) {
        // The old timeline is stopped before it is replaced, so its ticks stop updating the label.
        pararRelogio();
        // The minha-vez pseudo-class lets the stylesheet style the bar differently when the clock
        // waits on this player.
        prgbarTempoRestante.pseudoClassStateChanged(MINHA_VEZ, isEsperandoPorMim(atual));
        iniciarRelogio();
    }

    /** Durante o jogo, s&oacute; na minha vez; fora dele, a decis&atilde;o &eacute; de todos. */
    private static boolean isEsperandoPorMim(EstadoDomino atual) {
        // Example: in AGUARDANDO_DISTRIBUICAO this is true for every player, whoever held the last
        // turn.
        return atual.fase() != Fase.JOGANDO || atual.isMinhaVez();
    }

    /** Come&ccedil;a a contagem nova: um tique por segundo, parando sozinha no zero. */
    private void iniciarRelogio() {
        // This 30 and the divisor in mostrarTempo must match, or the bar would not start full.
        int segundos = 30;
        // Caixa modificável para o lambda: o contador é do relógio desta
        // vez, e não um campo que sobreviveria a ela.
        int[] restantes = {segundos};
        mostrarTempo(segundos);
        relogio = new Timeline(new KeyFrame(Duration.seconds(1),
                tique -> mostrarTempo(--restantes[0])));
        // The label shows 30 at once. The timeline then fires 30 times, one second apart, showing
        // 29 down to 0, and stops when the cycle count is reached.
        relogio.setCycleCount(segundos);
        relogio.play();
        prgbarTempoRestante.setVisible(true);
        lblTempoRestante.setVisible(true);
    }

    private void mostrarTempo(int restantes) {
        // Example: 12 seconds left gives a progress of 12 / 30 = 0.4.
        prgbarTempoRestante.setProgress((double) restantes / 30);
        lblTempoRestante.setText(
                MessageFormat.format(textos.getString("label.domino.tempoRestante"), restantes));
    }

    private void pararRelogio() {
        // Also hides the bar and label, so a stopped clock never shows a stale count.
        relogio.stop();
        prgbarTempoRestante.setVisible(false);
        lblTempoRestante.setVisible(false);
    }

    private void desenharJogadores(EstadoDomino atual) {
        Cadeira minha = atual.cadeira();
        mostrarJogador(minha, imgviewVoce, lblVoceNome);
        mostrarJogador(minha.seguinte(), imgviewOponenteDireita, lblOponenteDireitaNome);
        mostrarJogador(minha.seguinte().seguinte(), imgviewParceiro, lblParceiroNome);
        mostrarJogador(minha.seguinte().seguinte().seguinte(),
                imgviewOponenteEsquerda, lblOponenteEsquerdaNome);
        // Turn marking runs on every state and sets each portrait's effect afresh, replacing the
        // previous highlight.
        marcarVez(atual, minha, imgviewVoce);
        marcarVez(atual, minha.seguinte(), imgviewOponenteDireita);
        marcarVez(atual, minha.seguinte().seguinte(), imgviewParceiro);
        marcarVez(atual, minha.seguinte().seguinte().seguinte(), imgviewOponenteEsquerda);
        marcarNomesDosVencedores(atual);
        // Team names are fixed by seat number, whatever my seat is.
        lblDuplaImpar.setText(nomear(List.of(Cadeira.UM, Cadeira.TRES)));
        lblDuplaPar.setText(nomear(List.of(Cadeira.DOIS, Cadeira.QUATRO)));
        // Placar &eacute; informa&ccedil;&atilde;o de servidor: vem direto do
        // estado, sem c&aacute;lculo local.
        lblPlacarDuplaImpar.setText(String.valueOf(atual.pontos(Dupla.IMPAR)));
        lblPlacarDuplaPar.setText(String.valueOf(atual.pontos(Dupla.PAR)));
    }

    /** Mostra nome e retrato de uma cadeira. */
    private void mostrarJogador(Cadeira cadeira, ImageView retrato, Label nome) {
        nome.setText(ambiente.nomear(cadeira));
        retrato.setImage(ambiente.retratar(cadeira));
    }

    /** Brilho dourado dos vencedores. */
    private static DropShadow criarDestaqueVencedora() {
        // Built once into a static constant and shared by all winning portraits.
        DropShadow brilho = new DropShadow(34, Color.web("#ffc857"));
        brilho.setSpread(0.65);
        return brilho;
    }

    /**
     * Acende a sombra de quem tem a vez e, terminada a partida, o brilho
     * dos avatares da dupla que levou.
     */
    private void marcarVez(EstadoDomino atual, Cadeira cadeira, ImageView retrato) {
        retrato.setEffect(escolherDestaque(atual, cadeira));
    }

    /** Que efeito a cadeira veste agora: brilho quando levou, a sombra quando tem a vez. */
    private DropShadow escolherDestaque(EstadoDomino atual, Cadeira cadeira) {
        // Once the match is over the turn shadow is no longer shown. A chair gets the gold glow if
        // its duo reached PONTOS_VITORIA, and nothing otherwise. Example: a match finished 6 to 4
        // lights both chairs of the 6-point duo.
        if (isPartidaEncerrada(atual)) {
            return atual.pontos(cadeira.dupla()) >= PONTOS_VITORIA ? DESTAQUE_VENCEDORA : null;
        }
        // During play only the chair holding the turn gets the shared shadow; in other phases no
        // one does.
        return atual.fase() == Fase.JOGANDO && atual.vez() == cadeira ? destaqueVez : null;
    }

    /** Se a partida terminou. */
    private static boolean isPartidaEncerrada(EstadoDomino atual) {
        return atual.fase() == Fase.ENCERRADA;
    }

    /**
     * Os nomes e o placar da dupla vencedora acendem no fim da partida;
     * nos demais casos o estilo &eacute; apagado.
     */
    private void marcarNomesDosVencedores(EstadoDomino atual) {
        Cadeira minha = atual.cadeira();
        marcarNome(atual, minha, lblVoceNome);
        marcarNome(atual, minha.seguinte(), lblOponenteDireitaNome);
        marcarNome(atual, minha.seguinte().seguinte(), lblParceiroNome);
        marcarNome(atual, minha.seguinte().seguinte().seguinte(), lblOponenteEsquerdaNome);
        marcarPlacar(atual, Dupla.IMPAR, lblDuplaImpar, lblPlacarDuplaImpar);
        marcarPlacar(atual, Dupla.PAR, lblDuplaPar, lblPlacarDuplaPar);
    }

    private void marcarNome(EstadoDomino atual, Cadeira cadeira, Label nome) {
        // An empty style string removes the gold style left from a previous finished match.
        nome.setStyle(isVencedora(atual, cadeira.dupla()) ? ESTILO_VENCEDORA : "");
    }

    private void marcarPlacar(EstadoDomino atual, Dupla dupla, Label nomes, Label pontos) {
        String estilo = isVencedora(atual, dupla) ? ESTILO_VENCEDORA : "";
        nomes.setStyle(estilo);
        pontos.setStyle(estilo);
    }

    private static boolean isVencedora(EstadoDomino atual, Dupla dupla) {
        // Both conditions are needed: a duo with 6 points is highlighted only once the phase is
        // ENCERRADA.
        return isPartidaEncerrada(atual) && atual.pontos(dupla) >= PONTOS_VITORIA;
    }

    private String nomear(List<Cadeira> cadeiras) {
        // Joins the two chairs' names with " / " in the given order.
        return cadeiras.stream().map(ambiente::nomear).collect(Collectors.joining(" / "));
    }

    // ============================================================
    // A m&atilde;o do jogador daqui
    // ============================================================

    private void desenharMinhaMao(EstadoDomino atual) {
        // The hand is rebuilt from scratch on each state, so the old nodes, with their handlers
        // and any drag translation, are discarded.
        pnlMinhaMao.getChildren().clear();
        List<Peca> pecas = atual.pecas();
        // Leque centralizado no painel.
        double comprimento = pecas.size() * (LARGURA_MINHA_PECA + ESPACO_MINHA_PECA) - ESPACO_MINHA_PECA;
        double inicio = (pnlMinhaMao.getPrefWidth() - comprimento) / 2;
        for (int indice = 0; indice < pecas.size(); indice++) {
            Peca peca = pecas.get(indice);
            ImageView imagem = PecaFx.criar(peca, LARGURA_MINHA_PECA);
            imagem.setLayoutX(inicio + indice * (LARGURA_MINHA_PECA + ESPACO_MINHA_PECA));
            // Todas começam abaixo; as jogáveis sobem em destacarSeJogavel.
            imagem.setLayoutY(ELEVACAO_JOGAVEL);
            destacarSeJogavel(imagem, peca, atual);
            pnlMinhaMao.getChildren().add(imagem);
        }
    }

    /**
     * Na minha vez, a ficha que encaixa sobe e passa a aceitar clique e
     * arraste; as outras ficam atenuadas.
     */
    private void destacarSeJogavel(ImageView imagem, Peca peca, EstadoDomino atual) {
        // Off-turn pieces get no handlers, so nothing can be clicked or dragged, and all stay at
        // full opacity.
        if (!atual.isMinhaVez()) {
            // Fora da minha vez nenhuma ficha é destacada.
            return;
        }
        // Whether a piece can be played comes from the state's jogaveis list, not from matching
        // ends locally.
        if (isJogavel(atual, peca)) {
            imagem.setLayoutY(0);
            // JavaFX also fires a click after a drag's release on the same node;
            // tocarSeNaoArrastou filters those out.
            imagem.setOnMouseClicked(mouse -> tocarSeNaoArrastou(peca, mouse));
            imagem.setCursor(Cursor.HAND);
            instalarArraste(imagem, peca);
        } else {
            imagem.setOpacity(OPACIDADE_BLOQUEADA);
        }
    }

    /**
     * Guarda o centro da ficha, em coordenadas do tabuleiro, enquanto ela
     * ainda est&aacute; na m&atilde;o.
     */
    private void memorizarOrigem(Node ficha) {
        // The bounds centre is transformed through localToScene, which applies the node's own
        // translation and scale, so a dragged piece is measured where it appears on screen.
        Point2D centro = ficha.localToScene(ficha.getBoundsInLocal().getCenterX(),
                ficha.getBoundsInLocal().getCenterY());
        // Kept until localizarOrigemDaJogada reads and clears it.
        origemJogada = Optional.of(pnlTabuleiro.sceneToLocal(centro));
    }

    /**
     * Anima a entrada da ficha rec&eacute;m-jogada, da m&atilde;o de quem
     * jogou at&eacute; o seu lugar no tabuleiro j&aacute; desenhado.
     */
    private void animarJogada(Optional<EstadoDomino> anterior, EstadoDomino novo) {
        // There is nothing to compare against on the first state after abrir or aguardar.
        if (anterior.isEmpty()) {
            return;
        }
        EstadoDomino antes = anterior.get();
        int tamanho = novo.tabuleiro().size();
        if (tamanho != antes.tabuleiro().size() + 1) {
            // Só anima quando entrou exatamente uma ficha.
            return;
        }
        // A grown centro is read as a piece placed on the left, at index 0; otherwise the new
        // piece is the last one. Example: a board of 3 with centro 1 becoming 4 with centro 2
        // animates index 0.
        int indice = novo.centro() > antes.centro() ? 0 : tamanho - 1;
        // The author is the chair that held the turn in the previous state.
        desenhoTabuleiro.animarEntrada(indice, localizarOrigemDaJogada(antes.vez()));
    }

    /**
     * De onde a ficha parte: da m&atilde;o de quem jogou ou, se fui eu, do
     * ponto memorizado, com o centro da minha m&atilde;o como reserva.
     */
    private Point2D localizarOrigemDaJogada(Cadeira autora) {
        List<Point2D> maos = listarDestinosDaDistribuicao();
        // Another player's piece starts from the centre of that player's hand pane, picked by
        // relative seat position.
        if (autora != ambiente.cadeira()) {
            return maos.get(posicaoRelativa(autora));
        }
        Point2D origem = origemJogada.orElse(maos.get(0));
        origemJogada = Optional.empty();
        return origem;
    }

    /** Joga pelo clique apenas quando o gesto n&atilde;o foi arraste. */
    private void tocarSeNaoArrastou(Peca peca, MouseEvent mouse) {
        // isStillSincePress is false once the pointer has moved past the system click tolerance
        // since the press, as at the end of a drag, so the piece is not played a second time.
        if (!mouse.isStillSincePress()) {
            return;
        }
        memorizarOrigem((Node) mouse.getSource());
        tocar(peca);
    }

    // ============================================================
    // Arraste da ficha at&eacute; um lado da mesa
    // ============================================================

    /**
     * Torna a ficha arrast&aacute;vel: arrastar acende os lados v&aacute;lidos
     * e mostra a ficha seguindo o mouse; largar na mesa joga no lado mais
     * pr&oacute;ximo, largar fora devolve a ficha &agrave; m&atilde;o. O gesto
     * s&oacute; vira arraste ap&oacute;s o ponteiro andar
     * {@link #DESLOCAMENTO_MINIMO}.
     */
    private void instalarArraste(ImageView imagem, Peca peca) {
        imagem.setOnMousePressed(mouse -> pressionar(imagem, mouse));
        imagem.setOnMouseDragged(mouse -> arrastar(imagem, peca, mouse));
        imagem.setOnMouseReleased(mouse -> soltar(imagem, peca, mouse));
    }

    private void pressionar(ImageView imagem, MouseEvent mouse) {
        // Ponto onde a ficha foi pega, no painel da mão.
        origemArraste = imagem.getParent().sceneToLocal(mouse.getSceneX(), mouse.getSceneY());
        // Each press starts out as a possible click.
        arrastando = false;
    }

    private void arrastar(ImageView imagem, Peca peca, MouseEvent mouse) {
        Point2D agora = imagem.getParent().sceneToLocal(mouse.getSceneX(), mouse.getSceneY());
        double deslocamentoX = agora.getX() - origemArraste.getX();
        double deslocamentoY = agora.getY() - origemArraste.getY();
        // Example: a move of (3, 4) is 5 px and is ignored, while (6, 0) starts the drag. Once
        // started, the drag keeps following even if the pointer comes back within 6 px.
        if (!arrastando && Math.hypot(deslocamentoX, deslocamentoY) < DESLOCAMENTO_MINIMO) {
            return;
        }
        if (!arrastando) {
            iniciarArraste(imagem, peca);
        }
        // The translation is relative to the piece's layout position, so the grabbed point stays
        // under the pointer.
        imagem.setTranslateX(deslocamentoX);
        imagem.setTranslateY(deslocamentoY);
        // The highlighted side is recomputed on every move; outside the table the choice is empty
        // and is passed on as is.
        desenhoTabuleiro.destacarAlvo(escolherLado(peca, mouse));
    }

    /** Ergue a ficha, com sombra e acima das demais, e acende os lados poss&iacute;veis. */
    private void iniciarArraste(ImageView imagem, Peca peca) {
        arrastando = true;
        // Descarta uma escolha de lado pendente de um clique anterior.
        aguardandoLado = Optional.empty();
        boxLados.setVisible(false);
        // toFront reorders the piece within the hand pane, so it is drawn over its neighbours.
        imagem.toFront();
        imagem.setScaleX(ESCALA_ARRASTE);
        imagem.setScaleY(ESCALA_ARRASTE);
        imagem.setEffect(new DropShadow(18, Color.BLACK));
        // Lights only the sides this piece fits, which on an empty board is just the right.
        desenhoTabuleiro.mostrarAlvos(listarLados(estado.orElseThrow(), peca));
    }

    private void soltar(ImageView imagem, Peca peca, MouseEvent mouse) {
        // A release without a drag is a plain click, left to the click handler.
        if (!arrastando) {
            return;
        }
        arrastando = false;
        Optional<Lado> destino = escolherLado(peca, mouse);
        // The targets are hidden whether or not the piece is played.
        desenhoTabuleiro.ocultarAlvos();
        if (destino.isPresent()) {
            // The origin is memorized at the drop point, so the entry animation starts where the
            // piece was let go.
            memorizarOrigem(imagem);
            canal.enviar(ComandoDomino.jogar(peca, destino.get()));
            // A ficha fica onde foi solta; o próximo estado redesenha a mão.
            return;
        }
        devolver(imagem);
    }

    /**
     * A ficha n&atilde;o jogada perde escala e sombra e volta &agrave;
     * m&atilde;o numa transi&ccedil;&atilde;o curta.
     */
    private void devolver(ImageView imagem) {
        imagem.setEffect(null);
        imagem.setScaleX(1);
        imagem.setScaleY(1);
        // Scale and shadow snap back at once; only the translation animates, over DURACAO_VOLTA
        // milliseconds, back to the layout position.
        TranslateTransition volta = new TranslateTransition(
                Duration.millis(DURACAO_VOLTA), imagem);
        volta.setToX(0);
        volta.setToY(0);
        volta.play();
    }

    /**
     * O lado poss&iacute;vel cujo alvo est&aacute; mais pr&oacute;ximo do
     * ponteiro, ou vazio se o ponteiro sai da mesa ou n&atilde;o h&aacute;
     * lado poss&iacute;vel.
     */
    private Optional<Lado> escolherLado(Peca peca, MouseEvent mouse) {
        // The pointer is converted into board coordinates, the space of the target centres and the
        // table bounds.
        Point2D ponteiro = pnlTabuleiro.sceneToLocal(mouse.getSceneX(), mouse.getSceneY());
        if (isForaDaMesa(ponteiro)) {
            return Optional.empty();
        }
        // Among the sides the piece fits, the one whose target centre is nearest the pointer wins.
        // With no fitting side the result is empty.
        return listarLados(estado.orElseThrow(), peca).stream().min(
                Comparator.comparingDouble(
                        lado -> desenhoTabuleiro.centroDoAlvo(lado).distance(ponteiro)));
    }

    /** Quem solta longe da mesa est&aacute; desistindo, n&atilde;o jogando. */
    private boolean isForaDaMesa(Point2D ponteiro) {
        // Example: on a board 900 px wide, a drop at x = −60 or x = 960 still counts as on the
        // table, but x = −71 does not.
        boolean foraNaHorizontal = ponteiro.getX() < -MARGEM_SOLTAR
                || ponteiro.getX() > pnlTabuleiro.getPrefWidth() + MARGEM_SOLTAR;
        boolean foraNaVertical = ponteiro.getY() < -MARGEM_SOLTAR
                || ponteiro.getY() > pnlTabuleiro.getPrefHeight() + MARGEM_SOLTAR;
        return foraNaHorizontal || foraNaVertical;
    }

    /** Os lados onde <strong>esta pe&ccedil;a espec&iacute;fica</strong> cabe. */
    private static List<Lado> listarLados(EstadoDomino atual, Peca peca) {
        // On an empty board only the right side is offered, matching how tocar plays the first
        // piece.
        if (atual.isTabuleiroVazio()) {
            return List.of(Lado.DIREITA);
        }
        // A side is kept when the piece contains that end's pip value, so a piece fitting both
        // ends yields both sides.
        return List.of(Lado.ESQUERDA, Lado.DIREITA).stream()
                .filter(lado -> peca.contem(lado == Lado.ESQUERDA
                        ? atual.pontaEsquerda() : atual.pontaDireita()))
                .toList();
    }

    /** Se a ficha est&aacute; entre as jog&aacute;veis do estado. */
    private static boolean isJogavel(EstadoDomino atual, Peca peca) {
        // Matches the piece with Peca.isIgual against each entry in the state's jogaveis list.
        return atual.jogaveis().stream().anyMatch(peca::isIgual);
    }

    // ============================================================
    // As m&atilde;os dos demais
    // ============================================================

    private void desenharMaosAdversarias(EstadoDomino atual) {
        // The partner's fan is horizontal; the two opponents' fans are vertical stacks.
        Cadeira minha = atual.cadeira();
        desenharMaoAdversaria(atual, minha.seguinte(), pnlMaoOponenteDireita, false);
        desenharMaoAdversaria(atual, minha.seguinte().seguinte(), pnlMaoParceiro, true);
        desenharMaoAdversaria(atual, minha.seguinte().seguinte().seguinte(),
                pnlMaoOponenteEsquerda, false);
    }

    private void desenharMaoAdversaria(EstadoDomino atual, Cadeira dona,
            Pane painel, boolean horizontal) {
        painel.getChildren().clear();
        // If the state reveals this hand, faces are drawn; if the list is empty, one back is drawn
        // per piece counted in restantes.
        List<Peca> reveladas = atual.mao(dona);
        int quantidade = atual.restantes(dona);
        for (int indice = 0; indice < quantidade; indice++) {
            ImageView imagem = reveladas.isEmpty()
                    ? PecaFx.verso(LARGURA_PECA_ADVERSARIA)
                    : PecaFx.criar(reveladas.get(indice), LARGURA_PECA_ADVERSARIA);
            posicionar(imagem, indice, horizontal);
            painel.getChildren().add(imagem);
        }
    }

    /**
     * Empilha o leque: na horizontal as fichas ficam lado a lado; na
     * vertical, sobrepostas.
     */
    private static void posicionar(ImageView imagem, int indice, boolean horizontal) {
        // Example: index 3 gives x = 132 in a horizontal fan, at 44 px per step, or y = 72 in a
        // vertical one, at ESPACO_PECA_ADVERSARIA per step.
        double passo = indice * (horizontal ? LARGURA_PECA_ADVERSARIA + 4 : ESPACO_PECA_ADVERSARIA);
        if (horizontal) {
            imagem.setLayoutX(passo);
        } else {
            imagem.setLayoutY(passo);
        }
    }

    // ============================================================
    // Ação e recado do momento
    // ============================================================

    /**
     * Mostra &ldquo;Nova partida&rdquo; ao fim da partida,
     * &ldquo;Continuar&rdquo; ap&oacute;s o desfecho de uma m&atilde;o e
     * &ldquo;Passar&rdquo; s&oacute; na minha vez sem jogada; fora disso o
     * bot&atilde;o some.
     */
    private void desenharAcao(EstadoDomino atual) {
        // The button is shown first and hidden only in the last branch, so every state sets its
        // visibility afresh.
        btnAcao.setVisible(true);
        // Checked in this order: a finished match comes before everything, and Pass needs both my
        // turn and no playable piece.
        if (atual.fase() == Fase.ENCERRADA) {
            btnAcao.setText(textos.getString("label.domino.novaPartida"));
        } else if (atual.fase() == Fase.AGUARDANDO_DISTRIBUICAO) {
            btnAcao.setText(textos.getString("label.domino.continuar"));
        } else if (atual.isMinhaVez() && atual.isSemJogada()) {
            btnAcao.setText(textos.getString("label.domino.passar"));
        } else {
            btnAcao.setVisible(false);
        }
    }

    /**
     * Uses the same phase order as desenharAcao, so the status line and the button always agree.
     */
    private String descrever(EstadoDomino atual) {
        if (atual.fase() == Fase.ENCERRADA) {
            return descreverFimDePartida(atual);
        }
        if (atual.fase() == Fase.AGUARDANDO_DISTRIBUICAO) {
            return descreverDesfecho(atual);
        }
        if (atual.isMinhaVez()) {
            return textos.getString(atual.isSemJogada()
                    ? "message.domino.suaVezSemJogada" : "message.domino.suaVez");
        }
        // {0} in the turn text is the name of the chair whose turn it is.
        return MessageFormat.format(textos.getString("message.domino.vezDe"),
                ambiente.nomear(atual.vez()));
    }

    /** Desfecho da m&atilde;o: o tipo, o batedor, se houver, e os pontos. */
    private String descreverDesfecho(EstadoDomino atual) {
        // The key suffix is the result type's enum name. {0} is the name of the player who went
        // out, or empty when there is none, and {1} is the points. With no result the status text
        // is empty.
        return atual.resultado().map(resultado -> MessageFormat.format(
                textos.getString("message.domino.desfecho." + resultado.tipo().name()),
                resultado.batedor().map(ambiente::nomear).orElse(""),
                resultado.pontos()))
                .orElse("");
    }

    /** Partida encerrada: o desfecho seguido da vit&oacute;ria ou derrota da minha dupla. */
    private String descreverFimDePartida(EstadoDomino atual) {
        // My duo is judged by its own points reaching PONTOS_VITORIA, not by comparing the two
        // scores.
        boolean venceu = atual.pontos(atual.cadeira().dupla()) >= PONTOS_VITORIA;
        String fim = textos.getString(venceu ? "message.domino.fimPartida.vitoria"
                : "message.domino.fimPartida.derrota");
        return descreverDesfecho(atual) + " " + fim;
    }

    // ============================================================
    // Mensagens da mesa
    // ============================================================

    /** Registra no hist&oacute;rico quem passou a vez. */
    private void narrar(JsonObject json) {
        // Only PASSAR actions reach the history; other actions are ignored here.
        if (json.get("acao").getAsString().equals("PASSAR")) {
            historico(MessageFormat.format(textos.getString("message.domino.passou"),
                    ambiente.nomear(Cadeira.valueOf(json.get("cadeira").getAsString()))));
        }
    }

    /**
     * A conversa da mesa entra no hist&oacute;rico com autoria e
     * tamb&eacute;m aparece no bal&atilde;o de quem fala.
     */
    private void conversar(JsonObject json) {
        // The author chair decides both the name in the history and the balloon, chosen through
        // posicaoRelativa.
        Cadeira autora = Cadeira.valueOf(json.get("cadeira").getAsString());
        String fala = json.get("texto").getAsString();
        historico(ambiente.nomear(autora) + ": " + fala);
        baloes.get(posicaoRelativa(autora)).mostrar(fala);
    }

    /** Quantas cadeiras separam esta da minha: 0 sou eu, 1 a da direita, e assim por diante. */
    private int posicaoRelativa(Cadeira cadeira) {
        // Adding total before the modulo keeps the result non-negative. Example with four chairs:
        // mine at ordinal 2 and the author at ordinal 0 give (0 − 2 + 4) % 4 = 2, the partner.
        int total = Cadeira.values().length;
        return (cadeira.ordinal() - ambiente.cadeira().ordinal() + total) % total;
    }

    /** Um bal&atilde;o por assento, na ordem relativa &agrave; minha cadeira. */
    private List<BalaoMesa> criarBaloes() {
        // The order must be me, right, partner, left, so that indexing by posicaoRelativa reaches
        // the speaker's balloon.
        return List.of(
            new BalaoMesa(anchorpane, new BalaoMesa.Moldura("balao_voce.png", 690, 655, 200, 95)),
            new BalaoMesa(anchorpane, new BalaoMesa.Moldura("balao_oponente_direita.png", 830, 130, 190, 115)),
            new BalaoMesa(anchorpane, new BalaoMesa.Moldura("balao_parceiro.png", 700, 27, 200, 95)),
            new BalaoMesa(anchorpane, new BalaoMesa.Moldura("balao_oponente_esquerda.png", 130, 130, 190, 115)));
    }

    private void historico(String linha) {
        // Each line is appended at the end, so the newest sits at the bottom.
        txtAreaHistorico.appendText(linha + "\n");
    }

    private void recusar(String motivo) {
        String chave = "message.domino.recusa." + motivo;
        // A known reason shows its translated text; an unknown code is shown raw instead.
        lblMensagem.setText(textos.containsKey(chave) ? textos.getString(chave) : motivo);
    }

    // ============================================================
    // Envio
    // ============================================================

    private void falar() {
        // Blank or whitespace-only text is not sent; the field is cleared only after a send.
        String texto = txtBoxMensagem.getText().trim();
        if (texto.isEmpty()) {
            return;
        }
        canal.enviar(ComandoDomino.falar(texto));
        txtBoxMensagem.clear();
    }

    /**
     * Joga a ficha clicada: com o tabuleiro vazio, na direita; quando ela
     * encaixa nas duas pontas diferentes, pergunta o lado; sen&atilde;o, no
     * &uacute;nico lado cab&iacute;vel.
     */
    private void tocar(Peca peca) {
        // Called only from a clickable piece, and pieces get click handlers only when a state has
        // been drawn.
        EstadoDomino atual = estado.orElseThrow();
        if (atual.isTabuleiroVazio()) {
            canal.enviar(ComandoDomino.jogar(peca, Lado.DIREITA));
            return;
        }
        // Example: with ends 3 and 5, the piece 3-5 asks for a side. With ends 4 and 4 there is
        // never a question, since either side gives the same result.
        if (isEncaixaNasDuasPontasDiferentes(atual, peca)) {
            perguntarLado(atual, peca);
        } else {
            canal.enviar(ComandoDomino.jogar(peca, definirLado(atual, peca)));
        }
    }

    /** Lado de uma ficha sem d&uacute;vida: direita se encaixa nela, sen&atilde;o esquerda. */
    private static Lado definirLado(EstadoDomino atual, Peca peca) {
        // Without a doubt the piece fits at most one end, or two equal ends, so preferring the
        // right end settles the equal-ends case.
        if (peca.contem(atual.pontaDireita())) {
            return Lado.DIREITA;
        }
        return Lado.ESQUERDA;
    }

    /** S&oacute; h&aacute; d&uacute;vida quando as pontas diferem e a ficha encaixa nas duas. */
    private static boolean isEncaixaNasDuasPontasDiferentes(EstadoDomino atual, Peca peca) {
        if (atual.pontaEsquerda() == atual.pontaDireita()) {
            return false;
        }
        return peca.contem(atual.pontaEsquerda()) && peca.contem(atual.pontaDireita());
    }

    private void perguntarLado(EstadoDomino atual, Peca peca) {
        aguardandoLado = Optional.of(peca);
        // Each button shows the pip value of its end in parentheses.
        btnEsquerda.setText(textos.getString("label.domino.esquerda")
                + " (" + atual.pontaEsquerda() + ")");
        btnDireita.setText(textos.getString("label.domino.direita")
                + " (" + atual.pontaDireita() + ")");
        boxLados.setVisible(true);
    }

    private void jogarNoLado(Lado lado) {
        // With no stored piece nothing is sent, but the box still hides.
        aguardandoLado.ifPresent(peca -> canal.enviar(ComandoDomino.jogar(peca, lado)));
        aguardandoLado = Optional.empty();
        boxLados.setVisible(false);
    }

    // ============================================================
    // Sa&iacute;da
    // ============================================================

    private void confirmarSaida() {
        // With no state yet, or once the match has ended, the plain exit question is used;
        // otherwise the warning for leaving a game in progress.
        boolean emAndamento = estado
                .map(atual -> atual.fase() != Fase.ENCERRADA)
                .orElse(false);
        String pergunta = emAndamento
                ? "message.domino.sairEmAndamento" : "message.domino.sair";
        // Cancel carries an empty action; Exit runs sair.
        caixaSaida.mostrar(textos.getString(pergunta), List.of(
                new CaixaEscolha.Opcao(textos.getString("label.cancelar"), "botao-neutro", () -> { }),
                new CaixaEscolha.Opcao(textos.getString("label.sair"), "botao-perigo", this::sair)));
    }

    private void sair() {
        // Sends the leave command and closes the channel before handing control back to the
        // ambiente.
        abandonar();
        ambiente.sair();
    }
}
