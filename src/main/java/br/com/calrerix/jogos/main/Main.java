/*
 * The start of the client. A newer version downloaded and approved by VersaoBaixada runs in its
 * place, in this same process; otherwise the JavaFX application starts. Main does not extend
 * Application itself, since a class-path jar cannot launch a main class that does.
 */
package br.com.calrerix.jogos.main;

import br.com.calrerix.jogos.atualizacao.VersaoBaixada;

import java.util.Optional;

import javafx.application.Application;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Optional<VersaoBaixada> baixada = VersaoBaixada.localizar();
        if (baixada.isPresent()) {
            baixada.get().abrir(args);
            return;
        }
        Application.launch(AplicacaoMesa.class, args);
    }
}
