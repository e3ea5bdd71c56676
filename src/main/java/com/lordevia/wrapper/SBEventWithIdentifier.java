/*
 * Carries an SBEvent plus a map of string identifiers; callers either hand over a whole map or add
 * entries one at a time.
 */
package com.lordevia.wrapper;

import java.util.HashMap;

public class SBEventWithIdentifier extends SBEvent {

    private HashMap<String,String> identifiers = new HashMap<>();

    public SBEventWithIdentifier(String api_key, String message, String device) {
        super(api_key, message, device);
        identifiers = new HashMap<>();
    }

    public SBEventWithIdentifier(String api_key, String message, String device,HashMap<String,String> identifiers) {
        super(api_key, message, device);
        this.identifiers = identifiers;
    }

    public SBEventWithIdentifier() {

    }

    public HashMap<String, String> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(HashMap<String, String> identifiers) {
        this.identifiers = identifiers;
    }

    public void addIdentifier(String key,String value){
        // Writes into the current map object, so a map given to the constructor or to
        // setIdentifiers is changed for its owner as well.
        identifiers.put(key,value);
    }
}
