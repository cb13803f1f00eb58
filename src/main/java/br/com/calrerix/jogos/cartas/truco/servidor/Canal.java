/*
 * The connection to the game server: one JSON object per line each way, in UTF-8. conectar opens
 * the socket and sends the session token as the first line; ler reads one answer in the caller's
 * thread, escutar hands every later line to a receiver from a thread of its own and tells when the
 * connection drops, unless encerrar closed it first.
 */
package br.com.calrerix.jogos.cartas.truco.servidor;

import br.com.calrerix.jogos.cartas.domino.servidor.ComandoDomino;
import br.com.calrerix.lib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Canal de mensagens com o servidor do jogo.
 */
public class Canal {

    private final Socket socket;
    private final BufferedReader entrada;
    private final PrintWriter saida;
    private volatile boolean encerrado;

    public Canal(Socket socket) throws IOException {
        this.socket = socket;
        this.entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.saida = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    /** Conecta e apresenta o token da sessão, sozinho na primeira linha. */
    public static Canal conectar(String host, int porta, String token) throws IOException {
        Canal canal = new Canal(new Socket(host, porta));
        canal.saida.println(token);
        return canal;
    }

    public void enviar(ComandoDomino comando) {
        saida.println(comando.linha());
    }

    /** A próxima linha do servidor; {@code null} quando a conexão acabou. */
    public String ler() throws IOException {
        return entrada.readLine();
    }

    /** Entrega cada linha ao receptor; a queda da conexão, sem encerrar, vai para {@code queda}. */
    public void escutar(Consumer<String> receptor, Runnable queda) {
        Thread leitura = new Thread(() -> {
            try {
                for (String linha = ler(); linha != null; linha = ler()) {
                    receptor.accept(linha);
                }
            } catch (IOException ex) {
                if (!encerrado) {
                    Log.gerar(ex);
                }
            }
            if (!encerrado) {
                queda.run();
            }
        }, "canal-mesa");
        leitura.setDaemon(true);
        leitura.start();
    }

    public void encerrar() {
        encerrado = true;
        try {
            socket.close();
        } catch (IOException ex) {
            Log.gerar(ex);
        }
    }
}
