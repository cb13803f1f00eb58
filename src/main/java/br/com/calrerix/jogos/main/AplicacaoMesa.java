/*
 * The JavaFX application of one player at a domino table. It logs in with the apelido and senha
 * given as arguments, opens the Canal to the game server with the session token, reads the MESA
 * answer and builds the AmbienteMesa, then opens the table screen from its FXML in an undecorated
 * window. From then on every server line goes to the screen on the FX thread, the player list is
 * refreshed as lines arrive, a dropped connection is told to the screen, and closing the window
 * leaves the table.
 */
package br.com.calrerix.jogos.main;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.jogos.cartas.truco.servidor.AmbienteMesa;
import br.com.calrerix.jogos.cartas.truco.servidor.Canal;
import br.com.calrerix.jogos.cartas.view.MesaDominoServidorView;
import br.com.calrerix.jogos.cartas.view.TelaMesaServidor;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.jogos.ws.ConsumoRestSingleton;
import br.com.calrerix.lib.excecao.LoginException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Aplicação de mesa: entra na mesa e abre a tela.
 */
public class AplicacaoMesa extends Application {

    /** A mesa em que o jogador entrou: o canal aberto e o ambiente. */
    record Entrada(Canal canal, AmbienteMesa ambiente) {
    }

    @Override
    public void start(Stage janela) throws IOException {
        List<String> argumentos = getParameters().getRaw();
        if (argumentos.size() < 2) {
            System.err.println("Uso: java -jar mesa-virtual-domino.jar <apelido> <senha>");
            System.exit(2);
        }
        Entrada entrada;
        try {
            entrada = entrar(argumentos.get(0), argumentos.get(1), () -> {
                janela.close();
                Platform.exit();
            });
        } catch (LoginException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
            return;
        }

        FXMLLoader carregador = new FXMLLoader(MesaDominoServidorView.class.getResource("MesaDominoServidor.fxml"),
                ResourceBundle.getBundle("br.com.calrerix.jogos.cartas.view.textos"));
        AnchorPane pagina = carregador.load();
        TelaMesaServidor tela = carregador.getController();
        Scene cena = new Scene(pagina, tela.largura(), tela.altura());
        cena.setOnKeyPressed(key -> tela.processarTeclasAtalho(pagina, key));
        janela.initStyle(StageStyle.UNDECORATED);
        janela.setTitle(Parametro.TITULO);
        janela.setScene(cena);
        janela.setOnCloseRequest(evento -> tela.abandonar());

        tela.abrir(entrada.ambiente(), entrada.canal());
        entrada.canal().escutar(linha -> {
            // Quem acabou de sentar já aparece com nome e retrato: a lista é relida quando a mesa
            // muda (AGUARDANDO) e enquanto falta o nome de alguma cadeira, não a cada jogada.
            if (isMesaMudando(linha, entrada.ambiente())) {
                entrada.ambiente().atualizar(
                        ConsumoRestSingleton.getInstancia().carregaListaJogador(AmbienteMesa.JOGO_DOMINO));
            }
            Platform.runLater(() -> tela.receber(linha));
        }, () -> Platform.runLater(tela::desconectar));
        janela.show();
    }

    private static boolean isMesaMudando(String linha, AmbienteMesa ambiente) {
        return JsonParser.parseString(linha).getAsJsonObject().get("tipo").getAsString().equals("AGUARDANDO")
                || Arrays.stream(Cadeira.values()).anyMatch(cadeira -> ambiente.nomear(cadeira).isEmpty());
    }

    /** Autentica, conecta ao servidor do jogo com o token da sessão e lê a mesa recebida. */
    static Entrada entrar(String apelido, String senha, Runnable sair) throws LoginException, IOException {
        ConsumoRestSingleton servico = ConsumoRestSingleton.getInstancia();
        servico.autenticacao(apelido, senha);
        Canal canal = Canal.conectar(URI.create(Parametro.URL_APP).getHost(), Parametro.PORTA_SOCKET_JOGO_TCP,
                servico.consultarToken());
        String resposta = canal.ler();
        if (resposta == null) {
            throw new IOException("O servidor do jogo recusou a entrada.");
        }
        JsonObject mesa = JsonParser.parseString(resposta).getAsJsonObject();
        AmbienteMesa ambiente = new AmbienteMesa(mesa.get("mesa").getAsInt(),
                Cadeira.valueOf(mesa.get("cadeira").getAsString()), sair);
        ambiente.atualizar(servico.carregaListaJogador(AmbienteMesa.JOGO_DOMINO));
        return new Entrada(canal, ambiente);
    }
}
