/*
 * STAND-IN for the maker's shared library class of the same name, which no registry serves: a
 * failed login, carrying the server's message.
 */
package br.com.calrerix.lib.excecao;

public class LoginException extends Exception {

    public LoginException(String mensagem) {
        super(mensagem);
    }
}
