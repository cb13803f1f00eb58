/*
 * Finds a downloaded jar that is newer than the running version, checks it and starts it in the
 * same process. localizar reads the manifest from the update folder and keeps it only if it is
 * newer than Parametro.VERSAO. It then does one of three things: refuses the version when attempts
 * are exhausted, discards the download when the jar is missing or fails the signature checks, or
 * records one more attempt and returns the jar. abrir marks the process with a system property so
 * the launched copy skips this search.
 */
package br.com.calrerix.jogos.atualizacao;

import br.com.calrerix.jogos.cartas.configuracao.Parametro;
import br.com.calrerix.lib.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Versão baixada e aprovada, pronta para executar no lugar do jar instalado.
 */
public record VersaoBaixada(Path jar) {

    /**
     * Set by abrir and read by localizar. Because system properties are process-wide, the launched
     * jar's own startup sees it and does not look for an update again.
     */
    private static final String PROPRIEDADE_ABERTA = "jogos.atualizado";

    private static final String CLASSE_PRINCIPAL = "br.com.calrerix.jogos.main.Main";

    public static Optional<VersaoBaixada> localizar() {
        if (Boolean.getBoolean(PROPRIEDADE_ABERTA)) {
            return Optional.empty(); // já rodando a partir do jar baixado: não atualiza de novo
        }

        try {
            // Building the default folder or policy may throw. Both kinds of failure are logged
            // and treated as no update, so startup goes on with the installed jar.
            return localizar(PastaAtualizacao.padrao(), AssinaturaPolicy.padrao());
        } catch (IOException | IllegalArgumentException ex) {
            Log.gerar(ex);
            return Optional.empty();
        }
    }

    static Optional<VersaoBaixada> localizar(PastaAtualizacao pasta, AssinaturaPolicy assinatura) throws IOException {
        Optional<Manifesto> maisNovo = pasta.lerManifesto()
                .filter(candidato -> candidato.isMaisNovoQue(Parametro.VERSAO));
        if (maisNovo.isEmpty()) {
            return Optional.empty();
        }

        Manifesto manifesto = maisNovo.get();
        Path jar = pasta.localizarJar(manifesto);

        // This is checked before validation, so once pasta reports exhausted attempts the version
        // is refused whatever the state of its jar.
        if (pasta.isTentativaEsgotada()) {
            // tentativas esgotadas: recusa esta versão
            pasta.recusar(manifesto);
            return Optional.empty();
        }

        if (isInvalida(manifesto, jar, assinatura)) {
            // jar ausente, falsificado ou corrompido: descarta o que foi baixado
            pasta.descartar();
            return Optional.empty();
        }

        // An attempt is counted on every call that returns a jar, before that jar runs.
        pasta.registrarTentativa();
        return Optional.of(new VersaoBaixada(jar));
    }

    /**
     * Sobe o jogo baixado no mesmo processo.
     */
    public void abrir(String[] argumentos) {
        System.setProperty(PROPRIEDADE_ABERTA, "true");
        try {
            URLClassLoader carregador = criarCarregador();
            // The context loader is switched so that code in the downloaded jar which looks
            // classes up through it finds its own classes.
            Thread.currentThread().setContextClassLoader(carregador);
            carregador.loadClass(CLASSE_PRINCIPAL)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) argumentos);
        } catch (ReflectiveOperationException | MalformedURLException ex) {
            // Exceptions thrown by the launched main arrive wrapped by reflection and leave here
            // as IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    private URLClassLoader criarCarregador() throws MalformedURLException {
        URL[] origem = {jar.toUri().toURL()};
        // pai é o carregador da plataforma: as classes do jar instalado não ficam visíveis para a versão baixada
        return new URLClassLoader(origem, ClassLoader.getPlatformClassLoader());
    }

    private static boolean isInvalida(Manifesto manifesto, Path jar, AssinaturaPolicy assinatura) throws IOException {
        // A missing jar short-circuits, so the signature checks only ever run on a file that
        // exists.
        if (Files.notExists(jar)) {
            return true;
        }
        return assinatura.isFalsificado(manifesto, Plataforma.detectar())
                || assinatura.isCorrompido(manifesto, jar);
    }
}
