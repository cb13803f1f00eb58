/*
 * Holds constants shared by client and server: version strings, addresses, socket ports, server
 * folders, message fonts and colours, and timing values. The three base addresses can be
 * overridden by system properties, which are read once when the class is initialised. The derived
 * addresses are concatenated from whatever value was read then, so an override must be set before
 * the class is first used. Most timings appear twice, in seconds and in milliseconds, and each
 * pair is kept in step only by hand.
 */
package br.com.calrerix.jogos.cartas.configuracao;

import java.awt.Color;
import java.awt.Font;

public class Parametro {

    public static final String TITULO = "Mesa Virtual";

    /**
     * VersaoBaixada.localizar compares a downloaded manifest against this value; only a manifest
     * newer than it is taken as an update.
     */
    public static final String VERSAO = "1.4.8";

    // Versão mais antiga do jogo ainda compatível.
    public static final String VERSAO_MINIMA = "1.4.0";

    public static final String CABECALHO_VERSAO = "X-Jogos-Versao";

    /**
     * Site dos jogos.
     * Ambiente pode sobrescrever via system property {@code jogos.site}.
     */
    public static final String LINK_SITE = System.getProperty("jogos.site", "https://www.portal.example/jogos");

    /**
     * URL base da aplicação, de onde saem avatares, sons e o serviço REST.
     * Ambiente pode sobrescrever via system property {@code jogos.url}.
     */
    public static final String URL_APP = System.getProperty("jogos.url", "https://app.portal.example/jogos");

    /**
     * Endereço de onde as atualizações são baixadas.
     * Ambiente pode sobrescrever via system property {@code jogos.atualizacao}.
     */
    public static final String URL_ATUALIZACAO = System.getProperty("jogos.atualizacao",
            "https://www.portal.example/download/jogos");

    /**
     * Página de pagamento, montada a partir da URL do site.
     */
    public static final String URL_PAGAMENTO = LINK_SITE + "/pagamento.jsp";

    /**
     * URL base onde os avatares ficam servidos.
     */
    public static final String URL_AVATAR = URL_APP + "/avatar/";

    /**
     * URL base onde os sons ficam servidos.
     */
    public static final String URL_SOM = URL_APP + "/som/";

    /**
     * Endereço do serviço REST.
     */
    public static final String SERVICO_REST = URL_APP + "/ServicoRest";

    /**
     * Cabeçalho em que os bots enviam a chave compartilhada.
     */
    public static final String CABECALHO_CHAVE_BOTS = "X-Jogos-Bots";

    /**
     * Nome da variável de ambiente que guarda a chave compartilhada com os bots.
     */
    public static final String VARIAVEL_CHAVE_BOTS = "JOGOS_BOTS_CHAVE";

    /**
     * Prefixo do apelido de todos os bots.
     */
    public static final String PREFIXO_APELIDO_BOT = "Bot_";

    public static final int PORTA_SOCKET_JOGO_TCP = 51311;

    public static final int PORTA_SOCKET_SERVICO_TCP = 51312;

    /**
     * Absolute server paths ending in a slash, so file names are appended directly, as the two
     * avatar defaults below do.
     */
    public static final String PASTA_AVATAR_SERVIDOR = "/var/www/html/jogos/avatar/";

    public static final String PASTA_DOWNLOAD_JOGOS_SERVIDOR = "/var/www/html/download/jogos/";

    public static final String AVATAR_DEFAULT_MASCULINO = PASTA_AVATAR_SERVIDOR + "default_masculino.png";

    public static final String AVATAR_DEFAULT_FEMININO = PASTA_AVATAR_SERVIDOR + "default_feminino.png";

    /**
     * Same font as FONTE_BOTAO_MENSAGEM, but as a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final Font FONTE_MENSAGEM = new Font("Arial", Font.BOLD, 22);

    public static final Font FONTE_BOTAO_MENSAGEM = new Font("Arial", Font.BOLD, 22);

    public static final Color COR_FUNDO_MENSAGEM = new Color(217, 232, 238);

    public static final Color COR_MENSAGEM = Color.BLUE;

    /**
     * The only field here that is not final, so it can be switched while running, and every reader
     * sees the one shared value.
     */
    public static boolean SOM_ATIVO = true;

    public static final int TEMPO_SEGUNDO_THREAD_MOSTRAR_CARTA_GANHADOR = 1;

    public static final int TEMPO_SEGUNDO_MUDANCA_ESTADO = 1;

    public static final int TEMPO_SEGUNDO_MENSAGEM = 1;

    /**
     * Same wait as TEMPO_MILI_SEGUNDO_ESPERAR_JOGAR_TRUCO: 30 s against 30 * 1000 ms. Changing one
     * without the other makes the two disagree.
     */
    public static final int TEMPO_SEGUNDO_ESPERAR_JOGAR_TRUCO = 30;

    public static final int TEMPO_SEGUNDO_ESPERAR_JOGAR_CACHETA = 30;

    public static final int TEMPO_SEGUNDO_JOGAR_AUTOMATICO_TRUCO = 5;

    public static final int TEMPO_SEGUNDO_JOGAR_AUTOMATICO_CACHETA = 5;

    public static final int TEMPO_SEGUNDO_MOSTRAR_BALAO = 5;

    public static final int TEMPO_SEGUNDO_ESPERAR_DISTRIBUICAO_CARTA = 5;

    public static final int TEMPO_SEGUNDO_ESPERAR_ALGUEM_BATER = 3;

    public static final int TEMPO_SEGUNDO_MOSTRAR_JOGO_BATIDO = 60;

    public static final int TEMPO_SEGUNDO_NOVA_PARTIDA = 30;

    public static final int TEMPO_MILI_SEGUNDO_THREAD_MESA = 3000;

    public static final int TEMPO_MILI_SEGUNDO_THREAD_SALA = 5000;

    /**
     * Written as seconds times 1000, so 1 * 1000 is the millisecond form of
     * TEMPO_SEGUNDO_THREAD_MOSTRAR_CARTA_GANHADOR.
     */
    public static final int TEMPO_MILI_SEGUNDO_THREAD_MOSTRAR_CARTA_GANHADOR = 1 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_MUDANCA_ESTADO = 1 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_MENSAGEM = 1 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_RESPOSTA_CHAMADA = 3000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_RESPOSTA_MAO_ONZE = 3000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_RESPOSTA_NOVA_PARTIDA = 3000;

    /**
     * 60 * 1000 ms is one minute; this value has no seconds twin.
     */
    public static final int TEMPO_MILI_SEGUNDO_PROCESSAR_SINAL_AUTOMATICO = 60 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_JOGAR_TRUCO = 30 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_JOGAR_CACHETA = 30 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_MOSTRAR_BALAO = 5 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_NOVA_PARTIDA = 30 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_DISTRIBUICAO_CARTA = 5 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_REPROCESSAR_ANDAMENTO = 10 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_MOSTRAR_JOGO_BATIDO = 60 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_ESPERAR_ALGUEM_BATER = 3 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_RECONEXAO_BANCO_DADOS = 3 * 1000;

    /**
     * 180 * 1000 = 180000 ms, which is three minutes.
     */
    public static final int TEMPO_MILI_SEGUNDO_ATUALIZAR_ULTIMO_ACESSO = 180 * 1000;

    public static final int TEMPO_MILI_SEGUNDO_VERIFICAR_SESSAO = 3 * 1000;

    /**
     * Counted in minutes, unlike the other timings here.
     */
    public static final int TEMPO_MINUTO_DESCONECTAR_JOGADOR = 10;

    public static final int TAMANHO_MAXIMO_MENSAGEM = 100;

    public static final int QUANTIDADE_MENSAGEM_HISTORICO = 20;

    public static final int QUANTIDADE_TENTATIVA_SOCKET = 5;

    public static final int PONTUACAO_INICIAL_CACHETA = 7;

    /**
     * Literal separator. The constant below is the same character escaped for methods that take a
     * regular expression.
     */
    public static final String DELIMITADOR_DADOS_SOCKET = "|";

    /**
     * Escaped because a bare | means alternation in a regular expression. With String.split,
     * "a|b".split("\\|") gives a and b, while splitting on "|" would cut between every character.
     */
    public static final String DELIMITADOR_DADOS_SOCKET_REGEX = "\\|";

    /**
     * Same limit as TAMANHO_MAXIMO_AVATAR_KBYTES, counting 1000 bytes per kilobyte: 100 * 1000 =
     * 100000.
     */
    public static final int TAMANHO_MAXIMO_AVATAR_BYTES = 100000;

    public static final int TAMANHO_MAXIMO_AVATAR_KBYTES = 100;
}
