package br.com.calrerix.jogos.atualizacao;

import java.io.IOException;
import java.nio.file.Path;

// ESQUELETO: a ser substituído
public class AssinaturaPolicy {
    public static AssinaturaPolicy padrao() throws IOException { return new AssinaturaPolicy(); }
    public boolean isFalsificado(Manifesto manifesto, Plataforma plataforma) { return true; }
    public boolean isCorrompido(Manifesto manifesto, Path jar) throws IOException { return true; }
}
