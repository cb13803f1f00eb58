package br.com.calrerix.jogos.atualizacao;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

// ESQUELETO: a ser substituído
public class PastaAtualizacao {
    public static PastaAtualizacao padrao() { return new PastaAtualizacao(); }
    public Optional<Manifesto> lerManifesto() throws IOException { return Optional.empty(); }
    public Path localizarJar(Manifesto manifesto) { return Path.of(manifesto.jar()); }
    public boolean isTentativaEsgotada() throws IOException { return false; }
    public void registrarTentativa() throws IOException { }
    public void recusar(Manifesto manifesto) throws IOException { }
    public void descartar() throws IOException { }
}
