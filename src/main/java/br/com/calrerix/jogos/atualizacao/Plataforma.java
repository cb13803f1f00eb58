/*
 * Names this machine's system and architecture, like linux-x64, from os.name and os.arch; unknown
 * ones keep their own lower-cased names. Each manifest is signed for one platform's name.
 */
package br.com.calrerix.jogos.atualizacao;

import java.util.Locale;

/**
 * Sistema e arquitetura desta máquina, no nome que a assinatura cobre.
 */
public record Plataforma(String nome) {

    public static Plataforma detectar() {
        String sistema = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arquitetura = System.getProperty("os.arch").toLowerCase(Locale.ROOT);

        if (sistema.startsWith("windows")) {
            sistema = "windows";
        } else if (sistema.startsWith("mac")) {
            sistema = "mac";
        } else {
            sistema = sistema.replace(' ', '_');
        }

        arquitetura = switch (arquitetura) {
            case "amd64", "x86_64" -> "x64";
            case "arm64" -> "aarch64";
            default -> arquitetura;
        };
        return new Plataforma(sistema + "-" + arquitetura);
    }
}
