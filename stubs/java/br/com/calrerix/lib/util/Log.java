/*
 * STAND-IN for the maker's shared library class of the same name, which no registry serves: it
 * writes a dated line to standard error, with the stack trace for a Throwable.
 */
package br.com.calrerix.lib.util;

import java.time.LocalDateTime;

public final class Log {

    private Log() {
    }

    public static void gerar(String mensagem) {
        System.err.println(LocalDateTime.now() + " " + mensagem);
    }

    public static void gerar(Throwable erro) {
        gerar(String.valueOf(erro));
        erro.printStackTrace();
    }
}
