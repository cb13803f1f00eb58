/*
 * The start's joining, without a window: login, the Canal with the session token, the MESA answer
 * and the AmbienteMesa named from the player list, against the portal stand-in on the tests'
 * jogos.url and the game port.
 */
package br.com.calrerix.jogos.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.jogos.substituto.ServidorPortal;
import br.com.calrerix.jogos.truco.Cadeira;
import br.com.calrerix.lib.excecao.LoginException;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

class AplicacaoMesaTest {

    @Test
    void entraNaPrimeiraCadeiraLivreComOsNomesDaMesa() throws Exception {
        ServidorPortal portal = ServidorPortal.iniciar(Path.of("stubs/contas.txt"), 18089,
                Parametro.PORTA_SOCKET_JOGO_TCP, new Random(1));
        try {
            AplicacaoMesa.Entrada ana = AplicacaoMesa.entrar("ana", "ana123", () -> { });
            AplicacaoMesa.Entrada bruno = AplicacaoMesa.entrar("bruno", "bruno123", () -> { });

            assertEquals(Cadeira.UM, ana.ambiente().cadeira());
            assertEquals(Cadeira.DOIS, bruno.ambiente().cadeira());
            assertEquals(ana.ambiente().mesa(), bruno.ambiente().mesa());
            assertEquals("ana", bruno.ambiente().nomear(Cadeira.UM));
            assertEquals("bruno", bruno.ambiente().nomear(Cadeira.DOIS));
            assertEquals("", bruno.ambiente().nomear(Cadeira.TRES));

            assertThrows(LoginException.class, () -> AplicacaoMesa.entrar("ana", "errada", () -> { }));
            ana.canal().encerrar();
            bruno.canal().encerrar();
        } finally {
            portal.parar();
        }
    }
}
