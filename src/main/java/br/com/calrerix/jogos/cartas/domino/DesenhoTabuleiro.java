/*
 * Lays out a domino chain on a JavaFX Pane as a snake that starts at the pane centre and turns
 * clockwise when a piece would come too close to the edge. desenhar rebuilds everything from the
 * chain and remembers the last position and direction of each end. centroDoAlvo and mostrarAlvos
 * use those ends to work out where the next piece would go, and animarEntrada slides an already
 * drawn piece from a given point to its place. Positions are centres plus extents, and every
 * placement step goes through avancar, curvar and dimensionar. desenhar must run before any of the
 * other public methods.
 */
package br.com.calrerix.jogos.cartas.domino;

import br.com.calrerix.jogos.domino.Lado;
import br.com.calrerix.jogos.domino.Peca;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.geometry.Point2D;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Desenha a cadeia de dominó em serpentina: sai reta do centro e, ao chegar perto da borda da mesa, dobra
 * 90° para a direção seguinte. Marca as pontas livres como alvos e anima a peça jogada até o seu lugar.
 */
public final class DesenhoTabuleiro {

    /**
     * A piece measures 60 along the chain and 30 across; a crossed piece swaps the two.
     */
    private static final double COMPRIMENTO = 60;
    private static final double LARGURA = 30;

    // Sentidos em que a corrente avança: leste, sul, oeste e norte; cada curva passa para a direção seguinte.
    private static final int[][] DIRECOES = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /**
     * Indices into DIRECOES. Even indices are horizontal, and adding 1 mod 4 turns clockwise
     * because screen y grows downward.
     */
    private static final int LESTE = 0;
    private static final int OESTE = 2;

    // Folga que a peça reta deixa até a borda no eixo de avanço, para a curva caber.
    private static final double RESERVA_CURVA = 30;

    // Duração, em milissegundos, da peça deslizando até o seu lugar na ponta.
    private static final double DURACAO_ENTRADA = 380;

    /** Centro e extensões de uma peça na mesa. */
    private record Posicao(double x, double y, double extensaoX, double extensaoY) {

        /** Extensão no eixo em que a corrente avança. */
        double ao(int direcao) {
            return isHorizontal(direcao) ? extensaoX : extensaoY;
        }

        /** Extensão no eixo transversal ao avanço. */
        double transversal(int direcao) {
            return isHorizontal(direcao) ? extensaoY : extensaoX;
        }

        /** Peça atravessada em relação à direção do avanço. */
        boolean isCruzada(int direcao) {
            return transversal(direcao) > ao(direcao);
        }

        /**
         * A plain fit in the pane with no margin, used only to decide whether a double can lie
         * crossed.
         */
        boolean isDentroDaMesa(Pane area) {
            return isDentroNoEixo(x, extensaoX, area.getPrefWidth(), 0)
                    && isDentroNoEixo(y, extensaoY, area.getPrefHeight(), 0);
        }

        /** Cabe na mesa deixando a reserva da curva junto às bordas do eixo de avanço. */
        boolean isDentro(Pane area, int direcao) {
            double margemX = isHorizontal(direcao) ? RESERVA_CURVA : 0;
            double margemY = isHorizontal(direcao) ? 0 : RESERVA_CURVA;
            return isDentroNoEixo(x, extensaoX, area.getPrefWidth(), margemX)
                    && isDentroNoEixo(y, extensaoY, area.getPrefHeight(), margemY);
        }

        /**
         * Um eixo cabe quando a peça inteira fica entre as duas bordas, descontada a margem.
         *
         * @param margem folga obrigatória entre a peça e cada borda.
         */
        private static boolean isDentroNoEixo(double centro, double extensao, double limite, double margem) {
            // Example: pane 600 wide, horizontal piece centred at x 560 with extent 60, margin 30.
            // The left edge at 530 passes, but the right edge at 590 exceeds 570, so the piece
            // does not fit and the chain turns.
            if (centro - extensao / 2 < margem) {
                return false;
            }
            return centro + extensao / 2 <= limite - margem;
        }
    }

    /** De onde a serpentina segue, e para que lado está indo. */
    private record Ponta(Posicao ultima, int direcao) {

    }

    private static final Color BORDA_ALVO = Color.web("#ffc857");

    private static final Color FUNDO_ALVO = Color.web("#ffc85726");

    private static final Color FUNDO_ALVO_ATIVO = Color.web("#ffc85785");

    private final Pane area;
    private final Map<Lado, Rectangle> alvos = new EnumMap<>(Lado.class);
    private final Map<Integer, ImageView> vistas = new HashMap<>();

    private int indiceCentral;
    private Ponta pontaEsquerda;
    private Ponta pontaDireita;

    public DesenhoTabuleiro(Pane area) {
        this.area = area;
    }

    /** Desenha a cadeia a partir da peça do centro; vazia, deixa só o ponto onde a primeira será jogada. */
    public void desenhar(List<Peca> cadeia, int centro) {
        area.getChildren().clear();
        alvos.clear();
        vistas.clear();
        indiceCentral = centro;

        if (cadeia.isEmpty()) {
            // Empty chain: one plain horizontal piece a length west of the centre, heading east,
            // stands for both ends, so the left and right targets resolve to the centre, where the
            // first piece is drawn.
            pontaDireita = new Ponta(dimensionar(area.getPrefWidth() / 2 - COMPRIMENTO, area.getPrefHeight() / 2, LESTE, false), LESTE);
            pontaEsquerda = pontaDireita;
            return;
        }

        Peca primeira = cadeia.get(centro);
        // A double in the centre is placed crossed, at 30 wide by 60 high.
        Posicao central = dimensionar(area.getPrefWidth() / 2, area.getPrefHeight() / 2, LESTE, primeira.isCarroca());
        exibir(centro, primeira, central, LESTE, 1, primeira.isCarroca());

        pontaDireita = desenharRamo(cadeia.subList(centro + 1, cadeia.size()), central, LESTE, 1);
        // The left part is reversed so it is walked outward from the centre. With centro 3, its
        // first piece is chain index 2, that is, indiceCentral + sentido * ordem = 3 - 1.
        pontaEsquerda = desenharRamo(cadeia.subList(0, centro).reversed(), central, OESTE, -1);
    }

    /** Centro do lugar onde a próxima peça entra na ponta indicada. */
    public Point2D centroDoAlvo(Lado lado) {
        // Requires desenhar to have run, since the ends are set only there.
        Posicao alvo = proximaPosicao(ponta(lado));
        return new Point2D(alvo.x(), alvo.y());
    }

    /** Marca os lugares onde o jogador pode jogar a peça. */
    public void mostrarAlvos(Collection<Lado> lados) {
        ocultarAlvos();
        lados.forEach(this::exibirAlvo);
    }

    /** Acende só o alvo destacado; os demais ficam com o fundo normal. */
    public void destacarAlvo(Optional<Lado> destacado) {
        // An empty Optional leaves every mark at the normal fill.
        alvos.forEach((lado, alvo) -> alvo.setFill(destacado.filter(lado::equals).isPresent() ? FUNDO_ALVO_ATIVO : FUNDO_ALVO));
    }

    public void ocultarAlvos() {
        area.getChildren().removeAll(alvos.values());
        alvos.clear();
    }

    private void exibirAlvo(Lado lado) {
        Posicao alvo = proximaPosicao(ponta(lado));
        Rectangle marca = new Rectangle(alvo.extensaoX(), alvo.extensaoY());
        marca.setLayoutX(alvo.x() - alvo.extensaoX() / 2);
        marca.setLayoutY(alvo.y() - alvo.extensaoY() / 2);
        marca.setArcWidth(8);
        marca.setArcHeight(8);
        marca.setFill(FUNDO_ALVO);
        marca.setStroke(BORDA_ALVO);
        marca.getStrokeDashArray().addAll(5d, 4d);
        // Mouse-transparent, so pointer events reach whatever lies under the mark.
        marca.setMouseTransparent(true);
        alvos.put(lado, marca);
        area.getChildren().add(marca);
    }

    private Ponta ponta(Lado lado) {
        return lado == Lado.ESQUERDA ? pontaEsquerda : pontaDireita;
    }

    /** Onde sai a próxima peça da ponta: reta enquanto a mesa permitir, dobrando quando não. */
    private Posicao proximaPosicao(Ponta ponta) {
        // The target is always sized as a plain piece, since whether the next piece is a crossed
        // double is not known here.
        Posicao reta = avancar(ponta.ultima(), ponta.direcao(), false);
        if (reta.isDentro(area, ponta.direcao())) {
            return reta;
        }
        return curvar(ponta.ultima(), (ponta.direcao() + 1) % DIRECOES.length);
    }

    /** Encadeia as peças de uma ponta, cada uma encostando na anterior. Devolve a ponta onde a serpentina parou. */
    private Ponta desenharRamo(List<Peca> pecas, Posicao central, int inicio, int sentido) {
        Posicao anterior = central;
        int direcao = inicio;
        int ordem = 0;

        for (Peca peca : pecas) {
            ordem++;
            // A double lies crossed only if the crossed position fits in the pane at all, without
            // the curve reserve.
            boolean cruzada = peca.isCarroca() && isCabeCruzada(anterior, direcao);
            Posicao reta = avancar(anterior, direcao, cruzada);

            // A crossed double skips this check, so it never causes a turn; the piece after it
            // decides.
            if (!cruzada && !reta.isDentro(area, direcao)) {
                direcao = (direcao + 1) % DIRECOES.length;
                cruzada = false;
                reta = curvar(anterior, direcao);
            }

            // sentido is 1 on the right and -1 on the left, which maps the step count back to the
            // piece's index in the chain.
            exibir(indiceCentral + sentido * ordem, peca, reta, direcao, sentido, cruzada);
            anterior = reta;
        }
        return new Ponta(anterior, direcao);
    }

    /** A carroca vai atravessada quando, assim, cabe inteira na mesa. */
    private boolean isCabeCruzada(Posicao anterior, int direcao) {
        return avancar(anterior, direcao, true).isDentroDaMesa(area);
    }

    /** Um passo a partir da anterior: meia extensão de cada uma, para as peças ficarem encostadas. */
    private Posicao avancar(Posicao anterior, int direcao, boolean cruzada) {
        // Built at the origin only to read the new piece's extent along the direction.
        Posicao nova = dimensionar(0, 0, direcao, cruzada);
        // Example: two plain pieces heading east give a step of (60 + 60) / 2 = 60. After a
        // crossed double the step is (30 + 60) / 2 = 45, so the pieces touch.
        double passo = (anterior.ao(direcao) + nova.ao(direcao)) / 2;
        int[] vetor = DIRECOES[direcao];
        return dimensionar(anterior.x() + vetor[0] * passo, anterior.y() + vetor[1] * passo, direcao, cruzada);
    }

    /**
     * Dobra para a nova direção, encostando a peça no fim da anterior.
     */
    private Posicao curvar(Posicao anterior, int novaDirecao) {
        // The direction before the turn. Adding DIRECOES.length keeps the value non-negative when
        // novaDirecao is 0.
        int origem = (novaDirecao + DIRECOES.length - 1) % DIRECOES.length;
        int[] vetorOrigem = DIRECOES[origem];
        int[] vetorNovo = DIRECOES[novaDirecao];

        // Peça atravessada: a seguinte sai do seu meio já na nova direção.
        if (anterior.isCruzada(origem)) {
            return continuarAPartirDaCarroca(anterior, novaDirecao);
        }
        // Example: a plain piece heading east at (x, y) turns south. afastamento is 60 / 2 + 15 =
        // 45 and alinhamento is 30 - 15 = 15, so the new 30 by 60 piece is centred at (x + 45, y +
        // 15): just past the end and level with the top edge of the previous piece.
        double afastamento = anterior.ao(origem) / 2 + LARGURA / 2;
        double alinhamento = LARGURA - anterior.transversal(origem) / 2;
        return dimensionar(
                anterior.x() + vetorOrigem[0] * afastamento + vetorNovo[0] * alinhamento,
                anterior.y() + vetorOrigem[1] * afastamento + vetorNovo[1] * alinhamento,
                novaDirecao,
                false);
    }

    /** Posiciona a peça que sai de uma carroca atravessada, seguindo na nova direção. */
    private Posicao continuarAPartirDaCarroca(Posicao carroca, int novaDirecao) {
        int[] vetor = DIRECOES[novaDirecao];
        // Example: a crossed double heading east at (x, y) turns south. Its extent on the new axis
        // is 60, so passo is 30 + 30 = 60 and the next piece is centred at (x, y + 60), touching
        // the double's lower edge.
        double passo = carroca.ao(novaDirecao) / 2 + LARGURA;
        return dimensionar(carroca.x() + vetor[0] * passo, carroca.y() + vetor[1] * passo, novaDirecao, false);
    }

    private static Posicao dimensionar(double x, double y, int direcao, boolean cruzada) {
        double ao = cruzada ? LARGURA : COMPRIMENTO;
        double transversal = cruzada ? COMPRIMENTO : LARGURA;
        if (isHorizontal(direcao)) {
            return new Posicao(x, y, ao, transversal);
        }
        return new Posicao(x, y, transversal, ao);
    }

    private void exibir(int indice, Peca peca, Posicao posicao, int direcao, int sentido, boolean cruzada) {
        ImageView vista = PecaFx.criar(peca, COMPRIMENTO, graus(direcao, sentido, cruzada));
        // The view is laid out as an unrotated 60 by 30 box centred on the position, at (x - 30, y
        // - 15). Orientation comes only from the angle passed to PecaFx.criar.
        vista.setLayoutX(posicao.x() - LARGURA);
        vista.setLayoutY(posicao.y() - LARGURA / 2);
        area.getChildren().add(vista);
        // Keyed by chain index so animarEntrada can find the view; the map is emptied on each
        // desenhar.
        vistas.put(indice, vista);
    }

    /** A peça desliza da origem até o seu lugar na ponta. */
    public void animarEntrada(int indice, Point2D origem) {
        ImageView vista = vistas.get(indice);
        if (vista == null) {
            // An index not drawn by the last desenhar is ignored.
            return;
        }
        // Reverses the offsets used in exibir to get the centre back.
        double destinoX = vista.getLayoutX() + LARGURA;
        double destinoY = vista.getLayoutY() + LARGURA / 2;

        // Brought to the front so it passes over the other pieces while moving.
        vista.toFront();
        vista.setEffect(new DropShadow(14, Color.BLACK));

        TranslateTransition voo = new TranslateTransition(Duration.millis(DURACAO_ENTRADA), vista);
        // The starting offset is origem minus the centre, so the piece first appears at origem,
        // which must be in the pane's coordinates, and slides to offset zero.
        voo.setFromX(origem.getX() - destinoX);
        voo.setFromY(origem.getY() - destinoY);
        voo.setToX(0);
        voo.setToY(0);
        voo.setInterpolator(Interpolator.EASE_OUT);
        voo.setOnFinished(e -> vista.setEffect(null));
        voo.play();
    }

    private static double graus(int direcao, int sentido, boolean cruzada) {
        double invertido = sentido > 0 ? 0 : 180;
        double transversal = cruzada ? 90 : 0;
        // Example: a plain piece on the left branch heading west gives 2 * 90 + 180 = 360. A
        // crossed double at the centre heading east gives 90.
        return direcao * 90 + invertido + transversal;
    }

    private static boolean isHorizontal(int direcao) {
        return direcao % 2 == 0;
    }
}
