/*
 * The player in a session answer, filled by Gson from the JSON body (id, apelido, avatar).
 */
package br.com.calrerix.jogos.cartas.form;

public class JogadorForm implements IJogador {

    private long id;
    private String apelido;
    private String avatar;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getApelido() {
        return apelido;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
