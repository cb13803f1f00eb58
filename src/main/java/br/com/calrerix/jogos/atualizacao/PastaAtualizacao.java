/*
 * The folder a download leaves a new version in, ~/.jogos/atualizacao by default. It holds the
 * manifest (a properties file), the jar it names, a count of the times that version was started
 * and the list of versions refused before, one per line. A version is refused once it has been
 * started three times without being replaced; its manifest is then ignored even if it is
 * downloaded again. receber stores a version as a download would: the jar first, the manifest
 * last.
 */
package br.com.calrerix.jogos.atualizacao;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

/**
 * Pasta onde o download deixa a versão nova.
 */
public class PastaAtualizacao {

    private static final String MANIFESTO = "manifesto.properties";

    private static final String TENTATIVAS = "tentativas.txt";

    private static final String RECUSADAS = "recusadas.txt";

    private static final int LIMITE_TENTATIVAS = 3;

    private final Path pasta;

    public PastaAtualizacao(Path pasta) {
        this.pasta = pasta;
    }

    public static PastaAtualizacao padrao() {
        return new PastaAtualizacao(Path.of(System.getProperty("user.home"), ".jogos", "atualizacao"));
    }

    /**
     * O manifesto baixado; vazio quando não há nenhum ou quando sua versão já foi recusada.
     */
    public Optional<Manifesto> lerManifesto() throws IOException {
        Path arquivo = pasta.resolve(MANIFESTO);
        if (Files.notExists(arquivo)) {
            return Optional.empty();
        }
        Properties campos = new Properties();
        try (Reader leitor = Files.newBufferedReader(arquivo)) {
            campos.load(leitor);
        }
        Manifesto manifesto = new Manifesto(campos.getProperty("versao"), campos.getProperty("jar"),
                campos.getProperty("sha256"), campos.getProperty("assinatura"));
        boolean recusada = Files.exists(pasta.resolve(RECUSADAS))
                && Files.readAllLines(pasta.resolve(RECUSADAS)).contains(manifesto.versao());
        return recusada ? Optional.empty() : Optional.of(manifesto);
    }

    public Path localizarJar(Manifesto manifesto) {
        return pasta.resolve(manifesto.jar());
    }

    public void registrarTentativa() throws IOException {
        Files.writeString(pasta.resolve(TENTATIVAS), String.valueOf(lerTentativas() + 1));
    }

    public boolean isTentativaEsgotada() throws IOException {
        return lerTentativas() >= LIMITE_TENTATIVAS;
    }

    /**
     * Anota a versão como recusada, para não ser oferecida de novo, e descarta o download.
     */
    public void recusar(Manifesto manifesto) throws IOException {
        Files.writeString(pasta.resolve(RECUSADAS), manifesto.versao() + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        descartar();
    }

    /**
     * Apaga manifesto, jar e contagem de tentativas; a lista de recusadas fica.
     */
    public void descartar() throws IOException {
        // Every jar in the folder goes, so a path named by a forged manifest is never used here.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pasta, "*.jar")) {
            for (Path jar : jars) {
                Files.delete(jar);
            }
        }
        Files.deleteIfExists(pasta.resolve(MANIFESTO));
        Files.deleteIfExists(pasta.resolve(TENTATIVAS));
    }

    /**
     * Guarda uma versão como o download faria, no lugar da anterior.
     */
    public void receber(Manifesto manifesto, Path jar) throws IOException {
        Files.createDirectories(pasta);
        descartar();
        Files.copy(jar, localizarJar(manifesto));
        Properties campos = new Properties();
        campos.setProperty("versao", manifesto.versao());
        campos.setProperty("jar", manifesto.jar());
        campos.setProperty("sha256", manifesto.sha256());
        campos.setProperty("assinatura", manifesto.assinatura());
        try (Writer escritor = Files.newBufferedWriter(pasta.resolve(MANIFESTO))) {
            campos.store(escritor, null);
        }
    }

    private int lerTentativas() throws IOException {
        Path arquivo = pasta.resolve(TENTATIVAS);
        return Files.exists(arquivo) ? Integer.parseInt(Files.readString(arquivo).strip()) : 0;
    }
}
