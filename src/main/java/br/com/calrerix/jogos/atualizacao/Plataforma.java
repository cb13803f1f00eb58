package br.com.calrerix.jogos.atualizacao;

// ESQUELETO: a ser substituído
public record Plataforma(String nome) {
    public static Plataforma detectar() { return new Plataforma("linux-x64"); }
}
