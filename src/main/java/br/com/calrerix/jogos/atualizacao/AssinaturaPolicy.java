/*
 * Checks a downloaded version against the publisher's Ed25519 public key, which the jar carries as
 * a Base64 resource (X.509 encoding). The signature covers exactly these bytes: versao, jar name,
 * SHA-256 and platform name joined by '\n', in UTF-8, with no trailing newline. A manifest whose
 * signature does not decode counts as forged. isCorrompido hashes the jar and compares it with the
 * manifest's SHA-256.
 */
package br.com.calrerix.jogos.atualizacao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Confere assinatura e integridade de uma versão baixada.
 */
public class AssinaturaPolicy {

    private static final String CHAVE_PUBLICA = "chave-publica.txt";

    private final PublicKey chave;

    public AssinaturaPolicy(PublicKey chave) {
        this.chave = chave;
    }

    /**
     * Usa a chave pública do publicador, guardada no próprio jar.
     */
    public static AssinaturaPolicy padrao() throws IOException {
        try (InputStream recurso = AssinaturaPolicy.class.getResourceAsStream(CHAVE_PUBLICA)) {
            if (recurso == null) {
                throw new IOException("Chave pública ausente: " + CHAVE_PUBLICA);
            }
            byte[] chave = Base64.getDecoder().decode(new String(recurso.readAllBytes(), StandardCharsets.US_ASCII).strip());
            return new AssinaturaPolicy(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(chave)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public boolean isFalsificado(Manifesto manifesto, Plataforma plataforma) {
        try {
            Signature verificador = Signature.getInstance("Ed25519");
            verificador.initVerify(chave);
            verificador.update(conteudoAssinado(manifesto, plataforma));
            return !verificador.verify(Base64.getDecoder().decode(manifesto.assinatura()));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return true; // assinatura ilegível
        }
    }

    public boolean isCorrompido(Manifesto manifesto, Path jar) throws IOException {
        return !sha256(jar).equalsIgnoreCase(manifesto.sha256());
    }

    /**
     * Os bytes que o publicador assina; o campo assinatura do manifesto não entra.
     */
    public static byte[] conteudoAssinado(Manifesto manifesto, Plataforma plataforma) {
        return String.join("\n", manifesto.versao(), manifesto.jar(), manifesto.sha256(), plataforma.nome())
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 do arquivo, em hexadecimal minúsculo.
     */
    public static String sha256(Path arquivo) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(arquivo)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex); // todo Java tem SHA-256
        }
    }
}
