/*
 * Tests VersaoBaixada.localizar on a temporary update folder. The stand-in publisher signs with a
 * key pair made by the test, and AssinaturaPolicy checks with its public half, so the publisher's
 * real key is not used. Parametro.VERSAO is 1.4.8.
 */
package br.com.calrerix.jogos.atualizacao;

import br.com.calrerix.jogos.substituto.PublicadorAtualizacao;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersaoBaixadaTest {

    private static final Plataforma AQUI = Plataforma.detectar();

    @TempDir
    Path temp;

    private PrivateKey chave;
    private AssinaturaPolicy assinatura;
    private PastaAtualizacao pasta;
    private Path origem;

    @BeforeEach
    void preparar() throws Exception {
        KeyPair chaves = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        chave = chaves.getPrivate();
        assinatura = new AssinaturaPolicy(chaves.getPublic());
        pasta = new PastaAtualizacao(temp.resolve("atualizacao"));
        origem = Files.writeString(temp.resolve("origem.jar"), "jogo novo");
    }

    @Test
    void versaoNovaEhOferecidaAteEsgotarTentativasEDepoisRecusada() throws Exception {
        // 1.4.10 é mais nova que 1.4.8 pelos números, não pelo texto
        Manifesto manifesto = publicar("1.4.10", AQUI, chave);
        for (int vez = 0; vez < 3; vez++) {
            assertEquals(Optional.of(new VersaoBaixada(pasta.localizarJar(manifesto))), localizar());
        }

        assertEquals(Optional.empty(), localizar());
        assertFalse(Files.exists(pasta.localizarJar(manifesto)));
        publicar("1.4.10", AQUI, chave);
        assertEquals(Optional.empty(), localizar()); // recusada não volta

        // outra versão começa a contagem do zero
        publicar("1.4.11", AQUI, chave);
        assertTrue(localizar().isPresent());
    }

    @Test
    void versaoIgualOuAnteriorEhIgnorada() throws Exception {
        for (String versao : List.of("1.4.8", "1.4.7", "0.9.20")) {
            Manifesto manifesto = publicar(versao, AQUI, chave);
            assertEquals(Optional.empty(), localizar());
            assertTrue(Files.exists(pasta.localizarJar(manifesto)));
        }
    }

    @Test
    void versaoAdulteradaOuIncompletaEhDescartada() throws Exception {
        // campos trocados depois de assinar: a versão, ou outro jar com o SHA-256 dele
        Manifesto assinado = publicar("1.4.9", AQUI, chave);
        pasta.receber(new Manifesto("1.5.0", assinado.jar(), assinado.sha256(), assinado.assinatura()), origem);
        assertDescartada(assinado);

        assinado = publicar("1.4.9", AQUI, chave);
        Path outro = Files.writeString(temp.resolve("outro.jar"), "jogo adulterado");
        pasta.receber(new Manifesto("1.4.9", assinado.jar(), AssinaturaPolicy.sha256(outro), assinado.assinatura()), outro);
        assertDescartada(assinado);

        // assinada para outra plataforma, ou com outra chave
        assertDescartada(publicar("1.4.9", new Plataforma("outro-sistema"), chave));
        PrivateKey alheia = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        assertDescartada(publicar("1.4.9", AQUI, alheia));

        // jar alterado depois de assinar
        Manifesto manifesto = publicar("1.4.9", AQUI, chave);
        Files.writeString(pasta.localizarJar(manifesto), "jogo adulterado");
        assertDescartada(manifesto);

        // jar ausente
        manifesto = publicar("1.4.9", AQUI, chave);
        Files.delete(pasta.localizarJar(manifesto));
        assertDescartada(manifesto);
    }

    private Manifesto publicar(String versao, Plataforma plataforma, PrivateKey chaveUsada) throws Exception {
        return PublicadorAtualizacao.publicar(pasta, origem, versao, plataforma, chaveUsada);
    }

    private Optional<VersaoBaixada> localizar() throws Exception {
        return VersaoBaixada.localizar(pasta, assinatura);
    }

    private void assertDescartada(Manifesto manifesto) throws Exception {
        assertEquals(Optional.empty(), localizar());
        assertEquals(Optional.empty(), pasta.lerManifesto());
        assertFalse(Files.exists(pasta.localizarJar(manifesto)));
    }
}
