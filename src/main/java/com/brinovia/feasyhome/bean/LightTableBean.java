package com.brinovia.feasyhome.bean;

/**
 * One cell of a voice box's light table: row, column and group address.
 */
public class LightTableBean {
    /**
     * hang is the row and lie the column of the cell.
     */
    private int hang;
    private int lie;
    /**
     * The group address as a number, unlike the two-hex-digit String of DevGroupBean.
     */
    private int adr;

    public int getHang() {
        return hang;
    }

    public void setHang(int hang) {
        this.hang = hang;
    }

    public int getLie() {
        return lie;
    }

    public void setLie(int lie) {
        this.lie = lie;
    }

    public int getAdr() {
        return adr;
    }

    public void setAdr(int adr) {
        this.adr = adr;
    }
}
