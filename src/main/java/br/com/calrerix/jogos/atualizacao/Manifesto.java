package br.com.calrerix.jogos.atualizacao;

// ESQUELETO: a ser substituído
public record Manifesto(String versao, String jar, String sha256, String assinatura) {
    public boolean isMaisNovoQue(String outra) { return false; }
}
