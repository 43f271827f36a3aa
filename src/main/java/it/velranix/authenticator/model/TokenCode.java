package it.velranix.authenticator.model;

import java.io.Serializable;

/**
 * The code of one token at one moment, as the list shows it; times are in milliseconds.
 */
public class TokenCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String code;
    private final String description;
    private final long timeRemains;
    private final long timeValidity;

    /**
     * timeRemains is the part of timeValidity left when the code was made, so it lies between 1
     * and timeValidity.
     */
    public TokenCode(int id, String code, String description, long timeRemains, long timeValidity) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.timeRemains = timeRemains;
        this.timeValidity = timeValidity;
    }

    public int getId() {
        return id;
    }

    /**
     * The code as it is copied.
     */
    public String getCode() {
        return code;
    }

    /**
     * The code as the row shows it, its two halves apart so it reads more easily.
     */
    public String getOtp() {
        // "123456" shows as "123 456". An odd length puts the longer half last, so "1234567" shows
        // as "123 4567".
        int half = code.length() / 2;
        return code.substring(0, half) + " " + code.substring(half);
    }

    public String getDescription() {
        return description;
    }

    public long getTimeRemains() {
        return timeRemains;
    }

    public long getTimeValidity() {
        return timeValidity;
    }
}
