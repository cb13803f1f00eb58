/*
 * STAND-IN for the publisher's release tool: it signs a jar and leaves it in an update folder, as a
 * download would. Usage: PublicadorAtualizacao <jar> <versao> [pasta] [chave]. The folder defaults
 * to PastaAtualizacao.padrao() (~/.jogos/atualizacao), the private key to stubs/chave-publicador.txt
 * (Ed25519, PKCS#8, Base64 text; its public half is the jar's resource chave-publica.txt). The jar
 * is copied as mesa-virtual-domino-<versao>.jar and the manifest is signed for this machine's
 * Plataforma. Whatever the folder held before is discarded; the list of refused versions stays.
 */
package br.com.calrerix.jogos.substituto;

import br.com.calrerix.jogos.atualizacao.AssinaturaPolicy;
import br.com.calrerix.jogos.atualizacao.Manifesto;
import br.com.calrerix.jogos.atualizacao.PastaAtualizacao;
import br.com.calrerix.jogos.atualizacao.Plataforma;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class PublicadorAtualizacao {

    private PublicadorAtualizacao() {
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (args.length < 2 || args.length > 4) {
            System.err.println("Uso: PublicadorAtualizacao <jar> <versao> [pasta] [chave]");
            System.exit(2);
        }
        PastaAtualizacao pasta = args.length > 2 ? new PastaAtualizacao(Path.of(args[2])) : PastaAtualizacao.padrao();
        Path arquivoChave = Path.of(args.length > 3 ? args[3] : "stubs/chave-publicador.txt");
        byte[] chave = Base64.getDecoder().decode(Files.readString(arquivoChave).strip());
        PrivateKey privada = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(chave));

        Plataforma plataforma = Plataforma.detectar();
        Manifesto manifesto = publicar(pasta, Path.of(args[0]), args[1], plataforma, privada);
        System.out.println("Publicada " + manifesto.versao() + " para " + plataforma.nome() + ": "
                + pasta.localizarJar(manifesto).toAbsolutePath());
    }

    /**
     * Assina o jar para a plataforma e o guarda na pasta com seu manifesto.
     */
    public static Manifesto publicar(PastaAtualizacao pasta, Path jar, String versao, Plataforma plataforma,
                                     PrivateKey chave) throws IOException, GeneralSecurityException {
        Manifesto semAssinatura = new Manifesto(versao, "mesa-virtual-domino-" + versao + ".jar",
                AssinaturaPolicy.sha256(jar), "");
        Signature assinador = Signature.getInstance("Ed25519");
        assinador.initSign(chave);
        assinador.update(AssinaturaPolicy.conteudoAssinado(semAssinatura, plataforma));
        Manifesto manifesto = new Manifesto(versao, semAssinatura.jar(), semAssinatura.sha256(),
                Base64.getEncoder().encodeToString(assinador.sign()));
        pasta.receber(manifesto, jar);
        return manifesto;
    }
}
