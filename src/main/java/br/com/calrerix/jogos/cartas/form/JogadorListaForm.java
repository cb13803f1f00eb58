/*
 * One player of a game's player list, filled by Gson: who, and where he sits (mesa, and cadeira
 * counted from 1; 0 while he sits nowhere).
 */
package br.com.calrerix.jogos.cartas.form;

public class JogadorListaForm {

    private long id;
    private String apelido;
    private String avatar;
    private int mesa;
    private int cadeira;

    public long getId() {
        return id;
    }

    public String getApelido() {
        return apelido;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getMesa() {
        return mesa;
    }

    public int getCadeira() {
        return cadeira;
    }
}
