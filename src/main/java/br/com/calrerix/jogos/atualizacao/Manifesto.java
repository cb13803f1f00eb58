/*
 * Describes one downloaded version: its number, the jar's file name in the update folder, the
 * jar's SHA-256 in hex and the publisher's Ed25519 signature in Base64. The constructor refuses a
 * missing field. A missing number compares as zero.
 */
package br.com.calrerix.jogos.atualizacao;

/**
 * Manifesto de uma versão baixada.
 */
public record Manifesto(String versao, String jar, String sha256, String assinatura) {

    public Manifesto {
        if (versao == null || jar == null || sha256 == null || assinatura == null) {
            throw new IllegalArgumentException("Manifesto incompleto");
        }
    }

    /**
     * Compara números separados por ponto: 1.4.10 é mais nova que 1.4.9.
     */
    public boolean isMaisNovoQue(String outra) {
        String[] minha = versao.split("\\.");
        String[] dela = outra.split("\\.");
        for (int i = 0; i < Math.max(minha.length, dela.length); i++) {
            int diferenca = Integer.compare(numero(minha, i), numero(dela, i));
            if (diferenca != 0) {
                return diferenca > 0;
            }
        }
        return false; // mesma versão
    }

    private static int numero(String[] partes, int indice) {
        return indice < partes.length ? Integer.parseInt(partes[indice]) : 0;
    }
}
