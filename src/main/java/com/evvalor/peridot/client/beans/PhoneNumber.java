/*
 * Holds a phone number's formatted text and its description, as built by Doc.loadMyTravelNumbers.
 */
package com.evvalor.peridot.client.beans;

public class PhoneNumber {

    public String Formatted;
    public String Description;

    public PhoneNumber(String formatted, String description) {
        this.Formatted = formatted;
        this.Description = description;
    }

}
